/*
 * Checks NeoTimeFormat, which turns milliseconds into text by a mask of unit letters. Each unit is
 * padded to its letter count, units absent from the mask carry into the next smaller one, and
 * quoted text is copied as written.
 */
package neu.campo.minado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NeoTimeFormatTest {

    @Test
    public void formatsDurationWithMask() {
        // 3,725,000 ms is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", new NeoTimeFormat("hh:MM:ss").format(3_725_000L));
    }

    @Test
    public void everyUnitAndUnitsMissingFromMaskStayInTheNextSmaller() {
        long time = 93_784_005L; // 1 day, 2 hours, 3 minutes, 4 seconds and 5 milliseconds
        assertEquals("1 02:03:04.005", new NeoTimeFormat("d hh:MM:ss.mmm").format(time));
        // With no day letter, the day carries into hours: 24 + 2 = 26.
        assertEquals("26:03", new NeoTimeFormat("hh:MM").format(time));
    }

    @Test
    public void padsWithZerosButNeverCuts() {
        // 125 s with no minute unit stays 125, wider than its one letter.
        assertEquals("125", new NeoTimeFormat("s").format(125_000L));
    }

    @Test
    public void copiesTextBetweenDelimitersLiterally() {
        assertEquals("Min 2", new NeoTimeFormat("'Min' M").format(120_000L));
        assertEquals("sec 05", new NeoTimeFormat("|sec| ss", '|').format(5_000L));
    }

    @Test
    public void rejectsOddDelimitersAndTheReservedAmpersand() {
        // An unclosed quote, a bare ampersand and an ampersand used as the delimiter all throw.
        assertThrows(IllegalArgumentException.class, () -> new NeoTimeFormat("ss'"));
        assertThrows(IllegalArgumentException.class, () -> new NeoTimeFormat("ss&"));
        assertThrows(IllegalArgumentException.class, () -> new NeoTimeFormat("ss", '&'));
    }
}

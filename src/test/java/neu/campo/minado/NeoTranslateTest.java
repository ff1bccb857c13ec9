/*
 * Exercises NeoTranslate. Each tag holds one string per language, and getString picks the forced
 * language, else the device locale, else the builder's default. A layout translator sets the text
 * of views chosen by id. Builder.create needs a default language, and strings may be added one by
 * one or as matched batches of languages and strings.
 */
package neu.campo.minado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeoTranslateTest {

    private static NeoTranslate create(String defaultLanguage) {
        NeoTranslate.Builder builder = new NeoTranslate.Builder();
        builder.setDefaultLanguage(defaultLanguage);
        return builder.create();
    }

    @Test
    public void translatesTagsAndLayouts() {
        NeoTranslate translate = create("en");
        translate.addTag("easy").addString("en", "Easy").addString("pt", "Fácil").add();
        translate.setForcedLanguage("pt");
        assertEquals("Fácil", translate.getString("easy"));

        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        TextView title = new TextView(context), other = new TextView(context), outside = new TextView(context);
        title.setId(1);
        other.setId(2);
        outside.setId(3);
        other.setText("kept");
        inner.addView(title);
        inner.addView(other);
        root.addView(inner);
        root.addView(outside);

        // translateChildren reaches only views inside inner. The view with id 3 lies outside it
        // and stays empty, and the view with no id mapping keeps its own text.
        translate.translateLayout(inner).addId(1, "easy").addId(3, "easy").translateChildren();
        assertEquals("Fácil", title.getText().toString());
        assertEquals("kept", other.getText().toString());
        assertEquals("", outside.getText().toString());
        // translateAllLayout reaches the view with id 3 even though it sits outside inner, next to
        // it in the same root.
        translate.translateLayout(inner).addId(3, "easy").translateAllLayout();
        assertEquals("Fácil", outside.getText().toString());
    }

    @Test
    public void fallsBackFromForcedOrDeviceLanguageToTheDefault() {
        // Sets the device language to Spanish for the lookups below.
        Locale.setDefault(new Locale("es"));
        NeoTranslate translate = create("en");
        translate.addTag("hi").addString("en", "Hi").addString("es", "Hola").addString("pt", "Oi").add();
        translate.addTag("bye").addString("en", "Bye").add();

        assertEquals("Hola", translate.getString("hi"));
        // bye has no Spanish string, so it falls back to the default English.
        assertEquals("Bye", translate.getString("bye"));
        translate.setForcedLanguage("pt");
        assertEquals("Oi", translate.getString("hi"));
        assertEquals("Bye", translate.getString("bye"));
        // An empty forced language stops forcing, so the device locale applies again.
        translate.setForcedLanguage("");
        assertEquals("Hola", translate.getString("hi"));
    }

    @Test
    public void batchesPairLanguagesAndStringsInEitherOrder() {
        NeoTranslate translate = create("en");
        // Batches pair by position: en gets Hi and es gets Hola.
        translate.addTag("a").addLanguages("en", "es").addStrings("Hi", "Hola").add();
        // Strings may come before their languages, and a single addString mixes with a batch.
        translate.addTag("b").addString("pt", "Tchau").addStrings("Bye", "Adiós").addLanguages("en", "es").add();

        assertEquals("Hola", translate.getString("a", "es"));
        assertEquals("Bye", translate.getString("b", "en"));
        assertEquals("Tchau", translate.getString("b", "pt"));
    }

    @Test
    public void errorsAsWritten() {
        // A builder without a default language fails on create.
        assertThrows(NullPointerException.class, () -> new NeoTranslate.Builder().create());
        NeoTranslate translate = create("en");
        translate.addTag("a").addString("en", "Hi").add();

        // A repeated tag, addString on an existing tag, one language given twice, a tag with no
        // strings and batches of unequal length all throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> translate.addTag("a"));
        assertThrows(IllegalArgumentException.class, () -> translate.addString("a", "en", "Hello"));
        assertThrows(IllegalArgumentException.class, () -> translate.addTag("b").addString("en", "x").addString("en", "y"));
        assertThrows(IllegalArgumentException.class, () -> translate.addTag("b").add());
        assertThrows(IllegalArgumentException.class, () -> translate.addTag("b").addLanguages("en").addStrings("x", "y"));
        // An unknown tag, a language missing from a tag or a null layout throws
        // NullPointerException instead.
        assertThrows(NullPointerException.class, () -> translate.getString("missing"));
        assertThrows(NullPointerException.class, () -> translate.getString("a", "fa"));
        assertThrows(NullPointerException.class, () -> translate.translateLayout(null).addId(1, "a").addId(1, "a"));
    }
}

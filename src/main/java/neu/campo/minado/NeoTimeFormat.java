/*
 * Formats a millisecond duration by filling a mask in which runs of d, h, M, s and m stand for
 * days, hours, minutes, seconds and milliseconds. Text between a pair of delimiter characters is
 * kept literally. format first breaks the duration into units, then maskMarked and delimite split
 * the mask into editable and literal pieces in the two parallel lists. Next replace pads each
 * letter run with zeros to its length, and refatory joins the pieces back in order. The lists hold
 * state for one call only and are emptied before and after it.
 */
package neu.campo.minado;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class NeoTimeFormat {

    /**
     * Default delimiter is a single quote, used by the one-argument constructor.
     */
    private static final char DELIMITE = '\'';

    private String mask;
    private char delimite;
    /**
     * Parallel to blocked: at each index exactly one list holds the piece and the other holds
     * null, which keeps the mask order.
     */
    private List<String> editable = new ArrayList<>();
    private List<String> blocked = new ArrayList<>();

    public NeoTimeFormat(String mask, char delimite) {
        this.mask = mask;
        this.delimite = delimite;

        // & is refused because maskMarked uses it internally to tag literal pieces.
        if (delimite == '&')
            throw new IllegalArgumentException("Caractere & é reservado!");

        init();
    }

    public NeoTimeFormat(String mask) {
        this.mask = mask;
        this.delimite = DELIMITE;

        init();
    }

    private void init(){
        char[] chars = mask.toCharArray();
        int delimiteCounter = 0;
        for (int i = 0; i < chars.length; i++)
            if (chars[i] == delimite)
                delimiteCounter++;

        // Delimiters must pair up, since each pair encloses one literal section.
        if (delimiteCounter % 2 != 0)
            throw new IllegalArgumentException("Formato inválido!");

        if (mask.contains("&"))
            throw new IllegalArgumentException("Caractere & é reservado!");


        System.out.println("Mask: " + mask);
        System.out.println("Delimite: " + delimite);
    }

    public String format(long time){
        editable.clear();
        blocked.clear();

        long millis  = time;
        long days    = TimeUnit.MILLISECONDS.toDays(millis);
        long hours   = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long secunds = TimeUnit.MILLISECONDS.toSeconds(millis);

        // A unit is reduced by the larger units only when those appear in the mask, so the largest
        // present unit keeps the overflow. For "hh:MM:ss" and 3723000 ms: hours 1, then minutes
        // 62−60=2 and seconds 3723−3600=123, then seconds 123−120=3, giving "01:02:03".
        if (mask.contains("d")) {
            hours -= TimeUnit.DAYS.toHours(days);
            minutes -= TimeUnit.DAYS.toMinutes(days);
            secunds -= TimeUnit.DAYS.toSeconds(days);
            millis -= TimeUnit.DAYS.toMillis(days);
        }

        if (mask.contains("h")) {
            minutes -= TimeUnit.HOURS.toMinutes(hours);
            secunds -= TimeUnit.HOURS.toSeconds(hours);
            millis -= TimeUnit.HOURS.toMillis(hours);
        }

        if (mask.contains("M")) {
            secunds -= TimeUnit.MINUTES.toSeconds(minutes);
            millis -= TimeUnit.MINUTES.toMillis(minutes);
        }

        if (mask.contains("s"))
            millis -= TimeUnit.SECONDS.toMillis(secunds);

        System.out.println("\nDays: " + days);
        System.out.println("Hours: " + hours);
        System.out.println("Minutes: " + minutes);
        System.out.println("Secunds: " + secunds);

        // Must run before the replace calls, which only edit pieces already placed in editable.
        delimite();

        System.out.println("\nDelimit");
        System.out.println("Editable: " + editable);
        System.out.println("Blocked: " + blocked);

        // Digits never contain the unit letters, so a replaced run cannot be matched again by a
        // later unit.
        replace(days, 'd');
        replace(hours, 'h');
        replace(minutes, 'M');
        replace(secunds, 's');
        replace(millis, 'm');

        System.out.println("\nReplace");
        System.out.println("Editable: " + editable);
        System.out.println("Blocked: " + blocked);


        String result = refatory();

        System.out.println("\nRefatory");
        System.out.println("Result: " + result);

        editable.clear();
        blocked.clear();

        return result;
    }

    /**
     * Literal pieces lose their & tag; editable pieces are appended as already replaced.
     */
    private String refatory(){
        String format = "";

        for (int i = 0; i < editable.size(); i++){
            String value = editable.get(i);

            if (value == null) {
                value = blocked.get(i);
                value = value.replace("&", "");

                format += value;
            }else
                format += value;
        }

        return format;
    }

    private void delimite(){
        // For "hh'h'" the marked mask is "hh'&h'", which splits to "hh" (editable) and "&h"
        // (literal, shown as h).
        String[] expressions = maskMarked().split(Pattern.quote(String.valueOf(delimite)));

        for (int i = 0; i < expressions.length; i++){
            String expression =  expressions[i];

            if (expression.contains("&")) {
                blocked.add(expression);
                editable.add(null);
            }else {
                editable.add(expression);
                blocked.add(null);
            }
        }
    }

    private String maskMarked(){
        boolean open = true;
        String maskMarked = "";

        char chars[] = mask.toCharArray();
        for (int i = 0; i < chars.length; i++){
            char item = chars[i];
            maskMarked += item;
            // Only each opening delimiter gets the & tag, so the piece after it is recognised as
            // literal once split.
            if (item == delimite) {
                open = !open;
                if (!open) maskMarked += "&";
            }
        }

        System.out.println("\nMarked: " + maskMarked);
        return maskMarked;
    }

    private void replace(long value, char c){
        for (int i = 0; i < editable.size(); i++){
            String expression = editable.get(i);
            if (expression != null && expression.contains(String.valueOf(c)))
                editable.set(i, replace(value, c, expression));
        }
    }

    private String replace(long value, char c, String expression) {

        String valueStr = String.valueOf(value);

        while (expression.contains(String.valueOf(c))) {

            // The longest run is replaced first, in all places it occurs; shorter runs of the same
            // letter are handled in later passes. A run shorter than the value's digits gets the
            // whole value with no truncation.
            int ip = biggerGroup(expression, c);

            String onfield = "";
            for (int i = 0; i < ip; i++)
                onfield += c;

            String leftpoint = "";
            // Zero-pads to the run length, e.g. value 5 in "hh" becomes "05".
            if (valueStr.length() < onfield.length()){
                for (int i = 0; i < (onfield.length() - valueStr.length()); i++)
                    leftpoint += "0";
            }

            expression = expression.replace(onfield, leftpoint + valueStr);
        }

        return expression;
    }

    /**
     * Returns the length of the longest run of consecutive c, e.g. 3 for "ss:sss", or 0 when c is
     * absent.
     */
    private int biggerGroup(String input, char c){

        int maxLength = 0;
        int currentCount = 0;

        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++){
            if (chars[i] == c) {
                currentCount++;
                if (currentCount > maxLength) maxLength = currentCount;
            }else
                currentCount = 0;
        }

        return maxLength;
    }

}

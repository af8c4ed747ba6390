package unnamed;

/**
 * Converts digits between Latin (0-9) and Persian (U+06F0-U+06F9). Other characters are kept, so
 * "12:05" becomes "۱۲:۰۵". A null text throws NullPointerException.
 */
public class PersianNumbers {

    public static String toPersianDigits(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) ('\u06f0' + (chars[i] - '0'));
        }
        return new String(chars);
    }

    public static String toLatinDigits(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u06f0' && chars[i] <= '\u06f9')
                chars[i] = (char) ('0' + (chars[i] - '\u06f0'));
        }
        return new String(chars);
    }
}

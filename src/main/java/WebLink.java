/** The recommend message the hub prepares; the host sends it through MIDlet.platformRequest. */
public class WebLink {

    private static String subject;
    private static String text;

    public static void setSubject(String s) {
        subject = s;
    }

    public static void setText(String s) {
        text = s;
    }

    /** An sms: link to the default phone number (Property-8), or a mailto: link when there is none. */
    static String getUrl() {
        // Platform.getProperty(8) may return null or an empty string; either one falls through to
        // the mailto: link.
        String number = Platform.getProperty(8);
        if (number != null && number.length() > 0) {
            // The sms: form has no subject field, so the subject and text are joined by a newline
            // and encoded as one body.
            return "sms:" + number + "?body=" + encode(subject + "\n" + text);
        }
        return "mailto:?subject=" + encode(subject) + "&body=" + encode(text);
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters, digits, '-', '_' and '.' pass through unchanged; every other char becomes
            // percent-escaped UTF-8 bytes, so a space gives %20 and a newline gives %0A.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                out.append(c);
            } else if (c < 0x80) {
                appendHex(out, c);
            } else if (c < 0x800) {
                // Two bytes for chars from 0x80 to 0x7FF: 'é' (0xE9) gives 0xC0|3 = 0xC3 and
                // 0x80|0x29 = 0xA9, written %C3%A9.
                appendHex(out, 0xc0 | (c >> 6));
                appendHex(out, 0x80 | (c & 0x3f));
            } else {
                // Three bytes for chars from 0x800 up.
                appendHex(out, 0xe0 | (c >> 12));
                appendHex(out, 0x80 | ((c >> 6) & 0x3f));
                appendHex(out, 0x80 | (c & 0x3f));
            }
        }
        return out.toString();
    }

    private static void appendHex(StringBuffer out, int b) {
        out.append('%');
        // Writes the high nibble and then the low nibble of b. The callers keep b within 0..255,
        // so both indexes stay inside the 16-char table.
        out.append("0123456789ABCDEF".charAt(b >> 4));
        out.append("0123456789ABCDEF".charAt(b & 15));
    }
}

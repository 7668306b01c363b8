/**
 * Request data, sent as a URL-encoded form.
 */
public class RequestData {

    /**
     * Pairs are kept in the order added; a repeated name is appended again rather than replacing
     * the earlier pair.
     */
    private StringBuffer data = new StringBuffer();

    public void add(String name, String value) {
        // The '&' goes before every pair but the first, so one pair gives "name=value" with no
        // leading separator.
        if (data.length() > 0) {
            data.append('&');
        }
        data.append(encode(name)).append('=').append(encode(value));
    }

    public String toString() {
        return data.toString();
    }

    private String encode(String str) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            // Falls back to the platform's default charset if UTF-8 is not supported.
            bytes = str.getBytes();
        }
        for (int k = 0; k < bytes.length; k++) {
            // Masking makes each byte 0 to 255, so c >> 4 and c & 0xF both index 0 to 15; the byte
            // 0xC3 gives "%C3".
            char c = (char)(bytes[k] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || 
                (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                encoded.append(c);
            } else if (c == ' ') {
                encoded.append('+');
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                       .append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return encoded.toString();
    }
}

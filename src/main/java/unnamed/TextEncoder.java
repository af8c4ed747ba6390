package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses text for sending: the GZIP of the text's bytes in the given charset.
 */
public class TextEncoder {

    /**
     * Returns null when the charset is unknown or the compression fails.
     */
    public static byte[] encode(String text, String charset) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes(charset));
            gzip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

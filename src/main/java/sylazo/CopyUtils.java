package sylazo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Copies streams for the handlers
 */
public class CopyUtils {

    public static void copy(InputStream input, Writer output, String encoding) throws IOException {
        // encoding names the charset of input. Neither stream is closed.
        new InputStreamReader(input, encoding).transferTo(output);
    }

    /**
     * Returns the number of bytes copied
     */
    public static int copyBytes(InputStream input, OutputStream output) throws IOException {
        // Counts beyond Integer.MAX_VALUE wrap in this cast.
        return (int) input.transferTo(output);
    }
}

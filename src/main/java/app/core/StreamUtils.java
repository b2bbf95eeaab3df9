/*
 * Reads a whole InputStream into a String using the platform default charset, taking at most 2048
 * chars per read.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

    public static String readStream(InputStream stream) throws IOException {
        MonetizeUtils.requireNonNull(stream, "Stream must not be null.");
        InputStreamReader reader = null;
        BufferedInputStream bufferedStream = null;

        try {
            bufferedStream = new BufferedInputStream(stream);
            reader = new InputStreamReader(bufferedStream);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[2048];

            while(true) {
                int count = reader.read(buffer);
                // read returns -1 only at end of stream, so an empty stream ends here on the first
                // pass and yields "", and returning inside the loop still runs the finally block.
                if (count == -1) {
                    String response = builder.toString();
                    return response;
                }

                builder.append(buffer, 0, count);
            }
        } finally {
            // Closing either wrapper also closes the underlying stream, so the caller's stream is
            // closed on every exit, including after an IOException.
            MonetizeUtils.closeQuietly(bufferedStream);
            MonetizeUtils.closeQuietly(reader);
        }
    }
}

/*
 * A client for the conversion server: it sends a GET to a fixed base address and returns the reply
 * body as UTF-8 text. Any status outside 2xx becomes an IOException that carries the status and
 * the body.
 */
package pccviewerservices;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the document conversion server
 */
public class PccProxyServer {
    private final String address;

    public PccProxyServer(String address) {
        this.address = address;
    }

    /**
     * Sends a GET of uri to the server and returns the answer's body
     */
    public String issueRequest(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + uri).openConnection();
        try {
            int status = connection.getResponseCode();
            boolean success = status / 100 == 2;
            // getErrorStream can return null when the error carries no body, hence the fallback to
            // "".
            InputStream input = success ? connection.getInputStream() : connection.getErrorStream();
            String body = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (!success) {
                throw new IOException("Conversion server answered " + status + ": " + body);
            }
            return body;
        } finally {
            // Runs on both the success path and the throw path.
            connection.disconnect();
        }
    }
}

/*
 * A servlet that routes each request by testing its URI against every handler's regular expression
 * in array order. The first match gets no-cache headers, then the handler receives the matcher;
 * when nothing matches, the answer is 404. It also gives MD5 hashes of files.
 */
package sylazo;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Utils;

/**
 * Hands each request to the first handler whose regular expression matches its path
 */
public class PrizmSample extends HttpServlet {

    /**
     * Order matters: the first pattern that matches wins.
     */
    private final Handler[] handlers = {
        new GetAnnotationList(), new GetAttributes(), new GetDocumentArt(),
        new GetImage(), new GetImageTile(), new GetPageTextJson()
    };
    /**
     * patterns[i] is compiled once, from handlers[i].
     */
    private final Pattern[] patterns = Arrays.stream(handlers).map(handler -> Pattern.compile(handler.getRegexp())).toArray(Pattern[]::new);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        for (int i = 0; i < handlers.length; i++) {
            // getRequestURI excludes the query string. find() looks for a match anywhere in the
            // URI, so a pattern without anchors matches any substring.
            Matcher matcher = patterns[i].matcher(request.getRequestURI());
            if (matcher.find()) {
                // Called before the handler runs, so the handler can still change these headers.
                Handler.setNoCaching(response);
                handlers[i].invoke(matcher, getServletContext(), request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public static boolean isEmpty(String value) {
        return Utils.isEmpty(value);
    }

    public static String getFileHash(String folder, String filename) {
        return getFileHash(Utils.combine(folder, filename));
    }

    /**
     * The hex MD5 of the file's bytes, "" when the file can't be read
     */
    public static String getFileHash(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(path)));
            // BigInteger with signum 1 keeps the digest positive, and %032x pads with zeros. A
            // digest whose first byte is 0x0a would otherwise lose its leading zero and give 31
            // hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file gives "", the same value for every such file.
            return "";
        }
    }
}

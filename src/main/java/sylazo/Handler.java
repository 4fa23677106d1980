/*
 * Base for route handlers: getRegexp supplies the route pattern whose groups invoke reads, and
 * static helpers set no-cache headers and decode parameters.
 */
package sylazo;

import java.io.IOException;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public abstract class Handler {

    static void setNoCaching(HttpServletResponse response) {
        response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
    }

    public abstract void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException;
    public abstract String getRegexp();

    /**
     * A u prefix returns the rest unchanged. Otherwise a leading e and trailing 1, 2 and 3 are cut
     * in that order, so 21 goes but 12 keeps its 1. The rest is MIME Base64 decoded with the
     * platform charset, cut at the first double NUL and stripped of NULs. Null input throws
     * NullPointerException and bad Base64 a RuntimeException.
     */
    static String decodeParam(String arg) {
        if (arg.startsWith("u"))
            return arg.substring(1);
        arg = arg.replaceAll("^e", "");
        arg = arg.replaceAll("1$", "");
        arg = arg.replaceAll("2$", "");
        arg = arg.replaceAll("3$", "");
        try {
            arg = new String(Base64.getMimeDecoder().decode(arg));
            int pos = arg.indexOf("\0\0");
            if (pos != -1) {
                arg = arg.substring(0, pos);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
        arg = arg.replace("\0", "");
        return arg;
    }

}

/*
 * Reads the folder settings and the conversion-server address from the servlet context's init
 * parameters, using a default for any that is missing or empty. It also answers whether a path
 * lies inside the document folder or the markups folder. Folder values are kept absolute with a
 * trailing separator. The markups and tempcache folders are created in the constructor; the
 * document folder is not.
 */
package pccviewerservices;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * The web app's settings, read from the context-params in web.xml
 */
public class ApplicationConfig {
    private final String documentFolder;
    private final String markupsFolder;
    private final String tempcacheFolder;
    private final String proxyServer;

    public ApplicationConfig(ServletContext context) {
        documentFolder = folder(setting(context, "DocumentFolder", "documents"));
        markupsFolder = folder(setting(context, "MarkupsFolder", "markups"));
        tempcacheFolder = folder(setting(context, "TempcacheFolder", "tempcache"));
        // mkdirs returns false both when the folder already exists and when it can't be made, and
        // the result is not checked.
        new File(markupsFolder).mkdirs();
        new File(tempcacheFolder).mkdirs();
        proxyServer = setting(context, "ProxyServer", "http://localhost:8081");
    }

    private static String setting(ServletContext context, String name, String defaultValue) {
        String value = context.getInitParameter(name);
        // Only null or "" falls back to the default; a value of spaces is kept as given.
        return Utils.isEmpty(value) ? defaultValue : value;
    }

    // absolute, and ending with the separator so that a file name can be appended
    private static String folder(String path) {
        // Relative paths resolve against the working directory, so "documents" run from /srv gives
        // "/srv/documents/".
        return new File(path).getAbsolutePath() + File.separator;
    }

    // true where path's canonical path is folder's or lies inside it
    private static boolean liesIn(String path, String folder) throws IOException {
        // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
        // elements, so /srv/documents-old is not inside /srv/documents. getCanonicalFile may throw
        // IOException, which passes on to the caller.
        return new File(path).getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
    }

    public String getDocumentFolder() {
        return documentFolder;
    }

    public String getMarkupsFolder() {
        return markupsFolder;
    }

    public String getTempcacheFolder() {
        return tempcacheFolder;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public boolean isFolderSafeToOpen(String folder) throws IOException {
        // Compares against the document folder only.
        return liesIn(folder, documentFolder);
    }

    public boolean isFileSafeToOpen(String file) throws IOException {
        // Compares against the markups folder only.
        return liesIn(file, markupsFolder);
    }
}

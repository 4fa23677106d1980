/*
 * Starts stubs/ConversionServer.java as a separate java process on a free port. It then starts the
 * web app in embedded Jetty, with an override descriptor that points its folders at a fresh temp
 * directory and its proxy at that port. Tests drive the app over plain HTTP. The servers and
 * folders are shared by all tests and set up once per class. Only the markups folder is emptied
 * before each test, so page renderings stay cached in tempcache between tests.
 */
package sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app through its web.xml in Jetty, beside the stand-in conversion server from stubs/
 */
public class PrizmSampleTest {
    private static Path root, documents, markups;
    private static Process conversionServer;
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("prizm");
        documents = Files.createDirectories(root.resolve("documents"));
        markups = Files.createDirectories(root.resolve("markups"));
        // Two pages separated by a form feed. The "<two>" line checks escaping in SVG and JSON
        // output.
        Files.writeString(documents.resolve("sample.txt"), "First page\n<two>\fSecond page");
        // Lies in root but outside the document folder; pageErrors uses it to expect 403.
        Files.writeString(root.resolve("outside.txt"), "outside");

        int port;
        // Port 0 makes the OS pick a free port. The socket is closed right away so the child
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // The relative script path means tests must run from the project root. inheritIO shows the
        // child's output in the test log.
        conversionServer = new ProcessBuilder(java, "stubs/ConversionServer.java", "" + port).inheritIO().start();
        // Tries a connection every 200 ms. Once the 60-second deadline has passed, the last
        // connection failure is rethrown and startup fails.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }

        StringBuilder override = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
        // These context-params go into the override descriptor, so ApplicationConfig reads these
        // values instead of the defaults in web.xml.
        String[][] settings = { { "DocumentFolder", documents.toString() }, { "MarkupsFolder", markups.toString() },
            { "TempcacheFolder", root.resolve("tempcache").toString() }, { "ProxyServer", "http://localhost:" + port } };
        for (String[] setting : settings) {
            override.append("<context-param><param-name>").append(setting[0]).append("</param-name><param-value>")
                .append(setting[1]).append("</param-value></context-param>");
        }
        Path descriptor = Files.writeString(root.resolve("override-web.xml"), override.append("</web-app>").toString());

        // Port 0 again; the bound port is read back from the first connector once the server has
        // started.
        server = new Server(0);
        // The context path is "/", so request URIs begin directly with the handler paths, such as
        // /Document/... and /Page/....
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.addOverrideDescriptor(descriptor.toString());
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        conversionServer.destroy();
    }

    @Before
    public void clearMarkups() throws IOException {
        for (File file : markups.toFile().listFiles()) {
            file.delete();
        }
    }

    /**
     * Only the first header pair is used. Calling getResponseCode sends the request, so a POST
     * body is written before the caller sees anything.
     */
    private static HttpURLConnection send(String method, String path, String body, String... header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (header.length > 0) {
            connection.setRequestProperty(header[0], header[1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        connection.getResponseCode();
        return connection;
    }

    private static String get(String path, String... header) throws IOException {
        HttpURLConnection connection = send("GET", path, null, header);
        assertEquals(200, connection.getResponseCode());
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static BufferedImage image(String path) throws IOException {
        // The status is not checked; for an error status, getInputStream throws IOException.
        return ImageIO.read(send("GET", path, null).getInputStream());
    }

    private static String art(String documentID, String annotation) {
        // For example, art("usample.txt", "first") gives
        // "/Document/sample.txt/Art/first?DocumentID=usample.txt&AnnotationID=ufirst".
        return "/Document/sample.txt/Art/" + annotation + "?DocumentID=" + documentID + "&AnnotationID=u" + annotation;
    }

    @Test
    public void savesMarkup() throws Exception {
        assertEquals(200, send("POST", art("usample.txt", "first"), "<markup>1</markup>").getResponseCode());
        // The expected file name is "null_", then the document's file name, then "_" and the
        // annotation name, then ".xml".
        assertEquals("<markup>1</markup>", Files.readString(markups.resolve("null_sample.txt_first.xml")));
    }

    @Test
    public void loadsMarkup() throws Exception {
        send("POST", art("usample.txt", "first"), "<markup>1</markup>");
        assertEquals("<markup>1</markup>", get(art("usample.txt", "first")));
        // An annotation never saved is expected to give 200 with an empty body, not an error.
        assertEquals("", get(art("usample.txt", "never")));
    }

    @Test
    public void listsMarkups() throws Exception {
        String list = "/AnnotationList/sample.txt/Art/x?DocumentID=usample.txt";
        assertEquals("{ \"annotationFiles\": [] }", get(list));
        send("POST", art("usample.txt", "first"), "<markup/>");
        // The list is expected before and after one save, compared character for character.
        assertEquals("{ \"annotationFiles\": [{\"ID\":\"1\",\"annotationName\":\"null_sample.txt_first.xml\", \"annotationLabel\": \"first\"}] }", get(list));
    }

    @Test
    public void unknownPathAndEncodedDocumentID() throws Exception {
        assertEquals(404, send("GET", "/Nothing/here", null).getResponseCode());
        // An "e" prefix with unpadded Base64 of the name is expected to reach the same document as
        // the "u" form: the markup lands under the same file name.
        String encoded = "e" + Base64.getEncoder().withoutPadding().encodeToString("sample.txt".getBytes(StandardCharsets.UTF_8));
        send("POST", art(encoded, "coded"), "<markup/>");
        assertTrue(Files.exists(markups.resolve("null_sample.txt_coded.xml")));
    }

    @Test
    public void pageText() throws Exception {
        HttpURLConnection connection = send("GET", "/Document/sample.txt/0-1/Text?DocumentID=usample.txt", null);
        // A page range of 0-1 asks for both pages; page numbers in the JSON are zero based.
        OutputJson text = new ObjectMapper().readValue(connection.getInputStream(), OutputJson.class);
        assertEquals(2, text.pages.size());
        assertEquals("First page\n<two>", text.pages.get(0).text);
        assertEquals(1, text.pages.get(1).number);
        assertEquals("Second page", text.pages.get(1).text);

        Files.writeString(documents.resolve("changing.txt"), "old");
        String path = "/Document/changing.txt/0-0/Text?DocumentID=uchanging.txt";
        // Keeps only the cookie's "name=value" part. The text is then expected to reflect the
        // file's new content even within the same session.
        String cookie = send("GET", path, null).getHeaderField("Set-Cookie").split(";")[0];
        assertTrue(get(path, "Cookie", cookie).contains("old"));
        Files.writeString(documents.resolve("changing.txt"), "new");
        assertTrue(get(path, "Cookie", cookie).contains("new"));
    }

    @Test
    public void pageImage() throws Exception {
        BufferedImage page = image("/Page/sample.txt/0?DocumentID=usample.txt");
        BufferedImage half = image("/Page/sample.txt/0?DocumentID=usample.txt&Scale=0.5");
        // 612 × 0.5 gives exactly half. For an odd size such as 793, Page's rounding would give
        // 397 against 396 here.
        assertEquals(page.getWidth() / 2, half.getWidth());
        assertEquals(page.getHeight() / 2, half.getHeight());
        HttpURLConnection jpeg = send("GET", "/Page/sample.txt/1?DocumentID=usample.txt&ContentType=jpg", null);
        // A JPEG file starts with the bytes FF D8.
        assertEquals(0xFF, jpeg.getInputStream().read());
        String svg = get("/Page/sample.txt/0?DocumentID=usample.txt&ContentType=svg");
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("&lt;two&gt;"));
    }

    @Test
    public void pageTile() throws Exception {
        // A full, URL-encoded path has a folder part, so Page uses it as given instead of looking
        // it up in the document folder.
        String documentID = "u" + URLEncoder.encode(documents.resolve("sample.txt").toString(), "UTF-8");
        BufferedImage tile = image("/Page/sample.txt/0/Tile/10/20/100/50?Scale=0.5&DocumentID=" + documentID);
        assertEquals(100, tile.getWidth());
        assertEquals(50, tile.getHeight());
        BufferedImage page = image("/Page/sample.txt/0?Scale=0.5&DocumentID=" + documentID);
        // Starting 30 pixels before the right edge with width 100, the tile is expected to be
        // clipped to 30 wide.
        BufferedImage clipped = image("/Page/sample.txt/0/Tile/" + (page.getWidth() - 30) + "/0/100/50?Scale=0.5&DocumentID=" + documentID);
        assertEquals(30, clipped.getWidth());
    }

    @Test
    public void pageAttributes() throws Exception {
        BufferedImage page = image("/Page/sample.txt/1?DocumentID=usample.txt");
        assertEquals("{\"width\":" + page.getWidth() + ",\"height\":" + page.getHeight() + ",\"vector\":true}",
            get("/Page/sample.txt/1/Attributes?DocumentID=usample.txt"));
    }

    @Test
    public void pageErrors() throws Exception {
        String outside = "u" + URLEncoder.encode(root.resolve("outside.txt").toString(), "UTF-8");
        for (String path : new String[] { "/Page/x/0/Attributes", "/Page/x/0", "/Page/x/0/Tile/0/0/1/1", "/Document/x/0-0/Text" }) {
            // Each endpoint is expected to refuse a document outside the document folder with 403.
            assertEquals(path, 403, send("GET", path + "?DocumentID=" + outside, null).getResponseCode());
        }
        // A missing document is expected to give 404, and each page endpoint is expected to answer
        // such errors as text/plain.
        assertEquals(404, send("GET", "/Page/x/0/Attributes?DocumentID=umissing.txt", null).getResponseCode());
        for (String path : new String[] { "/Page/x/0/Attributes", "/Page/x/0", "/Page/x/0/Tile/0/0/1/1" }) {
            assertTrue(path, send("GET", path + "?DocumentID=umissing.txt", null).getContentType().startsWith("text/plain"));
        }
        // Page 7 of a two-page document is expected to give 500.
        assertEquals(500, send("GET", "/Page/x/7/Attributes?DocumentID=usample.txt", null).getResponseCode());
        // An old Internet Explorer user agent, or ContentType=png, is expected to turn "vector" to
        // false.
        assertTrue(get("/Page/x/0/Attributes?DocumentID=usample.txt", "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)").endsWith("\"vector\":false}"));
        assertTrue(get("/Page/x/0/Attributes?DocumentID=usample.txt&ContentType=png").endsWith("\"vector\":false}"));
    }
}

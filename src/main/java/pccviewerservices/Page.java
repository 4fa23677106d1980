/*
 * Serves images and size attributes for one page of a document. getPage asks the conversion server
 * to render the page into a tempcache file only when that file is absent, then reads the whole
 * file into memory. The scaling, tiling and attribute methods all start from the PNG rendering,
 * decode it with ImageIO and, where they return an image, encode a new one. The cache file name
 * includes the hash, so a new hash gives a new cache file instead of reusing a stale one.
 */
package pccviewerservices;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * One page of a document, rendered by the conversion server and kept in the tempcache folder
 */
public class Page {
    private final ServiceLocator locator;
    private final String source;
    private final int pageNumber;
    private final String hash;
    private final boolean supportsVector;

    public Page(ServiceLocator locator, String documentID, int pageNumber, String hash, boolean supportsVector) {
        this.locator = locator;
        // A bare name such as "sample.txt" has no parent, so it is looked up inside the document
        // folder. Any ID with a folder part, relative or absolute, is used as given.
        this.source = new File(documentID).getParent() != null ? documentID
                : Utils.combine(locator.getApplicationConfig().getDocumentFolder(), documentID);
        this.pageNumber = pageNumber;
        this.hash = hash;
        this.supportsVector = supportsVector;
    }

    /**
     * The page in the given format (svg or png); page numbers are zero based here, one based on the server
     */
    public InputStream getPage(String extension) throws IOException {
        // For example, hash "abc", source ".../sample.txt", page 0 and "png" give
        // "abc_sample.txt.page0.png".
        String target = Utils.combine(locator.getApplicationConfig().getTempcacheFolder(),
                hash + "_" + new File(source).getName() + ".page" + pageNumber + "." + extension);
        if (!new File(target).exists()) {
            // The server's reply body is ignored. A non-2xx status makes issueRequest throw, so a
            // failed conversion ends this call before the read below. The read relies on the
            // server having written the target before it answers.
            locator.pccProxyServer.issueRequest("/convert2" + extension + "?source=" + URLEncoder.encode(source, "UTF-8")
                    + "&target=" + URLEncoder.encode(target, "UTF-8") + "&pages=" + (pageNumber + 1));
        }
        return new ByteArrayInputStream(Files.readAllBytes(Paths.get(target)));
    }

    public InputStream getScaledPage(double scale, String extension) throws IOException {
        return write(scaled(scale), extension);
    }

    /**
     * The rectangle (x, y, width, height) of the scaled page, clipped to the page
     */
    public InputStream getTile(double scale, int x, int y, int width, int height, String extension) throws IOException {
        BufferedImage page = scaled(scale);
        // Clipping keeps the tile inside the scaled page: on a page 306 wide, x 276 with width 100
        // gives a tile 30 wide.
        Rectangle tile = new Rectangle(x, y, width, height).intersection(new Rectangle(page.getWidth(), page.getHeight()));
        return write(page.getSubimage(tile.x, tile.y, tile.width, tile.height), extension);
    }

    public String getAttributes() throws IOException {
        BufferedImage page = ImageIO.read(getPage("png"));
        // The size is that of the unscaled PNG, and the JSON is built by hand, for example
        // {"width":612,"height":792,"vector":true}.
        return "{\"width\":" + page.getWidth() + ",\"height\":" + page.getHeight() + ",\"vector\":" + supportsVector + "}";
    }

    private BufferedImage scaled(double scale) throws IOException {
        BufferedImage page = ImageIO.read(getPage("png"));
        // Sizes are rounded and kept at least 1, because BufferedImage rejects a zero size. For
        // example, scale 0.5 on 793 gives 397, and scale 0.001 on 612 gives 1 rather than 0.
        // TYPE_INT_RGB has no alpha channel.
        BufferedImage result = new BufferedImage(Math.max(1, (int) Math.round(page.getWidth() * scale)),
                Math.max(1, (int) Math.round(page.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(page, 0, 0, result.getWidth(), result.getHeight(), null);
        graphics.dispose();
        return result;
    }

    private static InputStream write(BufferedImage image, String extension) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.write returns false when it has no writer for the format name. The standard JDK
        // has none for "svg", so asking for a scaled svg fails here.
        if (!ImageIO.write(image, extension, output)) {
            throw new IOException("No image writer for " + extension);
        }
        return new ByteArrayInputStream(output.toByteArray());
    }
}

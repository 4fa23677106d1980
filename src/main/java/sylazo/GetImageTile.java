/*
 * Renders a rectangle of one page as an image tile. The folder is resolved to an absolute path and
 * checked, the page number and tile rectangle come from route groups 2 to 6, and scale and format
 * come from query parameters. The hash is taken from the session or computed from the file. The
 * response is then reset and the bytes from Page.getTile are streamed out.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;

public class GetImageTile extends Handler {
    @Override
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")),"UTF-8");
        String filename = new File(documentID).getName();
        String folder = "";
        if (new File(documentID).getParentFile() != null) {
            // getAbsolutePath resolves a relative parent against the working directory before the
            // folder check.
            folder = new File(documentID).getParentFile().getAbsolutePath();
        }

        ApplicationConfig config = ServiceLocator.getInstance(application).getApplicationConfig();

        if (folder.length() == 0) {
            folder = config.getDocumentFolder();
        }

        if (!config.isFolderSafeToOpen(folder)) {
            // This document's decoded path points outside of the root directory.
            // Bail out with error 403.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String pageNumberString = matcher.group(2);
        int pageNumber = 0;
        try {
            pageNumber = Integer.parseInt(pageNumberString);
        } catch (NumberFormatException e) {
            /* keep pageNumber = 0 */
        }
        
        String scaleQueryParm = request.getParameter("Scale");
        double scale = 1.0;
        
        try {
            // An absent or unparsable Scale keeps 1.0; a parsed value goes to getTile unchanged.
            scale = Double.valueOf(scaleQueryParm);
        } catch (NumberFormatException | NullPointerException e) {
            /* keep scale = 1.0 */
        }

        String requestedFileType = request.getParameter("ContentType");
        if (PrizmSample.isEmpty(requestedFileType)) {
            requestedFileType = "png";
        }

        final String x_param = matcher.group(3);
        final String y_param = matcher.group(4);
        final String width_param = matcher.group(5);
        final String height_param = matcher.group(6);

        // These groups are digits only, but an overflowing value throws NumberFormatException
        // outside any try, which ends invoke. Example: /Page/x/0/Tile/0/256/512/256 gives x 0, y
        // 256, width 512 and height 256.
        final int x = Integer.valueOf(x_param);
        final int y = Integer.valueOf(y_param);
        final int width = Integer.valueOf(width_param);
        final int height = Integer.valueOf(height_param);

        String hashValue = (String) request.getSession().getAttribute("UniqueFileIdHash");
        // The writer is fetched once here and used for the 404 and 500 text replies below.
        final PrintWriter writer = response.getWriter();

        if (PrizmSample.isEmpty(hashValue)){
            hashValue = PrizmSample.getFileHash(folder, filename);
        }

        if (PrizmSample.isEmpty(hashValue))
        {
            String msg = "Source document: " + filename + " missing content or is not available. <br/>";
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND); //404
            writer.write(msg);
            return;
        }

        try {
            // reset drops the status, headers and buffered output set so far, and the character
            // encoding is then cleared before the image bytes are sent.
            response.reset();
            response.setContentType("image/" + requestedFileType);
            response.setStatus(HttpServletResponse.SC_OK); //200
            response.setCharacterEncoding(null);

            final Page page = new Page(ServiceLocator.getInstance(application), documentID, pageNumber, hashValue, false);
            final InputStream responseStream = page.getTile(scale, x, y, width, height, requestedFileType);
            final int length = CopyUtils.copyBytes(responseStream, response.getOutputStream());

            // Content-Length is the byte count that copyBytes reports, set after the copy.
            response.setContentLength(length);
        } catch (Exception ex) {
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
            writer.write(msg);
        }
    }

    @Override
    public String getRegexp() {
        // Groups: 1 is the document segment, 2 the page, 3 x, 4 y, 5 width and 6 height.
        return "\\/Page\\/([^\\/]+)\\/(\\d+)\\/Tile\\/(\\d+)\\/(\\d+)\\/(\\d+)\\/(\\d+)$";
    }
}

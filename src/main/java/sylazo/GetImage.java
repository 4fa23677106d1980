/*
 * Renders one page of a document as an image. The folder is resolved and checked first, then the
 * page number, the format (png by default) and the scale are read. The hash comes from the session
 * or, failing that, from the file itself. A request for svg gets vector output from Page.getPage,
 * and any other format gets a raster from Page.getScaledPage. Errors give 403 without a body, 404
 * or 500 text.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;
import pccviewerservices.Utils;

public class GetImage extends Handler {
    @Override
    public void invoke(Matcher matcher, ServletContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")), "UTF-8");
        String filename = new File(documentID).getName();
        // A bare file name has no parent and falls back to the configured document folder.
        String folder = new File(documentID).getParent();

        ApplicationConfig config = ServiceLocator.getInstance(context).getApplicationConfig();
        if (Utils.isEmpty(folder)) {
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
            // Only an overflowing digit string can fail here, since the route allows digits alone.
            pageNumber = Integer.parseInt(pageNumberString);
        } catch (NumberFormatException e) {
            /* keep pageNumber = 0 */
        }
        String requestedExtension = request.getParameter("ContentType");
        if (PrizmSample.isEmpty(requestedExtension)) {
            requestedExtension = "png";
        }

        String scaleQueryParm = request.getParameter("Scale");
        double scale = 1.0;
        try {
            // Double.valueOf throws NullPointerException for an absent parameter, so both failure
            // cases keep 1.0. Example: 0.5 stays 0.5, while 2, 0 or -1 are reset to 1.0 below.
            scale = Double.valueOf(scaleQueryParm);
        } catch (NumberFormatException | NullPointerException e) {
            /* keep scale = 1.0 */
        }
        if (scale <= 0.0 || scale > 1.0)
            scale = 1.0;

        // A hash already in the session wins; the file is hashed only when the session has none.
        String hashValue = (String) request.getSession().getAttribute("UniqueFileIdHash");
        if (PrizmSample.isEmpty(hashValue)) {
            hashValue = PrizmSample.getFileHash(Utils.combine(folder, filename));
        }

        if (PrizmSample.isEmpty(hashValue)) {
            String msg = "Source document: " + filename + " missing content or is not available. <br/>";
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND); //404
            response.getWriter().write(msg);
            return;
        }

        try {
            int length = 0;
            // For svg the scale is not used and the status stays at its default; for other formats
            // the content type is image/ plus the extension, for example image/jpg.
            if (requestedExtension.equals("svg")) {
                final Page page = new Page(ServiceLocator.getInstance(context), documentID, pageNumber, hashValue, true);
                final InputStream responseStream = page.getPage(requestedExtension);
                response.setContentType("image/svg+xml");
                length = CopyUtils.copyBytes(responseStream, response.getOutputStream());
            } else {
                final Page page = new Page(ServiceLocator.getInstance(context), documentID, pageNumber, hashValue, false);
                final InputStream responseStream = page.getScaledPage(scale, requestedExtension);
                response.setContentType("image/" + requestedExtension);
                response.setStatus(HttpServletResponse.SC_OK); //200
                length = CopyUtils.copyBytes(responseStream, response.getOutputStream());
            }
            // The length is known only after the copy, so Content-Length is set last.
            response.setContentLength(length);
        }
        catch (Exception ex) {
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
            response.getWriter().write( msg );
        }
    }

    @Override
    public String getRegexp() {
        // Group 1 is the document segment and group 2 the page digits, so /Page/x/3 gives page 3.
        return "\\/Page\\/([^\\/]+)\\/(\\d+)$";
    }
}

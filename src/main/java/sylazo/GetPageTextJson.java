package sylazo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.ServiceLocator;
import pccviewerservices.Utils;

/**
 * This class converts a document into page text in JSON format.
 * The proxy server writes the text results into the temp cache folder, so later requests for the same pages are served from there.
 * url: "/Document/{file_id}/{from_page}-{to_page}/Text" file_id is file path, from_page is first page, and to_page is the last page. All pages are zero based.
 * Example: "/Document/dental.dcm/0-0/Text" ==>will get page 0, "/Document/dental.dcm/0-99/Text" ==> will get pages 0 to 99.
 * <p>
 * Note, you may get a partial response if the document is still converting.
 */
public class GetPageTextJson extends Handler {
    /**
     * Null fields, such as unset error codes, are left out of the JSON.
     */
    private void generateResponse(HttpServletResponse response, OutputJson outputJson, int statusCode) throws IOException {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.writeValue(response.getOutputStream(), outputJson);
    }

    @Override
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")),"UTF-8");
        String folder = new File(documentID).getParent();
        String filename = new File(documentID).getName();
        ApplicationConfig config = ServiceLocator.getInstance(application).getApplicationConfig();

        if (folder == null || folder.length() == 0) {
            folder = config.getDocumentFolder();
        }

        if (!config.isFolderSafeToOpen(folder)) {
            // This document's decoded path points outside of the root directory.
            // Bail out with error 403.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String hash = PrizmSample.getFileHash(Utils.combine(folder, filename));
        // Keeps the session hash in step with the document just requested, so the image handlers
        // that read it use this file.
        if (!hash.equals(request.getSession().getAttribute("UniqueFileIdHash"))) {
            request.getSession().setAttribute("UniqueFileIdHash", hash);
        }

        final String targetFolder = ServiceLocator.getInstance(application).getApplicationConfig().getTempcacheFolder();
        if (folder == null || folder.length() == 0) {
            folder = ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder();
        }
        final String source = Utils.combine(folder, filename);
        final String pageBegin = matcher.group(2);
        final String pageEnd = matcher.group(3);
        // Cache name example: hash "h", file "a.pdf", pages 0-9 give "h_a.pdf.pages0-9.json" in
        // the temp cache folder.
        final String target = Utils.combine( targetFolder, hash + "_" + filename + ".pages" + pageBegin + "-" + pageEnd + ".json");
        // Marks a conversion still in progress. While it exists every request goes back to the
        // proxy, even if a cached file is present.
        final String lockFile = Utils.combine(targetFolder, hash + "_" + filename + ".pages.incomplete");
        if (!new File(target).exists() || new File(lockFile).exists()) {
            // not cached yet or still converting:
            // ask the proxy server to convert it
            int startPage = Integer.valueOf(pageBegin) + 1;
            // URL pages are zero based and the proxy's are one based: 0-99 becomes pages=1-100.
            int endPage = Integer.valueOf(pageEnd) + 1;
            String uriString = "/convert2swf?source=" + URLEncoder.encode(source, "UTF-8") + "&target=" + URLEncoder.encode(target, "UTF-8") + "&gettextdata=1&pages=" + startPage + "-" + endPage;
            String res = ServiceLocator.getInstance(application).pccProxyServer.issueRequest(uriString);
            // The lock is kept while the proxy reports converting and removed once it does not.
            if (res.contains("\"converting\":1"))
                new RandomAccessFile(lockFile, "rw").close();
            else
                new File(lockFile).delete();
        }
        response.setStatus(HttpServletResponse.SC_OK); //200
        response.setContentType("application/json;charset=utf-8");
        // If the proxy produced no target file, this throws FileNotFoundException out of the
        // method after status 200 has been set.
        FileInputStream input = new FileInputStream(target);
        try {
            CopyUtils.copyBytes(input, response.getOutputStream());
        } finally {
            input.close();
        }
    }

    @Override
    public String getRegexp() {
        // Groups: document, first page, last page.
        return "\\/Document\\/([^\\/]+)\\/(\\d+)-(\\d+)\\/Text$";
    }
}

/*
 * Saves or returns markup XML for one document, keyed by the session's UniqueFileIdHash, the
 * document's file name and an annotation id. For a POST, the body is read first and written to the
 * markups folder, which is created when absent. Other methods stream the stored file back once
 * isFileSafeToOpen approves its path. Any exception, including one from decoding a missing
 * parameter, becomes a 500 text reply.
 */
package sylazo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.ServiceLocator;

/**
 * Saves a markup xml file on the server, or returns a saved one
 */
public class GetDocumentArt extends Handler
{
    /**
     * Reads the whole request body into memory as UTF-8 text; the encoding is set before the
     * stream is opened, and the body can be read only once.
     */
    public String getPostData(HttpServletRequest p_request) throws IOException
    {
        p_request.setCharacterEncoding("UTF-8");
        InputStream _in = p_request.getInputStream();
        StringWriter sw = new StringWriter();
        CopyUtils.copy(_in, sw, "UTF-8");                		
        return sw.toString();
    }
    
    @Override
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {				
            String postBody = "";
            if ("POST".equals(request.getMethod())) {
                postBody = getPostData(request);
            }	

            // Ensure that annotation name does not leave documents directory
            String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")),"UTF-8");
            // Every ".." is dropped, so a/../b.pdf becomes a//b.pdf, and then getName keeps only
            // the last segment, b.pdf.
            documentID = documentID.replace("..","");
            String filename = new File(documentID).getName();

            String annotationID = decodeParam(request.getParameter("AnnotationID"));
            annotationID = annotationID.replace("..","");

            ApplicationConfig t_config = ServiceLocator.getInstance(application).getApplicationConfig();

            // ensure markups directory exists
            File targetDir = new File(t_config.getMarkupsFolder());
            if(!targetDir.exists())
            {
                targetDir.mkdirs();
            }

            // filename is always of the form: <HASH_ROOT>_<DOC_NAME>_<ANNOTATION_NAME>.xml
            String annotationFileName = t_config.getMarkupsFolder() + request.getSession().getAttribute("UniqueFileIdHash") + "_" + filename + "_" + annotationID + ".xml";
								
            // The markups folder is joined without adding a separator, so its configured value
            // must end with one. Example: hash ab12, document docs/report.pdf and annotation notes
            // give the markups folder followed by ab12_report.pdf_notes.xml.
            if ("POST".equals(request.getMethod())) {
                
                // save markup to disk
                
                OutputStream out = new FileOutputStream(annotationFileName);																
                // The saved file is overwritten with the posted text re-encoded as UTF-8; nothing
                // is written to the response, so the reply has no body.
                ByteArrayInputStream in = new ByteArrayInputStream(postBody.getBytes("UTF-8"));

                // Copy posted markup into the file
                try {
                    CopyUtils.copyBytes(in, out);
                } finally {
                    // Closing in finally releases the file handle even when the copy fails; the
                    // exception then reaches the outer catch.
                    out.close();
                }
            }
            else
            {
                if(t_config.isFileSafeToOpen(annotationFileName))
                {
                    int length = 0;
                    response.setContentType("application/xml");

                    // return markup to caller					
                    if (new File(annotationFileName).exists()) {

                        InputStream in = new FileInputStream(annotationFileName);
                        try {
                            // copyBytes returns the number of bytes copied, and that count becomes
                            // the Content-Length.
                            length = CopyUtils.copyBytes(in, response.getOutputStream());
                        } finally {
                            in.close();
                        }
                    }
                    
                    response.setContentLength(length);
                }
                else
                {
                    // This attribute name's decoded path points outside of the markups directory.
                    // Bail out with error 403.
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
        } catch (Exception ex) {

            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
            response.getWriter().write( msg );										
        }				
    }

    @Override
    public String getRegexp()
    {			 
        return "\\/Document\\/([^\\/]+)\\/Art\\/([^\\/]+)$";
    }
}

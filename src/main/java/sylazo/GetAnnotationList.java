package sylazo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Formatter;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.ServiceLocator;

/**
 * Produces a list of all xml markup files corresponding to a 
 *           given document that is open in a viewer
 */
public class GetAnnotationList extends Handler {

    /**
     * Matches paths of the form:
     * "/AnnotationList/$DocumentId$/Art/$AnnotationId$"
     */
    @Override
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException {				
        // Every failure below, including a bad DocumentID, ends in the catch and is answered with
        // 500 and a text message.
        try {
            // Entry IDs are numbered from 1 in listing order, and the filesystem decides that
            // order.
            int id = 1;
            StringBuilder output = new StringBuilder();
            StringBuilder annotations = new StringBuilder();
            Formatter formatter = new Formatter(annotations);				

            ApplicationConfig t_config = ServiceLocator.getInstance(application).getApplicationConfig();

            String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")),"UTF-8");

            // Concatenating with "" turns a missing session attribute into the text "null", so
            // then only names containing "null" match.
            String UniqueFileIdHash = request.getSession().getAttribute("UniqueFileIdHash") + "";

            // Ensure that the document name does not leave its directory
            documentID = documentID.replace("..","");
            final File fileName = new File(documentID);

            //Enumerate and load all files corresponding to this document
            File[] files = new File(t_config.getMarkupsFolder()).listFiles(new FilenameFilter() {
                //Only return .xml files

                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".xml");
                }
            });

            // listFiles returns null when the markups folder is missing or unreadable; the loop
            // then throws and the catch answers 500.
            for (File file : files) {
                // All markup files are of the Form: <hash root>_<document name>_<markup name>.xml
                // UniqueFileIDHash is the root

                // check if appropriate document
                if (file.getName().contains(UniqueFileIdHash)) {								
                    // The hash test above matches anywhere in the name. Here the hash prefix,
                    // document name and extension are stripped: hash "h", document "a.pdf" and
                    // file "h_a.pdf_note.xml" give label "note".
                    String label = file.getName().replace(UniqueFileIdHash +"_", "").replace(fileName.getName() + "_", "").replace(".xml","");

                    formatter.format("{\"ID\":\"%s\",\"annotationName\":\"%s\", \"annotationLabel\": \"%s\"},", Integer.toString(id), file.getName(), label);
                    id++;
                }
            }

            // remove last comma
            if (annotations.lastIndexOf(",") > 0) {
                // With no entries there is no comma, and the reply is an empty array.
                annotations.deleteCharAt(annotations.lastIndexOf(","));
            }

            // Json return object
            output.append("{ \"annotationFiles\": [");
            output.append(annotations.toString());
            output.append("] }");

            response.setContentType("text/plain");
            response.getWriter().print(output.toString());
            response.getWriter().close();

        } catch (Exception ex) {
            String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
            response.getWriter().print( msg );				
        }
    }

    @Override
    public String getRegexp() {
        // Path shape /AnnotationList/{id}/Art/{name}; the document itself comes from the
        // DocumentID query parameter.
        return "\\/AnnotationList\\/([^\\/]+)\\/Art\\/([^\\/]+)$";
    }

}

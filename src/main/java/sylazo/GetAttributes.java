/*
 * Answers a page-attributes request with JSON built by Page. It decodes the document id and reads
 * the page number from the route. It then chooses vector or raster output from the User-Agent
 * header and the ContentType parameter. Next it resolves and checks the folder, and it needs a
 * non-empty file hash before asking Page for attributes. A rejected folder gives 403 with no body,
 * a missing hash gives 404, and any failure while building the result gives 500.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ApplicationConfig;
import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;

public class GetAttributes extends Handler
{

    @Override
    public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // A missing DocumentID makes decodeParam throw, and since this is outside any try block
        // that exception leaves invoke.
        String documentID = URLDecoder.decode(decodeParam(request.getParameter("DocumentID")),"UTF-8");
        
        String pageNumberString = matcher.group(2);

        int pageNumber = 0;
        try
        {
            // The route pattern allows only digits here, so this fails only on overflow, such as
            // 99999999999, which leaves page 0.
            pageNumber = Integer.valueOf(pageNumberString);
        }
        // Failed conversion leaves the page number at 0.
        catch (NumberFormatException e) {}

     
    	// We are using SVG by default. Turn it off if MSIE version is 8 or lower, or PNG is needed
        String userAgent = request.getHeader("User-Agent");
    	Pattern pattern = Pattern.compile("MSIE (\\d+)");

        boolean supportsVector;
        // A missing User-Agent header is matched as an empty string, which finds nothing and keeps
        // vector output on.
        Matcher agentMatcher = pattern.matcher(userAgent == null ? "" : userAgent);
        
        if (agentMatcher.find()){
	        int version = 0;
	        String versionString = agentMatcher.group(1);
	        
	        try
	        {
	            version = Integer.valueOf(versionString);
	        }
            catch (NumberFormatException e) {}
	        
	        // Example: a version of 8 gives raster output and 9 or more gives vector; an
	        // overflowing version stays 0 and also gives raster.
	        if (version > 8){
	        	supportsVector = true;
	        }
	        else{
	        	supportsVector = false;
	        }
        } else {
        	//a browser other than IE detected - let's turn SVG on
        	supportsVector = true; 
        }
        
		 String requestedExtension = request.getParameter("ContentType");
		 // Any non-empty ContentType other than svg, such as png, forces raster output whatever
		 // the user agent says.
		 if (!PrizmSample.isEmpty(requestedExtension) && !requestedExtension.equals("svg")) {
        	 supportsVector = false;
         }
	        
        File documentIdFile = new File(documentID);
        String filename = documentIdFile.getName();
        String folder = documentIdFile.getParent();

        ApplicationConfig t_config = ServiceLocator.getInstance(application).getApplicationConfig();
        
        // A bare file name has no parent, so the configured document folder is used.
        if (PrizmSample.isEmpty(folder))
        	folder = t_config.getDocumentFolder();
        
        if(!t_config.isFolderSafeToOpen(folder))
        {
            // This document's decoded path points outside of the root directory.
            // Bail out with error 403.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        String hashValue = PrizmSample.getFileHash(folder, filename);
        
        if(PrizmSample.isEmpty(hashValue))
        {            
            String msg = "Source document: " + filename + " missing content or is not available. <br/>";                      
            response.setContentType("text/plain");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND); //404
            response.getWriter().write(msg);
            return;
        }

	    try {
	    	// Page receives the document id as decoded, not the split folder and name.
	    	Page page = new Page(ServiceLocator.getInstance(application), documentID, pageNumber, hashValue, supportsVector);
		    String result = page.getAttributes();	      
	        response.setContentType("application/json;charset=utf-8");
	        response.setStatus(HttpServletResponse.SC_OK); //200
	        response.getWriter().write(result);
	    } catch (Exception ex)
	    {
	        String msg = "Imaging Server Error: " + ex.getMessage() + ", <br/>";
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500 Internal server error
	        response.getWriter().write(msg);
	    }        
    }

    @Override
    public String getRegexp()
    {
        return "\\/Page\\/([^\\/]+)\\/(\\d+)\\/Attributes$";
    }

}

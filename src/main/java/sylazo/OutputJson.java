/*
 * JSON reply shape: optional error fields and a page list that starts empty.
 */
package sylazo;

import java.util.ArrayList;

public class OutputJson {
    public Integer errorCode;
    public String errorDescription;
    public ArrayList<OutputPage> pages;
    {
        pages = new ArrayList<OutputPage>();
    }
}

/*
 * One page entry: error fields, page number and text of any type.
 */
package sylazo;

public class OutputPage {
    public String errorCode;
    public String errorDescription;
    public Object text;
    public int number;
}

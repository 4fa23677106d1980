/*
 * Small string and path helpers.
 */
package pccviewerservices;

import java.io.File;

public class Utils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The path of name inside folder
     */
    public static String combine(String folder, String name) {
        // File drops a trailing separator, so "/d/" and "a.txt" give "/d/a.txt", not "/d//a.txt".
        return new File(folder, name).getPath();
    }
}

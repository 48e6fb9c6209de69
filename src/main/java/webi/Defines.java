/*
 * Shared constants naming the user settings file and the keys under which startup objects are
 * stored, plus a small string-joining helper.
 */
package webi;

public class Defines {

    public static final String APP_USER_FILE = "./conf/user-settings.properties";
    public static final String USER_PROPS = "USER_PROPS";
    public static final String RUN_STAND_ALONE = "standalone";
    public static final String AUTHENTICATOR = "authenticator";
    public static final String API_CONNECTION = "apiconnect";
  
    public static String JAVA_OBJECT = "javaobject_v2";
    public static String DELIMITER = "|";
    
    /**
     * Only the prefix is trimmed, so combine(" id ", 42) returns "id42".
     */
    public static String combine(String prefix, long value) {
        return prefix.trim()+String.valueOf(value);
    }
       
}

/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.textoutput;

public class TextField {

    /**
     * The value as it is, without padding; null gives "".
     */
    public String formatStringNone(String value) {
        return value == null ? "" : value;
    }

    public String emptyString() {
        return "";
    }
}

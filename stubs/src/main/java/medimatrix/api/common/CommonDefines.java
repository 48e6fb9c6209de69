/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.common;

public class CommonDefines {

    private CommonDefines() {
    }

    /**
     * A required setting that is missing or blank stops the caller with a message naming it.
     */
    public static void checkProperty(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("Required property " + key + " is missing or empty");
        }
    }
}

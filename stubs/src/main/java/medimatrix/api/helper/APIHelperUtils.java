/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.helper;

/**
 * Formatters for export fields; a value that doesn't fit comes back as it came, null as "".
 */
public class APIHelperUtils {

    private APIHelperUtils() {
    }

    public static String noNulls(String value) {
        return value == null ? "" : value;
    }

    public static String formatZip5(String zip) {
        String digits = digits(zip);
        return digits.length() >= 5 ? digits.substring(0, 5) : noNulls(zip);
    }

    public static String formatSSNum(String ssn) {
        String d = digits(ssn);
        return d.length() == 9 ? d.substring(0, 3) + "-" + d.substring(3, 5) + "-" + d.substring(5) : noNulls(ssn);
    }

    public static String formatPhone(String phone) {
        String d = digits(phone);
        return d.length() == 10 ? "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6) : noNulls(phone);
    }

    /**
     * Line breaks, tabs and runs of spaces become one space, so that a record stays on one line.
     */
    public static String normalizeText(String text) {
        return noNulls(text).replaceAll("\\s+", " ").trim();
    }

    private static String digits(String value) {
        return noNulls(value).replaceAll("\\D", "");
    }
}

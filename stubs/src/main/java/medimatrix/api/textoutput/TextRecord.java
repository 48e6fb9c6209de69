/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.textoutput;

/**
 * One line of an export file, built field by field.
 */
public class TextRecord {

    private final StringBuilder text = new StringBuilder();

    public TextField getNewField() {
        return new TextField();
    }

    public void addFieldToRecord(String field) {
        text.append(field);
    }

    public void addDelimiter(String delimiter) {
        text.append(delimiter);
    }

    public void addCRLFToRecord() {
        text.append("\r\n");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.textoutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes text records to one file.
 */
public class TextWriter {

    private BufferedWriter out;

    public void openFile(String name) throws IOException {
        out = Files.newBufferedWriter(Paths.get(name), StandardCharsets.UTF_8);
    }

    public TextRecord getNewRecord() {
        return new TextRecord();
    }

    public void writeRecord(TextRecord record) throws IOException {
        out.write(record.toString());
    }

    /**
     * Safe to call when the open failed; a failure to close is not reported.
     */
    public void closeFile() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ex) {
            // nothing left to do with the file
        }
        out = null;
    }
}

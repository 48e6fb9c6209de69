/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.common;

import com.webi.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Sends the application log to logs/&lt;app.name&gt;.log at FINE.
 */
public class ConfigAppLogger {

    public void startApplicationLog() {
        startLog(ApplicationProperties.getApplicationProperties().getApplicationLogger(), "");
    }

    protected void startLog(Logger logger, String suffix) {
        String name = ApplicationProperties.getApplicationProperties().getProperty("app.name");
        new File("logs").mkdirs();
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
            old.close();
        }
        try {
            FileHandler handler = new FileHandler("logs/" + name + suffix + ".log", true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.FINE);
            logger.addHandler(handler);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        logger.setLevel(Level.FINE);
    }
}

/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.common;

import com.webi.logging.Logger;

import java.util.Properties;

/**
 * The one set of settings shared by the whole application, with its two loggers.
 */
public class ApplicationProperties extends Properties {

    private static final ApplicationProperties INSTANCE = new ApplicationProperties();

    private final transient Logger applicationLogger = new Logger("application");
    private final transient Logger successLogger = new Logger("success");

    private ApplicationProperties() {
    }

    public static ApplicationProperties getApplicationProperties() {
        return INSTANCE;
    }

    public Logger getApplicationLogger() {
        return applicationLogger;
    }

    public Logger getSuccessLogger() {
        return successLogger;
    }
}

/*
 * Checks what the start listener leaves in the process-wide ApplicationProperties instance.
 * Settings come from the properties file and the init parameters, and an API controller is stored
 * under Defines.API_CONNECTION. Start also creates the temp and settings folders, redirects
 * java.io.tmpdir and opens the log file. A blank required key must stop the start, and a later
 * stop must be written to the same log. Because the settings object is shared, values from one
 * test stay until the next start replaces them.
 */
package webi.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.webgateway.RestfulController;

import org.junit.jupiter.api.Test;

import webi.Defines;
import webi.TestApp;

class OnStartContextListenerTest {

    /**
     * This is the same instance the listener fills, so it keeps values between tests.
     */
    private final ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();

    @Test
    void startReadsTheSettingsFileUnderTheInitParameters() throws Exception {
        // A dead url is enough, because start completes without reaching the API server.
        TestApp.start(TestApp.deadUrl());

        // app.ib.prefix is not an init parameter, so this value must come from the settings file.
        assertEquals("MM", appProps.getProperty("app.ib.prefix"));
        assertEquals("webi-test", appProps.getProperty("app.name"));
        assertInstanceOf(RestfulController.class, appProps.get(Defines.API_CONNECTION));
        assertTrue(new File("target/test-temp").isDirectory());
        assertTrue(new File(TestApp.FILES).isDirectory());
        // The new tmpdir stays in force for the rest of the JVM, including any later tests.
        assertEquals("target/test-temp", System.getProperty("java.io.tmpdir"));
        assertTrue(new File("logs/webi-test.log").isFile());
    }

    @Test
    void aMissingRequiredKeyStopsTheStart() throws Exception {
        // A whitespace-only app.url counts as missing, and the exception message must name the
        // key.
        Map<String, String> params = TestApp.initParameters(" ");

        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> new OnStartContextListener().contextInitialized(TestApp.event(params)));
        assertTrue(ex.getMessage().contains("app.url"), ex.getMessage());
    }

    @Test
    void stopIsWrittenToTheApplicationLog() throws Exception {
        TestApp.start(TestApp.deadUrl());

        // Stop gets an empty parameter map, yet its message must still reach the log opened by the
        // start above.
        new OnStartContextListener().contextDestroyed(TestApp.event(Map.of()));

        // The test uses contains rather than equals, so other lines in the same log file don't
        // matter.
        String log = Files.readString(Paths.get("logs/webi-test.log"));
        assertTrue(log.contains("EMBEDDED WEB APP HAS STOPPED"));
    }
}

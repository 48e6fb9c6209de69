/*
 * Starts the web application the way a servlet container would, but inside a test JVM. Init
 * parameters go into a map, and a mocked ServletContext reads its parameter names and values from
 * that map. That context is wrapped in an event and passed to
 * OnStartContextListener.contextInitialized. Tests point app.url either at a live API server on an
 * OS-chosen port (startApi, then url) or at deadUrl, where connections are refused. The caller
 * owns the HttpServer from startApi and must stop it.
 */
package webi;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import medimatrix.api.server.ApiServer;

import webi.listeners.OnStartContextListener;

/**
 * Starts the application as the container does: conf/user-settings.properties with these init
 * parameters over it.
 */
public final class TestApp {

    /**
     * Passed as app.setting.files; tests also read the export files written here.
     */
    public static final String FILES = "target/test-files";

    private TestApp() {
    }

    /**
     * Each call returns a new mutable map, so a test can edit it before building the event. apiUrl
     * is stored unchecked, so a blank value reaches the start code as is.
     */
    public static Map<String, String> initParameters(String apiUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("app.name", "webi-test");
        params.put("app.temp", "target/test-temp");
        params.put("app.setting.files", FILES);
        params.put("app.url", apiUrl);
        return params;
    }

    public static ServletContextEvent event(Map<String, String> params) {
        ServletContext context = mock(ServletContext.class);
        // thenAnswer builds a new Enumeration on every call; a single Enumeration from thenReturn
        // would already be used up for a second caller.
        when(context.getInitParameterNames()).thenAnswer(i -> Collections.enumeration(params.keySet()));
        // A name missing from the map answers null, as HashMap.get does.
        when(context.getInitParameter(anyString())).thenAnswer(i -> params.get(i.<String>getArgument(0)));
        return new ServletContextEvent(context);
    }

    public static void start(String apiUrl) {
        new OnStartContextListener().contextInitialized(event(initParameters(apiUrl)));
    }

    /** The API server stand-in on a free port, with the sample data. */
    public static HttpServer startApi() throws IOException {
        // Port 0 lets the OS choose a free port; read the chosen one through url(api).
        return ApiServer.start("stubs/sample-data.json", 0);
    }

    public static String url(HttpServer api) {
        return "http://localhost:" + api.getAddress().getPort() + "/mmapi";
    }

    /** The url of a port on this machine where nothing listens. */
    public static String deadUrl() throws IOException {
        // The socket is closed when the try block ends, so nothing listens on the port afterwards.
        // Another process may still take the port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/mmapi";
        }
    }
}

/*
 * Drives the Authenticate servlet's doPost with mocked requests and compares the JSON text it
 * writes. The mocked response hands out a writer that feeds one StringWriter. One API server with
 * sample data runs for the whole class. Tests that need a refused connection start the app with
 * deadUrl instead. Together the tests cover unknown ids, ping with and without a server, good and
 * bad logins with the logged server message, and the logout redirect. They also check that the
 * login page posts the parameters the servlet reads.
 */
package webi.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webi.TestApp;

class AuthenticateTest {

    private static HttpServer api;

    /**
     * JUnit makes a new instance for each test, so these start fresh every test but are shared by
     * all calls within one test.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final StringWriter body = new StringWriter();

    @BeforeAll
    static void startApi() throws Exception {
        api = TestApp.startApi();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    /**
     * Sets user, password and pin only when exactly three values are given; otherwise the mock
     * answers null for them, and a null msgId works the same way. Returns everything written to
     * body so far, so callers clear it between calls.
     */
    private String call(String msgId, String... userPasswordPin) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("msg_id")).thenReturn(msgId);
        if (userPasswordPin.length == 3) {
            when(request.getParameter("user")).thenReturn(userPasswordPin[0]);
            when(request.getParameter("password")).thenReturn(userPasswordPin[1]);
            when(request.getParameter("pin")).thenReturn(userPasswordPin[2]);
        }
        // Each call wraps the same shared body in a new PrintWriter.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new Authenticate().doPost(request, response);
        return body.toString();
    }

    @Test
    void unknownOrMissingMessageIdIsAnError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        assertEquals("{\"success\": \"false\", \"error\": \"No such message ID registered\"}", call("api_nothing"));
        // Empties the shared buffer so the next assertion sees only the second call's output.
        body.getBuffer().setLength(0);
        // A null msg_id must give the same error as an unregistered one.
        assertEquals("{\"success\": \"false\", \"error\": \"No such message ID registered\"}", call(null));
    }

    @Test
    void pingWithoutApiServerAnswersTheConnectionError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        // The error field carries the text of the connection failure caused by the closed port
        // from deadUrl.
        assertEquals("{\"success\": \"false\", \"error\": \"Connection refused\"}", call("api_ping"));
    }

    @Test
    void loginChecksTheCredentialsAndLogsTheServerMessage() throws Exception {
        TestApp.start(TestApp.url(api));

        // demo, demo, 1234 must match a user in the sample data for the login to succeed.
        assertEquals("{\"success\": \"true\"}", call("api_login", "demo", "demo", "1234"));
        // The log is read from the file named after app.name.
        assertTrue(Files.readString(Paths.get("logs/webi-test.log")).contains("User demo logged in"));
        body.getBuffer().setLength(0);
        assertEquals("{\"success\": \"false\", \"error\": \"Invalid user name, password or pin\"}",
                call("api_login", "demo", "wrong", "1234"));
    }

    @Test
    void logoutRedirectsToTheLoginPageAndPingSucceeds() throws Exception {
        TestApp.start(TestApp.url(api));

        // The JSON of the logout call is not checked; only the redirect on the shared response
        // mock is verified.
        call("api_logout");
        // Fails if sendRedirect was never called or was called with a different page.
        verify(response).sendRedirect("login.html");
        body.getBuffer().setLength(0);
        assertEquals("{\"success\": \"true\"}", call("api_ping"));
    }

    @Test
    void loginPagePostsTheLoginToAuth() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String page = Files.readString(Paths.get("src/main/webapp/login.html"));

        // Compares exact attribute text, so reordering or requoting the form tag breaks this
        // check.
        assertTrue(page.contains("<form method=\"post\" action=\"auth\">"));
        assertTrue(page.contains("name=\"msg_id\" value=\"api_login\""));
        for (String field : new String[] {"user", "password", "pin"}) {
            assertTrue(page.contains("name=\"" + field + "\""), field);
        }
    }
}

package webi.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import webi.TestApp;

class AuthenticateTest {

    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final StringWriter body = new StringWriter();

    private String call(String msgId) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("msg_id")).thenReturn(msgId);
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new Authenticate().doPost(request, response);
        return body.toString();
    }

    @Test
    void unknownOrMissingMessageIdIsAnError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        assertEquals("{\"success\": \"false\", \"error\": \"No such message ID registered\"}", call("api_nothing"));
        body.getBuffer().setLength(0);
        assertEquals("{\"success\": \"false\", \"error\": \"No such message ID registered\"}", call(null));
    }

    @Test
    void pingWithoutApiServerAnswersTheConnectionError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        assertEquals("{\"success\": \"false\", \"error\": \"Connection refused\"}", call("api_ping"));
    }

    @Test
    void loginPagePostsTheLoginToAuth() throws Exception {
        String page = Files.readString(Paths.get("src/main/webapp/login.html"));

        assertTrue(page.contains("<form method=\"post\" action=\"auth\">"));
        assertTrue(page.contains("name=\"msg_id\" value=\"api_login\""));
        for (String field : new String[] {"user", "password", "pin"}) {
            assertTrue(page.contains("name=\"" + field + "\""), field);
        }
    }
}

package webi.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

import webi.TestApp;

class BuildExportDocsTest {

    private final List<String> replies = new ArrayList<>();

    private List<String> send(String... messages) throws Exception {
        Session session = mock(Session.class);
        RemoteEndpoint.Basic remote = mock(RemoteEndpoint.Basic.class);
        when(session.getBasicRemote()).thenReturn(remote);
        doAnswer(i -> replies.add(i.getArgument(0))).when(remote).sendText(anyString());

        BuildExportDocs endpoint = new BuildExportDocs();
        endpoint.onOpen(session);
        for (String message : messages) {
            endpoint.onMessage(message, session);
        }
        return replies;
    }

    @Test
    void pingIsAnsweredAndABadDateIsAnError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        assertEquals(List.of("CMD::PONG", "ERR::Unparseable date: \"2026-01-05\""),
                send("CMD::PING", "SRCH::2026-01-05"));
    }
}

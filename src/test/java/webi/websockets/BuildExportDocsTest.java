/*
 * Feeds text messages to the BuildExportDocs websocket endpoint and checks its replies and the
 * files it writes under TestApp.FILES. The mocked Session's basic remote records every sendText
 * reply. Commands go in as CMD:: and searches as SRCH:: followed by a MM/dd/yyyy date. Replies are
 * prefixed MSG::, ERR:: or CMD::. A search writes pipe-separated, CRLF-ended demographics and
 * charges files, plus an error file for records that failed. One API server with sample data
 * serves the class, and one test swaps a spied controller into the shared settings so that API
 * calls fail.
 */
package webi.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.webgateway.RestfulController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webi.Defines;
import webi.TestApp;

class BuildExportDocsTest {

    private static HttpServer api;

    /**
     * A new list for each test; send appends to it and returns it, so replies from a later send
     * follow earlier ones.
     */
    private final List<String> replies = new ArrayList<>();

    @BeforeAll
    static void startApi() throws Exception {
        api = TestApp.startApi();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    /**
     * Each call uses a new endpoint and session, which makes it one connection; its messages reach
     * onMessage in order.
     */
    private List<String> send(String... messages) throws Exception {
        Session session = mock(Session.class);
        RemoteEndpoint.Basic remote = mock(RemoteEndpoint.Basic.class);
        when(session.getBasicRemote()).thenReturn(remote);
        // doAnswer is needed because sendText returns void; each sent text is added to replies.
        doAnswer(i -> replies.add(i.getArgument(0))).when(remote).sendText(anyString());

        BuildExportDocs endpoint = new BuildExportDocs();
        // Opens the session before any message arrives, as a container would.
        endpoint.onOpen(session);
        for (String message : messages) {
            endpoint.onMessage(message, session);
        }
        return replies;
    }

    /** The lines of an export file, each split into its fields. */
    private static List<String[]> records(String name) throws Exception {
        Path file = Paths.get(TestApp.FILES, name);
        String text = Files.readString(file);
        assertTrue(text.endsWith("\r\n"));
        List<String[]> records = new ArrayList<>();
        for (String line : text.split("\r\n")) {
            records.add(line.split("\\|", -1));
        }
        return records;
    }

    @Test
    void pingIsAnsweredAndABadDateIsAnError() throws Exception {
        TestApp.start(TestApp.deadUrl());

        // Neither reply needs the API, which is why a dead url is used. A yyyy-MM-dd date fails to
        // parse, and the reply carries the parse exception's message.
        assertEquals(List.of("CMD::PONG", "ERR::Unparseable date: \"2026-01-05\""),
                send("CMD::PING", "SRCH::2026-01-05"));
    }

    @Test
    void searchWritesTheDemographicsAndChargesFiles() throws Exception {
        TestApp.start(TestApp.url(api));

        // Both searches run on one connection.
        send("SRCH::01/05/2026", "SRCH::01/06/2026");

        // The MM/dd/yyyy input is reported back in yyyy-MM-dd form.
        assertEquals("MSG::Found 3 records on 2026-01-05", replies.get(0));
        assertEquals(7, replies.stream().filter(r -> r.startsWith("MSG::Successfully processed")).count());
        // DONE is the last reply, after the second search.
        assertEquals("CMD::DONE", replies.get(replies.size() - 1));
        // exam 9005 fails in both runs: its referring physician is missing from the data
        String failed = "ERROR: Accession #: MM9005 Patient/MRN #: MM1001 Patient Last: Doe\nNo referring physician with id 599";
        // replies.toString() is the failure message, so a mismatch shows every reply.
        assertEquals(2, replies.stream().filter(r -> r.equals("ERR::" + failed)).count(), replies.toString());
        String errors = Files.readString(Paths.get(TestApp.FILES, "errors-webi-mm-2026-01-05.error"));
        // The file holds a header line, a blank line, then each failure ending in CRLF; both
        // copies sit in the file named for the first date.
        assertEquals("Error File for Charges run 2026-01-05\r\n\r\n" + failed + "\r\n" + failed + "\r\n", errors);
        // the next search in the same connection starts a new error list
        assertFalse(Files.exists(Paths.get(TestApp.FILES, "errors-webi-mm-2026-01-06.error")));

        List<String[]> demographics = records("demographics-webi-mm-2026-01-05.txt");
        assertEquals(2, demographics.size());
        String[] jane = demographics.get(0);
        // 86 fields per line, counting the empty ones that split with -1 keeps.
        assertEquals(86, jane.length);
        // Joins the first 16 fields back with pipes so they are compared in one string; field 11
        // is empty.
        assertEquals("Northside Imaging|MM9001|MM1001|Doe|Jane|Q|100 Main St|Suite 2|Springfield|IL|62701||123-45-6789|(217) 555-1234|19700315|F",
                String.join("|", List.of(jane).subList(0, 16)));
        assertEquals("Alice M Grant", jane[43]);
        assertEquals("Medicare", jane[58]);
        assertEquals(List.of("60601", "46204", ""), List.of(jane[49], jane[63], jane[77]));
        String[] home = demographics.get(1);
        assertEquals(86, home.length);
        // A home-patient line puts "HOME PATIENT: last, first" in the first field.
        assertEquals("HOME PATIENT: Roe, Richard", home[0]);
        assertEquals("9 Elm St", home[6]);
        assertEquals("(800) 555-0100", home[13]);
        assertEquals("46207", home[49]);

        List<String[]> charges = records("charges-webi-mm-2026-01-05.txt");
        assertEquals(3, charges.size());
        for (String[] charge : charges) {
            // Every charge line must have exactly 37 fields.
            assertEquals(37, charge.length);
        }
        assertEquals("73562", charges.get(0)[8]);
        assertEquals("LEFT XR KNEE 3 VIEWS", charges.get(0)[9]);
        // The last field joins the labelled reason, tech comments, findings and impressions with
        // "; ".
        assertEquals("REASON ORDERED: Knee pain after fall; TECH COMMENTS: Patient cooperative; FINDINGS: No fracture.; IMPRESSIONS: Normal knee.",
                charges.get(0)[36]);
        assertEquals("HOME PATIENT: Roe, Richard", charges.get(1)[0]);
        // the report without a CPT code takes the code of the order that its description names
        assertEquals("71046", charges.get(1)[8]);
        assertEquals("XR CHEST 2 VIEWS", charges.get(1)[9]);
        // A charge with no code found gets 00000.
        assertEquals("00000", charges.get(2)[8]);
        assertEquals("20260107", charges.get(2)[27]);
    }

    @Test
    void recordsFailingOnALostApiConnectionGoToTheErrorFile() throws Exception {
        TestApp.start(TestApp.url(api));
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        // The spy keeps the real controller's behavior except where stubbed. The doThrow form
        // avoids running the real executeAPI while the stub is set up.
        RestfulController controller = spy((RestfulController) appProps.get(Defines.API_CONNECTION));
        doThrow(new SocketException("Unexpected end of file from server")).when(controller).executeAPI(
                argThat(np -> !np.getPairs().get("msg_id").equals("api_exams_with_reports_patient_date_range_group")));
        // Puts the spy back into the shared settings so the endpoint picks it up.
        appProps.put(Defines.API_CONNECTION, controller);

        send("SRCH::01/05/2026");

        // The run still ends with DONE even though records failed.
        assertEquals("CMD::DONE", replies.get(replies.size() - 1));
        String errors = Files.readString(Paths.get(TestApp.FILES, "errors-webi-mm-2026-01-05.error"));
        // Each failed record goes to the error file with the exception's message under its header.
        assertTrue(errors.contains("MM9001 Patient/MRN #: MM1001 Patient Last: Doe\nUnexpected end of file from server"), errors);
    }

    @Test
    void searchOfADateWithoutExamsSaysSo() throws Exception {
        TestApp.start(TestApp.url(api));

        // A date without exams gives a count of zero, a no-results message, then DONE.
        assertEquals(List.of("MSG::Found 0 records on 2026-01-10",
                "MSG::No results found for date 2026-01-10 -- please try again.", "CMD::DONE"),
                send("SRCH::01/10/2026"));
    }
}

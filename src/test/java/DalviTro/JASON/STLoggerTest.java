/*
 * Checks the records STLogger sends over TCP, one JSON object per line, read back by a server
 * socket on port 3000 that each test binds afresh. Each test makes a logger with
 * STLogger.getInstance and then accepts its connection before reading lines, so the logger is
 * expected to connect when it is made. The tests cover how each event type is turned into TYPE and
 * TYPE_INFO, sequence and cycle numbers kept apart for each agent, a malformed meta, and
 * reconnecting after the server goes away.
 */
package DalviTro.JASON;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** STLogger's records, read by a log server of the test's own on port 3000. */
public class STLoggerTest {
    private ServerSocket server;
    private Socket connection;

    @Before
    public void listen() throws Exception {
        // Port 3000 is where STLogger sends its records; the five-second timeout makes a missing
        // connection fail the test instead of hanging it.
        server = new ServerSocket(3000);
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        // Stays null in a test that never accepts a connection.
        if (connection != null) connection.close();
        server.close();
    }

    private BufferedReader accept() throws Exception {
        connection = server.accept();
        connection.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * The "ignored" agent name and cycle 99 do not show up in the record: AGENT comes from the
     * name given to getInstance, and SECONDARY_TIMER stays 0.
     */
    private static JSONObject record(STLogger logger, BufferedReader in, String event, String... meta) throws Exception {
        logger.onExternallyCapturedEvent("ignored", event, meta, 99);
        return new JSONObject(in.readLine());
    }

    private static void assertRecord(String type, String typeInfo, JSONObject record) {
        // org.json accepts unquoted keys and single-quoted strings here; copying only TYPE and
        // TYPE_INFO out of the record keeps AGENT and the counters out of the comparison, and
        // similar ignores key order.
        JSONObject expected = new JSONObject("{TYPE:'" + type + "',TYPE_INFO:" + typeInfo + "}");
        assertTrue(record.toString(), expected.similar(new JSONObject(record, "TYPE", "TYPE_INFO")));
    }

    private static String output(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Swaps in a buffer for System.out; the finally block puts the real stream back even when
        // run throws.
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void formatsEachEventType() throws Exception {
        STLogger logger = STLogger.getInstance("formats");
        BufferedReader in = accept();
        assertRecord("SENSE", "{ACTION:INCLUDE,VALUE:'at(home)',SOURCE:percept}",
                record(logger, in, STLogger.ADDED_BELIEF, "at(home)[source(percept)]"));
        assertRecord("SENSE", "{ACTION:EXCLUDE,VALUE:'at(home)',SOURCE:self}",
                record(logger, in, STLogger.REMOVED_BELIEF, "at(home)[source(self)]"));
        assertRecord("SENSE", "{ACTION:WIPE}", record(logger, in, STLogger.BELIEF_BASE_CLEARED));
        // The source annotation and the intention text after the newline are dropped, leaving
        // TRACE as '+!go'.
        assertRecord("EVENT", "{TRACE:'+!go'}", record(logger, in, "EVENT", "+!go[source(self)]\nintention 1: "));
        // move(1,2) is split into the functor move and the argument text '1,2'.
        assertRecord("ACTION", "{ACTION:move,PARAMETERS:'1,2'}", record(logger, in, "PENDING-ACTION", "move(1,2)"));
        // Each meta has the IDENTIFIER|CONTEXT|CONTEXT-TYPE form that CPatch builds, so "p2|(N >
        // 1)|not applicable" becomes one entry of the array.
        assertRecord("PLAN_TRACE", "[{IDENTIFIER:p1,CONTEXT:'true','CONTEXT-TYPE':applicable},"
                + "{IDENTIFIER:p2,CONTEXT:'(N > 1)','CONTEXT-TYPE':'not applicable'}]",
                record(logger, in, "PLAN_TRACE", "p1|true|applicable", "p2|(N > 1)|not applicable"));
        assertRecord("PLAN_SELECTION", "{IDENTIFIER:near,CONTEXT:ready,'CONTEXT-TYPE':applicable}",
                record(logger, in, "PLAN_SELECTION", "near|ready|applicable"));
        assertRecord("PLAN_NOT_FOUND", "{PLAN:'+ready[source(self)]'}", record(logger, in, "PLAN_NOT_FOUND", "+ready[source(self)]"));

        JSONObject intention = record(logger, in, "RUNNING-INTENTION", "intention 1: ");
        assertEquals("formats", intention.getString("AGENT"));
        assertEquals("demo_mas", intention.getString("MAS"));
        // A running intention is sent with the agent and MAS fields but no TYPE or TYPE_INFO.
        assertFalse(intention.has("TYPE") || intention.has("TYPE_INFO"));
    }

    @Test
    public void numbersEachAgentsRecordsFromOneAndCountsItsCycles() throws Exception {
        STLogger first = STLogger.getInstance("numbered-1");
        BufferedReader in = accept();
        // A second logger opens its own connection, accepted in turn, so its records can be read
        // apart from the first's.
        STLogger second = STLogger.getInstance("numbered-2");
        BufferedReader secondIn = accept();

        JSONObject start = record(first, in, "RUNNING-INTENTION");
        assertEquals(1, start.getInt("SEQUENCE_NUMBER"));
        assertEquals(0, start.getInt("SECONDARY_TIMER"));
        // onEvent numbers its record from the same counter, giving 2 after the first record's 1.
        first.onEvent("RUNNING-INTENTION", new String[0]);
        assertEquals(2, new JSONObject(in.readLine()).getInt("SEQUENCE_NUMBER"));
        assertEquals(1, record(second, secondIn, "RUNNING-INTENTION").getInt("SEQUENCE_NUMBER"));

        // Two cycle starts on the first logger raise its SECONDARY_TIMER from 0 to 2, while the
        // second logger stays at 0.
        first.onReasoningCycleStarted();
        first.onReasoningCycleStarted();
        assertEquals(2, record(first, in, "RUNNING-INTENTION").getInt("SECONDARY_TIMER"));
        assertEquals(0, record(second, secondIn, "RUNNING-INTENTION").getInt("SECONDARY_TIMER"));
    }

    @Test
    public void printsAMalformedMetaAndSendsTheNextRecord() throws Exception {
        STLogger logger = STLogger.getInstance("malformed");
        BufferedReader in = accept();
        String printed = output(() -> logger.onExternallyCapturedEvent("malformed", STLogger.ADDED_BELIEF, new String[] {"at(home)"}, 1));
        // A belief with no source annotation leaves one meta part where two are needed; the error
        // is printed, and the next record gets number 2, so the failed one still used number 1.
        assertTrue(printed, printed.contains("Index 1 out of bounds"));
        assertEquals(2, record(logger, in, "EVENT", "+!go").getInt("SEQUENCE_NUMBER"));
    }

    @Test
    public void losesARecordWhileNoServerListensAndReconnects() throws Exception {
        server.close();
        STLogger logger = STLogger.getInstance("offline");
        // With no server listening the record is lost and the failure is printed instead of
        // thrown.
        String printed = output(() -> logger.onEvent("EVENT", new String[] {"+!lost"}));
        assertTrue(printed, printed.contains("Failed to connect"));

        listen();
        logger.onEvent("EVENT", new String[] {"+!first"});
        assertRecord("EVENT", "{TRACE:'+!first'}", new JSONObject(accept().readLine()));

        // the server goes away and comes back: the next record takes a new connection
        connection.close();
        server.close();
        listen();
        // The pause leaves time for the closed connection to be noticed before the next record is
        // sent.
        Thread.sleep(300);
        logger.onEvent("EVENT", new String[] {"+!again"});
        JSONObject again = new JSONObject(accept().readLine());
        assertRecord("EVENT", "{TRACE:'+!again'}", again);
        // Number 3 counts the lost record (1) and "+!first" (2), so numbering goes on across the
        // lost connection.
        assertEquals(3, again.getInt("SEQUENCE_NUMBER"));
    }
}

/*
 * Runs the demo MAS inside this JVM and reads what its two agents send to a server socket on port
 * 3000, through a reader thread per connection that feeds one shared queue. The main thread polls
 * that queue until each agent has sent every expected record type, checking each plan trace along
 * the way. It then checks that each agent selected +!go(1) exactly once.
 */
package jason.asSemantics;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import jason.JasonException;
import jason.infra.local.RunLocalMAS;

/** The example MAS, run in this JVM as the README starts it, traced to a log server on port 3000. */
public class CPatchTest {
    @Test(timeout = 60000)
    public void tracesBothAgentsOfTheExampleMas() throws Exception {
        // The server is bound before the MAS starts so that each agent's logger finds it when it
        // connects.
        ServerSocket server = new ServerSocket(3000);
        new Thread(() -> {
            try {
                RunLocalMAS.main(new String[] {"demo_mas/demo_mas.mas2j", "--log-conf", "demo_mas/logging.properties", "--no-net"});
            } catch (JasonException e) {
                throw new RuntimeException(e);
            }
        }).start();
        BlockingQueue<JSONObject> records = new LinkedBlockingQueue<>();
        // One connection is accepted for each of the two agents; their reader threads add to a
        // thread-safe queue.
        for (int agent = 0; agent < 2; agent++) {
            BufferedReader in = new BufferedReader(new InputStreamReader(server.accept().getInputStream(), StandardCharsets.UTF_8));
            new Thread(() -> in.lines().forEach(line -> records.add(new JSONObject(line)))).start();
        }

        Set<String> expected = Set.of("SENSE", "EVENT", "PLAN_TRACE", "PLAN_SELECTION", "ACTION");
        Map<String, Set<String>> types = new HashMap<>();
        Map<String, Integer> goEvents = new HashMap<>();
        while (!types.getOrDefault("alice", Set.of()).containsAll(expected) || !types.getOrDefault("bob", Set.of()).containsAll(expected)) {
            // A null after 30 seconds of silence fails the test, with the types gathered so far in
            // the message.
            JSONObject record = records.poll(30, TimeUnit.SECONDS);
            assertNotNull("no more records after " + types, record);
            String agent = record.getString("AGENT"), type = record.optString("TYPE"), info = record.optString("TYPE_INFO");
            if (type.equals("PLAN_TRACE")) {
                // far is the one plan whose context fails when its event is selected
                for (Object plan : record.getJSONArray("TYPE_INFO")) {
                    JSONObject entry = (JSONObject) plan;
                    // The plan named far must be exactly the one marked not applicable; info is
                    // only the failure message.
                    assertEquals(info, entry.getString("IDENTIFIER").equals("far"), entry.getString("CONTEXT-TYPE").equals("not applicable"));
                }
                // An empty trace names no plans, so it does not count toward PLAN_TRACE.
                if (info.equals("[]")) continue;
            }
            if (type.equals("EVENT") && info.contains("+!go(1)")) goEvents.merge(agent, 1, Integer::sum);
            types.computeIfAbsent(agent, a -> new HashSet<>()).add(type);
        }
        // +!go(1) is selected after both agents ran jason.launcher, and arrives before the ACTION it leads to
        assertEquals(Map.of("alice", 1, "bob", 1), goEvents);
    }
}

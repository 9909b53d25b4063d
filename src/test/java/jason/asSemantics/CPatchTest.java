package jason.asSemantics;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import jason.infra.local.RunLocalMAS;

/** The example MAS, run in this JVM as the README starts it, traced to a log server on port 3000. */
public class CPatchTest {
    private static final List<String> EXPECTED = List.of("SENSE", "EVENT", "PLAN_TRACE", "PLAN_SELECTION", "ACTION");

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    @Test(timeout = 60000)
    public void tracesBothAgentsOfTheExampleMas() throws Exception {
        BlockingQueue<JSONObject> records = new LinkedBlockingQueue<>();
        ServerSocket server = new ServerSocket(3000);
        daemon(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    daemon(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                            for (String line = in.readLine(); line != null; line = in.readLine()) records.add(new JSONObject(line));
                        } catch (Exception e) {
                            // the connection ends with the test
                        }
                    });
                }
            } catch (Exception e) {
                // the server ends with the test
            }
        });
        daemon(() -> {
            try {
                RunLocalMAS.main(new String[] {"demo_mas/demo_mas.mas2j", "--log-conf", "demo_mas/logging.properties", "--no-net"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        Map<String, Set<String>> types = new HashMap<>();
        Map<String, Integer> goEvents = new HashMap<>();
        while (!types.getOrDefault("alice", Set.of()).containsAll(EXPECTED) || !types.getOrDefault("bob", Set.of()).containsAll(EXPECTED)) {
            JSONObject record = records.poll(30, TimeUnit.SECONDS);
            assertNotNull("no more records after " + types, record);
            String agent = record.getString("AGENT"), type = record.optString("TYPE");
            if (type.equals("PLAN_TRACE")) {
                JSONArray trace = record.getJSONArray("TYPE_INFO");
                if (trace.isEmpty()) continue;
                // the plans of !go: only near, whose context holds when the goal is selected, is applicable
                for (Object plan : trace) {
                    String identifier = ((JSONObject) plan).getString("IDENTIFIER");
                    String expected = identifier.equals("near") ? "applicable" : identifier.equals("far") ? "not applicable" : null;
                    if (expected != null) assertEquals(record.toString(), expected, ((JSONObject) plan).getString("CONTEXT-TYPE"));
                }
            }
            if (type.equals("EVENT") && record.getJSONObject("TYPE_INFO").getString("TRACE").equals("+!go(1)")) {
                goEvents.merge(agent, 1, Integer::sum);
            }
            types.computeIfAbsent(agent, a -> new HashSet<>()).add(type);
        }
        // +!go(1) is selected after both agents ran jason.launcher, and its ACTION comes after it
        assertEquals(Map.of("alice", 1, "bob", 1), goEvents);
        server.close();
    }
}

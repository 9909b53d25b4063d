/*
 * Keeps one logger per agent name and turns agent events into JSON records that it sends to a log
 * server through a Client. Each record is stamped with the wall-clock time, this logger's
 * reasoning-cycle count, a per-logger sequence number, and the agent name. A type-specific
 * TYPE_INFO part is then added, parsed from the event's meta strings. Calls to
 * onReasoningCycleStarted move the cycle stamp for every event logged after them. formatEvent
 * builds the same content as a semicolon-separated line.
 */
package DalviTro.JASON;

import comms.Client;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class STLogger{
    /**
     * These names are matched against the event argument in both switches, so callers must pass
     * these exact strings.
     */
    public final static String BELIEF_BASE_CLEARED = "CLEARED-BELIEFS";
    public final static String ADDED_BELIEF = "ADDED-BELIEF";
    public final static String REMOVED_BELIEF = "REMOVED_BELIEF";
    private Client client = null;
    /**
     * Created on the first getInstance call and keyed by agent name, so each name maps to a single
     * logger for the life of the class.
     */
    private static HashMap<String, STLogger> instances;
    private final String agent;
    private int currentReasoningCycle = 0;
    /**
     * Incremented before formatting, so the first event a logger records gets 1.
     */
    private int sequenceNumber = 0;
    
    /**
     * A logger is created and connected only on the first request for a name. Later calls return
     * the stored one without reconnecting, and logEvent reconnects before every send anyway.
     */
    public static STLogger getInstance(String agent){
        if(STLogger.instances == null){STLogger.instances = new HashMap<>();}
        if(STLogger.instances.containsKey(agent) == false){
            STLogger logger = new STLogger(agent);
            STLogger.instances.put(agent, logger);
            logger.establishConnection();
        }
        
        return STLogger.instances.get(agent);
    }
    
    // Connects to the local log server; on failure the client is left null
    private void establishConnection(){
        try{
            // The Client is built once and reused. It is started only when not already running, so
            // the per-send calls from logEvent do no extra work once it is up.
            if(this.client == null){this.client = new Client("0.0.0.0", 3000);}
            if(this.client.isRunning() == false){
                this.client.start();
            }
        }catch(Exception ex){
            // Clearing the field makes the next call build a new Client instead of retrying the
            // one that failed.
            this.client = null;
        }
    }
    
    private STLogger(String agent){
        this.agent = agent;
    }
    
    public void onReasoningCycleStarted(){
        this.currentReasoningCycle ++;
    }
    
    public void onEvent(String event, String[] eventMeta){
        sequenceNumber ++;
        logEvent( formatAsJSON(event, eventMeta, sequenceNumber) );
    }
    
    /**
     * The record carries this logger's own agent name and cycle count, not ag and rc. The sequence
     * number is consumed even when formatting throws, so a malformed event leaves a gap; the
     * exception is printed and not rethrown.
     */
    public void onExternallyCapturedEvent(String ag, String event, String[] eventMeta, int rc){
        try{
            sequenceNumber ++;
            logEvent( formatAsJSON(event, eventMeta, sequenceNumber) );
        }catch(Exception ex){
            System.out.println("\n\n" + ex.getMessage() + "\n\n");
            ex.printStackTrace();
            System.out.println("\n\n");
        }
    }
    
    /**
     * meta[0] must contain "[" for belief events and "(" for actions, or the index [1] throws. For
     * example, "at(home)[source(percept)]" splits into "at(home)" and "source(percept)]", giving
     * "SENSE;BELIEF;INCLUDE;at(home);percept".
     */
    private String formatEvent(String event, String[] meta){
        String info = "";
        switch(event){
            case ADDED_BELIEF :
                String[] beliefParts = meta[0].split("\\[");
                info = "SENSE;BELIEF;INCLUDE;" + beliefParts[0] + ";" + beliefParts[1].replace("source(", "").replace(")]", "");
                break;
            case REMOVED_BELIEF :
                String[] beliefPartsB = meta[0].split("\\[");
                info = "SENSE;BELIEF;EXCLUDE;" + beliefPartsB[0] + ";" + beliefPartsB[1].replace("source(", "").replace(")]", "");
                break;
            case BELIEF_BASE_CLEARED :
                info = "SENSE;BELIEF;WIPE;-;-";
                break;
            case "EVENT":
                // Only the first line of the text is kept, cut before its first "[", so
                // annotations and any following lines are dropped.
                String event_trace = meta[0].split("\n")[0].split("\\[")[0];
                info = "EVENT;" + event_trace;
                break;
            case "PENDING-ACTION" :
                String[] actionDetails = meta[0].split("\\(");
                // "move(1,2)" splits on "(" into "move" and "1,2)", so the line becomes
                // "ACTION;move;1,2".
                info = "ACTION;" + actionDetails[0] + ";" + actionDetails[1].replace(")","");
                break;
            case "PLAN_TRACE" :
                String trace = "";
                for( String info2 : meta ){
                    trace += info2 + ";";
                }
                info = "PLAN_TRACE;" + trace;
                break;
            case "PLAN_SELECTION" :
            case "PLAN_NOT_FOUND" : 
                info = event + ";" + meta[0];
                break;
            case "RUNNING-INTENTION" : 
            case "DROPPED-INTENTION" :
            case "SUSPENDED-INTENTION":
            case "RESUMING-INTENTION" :
            // The intention events have no case of their own and fall through to the default with
            // any unknown name.
            default:
                info = "NOT_LOGGED: " + event;
        }
        
        return info;
    }
    
    /**
     * Any exception from connecting or sending is printed and not rethrown, so a log failure never
     * reaches the caller and the event is dropped.
     */
    private void logEvent(String eventLog){
        try{
            this.establishConnection();
            this.client.send(eventLog);
        }catch(Exception ex){
            System.out.print("Failed to connect....: \n\t" + ex.getMessage());
        }
        
    }
    
    /**
     * The header fields are set for every event. The remaining fields depend on the event name,
     * and the same meta preconditions as formatEvent apply.
     */
    private String formatAsJSON( String event, String[] meta, int sequenceNo ){
        JSONObject jsonObject = new JSONObject();
        
        jsonObject.put("TIME_IN_MS", System.currentTimeMillis());
        jsonObject.put("SECONDARY_TIMER", this.currentReasoningCycle);
        jsonObject.put("SEQUENCE_NUMBER", sequenceNo);
        jsonObject.put("MAS", "demo_mas");
        jsonObject.put("AGENT", this.agent);
        
        switch(event){
            case ADDED_BELIEF :
                String[] beliefParts = meta[0].split("\\[");                
                jsonObject.put("TYPE", "SENSE");
                JSONObject contextObject = new JSONObject();
                contextObject.put("ACTION", "INCLUDE");
                contextObject.put("VALUE", beliefParts[0]);
                contextObject.put("SOURCE", beliefParts[1].replace("source(", "").replace(")]", ""));
                jsonObject.put("TYPE_INFO", contextObject);
                break;
            case REMOVED_BELIEF :
                String[] beliefPartsB = meta[0].split("\\[");
                jsonObject.put("TYPE", "SENSE");
                JSONObject contextObjectB = new JSONObject();
                contextObjectB.put("ACTION", "EXCLUDE");
                contextObjectB.put("VALUE", beliefPartsB[0]);
                contextObjectB.put("SOURCE", beliefPartsB[1].replace("source(", "").replace(")]", ""));
                jsonObject.put("TYPE_INFO", contextObjectB);
                break;
            case BELIEF_BASE_CLEARED :
                jsonObject.put("TYPE", "SENSE");
                JSONObject contextObjectC = new JSONObject();
                contextObjectC.put("ACTION", "WIPE");
                jsonObject.put("TYPE_INFO", contextObjectC);
                break;
            case "EVENT":
                String event_trace = meta[0].split("\n")[0].split("\\[")[0];
                jsonObject.put("TYPE", "EVENT");
                JSONObject contextObjectD = new JSONObject();
                contextObjectD.put("TRACE", event_trace);
                jsonObject.put("TYPE_INFO", contextObjectD);
                break;
            case "PENDING-ACTION" :
                String[] actionDetails = meta[0].split("\\(");
                jsonObject.put("TYPE", "ACTION");
                JSONObject contextObjectE = new JSONObject();
                contextObjectE.put("ACTION", actionDetails[0]);
                contextObjectE.put("PARAMETERS", actionDetails[1].replace(")",""));
                jsonObject.put("TYPE_INFO", contextObjectE);
                break;
            case "PLAN_TRACE" :
                jsonObject.put("TYPE", "PLAN_TRACE");
                JSONArray traces = new JSONArray();
                // Each entry must hold at least two "|" separators. For example, "p1|true|ctx"
                // becomes IDENTIFIER p1, CONTEXT true and CONTEXT-TYPE ctx. A shorter entry throws
                // on infoParts[2].
                if(meta != null){
                    for( String info2 : meta ){
                        String[] infoParts = info2.split("\\|");
                        JSONObject contextObjectF = new JSONObject();
                        contextObjectF.put("IDENTIFIER", infoParts[0]);
                        contextObjectF.put("CONTEXT", infoParts[1]);
                        contextObjectF.put("CONTEXT-TYPE", infoParts[2]);                        
                        traces.put(contextObjectF);
                    }
                    jsonObject.put("TYPE_INFO", traces);
                }else{
                    jsonObject.put("TYPE_INFO", new JSONObject(""));
                }
                break;
            case "PLAN_SELECTION" :
            case "PLAN_NOT_FOUND" : 
                jsonObject.put("TYPE", event);
                JSONObject contextObjectG = new JSONObject();
                String[] meta0Parts = meta[0].split("\\|");
                // With three or more parts, the first three are mapped as in PLAN_TRACE. For
                // example, meta[0] "plan1" has one part and is stored whole under PLAN.
                if(meta0Parts.length >= 3){
                    contextObjectG.put("IDENTIFIER", meta0Parts[0]);
                    contextObjectG.put("CONTEXT", meta0Parts[1]);
                    contextObjectG.put("CONTEXT-TYPE", meta0Parts[2]);
                }else{
                    contextObjectG.put("PLAN", meta[0]);  
                }
                jsonObject.put("TYPE_INFO", contextObjectG);
                break;
            case "RUNNING-INTENTION" : 
            case "DROPPED-INTENTION" :
            case "SUSPENDED-INTENTION":
            case "RESUMING-INTENTION" :
                // Intention events, and any name with no case, yield only the header fields, with
                // no TYPE or TYPE_INFO.
                break;
        }
        
        // The record is sent as the compact single-line form produced by toString.
        return jsonObject.toString();
    }
    
    
    
}

package jason.asSemantics;

/**
 * Receives the events that CPatch watches in the agents of the running MAS.
 */
public interface CPatchListener {
    public void onLogEntered(String agentName, String logEntry);
    
    public void onFineLogReceived(String agentName, String category, String level, String source, String message);
    
    /**
     * ev names the event, evMeta (never null) describes it, and rc is the agent's reasoning cycle.
     */
    public void onInfo(String ag, String ev, String[] evMeta, int rc);
}

/*
 * Receives callbacks from CPatch and acts only on onInfo, which echoes the event to standard
 * output and forwards it to the STLogger for that agent.
 */
package jason;

import DalviTro.JASON.STLogger;

import jason.asSemantics.CPatchListener;

public class PatchListener implements CPatchListener {
    public void onLogEntered(String agentName, String logEntry){
        
    };
    
    public void onFineLogReceived(String agentName, String category, String level, String source, String message){
        
    }
    
    public void onInfo(String ag, String ev, String[] evMeta, int rc){
    
        // Obtaining the logger first also opens its connection the first time this agent is seen.
        STLogger logger = STLogger.getInstance(ag);        

        System.out.println("Logging from PL:: - ");
        System.out.println("ag:- " + ag);
        System.out.println("ev:- " + ev);

        String evMetaStr = "";
        // The meta strings are joined only for printing; the original array is what gets logged.
        for(String meta : evMeta){
            evMetaStr += meta + "\n";
        }
        System.out.println("EVmeta:- " + evMetaStr);
        System.out.println("rc:- " + rc);
        
        logger.onExternallyCapturedEvent(ag, ev, evMeta, rc);
        
    }
}

package jason;

import jason.asSemantics.CPatch;
import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.Term;

/**
 * Internal action that registers a single PatchListener with CPatch and always returns true.
 */
public class launcher extends DefaultInternalAction{
    private static boolean initiated = false;
                
    @Override
    public Object execute(TransitionSystem ts, Unifier un, Term[] args) {
        
        // The static flag stops later runs from registering duplicate listeners; agents run in
        // threads of their own, so it is checked and set under one lock.
        synchronized(launcher.class){
            if(initiated == false){
                CPatch.getInstance().register(new PatchListener());
                initiated = true;
            }
        }
        
        return initiated;
    }
    
}

package jason.asSemantics;

import jason.JasonException;
import jason.architecture.AgArch;
import jason.asSyntax.Plan;
import jason.asSyntax.Term;
import jason.asSyntax.Trigger;
import jason.infra.local.BaseLocalMAS;
import jason.infra.local.LocalAgArch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Watches every agent of the running MAS through Jason's public hooks (a circumstance listener
 * and an architecture put first in the agent's chain) and hands each event to the listeners.
 */
public class CPatch {
    private static CPatch instance = null;
    private final List<CPatchListener> listeners = new ArrayList<>();
    private final Set<String> watched = new HashSet<>();
    
    public static synchronized CPatch getInstance(){
        if(instance == null){instance = new CPatch();}
        return instance;
    }
    
    // Agents already watched are not watched again, so each event reaches each listener once
    public synchronized void register(CPatchListener listener){
        listeners.add(listener);
        for(LocalAgArch agent : BaseLocalMAS.getRunner().getAgs().values()){
            if(watched.add(agent.getAgName())){watch(agent.getTS());}
        }
    }
    
    private void watch(TransitionSystem ts){
        ts.getC().addEventListener(new CircumstanceListener(){
            private Option traced = null;
            
            public void eventAdded(Event e){
                Trigger t = e.getTrigger();
                if(t.getType() == Trigger.TEType.belief){
                    inform(ts, t.isAddition() ? "ADDED-BELIEF" : "REMOVED_BELIEF", t.getLiteral());
                }
            }
            // A newly selected option is first added as an intention right after it is chosen, before
            // anything runs, so the plans' contexts are checked here as Jason checked them
            public void intentionAdded(Intention i){
                Option chosen = ts.getC().getSelectedOption();
                if(chosen != null && chosen != traced){
                    traced = chosen;
                    trace(ts, ts.getC().getSelectedEvent(), chosen);
                }
                inform(ts, "RUNNING-INTENTION", i);
            }
            public void intentionDropped(Intention i){inform(ts, "DROPPED-INTENTION", i);}
            public void intentionSuspended(Trigger t, Intention i, Term reason){inform(ts, "SUSPENDED-INTENTION", i);}
            public void intentionResumed(Intention i, Term reason){inform(ts, "RESUMING-INTENTION", i);}
        });
        AgArch arch = new AgArch(){
            public void act(ActionExec action){
                inform(ts, "PENDING-ACTION", action.getActionTerm());
                super.act(action);
            }
            public void reasoningCycleFinished(){
                Event selected = ts.getC().getSelectedEvent();
                if(selected != null && ts.getC().getSelectedOption() == null){trace(ts, selected, null);}
                super.reasoningCycleFinished();
            }
        };
        // keeps the cycle count that Jason has reached, since the first architecture carries it on
        arch.setCycleNumber(ts.getAgArch().getCycleNumber());
        ts.getAgArch().insertAgArch(arch);
    }
    
    // Jason may leave the circumstance's relevant and applicable plans empty, so they are computed
    // here; where no plan was chosen, none was applicable
    private void trace(TransitionSystem ts, Event selected, Option chosen){
        inform(ts, "EVENT", selected);
        try{
            List<Option> relevant = ts.relevantPlans(selected.getTrigger(), selected);
            List<Option> applicable = chosen == null ? null : ts.applicablePlans(relevant);
            List<String> trace = new ArrayList<>();
            for(Option option : relevant == null ? List.<Option>of() : relevant){
                boolean isApplicable = applicable != null && applicable.contains(option);
                trace.add(describe(option.getPlan(), isApplicable ? "applicable" : "not applicable"));
            }
            inform(ts, "PLAN_TRACE", trace.toArray());
        }catch(JasonException ex){
            ts.getLogger().log(Level.WARNING, "Could not trace the plans of " + selected.getTrigger(), ex);
        }
        if(chosen != null){
            inform(ts, "PLAN_SELECTION", describe(chosen.getPlan(), "applicable"));
        }else{
            inform(ts, "PLAN_NOT_FOUND", selected.getTrigger());
        }
    }
    
    private static String describe(Plan plan, String contextType){
        Object context = plan.getContext() == null ? "true" : plan.getContext();
        return plan.getLabel().getFunctor() + "|" + context + "|" + contextType;
    }
    
    // One event at a time, so that the listeners see whole records from agents running in parallel
    private synchronized void inform(TransitionSystem ts, String event, Object... meta){
        String[] evMeta = new String[meta.length];
        for(int i = 0; i < meta.length; i++){evMeta[i] = String.valueOf(meta[i]);}
        AgArch arch = ts.getAgArch();
        for(CPatchListener listener : listeners){
            listener.onInfo(arch.getAgName(), event, evMeta, arch.getCycleNumber());
        }
    }
}

/*
 * Builds a program-wide dependence graph from one start method: it builds the AJIG for that method
 * and prints node, edge and timing counts, then builds a method dependence graph for each method
 * reachable through call targets. Once the shared SCC analysis has run, it visits methods
 * component by component and joins caller and callee graphs with parameter flow edges: call node
 * to callee entry, actual-in to formal-in, formal-out back to actual-out, and the callee's return
 * to the call's last actual-out. Both phases share the visited set.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGEdge;
import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AJIGMethodEntryNode;
import analysis.aspectj.ajig.AJIGPlaceholderDecisionNode;
import analysis.aspectj.ajig.AspectJInterModuleGraph;
import analysis.aspectj.ajig.CHACallGraph;
import analysis.aspectj.ajig.ControlFlowGraph;
import analysis.aspectj.util.Timer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import soot.SootMethod;
import soot.Value;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.Constant;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;

/**
 * This class represents the system dependence graph for AspectJ programs
 */
public class SystemDependenceGraph {
	private AspectJInterModuleGraph ajig;
	private SootMethod sm;
	/**
	 * Filled by the worklist in build; constructParameterFlow uses it to skip methods that have no
	 * built dependence graph.
	 */
	private Set visited = new HashSet(); // visited methods
	
	//===============constructor=================================	
	public SystemDependenceGraph(AspectJInterModuleGraph graph, SootMethod start) {
		ajig = graph;
		sm = start;
	}
	
	public AspectJInterModuleGraph getAJIG() {
		return ajig;
	}
	
	/**
	 * Construct SDG from the given CFG and all MDGs of callee method
	 * within the whole program.
	 */
	public void build() {
	    Timer.v().start();
	    // Only this call sits inside the first timer window, so the duration printed below covers
	    // AJIG construction alone.
	    ajig.build(sm);
		Timer.v().end();
		
		System.out.println("==========Parameterized Control Flow Graph Building==========");
		System.out.println("Total number of CFGNodes: "+AJIGCFGNode.count);
		System.out.println("Total number of CFGedges: "+AJIGCFGEdge.count);
		System.out.println("Total number of artificial decision nodes: "+AJIGPlaceholderDecisionNode.count);
        System.out.println("Total number of methods in the Call Grpah: "+CHACallGraph.v().size());
		System.out.println("Total time used: "+Timer.v().getDuration()+" ms");
		System.out.println("\n");
		
	    CHACallGraph call_graph = CHACallGraph.v();
        
	    Timer.v().start();
		  List worklist = new LinkedList();
          worklist.add(sm);
          // Breadth-first worklist over call targets: the contains check keeps a method from being
          // queued twice at once, and visited stops it from being built again if it is queued
          // after removal.
          while(worklist.size()>0) {
            SootMethod entry = (SootMethod)worklist.get(0);
            worklist.remove(0);
		      if(visited.contains(entry)) continue;
		      visited.add(entry);
		      MethodDependenceGraph.v(entry).build();
		      Set s = call_graph.getTargets(entry);
              Iterator ita = s.iterator();
              while(ita.hasNext()) {
                  SootMethod m = (SootMethod)ita.next();
                  if(!worklist.contains(m)) worklist.add(m);
              }
          }
          
          // Components come back callees first, so a callee's edges are added before its callers'
          // edges.
          SCCAnalysis.v().run();
          List sccList = SCCAnalysis.v().getRevTopsort();
          for(int i=0; i<sccList.size(); i++) {
              Set s = (Set)sccList.get(i);
              if(s.size()>1) System.err.println("oops, recursion!!");
              Iterator ita = s.iterator();
              while(ita.hasNext()) {
                  SootMethod m = (SootMethod)ita.next();
                  constructParameterFlow(m);
              }
          }
	}
	
	/**
	 * For each call node in m's control flow graph and each CHA target of that call, records every
	 * new edge twice: among the successors held by the graph of its source node and among the
	 * predecessors held by the graph of its destination node.
	 */
	private void constructParameterFlow(SootMethod m) {
	    if (!visited.contains(m)) return; // not reached from the start method: no MDG
	    ControlFlowGraph cfg = ControlFlowGraph.v(m);
	    MethodDependenceGraph src_mdg = MethodDependenceGraph.v(m);
        
        Iterator it = cfg.nodes().iterator();
        while(it.hasNext()) {
            AJIGCFGNode node = (AJIGCFGNode)it.next();
            if(node instanceof AJIGCallNode) {
                Set targets = CHACallGraph.v().getTargets(m, (AJIGCallNode)node);
                Iterator i = targets.iterator();
                while(i.hasNext()) {
                    SootMethod target = (SootMethod)i.next();
                    MethodDependenceGraph tgt_mdg = MethodDependenceGraph.v(target);
                    
                    List actualsin = src_mdg.getActualsIn((AJIGCallNode)node);
                    List actualsout = src_mdg.getActualsOut((AJIGCallNode)node);
                    
                    InvokeExpr ie = ((AJIGCallNode)node).getInvokeExpr();
                    
                    // count indexes the call's actual-in and actual-out lists; for instance calls
                    // it moves past the receiver slot.
                    int count = 0;
                    AJIGMethodEntryNode entry = ControlFlowGraph.v(target).getEntryNode();
                    // This edge links the call node itself to the callee entry, once for every
                    // target of the call.
                    ParameterFlowEdge pfe = new ParameterFlowEdge(node, entry, src_mdg, tgt_mdg);
                    
                    Set edges = tgt_mdg.getParameterFlowPredecessors(entry);
                    edges.add(pfe);
                    
                    edges = src_mdg.getParameterFlowSuccessors(node);
                    edges.add(pfe);
                    
                    // first handle implicit parameter, instance method
                    if(ie instanceof InstanceInvokeExpr) {
                        // create a parameter flow edge from actual-in to formal-in
                        ParameterInNode pin = (ParameterInNode)tgt_mdg.getFormalIn().get(0);
                        // Index 0 on both sides is used for the receiver: the first actual-in and
                        // the callee's first formal-in.
                        ActualInNode actin = (ActualInNode)actualsin.get(0);
                        pfe = new ParameterFlowEdge(actin, pin, src_mdg, tgt_mdg);
                        edges = tgt_mdg.getParameterFlowPredecessors(pin);
                        edges.add(pfe);
                        
                        edges = src_mdg.getParameterFlowSuccessors(actin);
                        edges.add(pfe);
                        
                        // create a parameter flow edge from formal-out to actual-out
                        ParameterOutNode pout = (ParameterOutNode)tgt_mdg.getFormalOut().get(0);
                        ActualOutNode actout = (ActualOutNode)actualsout.get(0);
                        // The out-edge points the other way, so the callee graph is passed as
                        // source and the caller graph as target.
                        pfe = new ParameterFlowEdge(pout, actout, tgt_mdg, src_mdg);
                        edges = tgt_mdg.getParameterFlowSuccessors(pout);
                        edges.add(pfe);
                        
                        edges = src_mdg.getParameterFlowPredecessors(actout);
                        edges.add(pfe);
                        count = 1;
                    }
                    
                    // handle normal parameters
                    int first = count; // p is the formal's index, past this for an instance call
                    // p walks the callee's formals while count walks the actuals, and constant
                    // arguments are skipped without advancing count. For an instance call f(x, 5,
                    // y), x uses formal 1 and actuals 1, the constant is skipped, and y uses
                    // formal 3 but actuals 2.
                    for(int p=first; p<ie.getArgCount()+first; p++) {
                        Value v = ie.getArg(p-first);
                        
                        if(v instanceof Constant) continue;
                        
                        // create a parameter flow edge for actual-in and formal-in
                        ActualInNode actin = (ActualInNode)actualsin.get(count);
                        ActualOutNode actout = (ActualOutNode)actualsout.get(count);
                        ParameterInNode pin = (ParameterInNode)tgt_mdg.getFormalIn().get(p);
                        ParameterOutNode pout = (ParameterOutNode)tgt_mdg.getFormalOut().get(p);
                        pfe = new ParameterFlowEdge(actin, pin, src_mdg, tgt_mdg);
                        edges = tgt_mdg.getParameterFlowPredecessors(pin);
                        edges.add(pfe);
                        
                        edges = src_mdg.getParameterFlowSuccessors(actin);
                        edges.add(pfe);
                        
                        // Each non-constant argument also gets a reverse edge from the callee's
                        // formal-out to the caller's actual-out.
                        pfe = new ParameterFlowEdge(pout, actout, tgt_mdg, src_mdg);
                        edges = tgt_mdg.getParameterFlowSuccessors(pout);
                        edges.add(pfe);
                        
                        edges = src_mdg.getParameterFlowPredecessors(actout);
                        edges.add(pfe);
                        
                        count++;
                    }
                    
                    // handle return value
                    if(node.getStmt() instanceof AssignStmt) {
                        if(!(((AJIGCallNode)node).getInvokeExpr().getMethod().getReturnType() instanceof VoidType)) {
                            ActualOutNode returnNode = (ActualOutNode)actualsout.get(actualsout.size() - 1);
                            List l = tgt_mdg.getFormalOut();
                            ParameterOutNode pon = (ParameterOutNode)l.get(l.size() - 1);                            
                            pfe = new ParameterFlowEdge(pon, returnNode, tgt_mdg, src_mdg);
                            edges = tgt_mdg.getParameterFlowSuccessors(pon);
                            edges.add(pfe);
                            
                            edges = src_mdg.getParameterFlowPredecessors(returnNode);
                            edges.add(pfe);
                        }
                    }
                }
            }
        }
	}
}

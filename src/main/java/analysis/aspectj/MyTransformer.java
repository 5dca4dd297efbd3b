/*
 * Works as a Soot body transformer: the first body it is given triggers one whole-program run that
 * builds the system dependence graph from the startup class's main method. It then slices at every
 * statement node, in the same way as the slicing client in Main, and prints the graph counters,
 * the average precision and the average slice size. setStartup_class must be called before Soot
 * runs the pack. The built flag, together with the synchronized transform, makes every later body
 * a no-op.
 */
package analysis.aspectj;

import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AJIGExceptionalExitNode;
import analysis.aspectj.ajig.AJIGIGExceptionalEntryNode;
import analysis.aspectj.ajig.AJIGMethodEntryNode;
import analysis.aspectj.ajig.AJIGMethodExitNode;
import analysis.aspectj.ajig.AJIGReturnNode;
import analysis.aspectj.ajig.AspectJInterModuleGraph;
import analysis.aspectj.ajig.ControlFlowGraph;
import analysis.aspectj.slicer.ActualInNode;
import analysis.aspectj.slicer.ActualOutNode;
import analysis.aspectj.slicer.ControlDependenceEdge;
import analysis.aspectj.slicer.DataDependenceEdge;
import analysis.aspectj.slicer.MethodDependenceGraph;
import analysis.aspectj.slicer.ParameterFlowEdge;
import analysis.aspectj.slicer.Slicer;
import analysis.aspectj.slicer.SummaryEdge;
import analysis.aspectj.slicer.SystemDependenceGraph;
import analysis.aspectj.util.Timer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.BodyTransformer;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;

public class MyTransformer extends BodyTransformer {
    /**
     * Set to true and never changed here. When false, only the graph counts are printed, with
     * zeros for precision and size.
     */
    private boolean slicing_enabled=true;
    private String startup_class;
    /**
     * Set after the first build finishes, so internalTransform runs the build only once per
     * instance.
     */
    private boolean built=false;
    
    public void setStartup_class(String clazz){
    	this.startup_class=clazz;
    }
    
    private void build(String startup_class){
    	 // Obtains the shared AspectInfo instance but does not call build() on it here.
    	 AspectInfo.v();
         
         SootMethod head = Scene.v().getSootClass(startup_class).getMethodByName("main");
         
         SystemDependenceGraph graph = new SystemDependenceGraph(new AspectJInterModuleGraph(), head);
         graph.build();
         
         if (slicing_enabled){
        	 Slicer slicer = new Slicer(graph);
         
         //        The following code collects all the nodes in the 
         //        methods of the application classes and do slicing at all nodes. Finally it prints out slicing information.
         int total=0;
         int total_dis=0;
         double pre=0;
         int average=0;
         MethodDependenceGraph mdg;
         // Nodes already used as criteria, so each node is sliced and counted once even if reached
         // from several methods.
         Set allnodes=new HashSet();
         Iterator ita=Scene.v().getApplicationClasses().iterator();
         while (ita.hasNext()){
             SootClass sc=(SootClass)ita.next();
             Iterator ite=sc.methodIterator();
             while (ite.hasNext()){
                 SootMethod m=(SootMethod)ite.next();
                 if (!MethodDependenceGraph.v(m).isBuilt()) continue; // not in the SDG
                 Set nodes=ControlFlowGraph.v(m).nodes();
                 Iterator nodeIte=nodes.iterator();
                 while (nodeIte.hasNext()){
                     AJIGCFGNode n=(AJIGCFGNode)nodeIte.next();
                     // Structural entry, exit, return and exceptional nodes are not statements and
                     // are skipped as criteria.
                     if(n instanceof AJIGMethodEntryNode||n instanceof AJIGMethodExitNode||n instanceof AJIGReturnNode
                             ||n instanceof AJIGExceptionalExitNode||n instanceof AJIGIGExceptionalEntryNode)
                         continue;
                     
                     if (allnodes.contains(n))
                         continue;
                     allnodes.add(n);
                     
                     Set big_backward_slice=new HashSet();
                     Set big_forward_slice=new HashSet();
                     Set backward_involved_methods = new HashSet();
                     Set forward_involved_methods = new HashSet();
                     
                     total++;
                     //do backward slicing from all the statements
                     slicer.slice(Slicer.BACKWARD_SLICING, n, m);
                     // Starts this node's phantom count afresh, and the later slices add to it.
                     total_dis=slicer.getPhSize();
                     big_backward_slice.addAll(slicer.getSlice());
                     
                     mdg = MethodDependenceGraph.v(m);
                     if(n instanceof AJIGCallNode){
                         AJIGCallNode cn=(AJIGCallNode)n;
                         
                         big_backward_slice.addAll(slicer.getSlice());
                         
                         // The call's actual-in nodes are further backward criteria, merged into
                         // the same backward slice.
                         List l=mdg.getActualsIn(cn);
                         for (int p=0; p<l.size(); p++){
                             ActualInNode aci=(ActualInNode)l.get(p);
                             slicer.slice(Slicer.BACKWARD_SLICING, aci, m);
                             total_dis=total_dis+slicer.getPhSize();
                             big_backward_slice.addAll(slicer.getSlice());
                             backward_involved_methods.addAll(slicer.getInvolvedMethods());
                         }
                     }
                     //forward slicing from the current statement
                     slicer.slice(Slicer.FORWARD_SLICING, n, m);
                     total_dis=total_dis+slicer.getPhSize();
                     big_forward_slice.addAll(slicer.getSlice());
                     
                     if(n instanceof AJIGCallNode){
                         AJIGCallNode cn=(AJIGCallNode)n;
                         // Each actual-out node is sliced forward too, and its phantom count is
                         // added to this node's total.
                         List l=mdg.getActualsOut(cn);
                         for (int p=0; p<l.size(); p++){
                             ActualOutNode aco=(ActualOutNode)l.get(p);
                             slicer.slice(Slicer.FORWARD_SLICING, aco, m);
                             big_forward_slice.addAll(slicer.getSlice());
                             forward_involved_methods.addAll(slicer.getInvolvedMethods());
                             
                             total_dis=total_dis+slicer.getPhSize();
                         }					
                     }
                     
                     //accumulate precision and slice size
                     pre=pre+(double)((big_backward_slice.size()+big_forward_slice.size())-total_dis)/(big_backward_slice.size()+big_forward_slice.size());
                     // For example, slices of 8 and 12 with 5 phantom nodes add 0.75 to pre and 20
                     // to the running size sum.
                     average=average+big_backward_slice.size()+big_forward_slice.size();
                 }
                 
             }
         }
         pre=pre/total;
         Timer.v().end();
         // The precision is printed as a fraction here, not as a percentage, and the average size
         // uses integer division.
         printinfo(average/total, pre);
         }
         else
        	 printinfo(0,0);
    }
    
    /**
     * Reports the same static counters as Main, plus the parameter flow edge count.
     */
    private void printinfo(int avg, double pre){
    	System.out.println("==========System Dependence Graph Building==========");
        System.out.println("Total number of nodes in the grpah: "
                + AJIGCFGNode.count);
        System.out.println("Total number of control dependence edges in the grpah: "
                + ControlDependenceEdge.count);
        System.out.println("Total number of data dependence edges in the grpah: "
                + DataDependenceEdge.count);
        System.out.println("Total number of summary edges in the grpah: "
                + SummaryEdge.count);
        System.out.println("Total number of parameter flow edges in the graph: "
        		+ ParameterFlowEdge.count);
                System.out.println("Average precision: " + pre);        
                System.out.println("Average size of slices: "+avg);
        System.out.println("Total time used for slicing: " + Timer.v().getDuration() + " ms");
    }
    
    /**
     * Ignores the body it is given and uses the call only as a trigger. If build throws, built
     * stays false, so the next body tries again.
     */
    protected synchronized void internalTransform(Body b, String phaseName, Map options) {
    	if(!built)
    		build(startup_class);
    	
    	built=true;
    }
}

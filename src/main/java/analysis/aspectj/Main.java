/*
 * Compiles an AspectJ program with the abc compiler and runs a client analysis on it, starting
 * from the program's main method. main finds or creates a compile list under
 * args[0]/args[1]/args[2]/src, then builds the abc driver from it. preprocess runs abc's front end
 * and the early weaving steps, and build then creates the aspect info and the inter-module graph.
 * Finally build runs either the effect summary analysis or slicing, chosen by the client ID in
 * args[4]. Slicing slices at every statement node of every analysed application method and prints
 * the graph's counters, the average precision and the average slice size.
 */
package analysis.aspectj;

import abc.aspectj.visit.PatternMatcher;
import abc.main.options.OptionsParser;
import abc.weaving.aspectinfo.AbcClass;
import abc.weaving.aspectinfo.GlobalAspectInfo;
import abc.weaving.matching.AdviceApplication;
import abc.weaving.weaver.AdviceInliner;
import abc.weaving.weaver.DeclareParentsConstructorFixup;
import abc.weaving.weaver.DeclareParentsWeaver;
import abc.weaving.weaver.InterprocConstantPropagator;
import abc.weaving.weaver.IntertypeAdjuster;
import abc.weaving.weaver.UnusedMethodsRemover;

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
import analysis.aspectj.slicer.Slicer;
import analysis.aspectj.slicer.SummaryEdge;
import analysis.aspectj.slicer.SystemDependenceGraph;
import analysis.aspectj.summary.SummaryAnalysis;
import analysis.aspectj.util.AdviceNestingTree;
import analysis.aspectj.util.Timer;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import soot.Body;
import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.Stmt;

/**
 * The entry point of the client analys. This class builds the Aj-IG.
 */
public class Main {
    /**
     * Client ID (args[4]) that selects generateSummary in build.
     */
    public static final int CLIENT_EFFECT_ANALYSIS = 0;

    /**
     * Client ID (args[4]) that selects slice in build.
     */
    public static final int CLIENT_SLICING = 1;

    public static void main(String[] args) {
        Main main = new Main();
        // For the arguments "bench", "app" and "v1", the list path is
        // bench/app/v1/src/compile.lst; that file is passed to abc as its -argfile.
        String compileList = args[0] + File.separator
                + args[1] + File.separator + args[2] + File.separator + "src"
                + File.separator + "compile.lst";
        String[] abcargs = new String[2];
        abcargs[0] = "-argfile";
        abcargs[1] = compileList;
        try {
            File f = new File(compileList);
            // The compile list is only generated when it is missing, so a list that already
            // exists, even a stale one, is reused unchanged.
            if (!f.exists()) {
                System.out.println("Generating build file for "+args[1]+" version "+args[2]);
                f.createNewFile();
                PrintWriter out = new PrintWriter(f);
                main.makeBuildFile(out, f.getParentFile());
                out.close();
            }
            // Must come before preprocess, which reads this driver back through abc.main.Main.v().
            new abc.main.Main(abcargs);
            main.preprocess();
            // args[3] names the class whose main method roots the graphs, and args[4] must parse
            // as an int client ID.
            main.build(args[3],Integer.parseInt(args[4]));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the absolute path of every .aj and .java file under dir to w, one per line, and walks
     * subdirectories through the filter itself. The filter recurses into each subdirectory and
     * then rejects it, so a subdirectory's files are written while listFiles is running, before
     * the loop prints the current directory's own files.
     */
    private void makeBuildFile(final PrintWriter w, File dir) {
        try {
            File files[] = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        makeBuildFile(w, pathname);
                        return false;
                    } else {
                        if ((pathname.getName().endsWith(".aj"))
                                || pathname.getName().endsWith(".java")) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            for (int i = 0; i < files.length; i++) {
                File clazz = files[i];
                w.println(clazz.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * AspectInfo must be built before either client runs. The Soot lookup of main fails if the
     * startup class has no method named main or has more than one.
     */
    private void build(String startup_class, int clientID){
        AspectInfo info=AspectInfo.v();
        info.build();
        AspectJInterModuleGraph ajig = new AspectJInterModuleGraph();
        
        SootMethod head = Scene.v().getSootClass(startup_class).getMethodByName("main");
        
        switch(clientID){
        case CLIENT_EFFECT_ANALYSIS:
	        generateSummary(head, ajig);        	
        	break;
        case CLIENT_SLICING:
        	slice(head, ajig);
        	break;
        // Any other client ID builds the aspect info and the graph and then does nothing more.
        default:       	
        }
    }
    
    private void generateSummary(SootMethod head, AspectJInterModuleGraph ajig){
    	SummaryAnalysis sa=new SummaryAnalysis(ajig, head);
    	sa.build();
    	sa.printInfo();
    }
    
    /**
     * Builds the system dependence graph from head, then slices once at each distinct statement
     * node of every method whose dependence graph was built.
     */
    private void slice(SootMethod head, AspectJInterModuleGraph ajig){
        SystemDependenceGraph graph = new SystemDependenceGraph(ajig, head);
        graph.build();
        Slicer slicer = new Slicer(graph);
        
//        The following code collects all the nodes in the 
//        methods of the application classes and do slicing at all nodes. Finally it prints out slicing information.
        int total=0;
        int total_dis=0;
        double pre=0;
        int average=0;
        MethodDependenceGraph mdg;
        // Holds the nodes already sliced, so a node reached from more than one method is counted
        // once in total.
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
        			// Entry, exit, return and exceptional nodes are structural nodes, not
        			// statements, so they are never used as slicing criteria.
        			if(n instanceof AJIGMethodEntryNode||n instanceof AJIGMethodExitNode||n instanceof AJIGReturnNode
        					||n instanceof AJIGExceptionalExitNode||n instanceof AJIGIGExceptionalEntryNode)
        				continue;
        			
        			if (allnodes.contains(n))
        				continue;
        			allnodes.add(n);
        			
        			Set big_backward_slice=new HashSet();
        			Set backward_involved_methods = new HashSet();
        			Set big_forward_slice=new HashSet();
        			Set forward_involved_methods = new HashSet();

        			total++;
        			//do backward slicing from all the statements
        			slicer.slice(Slicer.BACKWARD_SLICING, n, m);
        			
        			// Assigned rather than added, so the phantom count starts afresh for each
        			// node. The later slices for this node then add their phantom sizes to it.
        			total_dis=slicer.getPhSize(); //get size of the phantom nodes
        			
        			big_backward_slice.addAll(slicer.getSlice());
        			
        		    mdg = MethodDependenceGraph.v(m);
        			if(n instanceof AJIGCallNode){
        				AJIGCallNode cn=(AJIGCallNode)n;
        	
        				big_backward_slice.addAll(slicer.getSlice());

        				// For a call node, the values passed into the callee are also criteria, so
        				// each actual-in node gets its own backward slice, merged into the same
        				// set.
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
	        		total_dis=total_dis+slicer.getPhSize(); //get previous size of the phantom nodes to exclude those already visited nodes
	        		big_forward_slice.addAll(slicer.getSlice());

        			if(n instanceof AJIGCallNode){
        				AJIGCallNode cn=(AJIGCallNode)n;
        				// Each actual-out node of the call is likewise sliced forward, and its
        				// phantom count is added to total_dis.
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
        			// Per-node precision is the share of the combined slice that is not phantom.
        			// For example, a backward slice of 8, a forward slice of 12 and a total_dis of
        			// 5 give (20 - 5) / 20 = 0.75. average is a running sum that is only turned
        			// into a mean when printed.
        			average=average+big_backward_slice.size()+big_forward_slice.size();
        		}

        	}
        }
        
        Timer.v().end();
        
        // Turns the summed precision into a mean over the sliced nodes, still as a fraction from 0
        // to 1.
        pre=pre/total;
        
        // Integer division: 250 slice nodes over 3 criteria prints as 83.
        printinfo(average/total, pre);
    }
    
    /**
     * The graph counts are static counters on the node and edge classes, so they cover everything
     * created in this run. pre is printed multiplied by 100 as a percentage.
     */
    private void printinfo(int average, double pre){
        System.out.println("==========System Dependence Graph Building==========");
        System.out.println("Total number of nodes in the grpah: "
                + AJIGCFGNode.count);
        System.out.println("Total number of control dependence edges in the grpah: "
                + ControlDependenceEdge.count);
        System.out.println("Total number of data dependence edges in the grpah: "
                + DataDependenceEdge.count);
        System.out.println("Total number of summary edges in the grpah: "
                + SummaryEdge.count);
        System.out.println("Average Precison is " + pre*100+"%");        
        System.out.println("Average size of slices "+average);
        System.out.println("Total time used for slicing: " + Timer.v().getDuration() + " ms");
    }
    
    /**
     * Walks each application method's statements and reads the shadow match, residue and pointcut
     * of the first advice application, without using the results.
     */
    private void test() {
        Iterator it=Scene.v().getApplicationClasses().iterator();
        while (it.hasNext()){
            SootClass c=(SootClass)it.next();
            Iterator me=c.getMethods().iterator();
            while (me.hasNext()){
                SootMethod m=(SootMethod)me.next();
                if (m.getName().equals("getX")) {
                    System.out.println();
                }
                Iterator i=m.getActiveBody().getUnits().iterator();
                while(i.hasNext()){
                    Stmt stmt=(Stmt) i.next();
                    AdviceNestingTree l=AspectInfo.v().getAdviceList(m);
                    if (l!=null){
                        AdviceApplication app=(AdviceApplication)l.getAdviceList().get(0);
                        app.shadowmatch.getTargetContextValue();
                        app.getResidue();
                        app.advice.getPointcut();
                    }
                }
            }
        }
    }
    
    /**
     * Follows abc's compile pipeline up to advice matching, and the order matters. Declare-parents
     * weaving and intertype adjustment change the class hierarchy, the jtp pack then runs on the
     * bodies, and only after that are the pattern matches recomputed and the advice lists
     * computed. The adjuster is returned because postprocess needs it.
     */
    private IntertypeAdjuster preprocess() throws Exception {
        try {
            abc.main.Main abcmain = abc.main.Main.v();
            abcmain.addJarsToClasspath();
            abcmain.initSoot();
            abcmain.loadJars();
            abcmain.loadSourceRoots();
            abcmain.compile();
            GlobalAspectInfo info = abcmain.getAbcExtension().getGlobalAspectInfo();
            new DeclareParentsWeaver().weave();
            IntertypeAdjuster ita = new IntertypeAdjuster();
            ita.adjust();
            retrieveAllBodies("jtp");
            new DeclareParentsConstructorFixup().weave();
            PatternMatcher.v().updateWithAllSootClasses();
            PatternMatcher.v().recomputeAllMatches();
            info.computeAdviceLists();
            return ita;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown after printing, so main's catch skips build when the front end fails.
            throw ex;
        }
    }

    /**
     * Completes weaving with the adjuster from preprocess. It resolves initialisers, marks Soot
     * resolution as done, and runs abc's weaver. It then removes the fake fields and runs the
     * optional inlining in weave.
     */
    private void postprocess(IntertypeAdjuster ita) {
        try {
            ita.initialisers();
            abc.main.Main abcmain = abc.main.Main.v();
            Scene.v().setDoneResolving();
            abcmain.getAbcExtension().getWeaver().weave();
            ita.removeFakeFields();
            weave();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    

    private void weave() {
        abc.main.Main abcMain = abc.main.Main.v();
        try{
            // Inlining runs only when there are weavable classes, the optimisation level is
            // nonzero and around or before/after inlining is enabled.
            if (!abcMain.getAbcExtension().getGlobalAspectInfo().getWeavableClasses().isEmpty()) {
                if (OptionsParser.v().O() == 0) {
                    // no optimisations
                } else {
                    if (OptionsParser.v().around_inlining() || OptionsParser.v().before_after_inlining()) {
                        // OBS. Order and duplicity are relevant here
                        abcMain.getAbcExtension().getWeaver().doInlining();

                        InterprocConstantPropagator.inlineConstantArguments();

                        abcMain.getAbcExtension().getWeaver().runBoxingRemover();

                        // after inlining and interprocedural optimisation done, remove unused methods
                        UnusedMethodsRemover.removeUnusedMethods();

                            // specialize the return types of methods still in use
                            AdviceInliner.v().specializeReturnTypesOfInlineMethods();

                    }

                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Hands off to abc's own optimisation and then its output of the woven classes.
     */
    private void optimiseandOutput(){
        abc.main.Main abcMain = abc.main.Main.v();
        abcMain.optimize();
        abcMain.output();
    }
    
    /**
     * Applies the named Soot pack to the active body of each concrete method in the weavable
     * classes. Abstract and native methods have no body and are skipped.
     */
    private void retrieveAllBodies(String pack) {
        Iterator clIt = abc.main.Main.v().getAbcExtension().getGlobalAspectInfo()
                .getWeavableClasses().iterator();
        while (clIt.hasNext()) {
            AbcClass c = (AbcClass) clIt.next();
            Iterator methodIt = c.getSootClass().getMethods().iterator();
            while (methodIt.hasNext()) {
                SootMethod method = (SootMethod) methodIt.next();
                // The try sits inside the loop, so a failure on one method is printed and the rest
                // are still processed.
                try {
                    if (method.isConcrete()) {
                        
                        Body body = method.retrieveActiveBody();
                        PackManager.v().getPack(pack).apply(body);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }
}

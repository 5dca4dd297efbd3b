/*
 * Links two nodes across a method boundary and keeps the method dependence graphs on both sides,
 * so a walk over the edge knows which graph it leaves and which it enters; a static counter
 * tallies every edge built.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

/**
 * This class represents a parameter flow edge in SDG
 */
public class ParameterFlowEdge extends SDGEdge {
	public static int count = 0;
	private MethodDependenceGraph tgtmdg;
	private MethodDependenceGraph srcmdg;
	
	public ParameterFlowEdge(AJIGCFGNode src, AJIGCFGNode dest, MethodDependenceGraph srcmdg, MethodDependenceGraph tgt) { 
                                 super(src, dest); 
                                 tgtmdg = tgt;
                                 this.srcmdg = srcmdg;
                                 count++;
							}
	
	public MethodDependenceGraph getTargetMDG() {
		return tgtmdg;
	}
	
	public MethodDependenceGraph getSrcMDG() {
	    return srcmdg;
	}
}

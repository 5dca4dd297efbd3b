/*
 * Computes program slices over a system dependence graph by worklist traversal from a start node:
 * backward slicing follows predecessor edges to their sources, forward slicing follows successor
 * edges to their targets, and whole-program slicing unions both. Each worklist entry pairs a node
 * with the method dependence graph it is looked up in, and parameter flow edges switch that graph
 * to the one on the edge's other end. The visited set is itself the result, and the methods of
 * visited graphs are collected alongside it.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGPlaceholderDecisionNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import soot.SootMethod;

/**
 * This class implements forward and backward slicing over the SDG
 */
public class Slicer {

    private Set slice;
    private SystemDependenceGraph sdg;
    public static final int BACKWARD_SLICING = 0;
    public static final int FORWARD_SLICING = 1;
    public static final int WHOLE_PROGRAM_SLICING = 2;
    /**
     * Counted only in forward slicing: one per placeholder decision node visited, plus one per
     * visited node whenever the start method's name contains "$".
     */
    private int ph_size = 0;

    private Set includedMethods = new HashSet();

    /**
     * Class constructor
     */
    public Slicer(SystemDependenceGraph sdg) {
	slice = new HashSet();
	this.sdg = sdg;
    }
    
    /**
     * Return the calculated slice
     */
    public Set getSlice() {
      return slice;
    }
    
    public Set getInvolvedMethods() {
    	return includedMethods;
    }

    public int getPhSize() {
        return ph_size;
    }

    /**
     * Deternmine a forward/backward slice from a given node
     */
    public void slice(int type, AJIGCFGNode node, SootMethod m) {
	
	// Every mode resets the slice, the counter and the method set, so results never carry over
	// between calls.
	if(type == BACKWARD_SLICING) {
	    slice = new HashSet();
        ph_size = 0;
        includedMethods = new HashSet();
	    backwardSlice(node, m);
	} else if(type == FORWARD_SLICING) {
	    slice = new HashSet();
        ph_size = 0;
        includedMethods = new HashSet();
	    forwardSlice(node, m);
	} else {
		slice = new HashSet();
		ph_size = 0;
		includedMethods = new HashSet();
	    backwardSlice(node, m);
	    // The forward pass skips nodes already in the slice, so keeping the backward result in it
	    // would stop the forward pass at the start node; the two sets are merged afterwards.
	    Set backward = slice; // the forward slice starts again from the node
	    slice = new HashSet();
	    forwardSlice(node, m);
	    slice.addAll(backward);
	}
    }

    /**
     * Forward slice algorithm
     */
    private void forwardSlice(AJIGCFGNode node, SootMethod m) {
	
	MethodDependenceGraph mdg = MethodDependenceGraph.v(m);

	List worklist = new LinkedList();
	List l = new LinkedList();

	l.add(node);
	l.add(mdg);
	worklist.add(l);

	while(worklist.size() > 0) {

	  // Taking from the head gives breadth-first order; a node may be queued several times, and
	  // later copies are dropped by the visited check.
	  List current = (List)worklist.get(0);
	  worklist.remove(0);

	  AJIGCFGNode currNode = (AJIGCFGNode)current.get(0);
	  if(slice.contains(currNode)) continue;
        if(currNode instanceof AJIGPlaceholderDecisionNode) {
            ph_size++;
        }

        // This tests the start method m, not currMDG, so a placeholder node counts twice when m's
        // name has "$".
        if(m.getName().indexOf("$")!=-1) {
            ph_size++;
        }

	  MethodDependenceGraph currMDG = (MethodDependenceGraph)current.get(1);

	  slice.add(currNode);
	  includedMethods.add(currMDG.getMethod());
	  
	  Set s = currMDG.getSuccessors(currNode);
	  Iterator i = s.iterator();
	  while(i.hasNext()) {
	      SDGEdge sdgedge = (SDGEdge)i.next();
		  AJIGCFGNode nextNode = sdgedge.getTgt();
		  
		  MethodDependenceGraph newMDG = currMDG;
          
          // Only parameter flow edges cross into another method's graph; every other edge stays in
          // the current one.
          if(sdgedge instanceof ParameterFlowEdge) {
              newMDG = ((ParameterFlowEdge)sdgedge).getTargetMDG();
          }
          
		  l = new LinkedList();
		  l.add(nextNode);
		  l.add(newMDG);
		  worklist.add(l);
	  }
	}
    }

    /**
     * Backward slice algorithm
     */
    private void backwardSlice(AJIGCFGNode node, SootMethod m) {
	MethodDependenceGraph mdg = MethodDependenceGraph.v(m);

	List worklist = new LinkedList();
	List l = new LinkedList();

	l.add(node);
	l.add(mdg);
	worklist.add(l);

	while(worklist.size() > 0) {

	  List current = (List)worklist.get(0);
	  worklist.remove(0);

	  AJIGCFGNode currNode = (AJIGCFGNode)current.get(0);

	  MethodDependenceGraph currMDG = (MethodDependenceGraph)current.get(1);

	  if(slice.contains(currNode)) continue;

	  slice.add(currNode);
	  includedMethods.add(currMDG.getMethod());
	  
	  Set s = currMDG.getPredecessors(currNode);
	  Iterator i = s.iterator();
	  while(i.hasNext()) {
	      SDGEdge sdgedge = (SDGEdge)i.next();
		  AJIGCFGNode nextNode = sdgedge.getSrc();
		  MethodDependenceGraph newMDG = currMDG;

          if(sdgedge instanceof ParameterFlowEdge) {
              // The mirror of the forward case: walking an edge backwards moves into its source
              // graph.
              newMDG = ((ParameterFlowEdge)sdgedge).getSrcMDG();
          }

		  l = new LinkedList();
		  l.add(nextNode);
		  l.add(newMDG);
		  worklist.add(l);
	  }
	}
    }
}

/*
 * Groups the methods of the shared CHA call graph into strongly connected components using two
 * depth-first passes: one over call targets records finish order and marks methods that call
 * themselves, the other pops that order and walks callers to gather each component. A third pass
 * lists components in post-order, so callees come before callers. Results build up in fields of
 * the single shared instance; run must precede the getters, which otherwise give empty results or
 * null.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.CHACallGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import soot.SootMethod;

/**
 * Computes the strongly connected components of the call graph
 */
public class SCCAnalysis {
    private static SCCAnalysis instance;

    private CHACallGraph call_graph;

    /**
     * Return singleton instance of the class
     */
    public static SCCAnalysis v() {
        if(instance == null) {
            instance = new SCCAnalysis();
        }
        return instance;
    }

    private SCCAnalysis() {
        call_graph = CHACallGraph.v();
    }

    public List getRevTopsort() {
        return revtopsort;
    }

    /**
     * Tell whether a method is self-recursive
     */
    public boolean isSelfRecursive(SootMethod m) {
	return self_recursive.contains(m);
    }

    /**
     * Find the SCC which a node is in
     */
    public Set getSCC(SootMethod m) {
        return (Set) node_scc.get(m);
    }

    /**
     * Compute SCC of all nodes in the callgraph
     */
    public void run() { 
        Set visited = new HashSet();
        Stack finish = new Stack();

        Iterator i = call_graph.getNodes().iterator();
        while(i.hasNext()) {
            SootMethod n = (SootMethod)i.next();
            if(!visited.contains(n)) dfs(n, visited, finish);
        }
        
        Set rev_visited = new HashSet();
        // Popping yields methods in decreasing finish time; each one not yet claimed seeds a new
        // component, which rev_dfs fills with every unclaimed method that reaches it through
        // callers.
        while(!finish.empty()) {
            SootMethod n = (SootMethod)finish.pop();
            if(rev_visited.contains(n)) continue;
            Set scc = new HashSet();
            all_scc.add(scc);
            rev_dfs(n, rev_visited, scc);
        }

        // Compute the reverse topological order of SCCs
        visited = new HashSet();
        Iterator sccIt = all_scc.iterator();
        while(sccIt.hasNext()) {
	    Set scc = (Set)sccIt.next();
	    if(visited.contains(scc)) continue;
	    dfs_scc(scc, visited);
        }
    }
    
    /**
     * depth-first search over call multi-graph
     */
    private void dfs(SootMethod n, Set visited, Stack finish) {
        visited.add(n);
        Iterator it = call_graph.getTargets(n).iterator();
        while(it.hasNext()) {
            SootMethod n2 = (SootMethod)it.next();
            // A method listed among its own targets is marked self-recursive, since a one-method
            // component alone cannot show this.
            if(n==n2) self_recursive.add(n);
            if(!visited.contains(n2)) dfs(n2, visited, finish);
        }
        finish.push(n);
    }

    /**
     * depth-first search over the transpose call multi-graph
     */

    private void rev_dfs(SootMethod n, Set visited, Set scc) {
        visited.add(n);
        scc.add(n);
        // Every method of a component maps to the same Set object, so getSCC returns the shared
        // component.
        node_scc.put(n, scc);
        Iterator it = call_graph.getCallers(n).iterator();
        while(it.hasNext()) {
            SootMethod n2 = (SootMethod)it.next();
            if(!visited.contains(n2)) rev_dfs(n2, visited, scc);
        }
    }

    private void dfs_scc(Set scc, Set visited) {
	visited.add(scc);
	Iterator i = scc.iterator();
	while(i.hasNext()) {
	    SootMethod n = (SootMethod)i.next();
	    Iterator it = call_graph.getTargets(n).iterator();
	    while(it.hasNext()) {
		SootMethod n2 = (SootMethod)it.next();
		Set scc2 = getSCC(n2);
		// Calls inside the same component find it already visited and are skipped, so only edges
		// to other components recurse.
		if(!visited.contains(scc2)) dfs_scc(scc2, visited);
	    }
	}
	revtopsort.add(scc);
    }

    private Set all_scc = new HashSet();
    private Map node_scc = new HashMap();
    List revtopsort = new ArrayList();
    Set self_recursive = new HashSet();
}

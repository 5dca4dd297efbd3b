/*
 * Holds a method's effect graph: entry and exit nodes are set after construction, and each added
 * edge is indexed by its source and destination so graphs can be walked forward or backward.
 */
package analysis.aspectj.summary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import soot.SootMethod;

public class EffectGraph {

	// method for which this eg is built
	//
	private SootMethod method;

	/**
	 * Static, so edges added through every EffectGraph instance share one map keyed by source
	 * node.
	 */
	private static Map successors = new HashMap();

	private static Map predecessors = new HashMap();

	// entry node
	//
	private EffectGraphNode entry;

	// exit node
	//
	private EffectGraphNode exit;

	public EffectGraph(SootMethod sm) {
		method = sm;
	}

	public void setEntry(EffectGraphNode entry) {
		this.entry = entry;
	}

	public void setExit(EffectGraphNode exit) {
		this.exit = exit;
	}

	public EffectGraphNode getEntry() {
		return entry;
	}

	public EffectGraphNode getExit() {
		return exit;
	}

	public SootMethod getMethod() {
		return method;
	}

	public void addEdge(EffectGraphEdge edge) {
		EffectGraphNode src = edge.getSrc();
		EffectGraphNode dest = edge.getDest();

		Set s = (Set) successors.get(src);
		if (s == null) {
			s = new HashSet();
			successors.put(src, s);
		}
		// A set keeps the same edge object only once, so adding it again changes nothing.
		s.add(edge);

		s = (Set) predecessors.get(dest);
		if (s == null) {
			s = new HashSet();
			predecessors.put(dest, s);
		}
		s.add(edge);
	}

	public static Set getSuccessors(EffectGraphNode n) {
		Set s = (Set) successors.get(n);
		// A node without edges gets a new empty set, so callers never see null, but adding to it
		// stores nothing.
		if (s == null)
			return new HashSet();
		return s;
	}

	public static Set getPredecessors(EffectGraphNode n) {
		Set s = (Set) predecessors.get(n);
		if (s == null)
			return new HashSet();
		return s;
	}
}

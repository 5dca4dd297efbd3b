/*
 * Keeps per-method dataflow state for an effect analysis and turns it into an EffectGraph. Source
 * sets of formal references are kept per local (F for single-assignment locals) or per CFG node
 * and local (G). updateF and updateG resolve these sets into lattice values V and W by meeting the
 * elements that formal2lattice gives each IdentityRef. updateParamLatticeMap sets formal2lattice.
 * Without it, every nonempty source set resolves to BOTTOM. makeEG then reads V or W to decide
 * which field accesses and calls become effect nodes, and clearLattice drops the derived values so
 * they can be recomputed.
 */
package analysis.aspectj.summary;

import analysis.aspectj.ajig.AJIGCFGEdge;
import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallEdge;
import analysis.aspectj.ajig.AJIGMethodExitNode;
import analysis.aspectj.ajig.AJIGPlaceholderDecisionNode;
import analysis.aspectj.ajig.AJIGReturnNode;
import analysis.aspectj.ajig.ControlFlowGraph;
import analysis.aspectj.summary.lattice.Lattice;
import analysis.aspectj.summary.lattice.LatticeElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Local;
import soot.PrimType;
import soot.SootMethod;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.FieldRef;
import soot.jimple.IdentityRef;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class CFGInfo {

	// map from SootMethod to CFGInfo objects
	private static Map cfg2info = new HashMap();

	/**
	 * get the CFGInfo object for sm
	 */
	public static CFGInfo v(SootMethod sm) {
		// Lazily creates one instance per method and caches it in a static map that is never
		// evicted, so repeated calls return the same object with its accumulated F and G sets.
		CFGInfo info = (CFGInfo) cfg2info.get(sm);
		if (info == null) {
			info = new CFGInfo(sm);
			cfg2info.put(sm, info);
		}

		return info;
	}

	/**
	 * Counters shared by all instances: build adds to totaledges on every call, to totalsites for
	 * each newly explored non-exit node, and to resolved for each field access or instance call
	 * whose base has a non-BOTTOM value.
	 */
	public static int resolved = 0;

	public static int totalsites = 0;

	public static int totaledges = 0;

	// CFG for which this class stores info
	private ControlFlowGraph cfg;

	// map from local to F sets
	private Map localSources = new HashMap();

	// map from AJIG nodes to map ( map from local to G sets)
	//
	private Map nodeSources = new HashMap();

	// map from local to V values
	//
	private Map localValues = new HashMap();

	// map from AJIG node to map (map from local to W values)
	//
	private Map nodeValues = new HashMap();

	// set of source fields
	//
	private Set sourceFields = new HashSet();

	// set of locals that have single assignment
	//
	private Set singleAssignLocals = new HashSet();

	/**
	 * Elements are compared by reference, as in v == lattice.BOTTOM, so results are checked
	 * against these exact TOP and BOTTOM objects.
	 */
	private static Lattice lattice = Lattice.lattice();

	// map from IdentityRef to lattice elements
	private Map formal2lattice = new HashMap();

	// map for use in building the EG
	private Map ajign2egn = new HashMap();

	// list of map from IdentityRef to lattice elements
	private List listforRec = new ArrayList();

	// constructor
	//
	private CFGInfo(SootMethod sm) {
		cfg = ControlFlowGraph.v(sm);
	}

	public Set getSingleAssignLocals() {
		return singleAssignLocals;
	}

	public Map getFormal2Lattice() {
		return formal2lattice;
	}

	public Map getMapfromAJIGNode2EGNNode() {
		return ajign2egn;
	}
	
	public Set getSF() {
		return sourceFields;
	}
	
	public void updateF() {
		// Resolves each local's F set into its V value. A local already at BOTTOM stays there, and
		// a missing value starts the meet from TOP. A set holding BOTTOM, or any ref absent from
		// formal2lattice, forces BOTTOM. Example: F = {r0, r1} with r0→a and r1→b gives TOP meet a
		// meet b, while an empty F leaves TOP.
		Iterator locals = localSources.keySet().iterator();
		while (locals.hasNext()) {
			Local l = (Local) locals.next();
			Set s = (Set) localSources.get(l);
			LatticeElement v = (LatticeElement) localValues.get(l);
			if (v == lattice.BOTTOM)
				continue;
			if (v == null)
				v = lattice.TOP;
			if (!s.contains(lattice.BOTTOM)) {
				Iterator elements = s.iterator();
				while (elements.hasNext()) {
					IdentityRef ref = (IdentityRef) elements.next();

					// An unbound formal cannot be resolved, so the whole local drops to BOTTOM and
					// the remaining refs are not examined.
					if (!getFormal2Lattice().containsKey(ref)) {
						v = lattice.BOTTOM;
						break;
					}
					LatticeElement le = (LatticeElement) getFormal2Lattice()
							.get(ref);
					v = v.meetWith(le);
				}
			} else {
				v = lattice.BOTTOM;
			}
			localValues.put(l, v);
		}
	}

	public void updateG() {
		// Same resolution as updateF, applied per CFG node: each node's G map of locals to source
		// sets is folded into that node's W map, which is created on first use.
		Iterator nodes = nodeSources.keySet().iterator();
		while (nodes.hasNext()) {
			AJIGCFGNode node = (AJIGCFGNode) nodes.next();
			Map map = (Map) nodeSources.get(node);
			Map wmap = (Map) nodeValues.get(node);
			if (wmap == null) {
				wmap = new HashMap();
				nodeValues.put(node, wmap);
			}

			Iterator locals = map.keySet().iterator();
			while (locals.hasNext()) {
				Local l = (Local) locals.next();
				Set s = (Set) map.get(l);
				LatticeElement w = (LatticeElement) wmap.get(l);
				if (w == lattice.BOTTOM)
					continue;
				if (w == null)
					w = lattice.TOP;
				if (!s.contains(lattice.BOTTOM)) {
					Iterator elements = s.iterator();
					while (elements.hasNext()) {
						IdentityRef ref = (IdentityRef) elements.next();
						if (!getFormal2Lattice().containsKey(ref)) {
							w = lattice.BOTTOM;
							break;
						}
						LatticeElement le = (LatticeElement) getFormal2Lattice()
								.get(ref);
						w = w.meetWith(le);

					}
				} else {
					w = lattice.BOTTOM;
				}
				wmap.put(l, w);
			}
		}
	}

	public Set getFromF(Local l) {
		// Returns the stored F set, creating an empty one if absent, so sources the caller adds
		// are kept.
		Set s = (Set) localSources.get(l);
		if (s == null) {
			s = new HashSet();
			localSources.put(l, s);
		}
		return s;
	}

	/** G(l,n) */
	public Set getFromG(Local l, AJIGCFGNode node) {
		// Returns the stored G set for l at node, creating the node's map and the set when
		// missing, so additions by the caller are kept.
		Map m = (Map) nodeSources.get(node);
		if (m == null) {
			m = new HashMap();
			Set s = new HashSet();
			m.put(l, s);
			nodeSources.put(node, m);
			return s;
		} else {
			Set s = (Set) m.get(l);
			if (s == null) {
				s = new HashSet();
				m.put(l, s);
			}
			return s;
		}
	}

	public Map getMapforCFGNode(AJIGCFGNode node) {
		// Unlike getFromG, returns the whole local-to-set map for the node, creating an empty one
		// if absent.
		Map m = (Map) nodeSources.get(node);
		if (m == null) {
			m = new HashMap();
			nodeSources.put(node, m);
		}
		return m;
	}

	public LatticeElement getFromV(Local l) {

		// A local with no computed value counts as BOTTOM, so build treats it as unresolved and
		// emits no effect for it.
		LatticeElement res = (LatticeElement) localValues.get(l);
		if (res == null)
			return lattice.BOTTOM;
		return res;
	}

	public void clearLattice() {
		// Only derived values and the node-to-effect-node mapping are cleared; F, G, sourceFields,
		// singleAssignLocals and formal2lattice stay, so V and W can be recomputed from the same
		// sources.
		localValues.clear();
		nodeValues.clear();
		ajign2egn.clear();
	}

	public int updateParamLatticeMap(List lelist, boolean isRecursion) {

		// Binds each reference-typed formal to an element of lelist by walking the identity
		// statements from the entry's first successor, following only the first successor each
		// time. The receiver takes index 0, and other formals take consecutive indexes from 1
		// (instance) or 0 (static); primitive formals consume no index. Example: instance m(int a,
		// Object b, String c) gives this→lelist[0], b→lelist[1], c→lelist[2].
		AJIGCFGNode entry = cfg.getEntryNode();
		entry = ((AJIGCFGEdge) cfg.getSuccessors(entry).iterator().next())
				.getTgt();
		int paramCount;
		if (cfg.getMethod().isStatic())
			paramCount = 0;
		else
			paramCount = 1;
		Map newMap = new HashMap();
		while (entry != null) {
			Stmt st = entry.getStmt();
			// The walk ends at the first non-identity statement or at a caught-exception identity,
			// which binds a handler's exception rather than a formal.
			if (st == null || !(st instanceof IdentityStmt))
				break;
			if (((IdentityStmt) st).getRightOp() instanceof CaughtExceptionRef)
				break;

			Value rhs = ((IdentityStmt) st).getRightOp();

			if (!(rhs.getType() instanceof PrimType)) {
				if (rhs instanceof ThisRef) {
					newMap.put(rhs, lelist.get(0));
				} else {
					newMap.put(rhs, lelist.get(paramCount));
					paramCount++;
				}
			}

			entry = ((AJIGCFGEdge) cfg.getSuccessors(entry).iterator().next())
					.getTgt();

		}
		// Outside recursion the binding stack is reset to this map and 0 is returned. Inside
		// recursion, a binding equal to one on the stack is reused and its index returned without
		// pushing, and a new one is pushed and -1 returned. Example: with stack [A, B], a map
		// equal to B returns 1; an unseen C gives [A, B, C] and returns -1.
		if (!isRecursion) {
			listforRec.clear();
			listforRec.add(newMap);
			formal2lattice = newMap;
			return 0;
		} else {
			for (int i = 0; i < listforRec.size(); i++) {
				Map m = (Map) listforRec.get(i);
				if (m.equals(newMap)) {
					formal2lattice = newMap;
					return i;
				}
			}
			listforRec.add(newMap);
			formal2lattice = newMap;
			return -1;
		}
	}

	public void popFormal2Lattice() {
		// Drops the most recently pushed binding; formal2lattice itself is not restored here.
		if (listforRec.size() > 0)
			listforRec.remove(listforRec.size() - 1);
	}

	public boolean updateV(Local l, LatticeElement p) {
		// Meets l's current V (BOTTOM if unset) with p and stores the result. Returns true only
		// when the meet yields a different object, so change detection rests on reference
		// identity.
		LatticeElement curr = getFromV(l);
		LatticeElement q = curr.meetWith(p);
		if (curr != q) {
			localValues.put(l, q);
			return true;
		}
		return false;
	}

	public LatticeElement getFromW(Local l, AJIGCFGNode n) {
		// Creates the node's W map when absent, which updateW relies on when it writes through
		// nodeValues.get(n) without a null check; a missing local reads as BOTTOM.
		Map m = (Map) nodeValues.get(n);
		if (m == null) {
			m = new HashMap();
			nodeValues.put(n, m);
		}
		LatticeElement res = (LatticeElement) m.get(l);
		if (res == null)
			return lattice.BOTTOM;
		return res;
	}

	public boolean updateW(Local l, AJIGCFGNode n, LatticeElement p) {
		// Per-node counterpart of updateV: meets the W value with p and reports whether the stored
		// object changed.
		LatticeElement curr = getFromW(l, n);
		LatticeElement q = curr.meetWith(p);
		if (curr != q) {
			((Map) nodeValues.get(n)).put(l, q);
			return true;
		}
		return false;
	}

	// building the effect graph for the method for which
	// this cfg info object is stored.
	//
	public EffectGraph makeEG() {
		// A null base makes build create the entry effect node for the CFG entry.
		EffectGraph eg = new EffectGraph(cfg.getMethod());

		AJIGCFGNode entry = cfg.getEntryNode();
		build(eg, null, entry);

		return eg;
	}

	/**
	 * Keys of explored (base, current) pairs, built from the identity hash codes of both nodes.
	 */
	private Set visited = new HashSet();

	private void build(EffectGraph eg, EffectGraphNode base, AJIGCFGNode curr) {

		// Depth-first copy of the CFG into an effect graph that keeps only nodes with a resolvable
		// effect. base is the last effect node on the current path. Nodes that produce no effect
		// pass base on to their successors, so effect-free stretches collapse into direct edges.
		EffectGraphNode currentNode = null;
		totaledges++;
		// Return nodes are passed through without a node of their own and without the visited
		// check.
		if (base == null || curr instanceof AJIGReturnNode) {
			// beginning of a CFG; return nodes only pass through
			//
			if (!(curr instanceof AJIGReturnNode)) {
				currentNode = new EffectGraphNode();

				EffectPair pair = new EffectPair();
				currentNode.addEffectPair(pair);
				eg.setEntry(currentNode);

			}
		} else {
			// Tracks the pair rather than the node alone, so a CFG node reached from different
			// effect nodes is explored once per base, and cycles still terminate.
			String identity = System.identityHashCode(base) + " "
					+ System.identityHashCode(curr);

			if (visited.contains(identity))
				return;
			visited.add(identity);

			if (ajign2egn.containsKey(curr)) {
				// an already built node, no need to explore again
				EffectGraphNode n = (EffectGraphNode) ajign2egn.get(curr);
				EffectGraphEdge edge = new EffectGraphEdge(base, n);
				eg.addEdge(edge);
				return;
			}

			// Each distinct base reaching the exit gets its own exit node with a decision pair and
			// becomes the graph's exit; exit nodes are not stored in ajign2egn.
			if (curr instanceof AJIGMethodExitNode) {
				EffectGraphNode n = new EffectGraphNode();
				EffectPair pair = new EffectPair();
				n.addEffectPair(pair);
				EffectGraphEdge edge = new EffectGraphEdge(base, n);
				eg.addEdge(edge);
				eg.setExit(n);
				return;
			}
			totalsites++;
			// Nodes without a statement and placeholder decision nodes produce no effect and just
			// pass base through.
			if (curr.getStmt() != null
					&& !(curr instanceof AJIGPlaceholderDecisionNode)) {
				Stmt stmt = curr.getStmt();
				// A caught-exception identity begins a handler; returning here also stops the walk
				// along that handler's successors.
				if (stmt instanceof IdentityStmt
						&& ((IdentityStmt) stmt).getRightOp() instanceof CaughtExceptionRef)
					return;

				// to check whether it contains reference
				if (stmt.containsFieldRef()) {
					FieldRef ref = stmt.getFieldRef();
					// Static field accesses have no base local and yield no effect.
					if (!(ref instanceof StaticFieldRef)) {
						Local l = (Local) ((InstanceFieldRef) ref).getBase();
						// single assign locals use V and F,
						// other locals use W and G
						LatticeElement le = getSingleAssignLocals().contains(l) ? getFromV(l)
								: getFromW(l, curr);
						Set s = getSingleAssignLocals().contains(l) ? getFromF(l)
								: getFromG(l, curr);

						// A base valued BOTTOM, including one never computed, produces no effect
						// node.
						if (le != lattice.BOTTOM) {
							resolved++;
							EffectGraphNode node = new EffectGraphNode();
							// check for write effect
							//
							EffectPair pair;

							// Write only when the field reference is the very left-hand operand
							// object; any other use, including reading the field on the right of
							// an assignment, is a read.
							if (stmt instanceof AssignStmt
									&& ((AssignStmt) stmt).getLeftOp() == ref) {
								pair = new EffectPair(EffectGraphNode.WRITE, le,
										ref);
							} else {
								pair = new EffectPair(EffectGraphNode.READ, le,
										ref);
							}

							node.addEffectPair(pair);

							EffectGraphEdge edge = new EffectGraphEdge(base,
									node);
							eg.addEdge(edge);
							currentNode = node;
							ajign2egn.put(curr, currentNode);
						}
					}
				}

				if (stmt.containsInvokeExpr()) {
					InvokeExpr ie = stmt.getInvokeExpr();

					// Without a receiver, the first reference-typed local argument with a
					// non-BOTTOM value adds a decision pair and ends the loop; primitive and
					// non-local arguments are ignored.
					if (!(ie instanceof InstanceInvokeExpr)) {
						// get arguments and check or let the build method
						// explore
						List args = ie.getArgs();
						for (int i = 0; i < args.size(); i++) {
							Value v = (Value) args.get(i);
							if (v instanceof Local
									&& !(v.getType() instanceof PrimType)) {
								Local l = (Local) v;
								LatticeElement le = getSingleAssignLocals()
										.contains(l) ? getFromV(l)
										: getFromW(l, curr);
								if (le != lattice.BOTTOM) {
									EffectPair pair = new EffectPair();

									// A node already made for a field access in the same statement
									// is reused, so both pairs sit on one effect node.
									if (currentNode == null) {
										currentNode = new EffectGraphNode();
									}
									currentNode.addEffectPair(pair);

									EffectGraphEdge edge = new EffectGraphEdge(
											base, currentNode);
									eg.addEdge(edge);
									ajign2egn.put(curr, currentNode);
									break;

								}
							}
						}
					} else {
						// check for base, if not context sensitive do nothing
						Local l = (Local) ((InstanceInvokeExpr) ie).getBase();
						LatticeElement le = getSingleAssignLocals().contains(l) ? getFromV(l)
								: getFromW(l, curr);
						Set s = getSingleAssignLocals().contains(l) ? getFromF(l)
								: getFromG(l, curr);
						// The call-site pair records the invoke expression together with the
						// receiver's value.
						if (le != lattice.BOTTOM) {
							resolved++;
							if (currentNode == null) {
								currentNode = new EffectGraphNode();
							}
							EffectPair pair = new EffectPair(ie, le);
							currentNode.addEffectPair(pair);

							EffectGraphEdge edge = new EffectGraphEdge(base,
									currentNode);
							eg.addEdge(edge);
							ajign2egn.put(curr, currentNode);

						}
					}
				}
			}
		}

		Set s = cfg.getSuccessors(curr);
		Iterator it = s.iterator();

		while (it.hasNext()) {
			AJIGCFGEdge edge = (AJIGCFGEdge) it.next();
			// Call edges lead into callees; skipping them keeps the effect graph within this
			// method.
			if (edge instanceof AJIGCallEdge)
				continue;

			// When this node made no effect node, successors attach to the incoming base instead.
			if (currentNode == null)
				build(eg, base, edge.getTgt());
			else
				build(eg, currentNode, edge.getTgt());

		}
	}

}

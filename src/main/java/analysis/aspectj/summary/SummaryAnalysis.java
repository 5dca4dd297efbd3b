/*
 * Computes, for each advice interaction graph, an effect graph of the code reachable from its
 * first placeholder, and derives call and field-access strings for each reference formal of that
 * placeholder. build() first builds the inter-module graph from the head method, then runs
 * associateFormalwithLocals over every method in SCC order. That pass records which locals may
 * hold which formals or the receiver, and a per-method summary (getSF) of the argument positions
 * that can reach the return value. Per interaction graph, it then registers the placeholder's
 * reference formals with the lattice, splices callee effect graphs in at call sites through
 * propagateLatticeAndInline and redirectEdges, and walks the result with traverseEG. Each graph's
 * node and edge growth is bucketed into a histogram and printed with other totals at the end.
 */
package analysis.aspectj.summary;

import analysis.aspectj.ajig.AJIGCFGEdge;
import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AJIGExceptionalExitNode;
import analysis.aspectj.ajig.AJIGMethodExitNode;
import analysis.aspectj.ajig.AdviceInteractionGraph;
import analysis.aspectj.ajig.AspectJInterModuleGraph;
import analysis.aspectj.ajig.CHACallGraph;
import analysis.aspectj.ajig.ControlFlowGraph;
import analysis.aspectj.slicer.SCCAnalysis;
import analysis.aspectj.summary.lattice.Lattice;
import analysis.aspectj.summary.lattice.LatticeElement;
import analysis.aspectj.util.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import soot.Local;
import soot.PrimType;
import soot.RefLikeType;
import soot.SootMethod;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.DefinitionStmt;
import soot.jimple.FieldRef;
import soot.jimple.IdentityRef;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class SummaryAnalysis {

	/**
	 * Only used for ajig.build(head); the rest of the analysis reads graph data through the static
	 * CHACallGraph, ControlFlowGraph, CFGInfo and SCCAnalysis accessors.
	 */
	private AspectJInterModuleGraph ajig;

	private SootMethod head;

	/**
	 * Shared lattice: placeholder formals are registered on it, and its BOTTOM element marks a
	 * value that comes from no tracked formal, such as a constant argument or the result of a
	 * field read or allocation.
	 */
	private Lattice lattice = Lattice.lattice();

	/**
	 * Maps each ParameterRef bound by an identity statement to its zero-based position among all
	 * parameters, primitive ones included, so the ids stored in a method's getSF() index directly
	 * into InvokeExpr.getArg; it is never cleared between methods.
	 */
	private Map paramRef2id = new HashMap();

	/**
	 * Path stack for traverseEG: it holds only the nodes on the current descent, so a node is
	 * skipped when it closes a cycle but is walked again when reached along another path.
	 */
	private Stack visited = new Stack();

	public SummaryAnalysis(AspectJInterModuleGraph ajig, SootMethod head) {
		this.ajig = ajig;
		this.head = head;
	}

	/**
	 * Per-graph sizes are taken as differences of static counters read before and after each
	 * interaction graph, so anything else that bumps those counters during the loop would be
	 * counted into that graph.
	 */
	public void build() {
		Timer.v().start();

		ajig.build(head);

		SCCAnalysis.v().run();
		List sccList = SCCAnalysis.v().getRevTopsort();

		// Summaries are computed in the order of the reverse topological SCC list; since the
		// call-site case of associateFormalwithLocals reads each callee's getSF(), a callee
		// handled later contributes whatever its summary holds at that moment.
		for (int i = 0; i < sccList.size(); i++) {
			Set scc = (Set) sccList.get(i);
			Iterator ita = scc.iterator();
			while (ita.hasNext()) {
				SootMethod sm = (SootMethod) ita.next();
				ControlFlowGraph cfg = ControlFlowGraph.v(sm);
				associateFormalwithLocals(cfg);
			}
		}

		Iterator it = CHACallGraph.v().getInteractionGraphIterator();
		int count = 0;
		while (it.hasNext()) {
			count++;
			
			int old_nodes = EffectGraphNode.total;
			int old_edges = EffectGraphEdge.total;
			
			int size = CFGInfo.totalsites;
			int edges = CFGInfo.totaledges;

			AdviceInteractionGraph ig = (AdviceInteractionGraph) it.next();
			// Placeholder 0 is the root from which this graph's effect graph is inlined.
			SootMethod ph_root = ig.getPlaceholder(0);

			ControlFlowGraph cfg = ControlFlowGraph.v(ph_root);
			AJIGCFGNode entry = cfg.getEntryNode();
			// Skips the entry node itself and starts at its first successor, where the parameter
			// identity statements are expected to begin.
			entry = ((AJIGCFGEdge) cfg.getSuccessors(entry).iterator().next())
					.getTgt();

			// Walks identity statements one first-successor at a time and stops at the first other
			// node; each right operand is cast to ParameterRef. Only reference-typed formals get a
			// lattice element, which is also stored as the placeholder's formal binding before
			// inlining starts.
			while (entry != null) {
				Stmt st = entry.getStmt();
				if (st != null && st instanceof IdentityStmt) {
					ParameterRef ref = (ParameterRef) ((IdentityStmt) st)
							.getRightOp();
					if (!(ref.getType() instanceof PrimType)) {
						lattice.registerFormalOfStartMethod(ref);
						CFGInfo.v(ph_root).getFormal2Lattice().put(ref,
								lattice.getElement(ref));
					}
					entry = ((AJIGCFGEdge) cfg.getSuccessors(entry).iterator()
							.next()).getTgt();
				} else
					break;
			}

			// Fresh parallel stacks for this graph: visited holds the methods on the current
			// inlining path and EGs the effect graph built for each, at the same index.
			Stack visited = new Stack();
			Stack EGs = new Stack();

			EffectGraph entry_graph = propagateLatticeAndInline(ph_root,
					visited, EGs);

			// One traversal per formal registered on the lattice; each looks only at effect pairs
			// bound to that formal's element.
			Iterator keys = lattice.latticeElementsforFormals().keySet()
					.iterator();
			while (keys.hasNext()) {
				IdentityRef ref = (IdentityRef) keys.next();
				LatticeElement le = (LatticeElement) lattice
						.latticeElementsforFormals().get(ref);
				traverseEffectGraphandBuildRE(entry_graph, ref, le);
			}
			
			// Ratio example: if this graph added 30 effect nodes while CFGInfo.totalsites grew by
			// 100, calculateHistogram gets 0.3 and counts it in n2.
			double node_size = EffectGraphNode.total - old_nodes;
			double edge_size = EffectGraphEdge.total - old_edges;
			
			double total_nodes = CFGInfo.totalsites - size;
			double total_edges = CFGInfo.totaledges - edges;				
	        
			calculateHistogram(node_size/total_nodes, edge_size/total_edges);
			
		}

		Timer.v().end();
		System.out.println("The Number of Shadows:" + count);

		System.out.println("AJIG Graph Node: "+AJIGCFGNode.count);
		System.out.println("AJIG Graph Edge: "+AJIGCFGEdge.count);

		// max(count, 1) makes a run with no interaction graphs divide by one instead of zero; the
		// integer division truncates the average.
		System.out.println("Effect Graph Node: "+EffectGraphNode.total/Math.max(count, 1));
		System.out.println("Effect Graph Edge: "+EffectGraphEdge.total/Math.max(count, 1));
		
		System.out.println("Total effect sites: "+CFGInfo.totalsites);
		System.out.println("Resolved sites: "+CFGInfo.resolved+"("+((double)CFGInfo.resolved/CFGInfo.totalsites)+")");
		// With no graphs n1+n2+n3 is zero, and these double divisions print NaN.
		System.out.println("<25%: "+((double)n1/(n1+n2+n3)));
		System.out.println(">=25% <50%: "+((double)n2/(n1+n2+n3)));
		System.out.println(">=50%: "+((double)n3/(n1+n2+n3)));
		System.out.println("Analysis Time:"+Timer.v().getDuration()+" ms");
	}

	/**
	 * Histogram over graphs: n1, n2 and n3 count node ratios below 0.25, in [0.25, 0.5), and at or
	 * above 0.5.
	 */
	int n1 = 0;
	int n2 = 0;
    int n3 = 0;
	
	/**
	 * The same three buckets for the edge ratio.
	 */
	int m1 = 0;
	int m2 = 0;
    int m3 = 0;
	/**
	 * Each ratio lands in at most one bucket. A NaN ratio, as from a graph that added no sites and
	 * no nodes, satisfies no comparison and is not counted. A positive count over zero sites is
	 * infinity and goes to the top bucket.
	 */
	private void calculateHistogram(double per1, double per2) {
		if(per1 < 0.25)
			n1++;
		if(per1 >= 0.25 && per1 < 0.5)
			n2++;
		if(per1 >= 0.5)
			n3++;
		
		if(per2 < 0.25)
			m1++;
		if(per2 >= 0.25 && per2 < 0.5)
			m2++;
		if(per2 >= 0.5)
			m3++;
	}

	/**
	 * Each call starts with fresh buffers for the formal le: one for called methods and one for
	 * field reads and writes.
	 */
	private void traverseEffectGraphandBuildRE(EffectGraph entry_graph,
			IdentityRef ref, LatticeElement le) {
		EffectGraphNode entry = entry_graph.getEntry();

		StringBuffer calls_regexpr = new StringBuffer();
		StringBuffer wr_regexpr = new StringBuffer();

		traverseEG(entry, calls_regexpr, wr_regexpr, ref, le);
	}

	/**
	 * Appends the sub-signatures of calls and the r:/w: field accesses that this node records for
	 * le, then an alternation built from its successors' strings, so the result reads like a
	 * regular expression over paths.
	 */
	private void traverseEG(EffectGraphNode node, StringBuffer calls_regexpr,
			StringBuffer wr_regexpr, IdentityRef ref, LatticeElement le) {
		if (visited.contains(node))
			return;
		visited.push(node);

		Iterator pairIt = node.getPairs().iterator();
		while (pairIt.hasNext()) {
			EffectPair pair = (EffectPair) pairIt.next();

			// Pairs after a DECISION pair are not examined, but the successors below are still
			// traversed.
			if (pair.getEffect() == EffectGraphNode.DECISION)
				break;

			// Reference comparison: only pairs bound to exactly this lattice element are recorded.
			if (pair.getElement() == le) {
				if (pair.getEffect() == EffectGraphNode.CS) {
					InvokeExpr expr = pair.getInvokeExpr();
					String methodname = expr.getMethod().getSubSignature();
					calls_regexpr.append(methodname + " ");

				}

				if (pair.getEffect() == EffectGraphNode.READ) {
					FieldRef fr = pair.getFieldRef();
					wr_regexpr.append("r:" + fr.getField().getName() + " ");
				}

				if (pair.getEffect() == EffectGraphNode.WRITE) {
					FieldRef fr = pair.getFieldRef();
					wr_regexpr.append("w:" + fr.getField().getName() + " ");
				}
			}
		}

		Set successors = EffectGraph.getSuccessors(node);
		StringBuffer buff1 = new StringBuffer();
		StringBuffer buff2 = new StringBuffer();
		int count1 = 0;
		int count2 = 0;
		Iterator succIt = successors.iterator();
		// Each successor is traversed into its own buffers so that its string can be wrapped as a
		// single alternative.
		while (succIt.hasNext()) {
			StringBuffer b1 = new StringBuffer();
			StringBuffer b2 = new StringBuffer();

			EffectGraphEdge ege = (EffectGraphEdge) succIt.next();

			traverseEG(ege.getDest(), b1, b2, ref, le);

			b1 = new StringBuffer(b1.toString().trim());
			b2 = new StringBuffer(b2.toString().trim());

			// Joining example: successor strings "a" then "b" give "a ", then "(a )|(b) ", and
			// since count1 ends at 2 the block below wraps this into "((a )|(b) )". An empty first
			// string leaves count1 at 0, so the next one is appended plainly; an empty string
			// after a non-empty one adds "|()".
			if (count1 == 0)
				buff1.append(b1 + " ");
			else {
				buff1 = new StringBuffer("(" + buff1.toString() + ")");
				buff1.append("|(" + b1 + ") ");
			}

			if (count2 == 0)
				buff2.append(b2 + " ");
			else {
				buff2 = new StringBuffer("(" + buff2.toString() + ")");
				buff2.append("|(" + b2 + ") ");
			}

			// Only non-empty alternatives are counted; the count decides both the
			// plain-versus-alternation choice above and the outer parentheses below.
			if (b1.toString().trim().length() != 0)
				count1++;
			if (b2.toString().trim().length() != 0)
				count2++;
		}

		if (count1 > 1) {
			buff1 = new StringBuffer("(").append(buff1);
			buff1.append(")");
		}

		if (count2 > 1) {
			buff2 = new StringBuffer("(").append(buff2);
			buff2.append(")");
		}

		calls_regexpr.append(buff1);
		wr_regexpr.append(buff2);

		// Popping on exit makes the guard at the top path-based, so a node shared by two branches
		// is expanded in each of them.
		visited.pop();
	}

	/**
	 * Builds sm's effect graph from its refreshed CFGInfo state, then links callee graphs in at
	 * each call site through which some tracked formal flows. visited and EGs are pushed and
	 * popped together, so index j in one belongs to index j in the other.
	 */
	private EffectGraph propagateLatticeAndInline(SootMethod sm, Stack visited,
			Stack EGs) {
		ControlFlowGraph.v(sm);

		CFGInfo info = CFGInfo.v(sm);
		// clearLattice, updateF and updateG run before makeEG, so the graph is made only after the
		// per-method lattice state has been reset and recomputed.
		info.clearLattice();

		info.updateF();
		info.updateG();

		visited.push(sm);
		EffectGraph currEG = info.makeEG();
		EGs.push(currEG);

		Iterator callsiteIt = CHACallGraph.v().getCallsites(sm).iterator();
		while (callsiteIt.hasNext()) {
			AJIGCallNode cnode = (AJIGCallNode) callsiteIt.next();
			InvokeExpr ie = cnode.getStmt().getInvokeExpr();
			// The arguments are copied into a new list, so the receiver can be put at position 0
			// for instance calls without touching the expression's own list.
			List args = new ArrayList(ie.getArgs());
			if (ie instanceof InstanceInvokeExpr) {
				args.add(0, ((InstanceInvokeExpr) ie).getBase());
			}

			List latticeElements = new ArrayList();

			boolean hasFlowin = false;
			// Primitive arguments are skipped, so latticeElements lists only reference values, in
			// order. Non-local values become BOTTOM. Single-assignment locals take their element
			// from getFromV; others take it from getFromW at this call node.
			for (int i = 0; i < args.size(); i++) {
				Value v = (Value) args.get(i);
				if (v.getType() instanceof PrimType)
					continue;
				if (!(v instanceof Local)) {
					latticeElements.add(lattice.BOTTOM);
					continue;
				}
				Local l = (Local) v;
				LatticeElement le = info.getSingleAssignLocals().contains(l) ? info.getFromV(l) : info
						.getFromW(l, cnode);
				if(le != lattice.BOTTOM)
					hasFlowin = true;
				latticeElements.add(le);
			}

			// Call sites through which no tracked formal flows are not inlined, and their effect
			// node keeps its original successors.
			if (!hasFlowin)
				continue;

			Set targets = CHACallGraph.v().getCallees(sm, cnode);

			EffectGraphNode egn = (EffectGraphNode) info
					.getMapfromAJIGNode2EGNNode().get(cnode);

			Iterator targetIt = targets.iterator();
			while (targetIt.hasNext()) {
				SootMethod target = (SootMethod) targetIt.next();
				// First time on the current path: bind the callee's parameters and inline a newly
				// built graph for it.
				if (!visited.contains(target)) {
					CFGInfo.v(target).updateParamLatticeMap(latticeElements, false);
					EffectGraph callee_eg = propagateLatticeAndInline(target,
							visited, EGs);
					redirectEdges(currEG, egn, callee_eg);
					continue;
				}
				// On a recursive call, the returned id picks which earlier occurrence of target on
				// the path to reuse; -1 makes it build and inline a new graph, as in the first
				// case.
				int id = CFGInfo.v(target).updateParamLatticeMap(latticeElements, true);
				if(id == -1) {
					EffectGraph callee_eg = propagateLatticeAndInline(target,
							visited, EGs);
					redirectEdges(currEG,egn,callee_eg);
					continue;
				}

				// Finds the id-th occurrence of target on visited, counting from the bottom, and
				// takes the graph at the same index of EGs. Example: with visited [m, t, n, t] and
				// id 1, the loop stops at j = 3.
				int count = 0;
				EffectGraph graph = null;
				for (int j = 0; j < visited.size(); j++) {
					SootMethod m = (SootMethod) visited.get(j);
					if (m == target) {
						if (count == id) {
							graph = (EffectGraph) EGs.get(j);
							break;
						}
						count++;
					}
				}

				if (graph == null)
					throw new RuntimeException(
							"The Effect Graph should not be null");

				// Linking to a graph still on the stack makes the effect graph cyclic, which is
				// why traverseEG guards against nodes already on its path.
				redirectEdges(currEG, egn, graph);

			}

		}

		// Pops the formal binding and both stacks, so the caller's state is restored before it
		// handles its next call site.
		info.popFormal2Lattice();
		visited.pop();
		EGs.pop();
		return currEG;
	}

	/**
	 * Splices callee_eg in after egn: egn's old outgoing edges are detached from their targets and
	 * replaced by edges from the callee's exit, and egn gets an edge to the callee's entry.
	 * Example: egn→x and egn→y become egn→entry, exit→x and exit→y.
	 */
	private void redirectEdges(EffectGraph currEG, EffectGraphNode egn,
			EffectGraph callee_eg) {
		Set edges = EffectGraph.getSuccessors(egn);
		Set newReturnEdges = new HashSet();
		Iterator itt = edges.iterator();
		while (itt.hasNext()) {
			EffectGraphEdge ege = (EffectGraphEdge) itt.next();
			EffectGraphNode n = ege.getDest();
			EffectGraph.getPredecessors(n).remove(ege);
			EffectGraphEdge new_return_edge = new EffectGraphEdge(callee_eg
					.getExit(), n);
			newReturnEdges.add(new_return_edge);
		}
		// Cleared before the call edge is added, so that the call edge is not removed along with
		// the old edges.
		edges.clear();

		EffectGraphEdge calledge = new EffectGraphEdge(egn, callee_eg
				.getEntry());
		currEG.addEdge(calledge);

		Iterator itt1 = newReturnEdges.iterator();
		while (itt1.hasNext()) {
			EffectGraphEdge e = (EffectGraphEdge) itt1.next();
			currEG.addEdge(e);
		}

	}

	public void printInfo() {
		
	}

	/**
	 * Two passes over one method's CFG. The first finds reference locals with a single defining
	 * statement. The second, a worklist pass, records per node which ParameterRef or ThisRef
	 * values each reference local may hold, and fills getSF() with the argument positions that can
	 * reach a returned local, using -1 for the receiver.
	 */
	private void associateFormalwithLocals(ControlFlowGraph cfg) {
		CFGInfo info = CFGInfo.v(cfg.getMethod());

		AJIGCFGNode entry = cfg.getEntryNode();

		Map assigned = new HashMap(); // a call's statement is in its call and return nodes
		Iterator nodeIt = cfg.nodes().iterator();
		while (nodeIt.hasNext()) {
			AJIGCFGNode node = (AJIGCFGNode) nodeIt.next();
			if (node.getStmt() == null) {
				continue;
			}
			Stmt st = node.getStmt();
			if (!(st instanceof DefinitionStmt))
				continue;
			Value lhs = ((DefinitionStmt) st).getLeftOp();
			if (!(lhs instanceof Local))
				continue;
			if (lhs.getType() instanceof PrimType)
				continue;
			// Seeing the same statement again keeps a local single-assigned. A second, distinct
			// statement removes it for good, since every later put returns a non-null previous
			// statement.
			Object other = assigned.put(lhs, st);
			if (other == null)
				info.getSingleAssignLocals().add(lhs);
			else if (other != st)
				info.getSingleAssignLocals().remove(lhs);
		}

		List worklist = new ArrayList();
		Set ns = new HashSet();
		// The worklist starts at the entry's successors, and new nodes are put at its front, so
		// the pass runs depth-first.
		Iterator succIt = cfg.getSuccessors(entry).iterator();
		while (succIt.hasNext()) {
			ns.add(((AJIGCFGEdge) succIt.next()).getTgt());
		}
		worklist.addAll(ns);

		Set visited = new HashSet();

		// Counts ParameterRef definitions as they are reached, primitive ones included, so paramID
		// - 1 is the zero-based position of the parameter just bound.
		int paramID = 0;

		while (!worklist.isEmpty()) {

			AJIGCFGNode node = (AJIGCFGNode) worklist.get(0);
			worklist.remove(0);
			Set pres = cfg.getPredecessors(node);

			Map newm = null;
			boolean hasChanged = false;
			Iterator predIt = pres.iterator();
			// newm is the first map object itself, not a copy, so later maps are merged into it in
			// place. A local whose incoming set holds BOTTOM becomes {BOTTOM}; otherwise the sets
			// are unioned.
			while (predIt.hasNext()) {
				AJIGCFGNode n = ((AJIGCFGEdge) predIt.next()).getTgt();
				if (!cfg.nodes().contains(n))
					continue;

				Map m = info.getMapforCFGNode(n);
				if (newm == null) {
					newm = m;
					continue;
				}
				if (newm.equals(m))
					continue;

				hasChanged = true;
				Iterator keys = m.keySet().iterator();
				while (keys.hasNext()) {

					Local l = (Local) keys.next();
					Set s = (Set) m.get(l);
					Set news = (Set) newm.get(l);
					if (s.contains(lattice.BOTTOM)) {
						news = new HashSet();
						news.add(lattice.BOTTOM);
						newm.put(l, news);
						continue;
					}
					if (news == null)
						newm.put(l, new HashSet(s));
					else if (!news.equals(s)) {
						news.addAll(s);
					}
				}
			}

			// A node with no usable predecessor map starts with an empty map.
			if (newm == null)
				newm = new HashMap();

			// When inputs differed, the merged map is written into each predecessor's source node.
			// Otherwise an already visited node is not processed again, which is what lets the
			// worklist drain.
			if (hasChanged) {
				predIt = pres.iterator();
				while (predIt.hasNext()) {
					AJIGCFGNode n = ((AJIGCFGEdge) predIt.next()).getSrc();
					if (!cfg.nodes().contains(n))
						continue;
					Map m = info.getMapforCFGNode(n);
					m.clear();
					m.putAll(newm);
				}
			} else {
				if (visited.contains(node))
					continue;
			}

			visited.add(node);

			info.getMapforCFGNode(node).putAll(newm);

			if (node.getStmt() == null) {
				addSuccessortoWorklist(worklist, node, cfg);
				continue;
			}

			Stmt st = node.getStmt();
			if (st instanceof DefinitionStmt) {
				Value lhs = ((DefinitionStmt) st).getLeftOp();
				Value rhs = ((DefinitionStmt) st).getRightOp();

				// Counted before the type checks below, so primitive parameters also advance
				// paramID.
				if (rhs instanceof ParameterRef) {
					paramID++;
				}

				if (!(lhs instanceof Local)) {
					addSuccessortoWorklist(worklist, node, cfg);
					continue;
				}

				if (!(lhs.getType() instanceof RefLikeType)) {
					addSuccessortoWorklist(worklist, node, cfg);
					continue;
				}
				if (st instanceof IdentityStmt) {
					if (rhs instanceof CaughtExceptionRef)
						continue;
					// Parameters and this must be single-assigned, and the ref itself becomes the
					// local's source. Example: for m(int a, Object b), b's identity is the second
					// ParameterRef reached, so it is stored with id 1.
					if ((rhs instanceof ParameterRef) || rhs instanceof ThisRef) {
						if (info.getSingleAssignLocals().contains(lhs)) {
							info.getFromF((Local) lhs).add(rhs);
							paramRef2id.put(rhs, new Integer(paramID - 1));
							addSuccessortoWorklist(worklist, node, cfg);
							continue;
						} else
							throw new RuntimeException("WRONG!");

					}
				}

				if (st instanceof AssignStmt) {
					// A copy replaces the target's sources with the source local's: {BOTTOM} if
					// those contain BOTTOM, otherwise the same refs.
					if (rhs instanceof Local) {
						Set srhs = info.getSingleAssignLocals().contains(rhs) ? info
								.getFromF((Local) rhs)
								: info.getFromG((Local) rhs, node);
						Set slhs = info.getSingleAssignLocals().contains(lhs) ? info
								.getFromF((Local) lhs)
								: info.getFromG((Local) lhs, node);

						if (srhs.contains(lattice.BOTTOM)) {
							slhs.clear();
							slhs.add(lattice.BOTTOM);
						} else {
							slhs.clear();
							slhs.addAll(srhs);
						}

					} else if (rhs instanceof InvokeExpr) {
						// The result may hold whatever the callee summaries name. Any callee whose
						// getSF() has BOTTOM makes the set {BOTTOM}. Otherwise the set is cleared
						// once and gets the sources of the actuals at the listed positions. With
						// no callees, the set is left as it was.
						Set callees = CHACallGraph.v().getCallees(
								cfg.getMethod(), (AJIGCallNode) node);
						Set set = info.getSingleAssignLocals().contains(lhs) ? info
								.getFromF((Local) lhs)
								: info.getFromG((Local) lhs, node);
						boolean killperformed = false;
						Iterator methods = callees.iterator();
						while (methods.hasNext()) {
							SootMethod sm = (SootMethod) methods.next();
							CFGInfo in = CFGInfo.v(sm);

							if (in.getSF().contains(lattice.BOTTOM)) {
								set.clear();
								set.add(lattice.BOTTOM);
								break;
							}
							if (!killperformed) {
								killperformed = true;
								set.clear();
							}

							// -1 stands for the receiver, other values for argument positions
							Iterator actuals = in.getSF().iterator();
							while (actuals.hasNext()) {
								int i = ((Integer) actuals.next()).intValue();
								Local actual;
								if (i == -1) {
									actual = (Local) ((InstanceInvokeExpr) rhs)
											.getBase();
								} else if (!(((InvokeExpr) rhs).getArg(i) instanceof Local)) {
									set.add(lattice.BOTTOM); // a constant comes from no formal
									continue;
								} else {
									actual = (Local) ((InvokeExpr) rhs)
											.getArg(i);
								}

								Set actual_set = info.getSingleAssignLocals()
										.contains(actual) ? info
										.getFromF(actual) : info.getFromG(
										actual, node);

								set.addAll(actual_set);

							}
						}
					} else {
						// Any other right side, such as a field read, allocation or cast, is not
						// traced, so the local becomes {BOTTOM}.
						Set set = info.getSingleAssignLocals().contains(lhs) ? info
								.getFromF((Local) lhs)
								: info.getFromG((Local) lhs, node);
						set.clear();
						set.add(lattice.BOTTOM);
					}

					addSuccessortoWorklist(worklist, node, cfg);
					continue;
				}
			}

			// A returned local adds its positions to getSF(): each ParameterRef maps through
			// paramRef2id and any other source, such as this, maps to -1, so sources {this, b}
			// give {-1, 1}. BOTTOM in the set puts BOTTOM in the summary, which then blocks
			// further additions; an empty set is marked BOTTOM on the local only.
			if (st instanceof ReturnStmt) {
				if (((ReturnStmt) st).getOp() instanceof Local) {
					Local l = (Local) ((ReturnStmt) st).getOp();
					Set set = info.getSingleAssignLocals().contains(l) ? info
							.getFromF(l) : info.getFromG(l, node);
					if (set.size() == 0) {
						set.add(lattice.BOTTOM);
						continue;
					}
					if (info.getSF().contains(lattice.BOTTOM))
						continue;

					if (set.contains(lattice.BOTTOM)) {
						info.getSF().add(lattice.BOTTOM);
						continue;
					}

					Iterator it = set.iterator();
					while (it.hasNext()) {
						Object source = it.next();
						if (source instanceof ParameterRef) {
							info.getSF().add(paramRef2id.get(source));
						} else
							info.getSF().add(new Integer(-1));
					}

				}
			}
		}

	}

	/**
	 * Puts successors at the front of the worklist, skipping normal and exceptional exit nodes.
	 * For a call node, only its first successor is stepped over, and that node's successors are
	 * enqueued instead.
	 */
	private void addSuccessortoWorklist(List worklist, AJIGCFGNode node,
			ControlFlowGraph cfg) {
		Iterator it = cfg.getSuccessors(node).iterator();
		// for a call node, continue from the successors of the node that follows it
		if (node instanceof AJIGCallNode) {
			AJIGCFGNode next = ((AJIGCFGEdge) it.next()).getTgt();
			it = cfg.getSuccessors(next).iterator();
		}

		while (it.hasNext()) {
			AJIGCFGNode n = ((AJIGCFGEdge) it.next()).getTgt();
			if (n instanceof AJIGMethodExitNode
					|| n instanceof AJIGExceptionalExitNode)
				continue;
			worklist.add(0, n);
		}
	}
}

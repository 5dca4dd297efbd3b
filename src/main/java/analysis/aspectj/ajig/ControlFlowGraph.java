/*
 * Builds and caches a control-flow graph for one Soot method body out of AJIG nodes and edges. v()
 * keeps one graph per method, and the constructor builds it when the method has an active body.
 * build() makes the entry and exit nodes, then walks depth-first from the unit graph's first head
 * and from each trap handler. registerEdge records every edge in the predecessor and successor
 * maps and in the node and edge sets. A call becomes a call node and a return node joined by a
 * path edge. A statement whose branch reads non-constant values becomes a placeholder decision
 * node.
 */
package analysis.aspectj.ajig;

import abc.weaving.aspectinfo.AdviceDecl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Scene;
import soot.SootMethod;
import soot.Trap;
import soot.Value;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.Constant;
import soot.jimple.GotoStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.IfStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.LookupSwitchStmt;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.Stmt;
import soot.jimple.TableSwitchStmt;
import soot.jimple.ThrowStmt;
import soot.toolkits.graph.ExceptionalUnitGraph;

public class ControlFlowGraph {
	private SootMethod method;
	private AdviceDecl advice;
	private AJIGMethodEntryNode entry;
	private AJIGMethodExitNode exit;
	private AJIGExceptionalExitNode exexit;
	private AJIGIGExceptionalEntryNode exentry;

	/**
	 * Statements already walked in the current build pass; build() resets it.
	 */
	private Set visited = new HashSet();

	private Set nodes = new HashSet();

	/**
	 * Maps a node to the set of its incoming edges.
	 */
	private Map node_pre = new HashMap();

	/**
	 * Maps a node to the set of its outgoing edges.
	 */
	private Map node_succ = new HashMap();

	private ExceptionalUnitGraph graph;

	/**
	 * Maps a statement to its node; for a call this is the call node, because registerEdge never
	 * maps return nodes.
	 */
	private Map stmt2node = new HashMap();

	private Map ex2decision = new HashMap();

	private Set whole_edges = new HashSet();
	
	/**
	 * Static cache keyed by SootMethod and shared by all instances.
	 */
	private static Map graphmaps = new HashMap();
	
	/**
	 * The first request for m creates and builds the graph; later requests reuse that same
	 * instance without rebuilding it.
	 */
	public static ControlFlowGraph v(SootMethod m){
		ControlFlowGraph graph;
		if(graphmaps.containsKey(m)) 
			graph = (ControlFlowGraph)graphmaps.get(m);
		else{
			graph = new ControlFlowGraph(m);
			graphmaps.put(m, graph);
		}
		return graph;
	}

	private ControlFlowGraph(SootMethod method) {
		this.method = method;
		// Without an active body nothing is built, so the node and edge sets stay empty and the
		// entry and exit stay null.
		if (method.hasActiveBody()) {
			build();
		}
	}

	private ControlFlowGraph(AdviceDecl adviceDecl) {
		advice = adviceDecl;
		method = adviceDecl.getImpl().getSootMethod();
		build();
	}

	public Set nodes() {
		return nodes;
	}

	public Set edges() {
		return whole_edges;
	}

	public void setStmtNodePair(Stmt st, AJIGCFGNode node) {
		stmt2node.put(st, node);
	}

	public void setEntryNode(AJIGMethodEntryNode entry) {
		this.entry = entry;
	}

	public void setExitNode(AJIGMethodExitNode exit) {
		this.exit = exit;
	}

	public void setExceptionalExitNode(AJIGExceptionalExitNode exit) {
		this.exexit = exit;
	}

	public void setExceptionalEntryNode(AJIGIGExceptionalEntryNode entry) {
		this.exentry = entry;
	}

	public SootMethod getMethod() {
		return method;
	}
	public AdviceDecl getAdvice(){
		return advice;
	}

	public AJIGMethodEntryNode getEntryNode() {
		return entry;
	}

	public AJIGMethodExitNode getNormalExitNode() {
		return exit;
	}

	public AJIGExceptionalExitNode getExceptionalExitNode() {
		return exexit;
	}

	public AJIGIGExceptionalEntryNode getExceptionalEntryNode() {
		return exentry;
	}
	
	/**
	 * Frees memory after analysis: clears stmt2node and keeps only the predecessor entries of
	 * entry nodes and the successor entries of exit nodes. After this, getNode returns null for
	 * every statement, while the node and edge sets are untouched.
	 */
	public void release(){		
		//save some memories
		stmt2node = new HashMap();
		Set s = new HashSet();
		for(Iterator i = node_pre.keySet().iterator(); i.hasNext();){
			AJIGCFGNode node = (AJIGCFGNode)i.next();
			if(!(node instanceof AJIGMethodEntryNode)){
				s.add(node);
			}
		}
		for(Iterator j = s.iterator();j.hasNext();)
			node_pre.remove(j.next());
		
		s = new HashSet();
		for(Iterator i = node_succ.keySet().iterator(); i.hasNext();){
			AJIGCFGNode node = (AJIGCFGNode)i.next();
			if(!(node instanceof AJIGMethodExitNode)){
				s.add(node);
			}
		}
		for(Iterator j = s.iterator();j.hasNext();)
			node_succ.remove(j.next());
	}

	/**
	 * Entry and exit nodes already given through the setters are kept. A name containing
	 * "proceed$" gets a placeholder entry, and advice gets an advice entry. The exceptional exit
	 * is made here only when the method declares exceptions; otherwise it is made when a throw
	 * that ends the method is met.
	 */
	public void build() {
		if (entry == null) {
			if (advice == null) {
				if (method.getName().indexOf("proceed$") == -1)
					entry = new AJIGMethodEntryNode(method);
				else
					entry = new AJIGPlaceholderMethodEntryNode(method);
			} else{
				entry = new AJIGAdviceEntryNode(advice);
			}
		}
		if (exit == null) {
			exit = new AJIGMethodExitNode(method);
		}
		if (method.getExceptions().size() > 0 && exexit == null) {
			exexit = new AJIGExceptionalExitNode(Scene.v().getSootClass("java.lang.Exception").getType(), method);
		}
		graph = new ExceptionalUnitGraph(method.getActiveBody());
		visited = new HashSet();
		build((Stmt) graph.getHeads().get(0), entry);
		// Set afresh on each build. Every handler walk starts from it, and the loop below runs
		// only when traps exist, so it is never null there.
		exentry = null;
		if (method.getActiveBody().getTraps().size() > 0)
			exentry = new AJIGIGExceptionalEntryNode();
		for (Iterator traps = method.getActiveBody().getTraps().iterator(); traps.hasNext();) {
			Trap trap = (Trap) traps.next();
			build((Stmt) trap.getHandlerUnit(), exentry);
		}

	}

	public AJIGCFGNode getNode(Stmt st) {
		return (AJIGCFGNode)stmt2node.get(st);
	}

	/**
	 * Creates and stores an empty set when none exists, so the caller always gets the live set
	 * held in the map.
	 */
	public Set getPredecessors(AJIGCFGNode node) {
		Set s = (Set) node_pre.get(node);
		if (s == null) {
			s = new HashSet();
			node_pre.put(node, s);
		}
		return s;
	}

	public Set getSuccessors(AJIGCFGNode node) {
		Set s = (Set) node_succ.get(node);
		if (s == null) {
			s = new HashSet();
			node_succ.put(node, s);
		}
		return s;
	}

	/**
	 * A statement met again only gets an edge from pre to its existing node. For a call, the
	 * successors hang off the return node, not the call node.
	 */
	private void build(Stmt stmt, AJIGCFGNode pre) {
		if (visited.contains(stmt)) {
			AJIGCFGNode node = (AJIGCFGNode) stmt2node.get(stmt);
			AJIGCFGEdge edge = new AJIGCFGEdge(pre, node);
			registerEdge(pre, node, edge);
			return;
		}
		visited.add(stmt);
		AJIGCFGNode node;
		AJIGCFGNode nextnode;
		if (stmt.containsInvokeExpr()) {
			node = new AJIGCallNode(stmt);
			nextnode = new AJIGReturnNode(stmt);
			AJIGPathEdge pathEdge = new AJIGPathEdge(node, nextnode);
			((AJIGCallNode) node).setPathEdge(pathEdge);
			registerEdge(node, nextnode,pathEdge);
		} else {
			Set deps = getControlDependences(stmt);
			if (deps.size() != 0) {
				node = new AJIGPlaceholderDecisionNode(stmt);
				((AJIGPlaceholderDecisionNode) node).addValuetoPropagation(deps);
			} else
				node = new AJIGCFGNode(stmt);
			nextnode = node;
		}
		stmt2node.put(stmt, node);
		AJIGCFGEdge edge;
		// A handler's caught-exception identity statement takes an edge only from a node with no
		// statement, a throw, a call to a non-application class, or the exceptional entry.
		// Otherwise it is unmarked, so a later walk, such as the one from the exceptional entry,
		// can build it.
		if (stmt instanceof IdentityStmt) {
			if (!(((IdentityStmt) stmt).getRightOp() instanceof CaughtExceptionRef))
				edge = new AJIGCFGEdge(pre, node);
			else if ((pre.node == null)
				|| (pre.node instanceof ThrowStmt)
				|| pre.node.containsInvokeExpr()
				|| pre instanceof AJIGIGExceptionalEntryNode) {
				if (pre.node != null && pre.node.containsInvokeExpr()) {
					InvokeExpr ie = pre.node.getInvokeExpr();
					if (ie.getMethod().getDeclaringClass().isApplicationClass()) {
						visited.remove(stmt);
						return;
					}
				}
				edge = new AJIGPathEdge(pre, node);
			} else {
				visited.remove(stmt);
				return;
			}
		} else {
			// Edges that leave a decision node are decision edges.
			if (pre instanceof AJIGPlaceholderDecisionNode)
				edge = new AJIGDecisionEdge(pre, node);
			else
				edge = new AJIGCFGEdge(pre, node);
		}
		registerEdge(pre, node, edge);

		// A return links to the normal exit, and its successors are not walked.
		if (stmt instanceof ReturnStmt || stmt instanceof ReturnVoidStmt) {
			edge = new AJIGCFGEdge(node, exit);
			registerEdge(node, exit,edge);
		}

		else {
			// Only a throw that is a tail of the unit graph, so not caught in this method, links
			// to the exceptional exit.
			if (stmt instanceof ThrowStmt && graph.getTails().contains(stmt)) {
				if (exexit == null)
					exexit = new AJIGExceptionalExitNode(Scene.v().getSootClass("java.lang.Exception").getType(), method);
				edge = new AJIGCFGEdge(node, exexit);
				registerEdge(node, exexit,edge);

			}

			List l = graph.getSuccsOf(stmt);
			for (int i = 0; i < l.size(); i++) {
				Stmt st = (Stmt) l.get(i);
				// A goto successor is replaced by its target, so it gets no node. Only one level
				// is followed: a goto aimed at another goto still makes a node for the second one.
				if (st instanceof GotoStmt)
					st = (Stmt) ((GotoStmt) st).getTarget();
				build(st, nextnode);
			}
		}

	}

	/**
	 * Fetches or creates both edge sets and stores them again. It maps each endpoint's statement
	 * to that endpoint, except return nodes, so a call statement keeps pointing to its call node.
	 */
	public void registerEdge(AJIGCFGNode pre,AJIGCFGNode node,AJIGCFGEdge edge){
		Set s = (Set) node_succ.get(pre);
		if (s == null)
			s = new HashSet();
		s.add(edge);
		node_succ.put(pre, s);

		s = (Set) node_pre.get(node);
		if (s == null)
			s = new HashSet();
		s.add(edge);
		node_pre.put(node, s);
		
		if(pre.getStmt()!=null && !(pre instanceof AJIGReturnNode))
			stmt2node.put(pre.getStmt(), pre);
		if(node.getStmt()!=null && !(node instanceof AJIGReturnNode))
			stmt2node.put(node.getStmt(), node);
		
		nodes.add(pre);
		nodes.add(node);
		
		whole_edges.add(edge);
	}
	
	/**
	 * Collects the non-constant operands read by a branch. For example, `if i < 10` gives {i}, `if
	 * a == b` gives {a, b}, and a switch on local k gives {k}. An empty result makes build()
	 * create a plain node.
	 */
	private Set getControlDependences(Stmt st) {
		Set rv = new HashSet();
		if (st instanceof IfStmt) {
			Value value = ((IfStmt) st).getCondition();
			if (!(((BinopExpr) value).getOp1() instanceof Constant))
				rv.add(((BinopExpr) value).getOp1());
			if (!(((BinopExpr) value).getOp2() instanceof Constant))
				rv.add(((BinopExpr) value).getOp2());

		}
		if (st instanceof LookupSwitchStmt) {
			Value value = ((LookupSwitchStmt) st).getKey();
			if (value instanceof BinopExpr) {
				if (!(((BinopExpr) value).getOp1() instanceof Constant))
					rv.add(((BinopExpr) value).getOp1());
				if (!(((BinopExpr) value).getOp2() instanceof Constant))
					rv.add(((BinopExpr) value).getOp2());
			} else
				rv.add(value);
		}
		if (st instanceof TableSwitchStmt) {
			Value value = ((TableSwitchStmt) st).getKey();
			if (value instanceof BinopExpr) {
				if (!(((BinopExpr) value).getOp1() instanceof Constant))
					rv.add(((BinopExpr) value).getOp1());
				if (!(((BinopExpr) value).getOp2() instanceof Constant))
					rv.add(((BinopExpr) value).getOp2());
			} else
				rv.add(value);
		}
		return rv;
	}

}

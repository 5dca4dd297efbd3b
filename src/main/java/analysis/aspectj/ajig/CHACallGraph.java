/*
 * Builds a class-hierarchy call graph over Soot Jimple bodies, walking a worklist of reachable
 * application methods from one start method and rewriting advice shadows into static calls to
 * placeholder methods before resolving each statement's targets. Edges are added only through
 * addCallGraphEdge, which keeps two maps in step: caller to call-site node to callee set, and
 * callee to caller set. For each call it also splices call and return edges into the per-method
 * ControlFlowGraph instances. The instance is a lazily created singleton, so the edges, the built
 * set and the carried crosscut state persist across build calls.
 */
package analysis.aspectj.ajig;

import abc.weaving.matching.AdviceApplication;
import abc.weaving.matching.ConstructorCallShadowMatch;
import abc.weaving.matching.GetFieldShadowMatch;
import abc.weaving.matching.HandlerShadowMatch;
import abc.weaving.matching.SetFieldShadowMatch;

import analysis.aspectj.AspectInfo;
import analysis.aspectj.util.AdviceNestingTree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import soot.ArrayType;
import soot.Body;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Trap;
import soot.Type;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class CHACallGraph {
	private SootMethod startMethod;
	/**
	 * Caller method mapped to a map from AJIGCallNode call site to the set of callee SootMethods.
	 */
	private Map call_graph_edges = new HashMap(); 
	/**
	 * Callee method mapped to its set of callers; addCallGraphEdge and removeCallEdge update it
	 * together with call_graph_edges.
	 */
	private Map reverse_edges = new HashMap();
	/**
	 * Crosscut statement mapped to the AdviceInteractionGraph built for it; the entry is removed
	 * again when that graph has no root placeholder.
	 */
	private Map stmt2ig = new HashMap();
	/**
	 * Reassigned on every getNodes call instead of being kept up to date.
	 */
	private Set nodes = new HashSet();
	private static CHACallGraph instance = null;
	/**
	 * Methods already taken off a build worklist; build returns at once for a start method in
	 * here, and targets in here are not queued again.
	 */
	private Set hasBeenBuilt = new HashSet();
	/**
	 * Carried from one handleStmtShadow call to the next: the method holding the previous
	 * interaction graph's crosscut node and that call node, used when a crosscut statement is no
	 * longer in its method's body.
	 */
	private SootMethod pre_ph_method;
	private AJIGCallNode pre_crosscut_call;
	
	/**
	 * Lazily creates the shared instance; there is no synchronization.
	 */
	public static CHACallGraph v(){
		if (instance == null) instance = new CHACallGraph();
		return instance;
	}
	
	/**
	 * Includes every caller key and every callee of any call site, so a method reached only as a
	 * callee still counts; a method with no edges is absent.
	 */
	public Set getNodes(){
		nodes = new HashSet();
		Iterator i = call_graph_edges.keySet().iterator();
		while (i.hasNext()){
			SootMethod m = (SootMethod)i.next();
			nodes.add(m);
			Map map = (Map)call_graph_edges.get(m);
			Iterator j = map.keySet().iterator();
			while (j.hasNext()){
				AJIGCallNode node = (AJIGCallNode)j.next();
				Set s = (Set)map.get(node);
				nodes.addAll(s);
			}
		}
		return nodes;
	}
	
	/**
	 * Recomputes the whole node set on each call.
	 */
	public int size(){
		return getNodes().size();
	}
	
	public boolean isMethodinCallGraph(SootMethod m){
		return getNodes().contains(m);
	}
	
	public void SetStartupMethod(SootMethod m){
		this.startMethod = m;
	}
	
	/**
	 * Private so that v() is the only way to get an instance.
	 */
	private CHACallGraph(){};
	
	/**
	 * Breadth-first: each method at the front of the worklist has its body-level advice rewritten
	 * and its control flow graph created, then each unvisited statement is first rewritten for
	 * statement-level advice and afterwards resolved with lookupTargets.
	 */
	public void build(SootMethod sm){
		if (hasBeenBuilt.contains(sm)) return;
		Set stmtVisited = new HashSet();
		List worklist = new LinkedList();
		worklist.add(sm);
		
		while (worklist.size() > 0){
			SootMethod m = (SootMethod)worklist.get(0);
			// Marked before processing so that self-calls and cycles do not queue it again.
			hasBeenBuilt.add(m);
			worklist.remove(0);
			// Methods whose names start with "ph_" are recorded as built but their bodies are
			// never scanned.
			if (m.getName().startsWith("ph_")) continue;
			handleMethodShadow(m);
			// Creates the graph before any getNode lookup below.
			ControlFlowGraph.v(m);
			
			// A snapshot array, because handleStmtShadow inserts and removes units during the
			// loop; inserted statements are not visited through it.
			Object[] units = m.getActiveBody().getUnits().toArray();
			int i;
	        for (i = 0; i < units.length; i++) {
	        	Stmt s = (Stmt)units[i];
	        	// stmtVisited is shared by all methods handled in this build call.
	        	if (stmtVisited.contains(s)) continue;
	        	else stmtVisited.add(s);
	        	Stmt olds = null;
	        	Set oldnode = new HashSet();
	        	// Null means no advice or no placeholder; otherwise the replacement is returned
	        	// and the replaced statement is put into oldnode.
	        	Stmt newSt = handleStmtShadow(m, s, oldnode);
	        	if (newSt!=null) {
	        		olds = (Stmt)oldnode.iterator().next();
	        		s = newSt;
	        		stmtVisited.add(newSt);
	        	}
	        	
	        	// After a rewrite, edges start at the replacement statement's node, i.e. they lead
	        	// to the placeholder, not to the original callee.
	        	if (olds != s){
		        	if (!s.containsInvokeExpr()) continue;
		        	InvokeExpr ie = s.getInvokeExpr();
			        Set targets = lookupTargets(ie);
			        addCallGraphEdge(m, targets, (AJIGCallNode)ControlFlowGraph.v(m).getNode(s));
			        
			        Iterator ita = targets.iterator();
			        while (ita.hasNext()){
			        	SootMethod target = (SootMethod)ita.next();
			        	// Only targets of unrewritten statements are queued here.
			        	if (newSt==null) if (!hasBeenBuilt.contains(target)) worklist.add(target);
			        	addCallandReturnEdges(m, target, (AJIGCallNode)ControlFlowGraph.v(m).getNode(s), s);
			        }
	        	}
	        	
	        	// For a rewritten statement the original call's targets are still queued, so their
	        	// bodies get built, but no edge is added from the old statement.
	        	if (olds == null) continue;
	        	if (olds.containsInvokeExpr()){
	        		InvokeExpr ie = olds.getInvokeExpr();
	        		Set targets = lookupTargets(ie);
	        		Iterator ita = targets.iterator();
	        		while (ita.hasNext()){
	        			SootMethod target = (SootMethod)ita.next();
	        			if (!hasBeenBuilt.contains(target)) worklist.add(target);
	        		}
	        		
	        	}
	        	
	        }

		}

	}
	
	/**
	 * The caller's map and both sets are dereferenced unchecked, so the edge must exist or a
	 * NullPointerException results; emptied entries are dropped.
	 */
	public void removeCallEdge(SootMethod caller, SootMethod callee, AJIGCallNode node){
		Map m = (Map)call_graph_edges.get(caller);
		
		Set s = (Set)m.get(node);
		s.remove(callee);
		if (s.size()==0) m.remove(node);
		
		s = (Set)reverse_edges.get(callee);
		s.remove(caller);
		if (s.size()==0) reverse_edges.remove(callee);
	}

	
	/**
	 * Adds a call edge from callNode to the callee's entry, a return edge from the callee's normal
	 * exit to the call's return node and, when the callee has an exceptional exit, return edges to
	 * each handler whose trap covers s and to the caller's exceptional exit. Each edge goes
	 * straight into the sets returned by getSuccessors and getPredecessors.
	 */
	public void addCallandReturnEdges(SootMethod m, SootMethod target, AJIGCallNode callNode, Stmt s){
		addCallGraphEdge(m, target, callNode);
		ControlFlowGraph src_graph = ControlFlowGraph.v(m);
		ControlFlowGraph tgt_graph = ControlFlowGraph.v(target);
		AJIGMethodEntryNode entry = tgt_graph.getEntryNode();
		AJIGCallEdge call_edge = new AJIGCallEdge(callNode, entry);
		Set edges = src_graph.getSuccessors(callNode);
		edges.add(call_edge);
		edges = tgt_graph.getPredecessors(entry);
		edges.add(call_edge);
		callNode.addCallEdge(call_edge);
		
		// A call node's path edge leads to its matching return node.
		AJIGReturnNode rNode = (AJIGReturnNode)callNode.getPathEdge().getTgt();
		AJIGMethodExitNode exitNode = tgt_graph.getNormalExitNode();
		
		AJIGReturnEdge r_edge = new AJIGReturnEdge(exitNode, rNode);
		
		edges = tgt_graph.getSuccessors(exitNode);
		edges.add(r_edge);
		edges = src_graph.getPredecessors(rNode);
		edges.add(r_edge);
		
		if (tgt_graph.getExceptionalExitNode()!=null){
			AJIGExceptionalExitNode exexit = tgt_graph.getExceptionalExitNode();
        	Set traps = getSurroundingTraps(m.getActiveBody(), s);
        	Iterator tps = traps.iterator();
        	while (tps.hasNext()){
        		Trap trap = (Trap)tps.next();
        		Stmt handler = (Stmt)trap.getHandlerUnit();
	        	AJIGReturnEdge redge = new AJIGReturnEdge(exexit, src_graph.getNode(handler));
	        	edges = tgt_graph.getSuccessors(exexit);
	    		edges.add(redge);
	    		edges = src_graph.getPredecessors(src_graph.getNode(handler));
	    		edges.add(redge);
        	}
        	// An exception may also leave the caller, so the callee's exceptional exit is joined
        	// to the caller's exceptional exit when that exists.
        	if (src_graph.getExceptionalExitNode()!=null){
	    		AJIGReturnEdge redge = new AJIGReturnEdge(exexit, src_graph.getExceptionalExitNode());
	    		edges = tgt_graph.getSuccessors(exexit);
	    		edges.add(redge);
        		edges = src_graph.getPredecessors(src_graph.getExceptionalExitNode());
        		edges.add(redge);
        	}
		}

		
	}
	
	
	/**
	 * Returns a fresh union of callees over all call sites of m, empty when m has no edges.
	 */
	public Set getTargets(SootMethod m){
		Map map = (Map)call_graph_edges.get(m);
		Set s = new HashSet();
		if (map !=null){
			Iterator ita = map.keySet().iterator();
			while (ita.hasNext()){
				AJIGCallNode node = (AJIGCallNode)ita.next();
				Set tgts = (Set) map.get(node);
				s.addAll(tgts);
			}
			return s;
		}else return s;
	}
	
	/**
	 * Unlike getTargets(m), returns the stored set itself when present, so changes made to it
	 * change the graph.
	 */
	public Set getTargets(SootMethod m, AJIGCallNode node){
		Map map = (Map)call_graph_edges.get(m);
		if (map==null) return new HashSet();
		Set s = (Set)map.get(node);
		if (s==null) s =  new HashSet();
		return s;
	}
	
	/**
	 * startMethod must be set through SetStartupMethod first. Example: main calling foo and foo
	 * calling main gives "main[foo[ main[ [...] ] ]]".
	 */
	public String toString(){
		String s = startMethod.getName() + "[";
		s = traverseTree(s, startMethod, new Stack());
		s = s + "]";
		return s;
	}
	
	/**
	 * Returns the stored set itself when present.
	 */
	public Set getCallers(SootMethod m){
		Set s = (Set)reverse_edges.get(m);
		if (s==null) s = new HashSet();
		return s;
	}
	
	public Set getCallees(SootMethod m, AJIGCallNode node){
		Map map = (Map)call_graph_edges.get(m);
		if (map==null) return new HashSet();
		Set s = (Set)map.get(node);
		if (s==null) return new HashSet();
		return s;
	}
	
	/**
	 * Returns the stored key set, so removing from it removes call sites of m.
	 */
	public Set getCallsites(SootMethod m){
		Map map = (Map)call_graph_edges.get(m);
		if (map==null) return new HashSet();
		return map.keySet();
	}
	
	/**
	 * Inner maps and sets are created on demand and put back each time; adding an existing edge
	 * changes nothing.
	 */
	public void addCallGraphEdge(SootMethod src, SootMethod tgt, AJIGCallNode node)
	{
		Map m = (Map)call_graph_edges.get(src);
		if (m==null) {
			m = new HashMap();
		}
		Set s = (Set)m.get(node);
		if (s==null) {
			s = new HashSet();
		}
		s.add(tgt);
		m.put(node, s);
		call_graph_edges.put(src, m);
		
		s = (Set)reverse_edges.get(tgt);
		if (s==null) {
			s = new HashSet();
		}
		s.add(src);
		reverse_edges.put(tgt, s);
	}
	
	/**
	 * An empty target set adds no edge.
	 */
	public void addCallGraphEdge(SootMethod src, Set targets, AJIGCallNode node)
	{
		Iterator i = targets.iterator();
		while (i.hasNext())
		{
			SootMethod tgt = (SootMethod)i.next();
			addCallGraphEdge(src,tgt, node);
		}
	}
	
	public AdviceInteractionGraph getInteractionGraph(Stmt st){
		return (AdviceInteractionGraph)stmt2ig.get(st);
	}
	
	public Iterator getInteractionGraphIterator(){
		return stmt2ig.values().iterator();
	}
	
	/**
	 * Static and special invocations resolve to the named method; other calls dispatch from
	 * java.lang.Object for array receivers, or from each concrete application class that is the
	 * receiver's static class or a subclass. Callees declared outside application classes are then
	 * dropped, so library methods never become edges.
	 */
	public Set lookupTargets(InvokeExpr ie)
	{
		Set s = new HashSet();
		if (ie instanceof StaticInvokeExpr || ie instanceof SpecialInvokeExpr)
		{
			SootMethod targ_m = ie.getMethod();		
			s.add(targ_m);
		}
		else 
		{
			InstanceInvokeExpr expr = (InstanceInvokeExpr)ie;
			// In Jimple the base of an instance invoke is a local.
			Local receiver_local = (Local)expr.getBase();
			Type t = receiver_local.getType();
			if (t instanceof ArrayType) {
				SootClass c = Scene.v().getSootClass("java.lang.Object");
				SootMethod target_m = virtualDispatch(expr.getMethod(), c);
				s.add(target_m);
			}
			else {
				SootClass static_class = ((RefType)t).getSootClass();
				Iterator subtypes = getConcreteApplicationSubtypes(static_class).iterator();
				while (subtypes.hasNext())
				{
					SootClass c = (SootClass)subtypes.next();
					SootMethod target_m = virtualDispatch(expr.getMethod(), c);
					s.add(target_m);
				}		
			}
		}	
		Set lib_methods = new HashSet();
		Iterator ita = s.iterator();
		while (ita.hasNext()){
			SootMethod m = (SootMethod)ita.next();
			if (!m.getDeclaringClass().isApplicationClass()){
				lib_methods.add(m);
			}
		}
		s.removeAll(lib_methods);
		return s;
	}
	
	
	/**
	 * When m has body-level advice, its body is replaced by the leading this and parameter
	 * identity statements, the single statement from processBodyShadow, and a return of that
	 * statement's assigned local or a void return. The advice moves from the method to that
	 * statement, so the statement loop in build then handles it as a statement shadow; the graph
	 * is rebuilt because the old one describes the discarded body.
	 */
	private void handleMethodShadow(SootMethod m)
	{
    	AdviceNestingTree l = AspectInfo.v().getAdviceList(m);
		if (l==null) return;
		
		Set set = new HashSet();
		Stmt stmt = AspectInfo.v().processBodyShadow(m, set);
		Body oldBody = m.getActiveBody();
		Body newBody = Jimple.v().newBody(m);
		Iterator ita = oldBody.getUnits().iterator();
		while (ita.hasNext()){
			Stmt st = (Stmt)ita.next();
			// Copying stops at the first unit that is not an identity statement for this or a
			// parameter.
			if (st instanceof IdentityStmt) {
				Value v = ((IdentityStmt)st).getRightOp();
				if (!(v instanceof ThisRef) && !(v instanceof ParameterRef)) break;
				else {
					Local local = (Local)((IdentityStmt) st).getLeftOp();
					newBody.getLocals().add(local);
					newBody.getUnits().addLast(st);
				}
			}else break;
		}
		
		if (stmt instanceof AssignStmt){
    	    Local local = (Local)((AssignStmt) stmt).getLeftOp();
    	    newBody.getLocals().add(local);
    	    newBody.getUnits().addLast(stmt);
    	    
    	    ReturnStmt stmt1 = Jimple.v().newReturnStmt(local);
    	    newBody.getUnits().addLast(stmt1);

    	}else {
    		newBody.getUnits().addLast(stmt);
    		newBody.getUnits().addLast(Jimple.v().newReturnVoidStmt());
    	}
		m.setActiveBody(newBody);
    	AspectInfo.v().removeMethodAdviceList(m);
    	AspectInfo.v().addStmtAdviceList(stmt, l.getAdviceList());
    	ControlFlowGraph.v(m).release();
    	ControlFlowGraph.v(m).build();
		
	}
	

	/**
	 * Builds an AdviceInteractionGraph for the advised statement and replaces the shadow with a
	 * static call to its root placeholder. Shadow kinds are 0 call, 1 constructor call, 2 field
	 * get or set and 3 handler; the replaced node's statement goes into oldnode.
	 */
	private Stmt handleStmtShadow(SootMethod method, Stmt s, Set oldnode)
	{
		AdviceNestingTree list = AspectInfo.v().getAdviceList(s);
		if (list==null) return null;
		
		Stmt crosscut = s;
		int shadowtype = 0; //call shadow
		AdviceApplication app = (AdviceApplication)list.getAdviceList().get(0);
		
		if (!s.containsInvokeExpr()) {
			// On a non-invoke statement whose first application is a CallSiteAdviceApplication,
			// the second application decides the shadow kind.
			if (app instanceof CallSiteAdviceApplication){
				app = (AdviceApplication)list.getAdviceList().get(1);
			}
			if (app.shadowmatch instanceof GetFieldShadowMatch || app.shadowmatch instanceof SetFieldShadowMatch) shadowtype = 2;
			if (app.shadowmatch instanceof ConstructorCallShadowMatch) {
				shadowtype = 1;
				// For a constructor call the advice moves to the following unit, which becomes the
				// crosscut.
				crosscut = (Stmt)method.getActiveBody().getUnits().getSuccOf(s);
				AspectInfo.v().removeStmtAdviceList(s);
				AspectInfo.v().addStmtAdviceList(crosscut, list.getAdviceList());
			}
			if (app.shadowmatch instanceof HandlerShadowMatch) shadowtype = 3;
		}
			
		AdviceInteractionGraph ig = new AdviceInteractionGraph(crosscut);
		stmt2ig.put(crosscut, ig);
		ig.build();
		
		SootMethod ph_root = ig.getPlaceholder(0);
		if (ph_root == null) { stmt2ig.remove(crosscut); return null; } // no placeholder: a handler shadow
		Stmt newSt = crosscut;
		// Handler shadows keep the crosscut as the returned statement.
		if (shadowtype <= 2){
		    	InvokeExpr ie = null;
			StaticInvokeExpr expr;
			
			if (shadowtype <= 1){
				ie = crosscut.getInvokeExpr();
				if (ie.getMethod().isStatic()){
			        expr = Jimple.v().newStaticInvokeExpr(ph_root.makeRef(), ie.getArgs());
				}else {
					// Example: for r.m(a, b) the placeholder receives (r, a, b).
					List args = new LinkedList(ie.getArgs());	
					args.add(0, ((InstanceInvokeExpr)ie).getBase());
					expr = Jimple.v().newStaticInvokeExpr(ph_root.makeRef(), args);	
				}
			}else {
				// A set passes the assignment's right operand (the stored value); a get passes its
				// left operand (the local that received the field).
				if (app.shadowmatch instanceof SetFieldShadowMatch) expr = Jimple.v().newStaticInvokeExpr(ph_root.makeRef(), ((AssignStmt)crosscut).getRightOp());
				else expr = Jimple.v().newStaticInvokeExpr(ph_root.makeRef(), ((AssignStmt)crosscut).getLeftOp());	
			}
			
			// The placeholder's result is assigned back: for a set to the stored value, for other
			// assignments to their left side, for an unassigned constructor call to the
			// constructed object.
			if (crosscut instanceof AssignStmt) {
		    	if (app.shadowmatch instanceof SetFieldShadowMatch) newSt = Jimple.v().newAssignStmt(((AssignStmt)crosscut).getRightOp(), expr);
		    	else newSt = Jimple.v().newAssignStmt(((AssignStmt)crosscut).getLeftOp(), expr);
		    }else {
		    	if (shadowtype==1) newSt = Jimple.v().newAssignStmt(((InstanceInvokeExpr)ie).getBase(), expr);
		    	else newSt = Jimple.v().newInvokeStmt(expr);
		    }
		    AJIGCFGNode n = ControlFlowGraph.v(method).getNode(crosscut);
		    oldnode.add(n.getStmt());
		    ControlFlowGraph cfg = ControlFlowGraph.v(method);

		    // The new call goes before the set: its call node takes over all predecessors of the
		    // original node, and its return node then flows into the original node.
		    if (app.shadowmatch instanceof SetFieldShadowMatch) {
		    	method.getActiveBody().getUnits().insertBefore(newSt, crosscut);
		    	AJIGCallNode sn = new AJIGCallNode(newSt);
		    	Set incoming = cfg.getPredecessors(sn);
		    	incoming.addAll(cfg.getPredecessors(n));
		    	AJIGReturnNode rsn = new AJIGReturnNode(newSt);
		    	AJIGPathEdge pe = new AJIGPathEdge(sn, rsn);
		    	sn.setPathEdge(pe);
		    	cfg.registerEdge(sn, rsn, pe);
		    	cfg.getPredecessors(n).removeAll(incoming);
		    	AJIGCFGEdge eg = new AJIGCFGEdge(rsn, n);
		    	cfg.registerEdge(rsn, n, eg);
		    }
		    else if (app.shadowmatch instanceof GetFieldShadowMatch) {
		    	method.getActiveBody().getUnits().insertAfter(newSt, crosscut);
			AJIGCallNode sn = new AJIGCallNode(newSt);			    
		    	AJIGReturnNode rsn = new AJIGReturnNode(newSt);
		    	AJIGPathEdge pe = new AJIGPathEdge(sn, rsn);
		    	sn.setPathEdge(pe);
		    	Set outgoing = cfg.getSuccessors(rsn);
		    	outgoing.addAll(cfg.getSuccessors(n));
		    	cfg.registerEdge(sn, rsn, pe);
		    	cfg.getSuccessors(n).removeAll(outgoing);
		    	AJIGCFGEdge eg = new AJIGCFGEdge(n, sn);
		    	cfg.registerEdge(n, sn, eg);
		    }else {
		    	// When crosscut is not in this body, the call node saved from the previous
		    	// interaction graph is repointed, in pre_ph_method's graph, at a new placeholder
		    	// call, and s itself is returned.
		    	if (!method.getActiveBody().getUnits().contains(crosscut)){
		    		ControlFlowGraph precfg = ControlFlowGraph.v(pre_ph_method);
		    		
		    		ie = pre_crosscut_call.getInvokeExpr();
		    		List args = new LinkedList(ie.getArgs());	
				args.add(0, ((InstanceInvokeExpr)ie).getBase());
				expr = Jimple.v().newStaticInvokeExpr(ph_root.makeRef(), args);
				newSt = Jimple.v().newInvokeStmt(expr);
		    		AJIGCallNode sn = pre_crosscut_call;
		    		sn.setNode(newSt);
		    		((AJIGReturnNode)sn.getPathEdge().getTgt()).setNode(newSt);
		    		precfg.setStmtNodePair(newSt, sn);
		    		newSt = s;
		    	}else {   		
			    	// Inserting after and then removing keeps the new statement at the old
			    	// position; the existing call node is reused so edges already attached to it
			    	// stay valid.
			    	method.getActiveBody().getUnits().insertAfter(newSt, crosscut);
			    	method.getActiveBody().getUnits().remove(crosscut);
			    	AJIGCallNode sn = (AJIGCallNode)n;
			    	sn.setNode(newSt);
		    		((AJIGReturnNode)sn.getPathEdge().getTgt()).setNode(newSt);
		    		cfg.setStmtNodePair(newSt, sn);
		    	}
		    }
		    // Saved for the next call's branch above.
		    pre_ph_method = ig.getCrosscutNodeContainer();
		    pre_crosscut_call = ig.getCrosscutCallNode();
		}
		
		return newSt;

	}
	
	/**
	 * Depth-first over getTargets, where the stack holds only the current path, so only cycles are
	 * cut with "[...]". Every call pushes exactly one entry, so each pop by the caller balances
	 * it.
	 */
	private String traverseTree(String s, SootMethod m, Stack callstack){
		if (callstack.contains(m)){
			callstack.push(m); // the caller pops it
			return s + "[...]";
		}
		callstack.push(m);
		Set callees = getTargets(m);
		if (callees==null) return s;
		Iterator i = callees.iterator();
		while (i.hasNext()){
			SootMethod method = (SootMethod)i.next();
			s += method.getName() + "[ ";
			s = traverseTree(s, method, callstack) + " ]";
			callstack.pop();
		}
		return s;
	}

	
	public Set getSurroundingTraps(Body b, Stmt s){
		Set traps = new HashSet();
		Iterator i = b.getTraps().iterator();
		while (i.hasNext()){
			Trap p = (Trap)i.next();
			Stmt start = (Stmt)p.getBeginUnit();
			Stmt end = (Stmt)p.getEndUnit();
			// A trap covers s when s follows its begin unit and its end unit follows s in the unit
			// chain.
			if (b.getUnits().follows(s, start) && b.getUnits().follows(end, s)) traps.add(p);
		}
		
		return traps;
	}
	
	/**
	 * Scans every application class once per lookup.
	 */
	private Set getConcreteApplicationSubtypes(SootClass supr)
	{
			Set s = new HashSet();
			Iterator i = Scene.v().getApplicationClasses().iterator();
			while (i.hasNext())
			{
				SootClass c = (SootClass)i.next();
				if (!c.isConcrete()) continue;
				if (!Scene.v().getActiveHierarchy().isClassSubclassOfIncluding(c, supr)) continue;
				s.add(c);
			}
			return s;
	}

	
	/**
	 * Walks up from receiver_class through its superclasses and returns the first method with the
	 * same subsignature, or null if none declares one.
	 */
	private SootMethod virtualDispatch(SootMethod static_target, SootClass receiver_class)
	{		
			SootClass curr = receiver_class;
			while (curr!=null)
			{
				if (curr.declaresMethod(static_target.getSubSignature())) 
					return curr.getMethod(static_target.getSubSignature());
				if (curr.hasSuperclass()) curr = curr.getSuperclass();
				else curr = null;
			}
			return null;
	}

}

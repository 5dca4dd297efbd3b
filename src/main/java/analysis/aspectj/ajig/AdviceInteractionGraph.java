/*
 * Builds, for one host join-point statement, a chain of synthetic public static placeholder
 * methods, one per level of the advice nesting tree that AspectInfo supplies, each with its own
 * ControlFlowGraph. A placeholder calls its level's advice bodies in order: before, after,
 * after-returning and after-throwing advice directly, around advice through the shared global
 * around method, and the rebuilt host call where a call-site application appears. Levels are built
 * deepest first, so when a level's around advice is wired its proceed calls can be redirected to
 * the already built placeholder one level deeper. Normal and exceptional paths are threaded as
 * separate chains, and decision nodes are added afterwards for dynamically guarded advice.
 * context2formal and dpVars accumulate across levels, while name2local and returnvalue are reset
 * for each placeholder; build() must run before any getter.
 */
package analysis.aspectj.ajig;

import abc.weaving.aspectinfo.AbstractAdviceDecl;
import abc.weaving.aspectinfo.AdviceDecl;
import abc.weaving.aspectinfo.AfterAdvice;
import abc.weaving.aspectinfo.AfterReturningAdvice;
import abc.weaving.aspectinfo.AfterThrowingAdvice;
import abc.weaving.aspectinfo.AndPointcut;
import abc.weaving.aspectinfo.ArgVar;
import abc.weaving.aspectinfo.Args;
import abc.weaving.aspectinfo.AroundAdvice;
import abc.weaving.aspectinfo.BeforeAdvice;
import abc.weaving.aspectinfo.CflowPointcut;
import abc.weaving.aspectinfo.DynamicValuePointcut;
import abc.weaving.aspectinfo.If;
import abc.weaving.aspectinfo.NotPointcut;
import abc.weaving.aspectinfo.OrPointcut;
import abc.weaving.aspectinfo.Pointcut;
import abc.weaving.aspectinfo.TargetAny;
import abc.weaving.aspectinfo.ThisAny;
import abc.weaving.matching.AdviceApplication;
import abc.weaving.matching.GetFieldShadowMatch;
import abc.weaving.matching.HandlerShadowMatch;
import abc.weaving.matching.SetFieldShadowMatch;
import abc.weaving.residues.AdviceFormal;
import abc.weaving.residues.AndResidue;
import abc.weaving.residues.Bind;
import abc.weaving.residues.JimpleValue;
import abc.weaving.residues.NotResidue;
import abc.weaving.residues.OrResidue;
import abc.weaving.residues.Residue;

import analysis.aspectj.AspectInfo;
import analysis.aspectj.util.AdviceNestingTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import polyglot.util.UniqueID;

import soot.Local;
import soot.Modifier;
import soot.PrimType;
import soot.RefType;
import soot.Scene;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.NullConstant;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class AdviceInteractionGraph {

	/**
	 * The shadow statement every placeholder is built for; call shadows need it to contain an
	 * invoke, field shadows need it to be an AssignStmt.
	 */
	private Stmt host;

	/**
	 * Call node of the rebuilt host call, set by generateActualCallSite; stays null until a
	 * call-site application is processed.
	 */
	private AJIGCallNode crosscutcall;
	
	private SootMethod crosscutContainer;

	/**
	 * Placeholder of level 0, set at the end of build().
	 */
	private SootMethod root_method;

	/**
	 * Maps an Integer level to its placeholder; a level with a handler shadow gets no entry, so
	 * lookups for it return null.
	 */
	private Map level2ph = new HashMap();

	/**
	 * Maps host context values (receiver, then actual arguments) to the index of the placeholder
	 * parameter that carries them; it is never cleared between levels.
	 */
	private Map context2formal = new HashMap();

	/**
	 * Maps "argN" to the N-th parameter local of the placeholder currently being built; recreated
	 * for each placeholder, so its size equals that placeholder's parameter count.
	 */
	private Map name2local = new HashMap();

	/**
	 * Maps an advice formal position to the placeholder local bound to it; recomputed from the
	 * residue for each advice application.
	 */
	private Map formal_actual_map = new HashMap();

	/**
	 * Locals, gathered across all levels, whose runtime values the dynamic decisions or the host
	 * call depend on.
	 */
	private Set dpVars = new HashSet();

	/**
	 * Local that receives the placeholder's result; reset per placeholder and created lazily when
	 * a non-void call is generated.
	 */
	private Local returnvalue = null;

	/**
	 * The rebuilt host invocation; resolveCallandCreateNodes finds its call node through this
	 * statement.
	 */
	private Stmt crosscutCS = null;

	private AdviceNestingTree list = null;
	
	/**
	 * Level of the placeholder being built; proceed targets are looked up at currentLevel + 1.
	 */
	private int currentLevel;

	/**
	 * Only records the host; no graph exists until build() runs.
	 */
	public AdviceInteractionGraph(Stmt st) {
		this.host = st;
	}

	/**
	 * Walks the advice tree levels from the deepest down to 0, building one placeholder per level.
	 */
	public void build() {

		list = AspectInfo.v().getAdviceList(host);
		// Descending order is required: the around advice at level i redirects its proceed calls
		// to the placeholder of level i + 1, which must already be in level2ph.
		for (int i = list.getAdviceTreeLevel() - 1; i >= 0; i--) {
			List l = list.getAdvices(i);
			String name = "";
			// Only level 0 is the root placeholder; every deeper level serves as a proceed target
			// for the level above.
			if (i == 0)
				name = UniqueID.newID("ph_root");
			else
				name = UniqueID.newID("ph_proceed");
			// Set before building because buildCFGforPhMethod reads it to locate the proceed
			// target.
			currentLevel = i;
			buildPlaceholderMethod(name, i, l);
		}

		// The int key autoboxes to an Integer equal to the one used by put, so this finds the
		// level-0 entry.
		this.root_method = (SootMethod) this.level2ph.get(0);
	}

	public SootMethod getPlaceholder(int level) {
		return (SootMethod) this.level2ph.get(new Integer(level));
	}

	/**
	 * Returns the placeholder one level below the first level whose advice list contains the given
	 * application, which is the method its proceed calls lead to. If no level contains it, i ends
	 * at the level count and the lookup returns null; a match at the deepest level also yields
	 * null.
	 */
	public SootMethod getPlaceholder(AdviceApplication around) {
		int i = 0;
		for (i = 0; i < this.list.getAdviceTreeLevel(); i++) {
			List l = list.getAdvices(i);
			if (l.contains(around))
				break;
		}
		return (SootMethod) this.level2ph.get(new Integer(i + 1));
	}

	public AJIGCallNode getCrosscutCallNode() {
		return crosscutcall;
	}

	public SootMethod getCrosscutNodeContainer(){
		return crosscutContainer;
	}
	
	/**
	 * Creates the placeholder signature from the shadow kind, attaches it to the class declaring
	 * the chosen advice implementation, registers it for the level and builds its CFG.
	 */
	private void buildPlaceholderMethod(String name, int level, List advices) {
		this.returnvalue = null;

		AdviceApplication adapp;
		// The shadow kind is read from a real advice application: the first entry unless it is the
		// call-site marker, otherwise the second entry at the root, or the around application of
		// the parent level at deeper levels.
		if (!(advices.get(0) instanceof CallSiteAdviceApplication))
			adapp = (AdviceApplication) advices.get(0);
		else
			if (level == 0)
				adapp = (AdviceApplication) advices.get(1);
			else
				adapp = this.list.getAroundAdviceApplication(level - 1);

		SootMethod ph = null;
		// For a field get or set the placeholder takes one value of the assigned expression's type
		// and returns that same type, so returnvalue is created up front.
		if (adapp.shadowmatch instanceof GetFieldShadowMatch
				|| adapp.shadowmatch instanceof SetFieldShadowMatch) {
			// Casting here requires the host to be an assignment for field shadows.
			Value rhs = ((AssignStmt) host).getRightOp();
			Type type = rhs.getType();
			List<Type> args = new ArrayList<Type>();
			args.add(type);
			ph = new SootMethod(name, args, type, Modifier.PUBLIC
					| Modifier.STATIC);
			this.returnvalue = Jimple.v().newLocal("return$Value", type);
			ph.setDeclaringClass(((AdviceDecl) adapp.advice).getImpl()
					.getSootMethod().getDeclaringClass());
			((AdviceDecl) adapp.advice).getImpl().getSootMethod()
					.getDeclaringClass().addMethod(ph);
		} else if (adapp.shadowmatch instanceof HandlerShadowMatch) {
			// A handler shadow leaves ph null, so this level gets no placeholder and no CFG.
			System.err.println("Here is a handler shadow");
		} else {
			SootMethod origm = this.host.getInvokeExpr().getMethod();
			// For a constructor call a result local of the constructed class type is prepared; the
			// returnvalue block in buildCFGforPhMethod later assigns arg0 into it.
			if (origm.getName().equals("<init>")
					|| origm.getName().equals("init$internal"))
				this.returnvalue = Jimple.v().newLocal(
						"return$Value",
						origm.getDeclaringClass().getType()

				);
			Type ret_type = origm.getReturnType();
			List arg_types = origm.getParameterTypes();

			List newargs = new LinkedList(arg_types);
			int i = 0;
			// An instance call gets its receiver as parameter 0 and shifts the original arguments
			// by one.
			if (!origm.isStatic()) {
				this.context2formal.put(((InstanceInvokeExpr) host
						.getInvokeExpr()).getBase(), new Integer(0));
				newargs
						.add(
								0,
								((InstanceInvokeExpr) host.getInvokeExpr())
										.getBase().getType());
				i = 1;
			}
			// Example: for o.m(a, b) the placeholder signature is (typeof o, A, B), and
			// context2formal gets o to 0, a to 1 and b to 2; for a static call s(a) it gets only a
			// to 0.
			for (int j = 0; j < arg_types.size(); j++) {
				this.context2formal.put(this.host.getInvokeExpr().getArgs()
						.get(j), new Integer(j + i));
			}

			ph = new SootMethod(name, newargs, ret_type, Modifier.PUBLIC
					| Modifier.STATIC);
			ph.setDeclaringClass(((AdviceDecl) adapp.advice).getImpl()
					.getSootMethod().getDeclaringClass());
			((AdviceDecl) adapp.advice).getImpl().getSootMethod()
					.getDeclaringClass().addMethod(ph);
		}
		// Only a constructed placeholder is registered, so level2ph and ControlFlowGraph stay
		// consistent for handler shadows.
		if (ph != null) { // able to construct the ph method
			this.level2ph.put(new Integer(level), ph);
			buildCFGforPhMethod(ph, advices);
		}
	}

	/**
	 * Builds the placeholder's CFG as one normal chain tracked by pre and an optional exceptional
	 * chain tracked by exceptionalPre, then adds decision edges and exceptional returns in three
	 * later walks.
	 */
	private void buildCFGforPhMethod(SootMethod ph, List advices) {
		this.name2local = new HashMap();

		// method entry
		AJIGMethodEntryNode entry = new AJIGPlaceholderMethodEntryNode(ph);
		AJIGMethodExitNode exit = new AJIGMethodExitNode(ph);
		ControlFlowGraph cfg = ControlFlowGraph.v(ph);
		ph.setActiveBody(Jimple.v().newBody(ph)); // empty: the CFG alone holds its statements
		cfg.setEntryNode(entry);
		cfg.setExitNode(exit);

		// register parameter nodes of the placeholder method
		Local[] args = new Local[ph.getParameterCount()];
		AJIGCFGNode[] ref_nodes = new AJIGCFGNode[args.length];
		AJIGCFGNode pre = entry;
		AJIGCFGNode exceptionalPre = null;

		// Each parameter becomes an identity statement node chained after the entry, and its local
		// is registered as "argN" for later argument mapping.
		for (int i = 0; i < args.length; i++) {
			args[i] = Jimple.v().newLocal("arg" + i, ph.getParameterType(i));
			this.name2local.put("arg" + i, args[i]);
			Stmt ref = Jimple.v().newIdentityStmt(args[i],
					Jimple.v().newParameterRef(args[i].getType(), i));
			ref_nodes[i] = new AJIGCFGNode(ref);
			AJIGCFGEdge edge = new AJIGCFGEdge(pre, ref_nodes[i]);
			cfg.registerEdge(pre, ref_nodes[i], edge);
			pre = ref_nodes[i];
		}

		// When a result local already exists it is seeded from arg0, the shadow value for field
		// shadows, so a later return still yields a value if no advice overwrites it.
		if (this.returnvalue != null) {
			Stmt ref = Jimple.v().newAssignStmt(this.returnvalue, args[0]);
			AJIGCFGNode node = new AJIGCFGNode(ref);
			AJIGCFGEdge edge = new AJIGCFGEdge(pre, node);
			cfg.registerEdge(pre, node, edge);
			pre = node;
		}

		// Advice is appended in list order; each iteration advances pre along the normal chain and
		// may extend exceptionalPre along the exceptional one.
		for (int i = 0; i < advices.size(); i++) {
			AdviceApplication app = (AdviceApplication) advices.get(i);
			Stmt callsite = null;
			if (!(app instanceof CallSiteAdviceApplication)) {
				SootMethod am = ((AdviceDecl) app.advice).getImpl()
						.getSootMethod();
				// generate the actual arguments
				this.formal_actual_map = new HashMap();
				// Must run before isDynamic, which reads formal_actual_map to find the locals
				// behind args() bindings.
				this.formal_actual_map = matchFormalActual(formal_actual_map,
						app.getResidue());

				// The advice method is made static and its this-identity statement removed so the
				// generated static invokes can call it without a receiver.
				am.setModifiers(am.getModifiers() | Modifier.STATIC);

				// remove the this-reference of the advice method

				Stmt thisRef = null;
				// Only the leading identity statements are scanned; the first non-identity
				// statement ends the search.
				Iterator stmts = am.getActiveBody().getUnits().iterator();
				while (stmts.hasNext()) {
					Stmt stmt = (Stmt) stmts.next();
					if (stmt instanceof IdentityStmt
							&& ((IdentityStmt) stmt).getRightOp() instanceof ThisRef) {
						thisRef = stmt;
						break;
					}
					if (!(stmt instanceof IdentityStmt)) // the this-reference
															// can only be among
															// the leading
															// identity statements
						break;
				}
				if (thisRef != null) am.getActiveBody().getUnits().remove(thisRef);

				// figure out if the pointcut is dynamic or not
				Set dep_set = new HashSet();
				// dep_set collects the locals the pointcut's runtime test depends on; a dynamic
				// pointcut later gets a decision node in front of its call.
				boolean isdynamic = isDynamic(dep_set, app, app.advice
						.getPointcut());

				this.dpVars.addAll(dep_set); // add dynamic value pointcut local

				// generate fake callsite here
				if (app.advice.getAdviceSpec() instanceof BeforeAdvice
						|| app.advice.getAdviceSpec() instanceof AfterAdvice) {
					// Every formal gets the bound placeholder local, or null when the residue
					// binds nothing to that position.
					List acts = new LinkedList();
					for (int j = 0; j < am.getParameterCount(); j++) {
						Local l = (Local) this.formal_actual_map
								.get(new Integer(j));
						if (l != null)
							acts.add(j, l);
						else {
							acts.add(j, NullConstant.v());
						}

					}

					StaticInvokeExpr expr = Jimple.v().newStaticInvokeExpr(
							am.makeRef(), acts);

					callsite = Jimple.v().newInvokeStmt(expr);
					// add to CHA Call Graph
					CHACallGraph.v().build(am);
				} else if (app.advice.getAdviceSpec() instanceof AroundAdvice) {
					List acts = new LinkedList();
					for (int j = 0; j < am.getParameterCount(); j++) {
						Local l = (Local) this.formal_actual_map
								.get(new Integer(j));
						if (l != null)
							acts.add(j, l);
						else
							acts.add(j, NullConstant.v());

					}
					// A fresh id passed as the last argument of the global around call and
					// recorded on the proceed selection edge, so the shared around body can tell
					// which placeholder's proceed target applies.
					int flag = UniqueID.newIntID();

					SootMethod globalAround = AspectInfo.v()
							.getGlobalAround((AdviceDecl) app.advice);

					// From here on am is the global around method, so the call edge and the
					// exceptional-exit check below use its CFG.
					am = globalAround;
					int pos = AspectInfo.v().getStartPosinGlobalAround(app);
					List typeList = AspectInfo.v().getArgListforAround(app);
					// Fills the global around's extra parameters. Example: acts holds 2 values,
					// the method has 6 parameters, pos is 2 and typeList has 2 types: p=2 gets
					// arg0, p=3 gets arg1, p=4 a fake value, p=5 the flag.
					for (int p = acts.size(); p < globalAround
							.getParameterCount(); p++) {
						if (p >= pos && p <= pos + typeList.size() - 1) {
							acts.add(p, this.name2local.get("arg"
									+ (p - pos)));
						} else if (p == globalAround.getParameterCount() - 1) {
							acts.add(p, IntConstant.v(flag));
							break;
						} else
							acts.add(p, makeFakeValue(globalAround
									.getParameterType(p)));

					}

					StaticInvokeExpr expr = Jimple.v().newStaticInvokeExpr(
							globalAround.makeRef(), acts);

					// A non-void placeholder stores the around result in a new returnvalue local,
					// which the final return statement then returns.
					if (ph.getReturnType() instanceof VoidType)
						callsite = Jimple.v().newInvokeStmt(expr);
					else {
						this.returnvalue = Jimple.v().newLocal("return$Value",
								ph.getReturnType());

						callsite = Jimple.v().newAssignStmt(this.returnvalue,
								expr);
					}

					// update around advice CFG to replace proceed invocation
					// with current placeholder method call
					SootMethod ph_proceed = (SootMethod) this.level2ph
							.get(new Integer(currentLevel + 1));
					// If the deeper placeholder can throw, this placeholder needs an exceptional
					// entry and exit, and its exceptional chain starts at the new entry.
					if (ControlFlowGraph.v(ph_proceed)
							.getExceptionalExitNode() != null
							&& cfg.getExceptionalEntryNode() == null) {
						AJIGIGExceptionalEntryNode no = new AJIGIGExceptionalEntryNode();
						cfg.setExceptionalEntryNode(no);
						cfg.setExceptionalExitNode(new AJIGExceptionalExitNode(
								Scene.v().getRefType("java.lang.Exception"), ph));
						exceptionalPre = no;
					}

					CHACallGraph.v().build(globalAround);
					Map csMap = new HashMap();

					// Every invoke whose method name contains "proceed$" is mapped to a call of
					// the deeper placeholder; replacements are gathered in csMap and spliced into
					// the around method's CFG afterwards.
					Iterator units = am.getActiveBody().getUnits().iterator();
					while (units.hasNext()) {
						Stmt st = (Stmt) units.next();
						if (st.containsInvokeExpr()) {
							InvokeExpr pro = st.getInvokeExpr();
							if (pro.getMethod().getName().indexOf("proceed$") != -1) {
								// proceed method, replace with the call of
								// the next placeholder method
								acts = new LinkedList();
								// The deeper placeholder's arguments are the global around's
								// parameter locals starting at pos, the same slots filled from
								// this placeholder's args above.
								for (int j = 0; j < ph_proceed
										.getParameterCount(); j++) {
									Local arg = globalAround
											.getActiveBody()
											.getParameterLocal(
													pos + j);
									acts.add(j, arg);
								}

								StaticInvokeExpr expr1 = Jimple.v()
										.newStaticInvokeExpr(
												ph_proceed.makeRef(), acts);
								Stmt newSt = null;
								if (st instanceof AssignStmt)
									newSt = Jimple.v().newAssignStmt(
											((AssignStmt) st).getLeftOp(),
											expr1);
								else
									newSt = Jimple.v().newInvokeStmt(expr1);
								csMap.put(st, newSt);
							}
						}
					}

					// For each proceed call a new call/return node pair replaces the old one in
					// the global around's CFG, routed through a decision node that selects by
					// placeholder and flag.
					Iterator keys = csMap.keySet().iterator();
					while (keys.hasNext()) {
						Stmt st = (Stmt) keys.next();
						Stmt newSt = (Stmt) csMap.get(st);

						// select the proceed call site based selection edge
						// block
						// based on advice local variable
						ControlFlowGraph newcfg = ControlFlowGraph
								.v(globalAround);
						// After a first replacement setStmtNodePair maps st to the replacement
						// node, so a later placeholder finds that node and the selection edge in
						// front of it.
						AJIGCallNode node = (AJIGCallNode) newcfg.getNode(st);
						Set pred = newcfg.getPredecessors(node);
						AJIGCallNode newNode = new AJIGCallNode(newSt);
						AJIGReturnNode newRNode = new AJIGReturnNode(newSt);
						AJIGPathEdge pe = new AJIGPathEdge(newNode, newRNode);
						newNode.setPathEdge(pe);
						newcfg.registerEdge(newNode, newRNode, pe);
						AJIGProceedSelectionDecisionEdge pro_edge = null;

						// An incoming proceed selection edge shows that an earlier placeholder
						// already redirected this proceed call.
						Iterator ita = pred.iterator();
						while (ita.hasNext()) {
							AJIGCFGEdge incoming = (AJIGCFGEdge) ita.next();
							if (incoming instanceof AJIGProceedSelectionDecisionEdge) {
								pro_edge = (AJIGProceedSelectionDecisionEdge) incoming;
								break;
							}
						}

						if (pro_edge == null) { // no decision nodes for
												// proceed yet in this old
												// around advice
							AJIGPlaceholderDecisionNode dn = new AJIGPlaceholderDecisionNode(
									newNode);
							// First redirect: a new decision node guards the replacement call, and
							// the selection edge carries this placeholder and flag.
							pro_edge = new AJIGProceedSelectionDecisionEdge(dn,
									newNode, ph, flag);
							newcfg.registerEdge(dn, newNode, pro_edge);

							// All former predecessors of the proceed node are retargeted to the
							// decision node, then the old return node's outgoing edges are moved
							// to the new return node.
							Object eds[] = pred.toArray();
							for (int p = 0; p < eds.length; p++) {
								AJIGCFGEdge e = (AJIGCFGEdge) eds[p];
								e.target = dn;
								newcfg.getPredecessors(dn).add(e);
							}

							// chain ext edges the new Return Node
							eds = newcfg.getSuccessors(node.getPathEdge()
									.getTgt()).toArray();
							for (int p = 0; p < eds.length; p++) {
								AJIGCFGEdge e = (AJIGCFGEdge) eds[p];
								e.src = newRNode;
								newcfg.getSuccessors(newRNode).add(e);
							}

							// update statement node map
							newcfg.setStmtNodePair(st, newNode);
							// remove the edge to the proceed method
							CHACallGraph.v().removeCallEdge(globalAround,
									st.getInvokeExpr().getMethod(), node);

						} else {
							// add a new edge to the existing Decision Node and
							// reconnect the return node
							AJIGPlaceholderDecisionNode dn = 
								(AJIGPlaceholderDecisionNode) pro_edge.getSrc();
							// Later redirect: another selection edge with this placeholder's flag
							// is added to the existing decision node, and the old return node's
							// successors are copied as fresh edges from the new return node.
							AJIGProceedSelectionDecisionEdge de = new AJIGProceedSelectionDecisionEdge(
									dn, newNode, ph, flag);
							newcfg.registerEdge(dn, newNode, de);
							// chain ext edges the new Return Node
							Object eds[] = newcfg.getSuccessors(
									node.getPathEdge().getTgt()).toArray();
							for (int p = 0; p < eds.length; p++) {
								AJIGCFGEdge e = (AJIGCFGEdge) eds[p];
								AJIGCFGEdge newe = new AJIGCFGEdge(newRNode, e
										.getTgt());
								newcfg
										.registerEdge(newRNode, e.getTgt(),
												newe);
							}
						}
						// add a new call edge for the replaced proceed call
						CHACallGraph.v().addCallandReturnEdges(globalAround,
								ph_proceed, newNode, st);
					}
				} else if (app.advice.getAdviceSpec() instanceof AfterReturningAdvice) {
					// After-returning advice is skipped entirely for a void host call: no call
					// node and no exceptional wiring are produced.
					if (this.host.containsInvokeExpr()) {
						SootMethod m = this.host.getInvokeExpr().getMethod();
						if (m.getReturnType() instanceof VoidType) { // AfterReturning
							// cannot
							// apply
							// to void
							// method
							continue;
						}
					}

					List acts = new LinkedList();
					// All formals except the last are mapped as usual; the last receives the
					// returned value, so a missing returnvalue is fatal.
					for (int j = 0; j < am.getParameterCount() - 1; j++) {
						Local l = (Local) this.formal_actual_map
								.get(new Integer(j));
						if (l != null) {
							acts.add(j, l);
						} else {
							acts.add(j, NullConstant.v());
						}

					}
					if (this.returnvalue != null) {
						acts.add(this.returnvalue);
					} else {
						throw new RuntimeException("returnvalue is null!!!");
					}

					StaticInvokeExpr expr = Jimple.v().newStaticInvokeExpr(
							am.makeRef(), acts);
					// AfterReturning does not have a return type
					callsite = Jimple.v().newInvokeStmt(expr);

					// add CFG_Method call edges
					CHACallGraph.v().build(am);
				} else if (app.advice.getAdviceSpec() instanceof AfterThrowingAdvice) {
					// only applies if the placeholder has exceptional flow

					if (cfg.getExceptionalEntryNode() == null) {
						continue;
					} else {
						// Reached only when an exceptional entry exists; the last formal receives
						// the exception local held by that entry.
						List acts = new LinkedList();
						for (int j = 0; j < am.getParameterCount() - 1; j++) {
							Local l = (Local) this.formal_actual_map
									.get(new Integer(j));
							if (l != null)
								acts.add(j, l);
							else
								acts.add(j, NullConstant.v());

						}

						acts.add(cfg.getExceptionalEntryNode()
								.getExceptionalLocal());
						StaticInvokeExpr expr = Jimple.v().newStaticInvokeExpr(
								am.makeRef(), acts);
						callsite = Jimple.v().newInvokeStmt(expr);

						// add CFG_Method call edges
						CHACallGraph.v().build(am);
					}
				} else
					throw new RuntimeException("oops, advice "
							+ app.advice
							+ " is not currently supported!!");

				// generate call site
				// build CFG
				if (!(app.advice.getAdviceSpec() instanceof AfterThrowingAdvice))
					pre = createCallsiteforAdvice(cfg, app.advice, am, pre,
							callsite, dep_set, isdynamic, true);

				// An advice method that can throw forces exceptional entry and exit nodes on this
				// placeholder.
				AJIGExceptionalExitNode ee = ControlFlowGraph.v(am)
						.getExceptionalExitNode();
				// add the exceptional control flow edge if exists
				if (ee != null) {
					if (cfg.getExceptionalExitNode() == null) {
						RefType ex = Scene.v().getSootClass(
								"java.lang.Exception").getType();
						cfg.setExceptionalEntryNode(new AJIGIGExceptionalEntryNode());
						cfg.setExceptionalExitNode(new AJIGExceptionalExitNode(
								ex, ph));
						// also set the exceptionalPre if there's no such edge
						// yet for exception return
						exceptionalPre = cfg.getExceptionalEntryNode();
					}
					// Before and around advice return their exceptions into this placeholder's
					// exceptional entry; after and after-throwing advice instead get another call
					// on the exceptional chain, since they also run when the join point throws.
					if (!app.advice.getAdviceSpec().isAfter()) {
						AJIGReturnEdge er = new AJIGReturnEdge(ee, cfg
								.getExceptionalEntryNode());
						Set edges = cfg.getPredecessors(cfg
								.getExceptionalEntryNode());
						edges.add(er);
						edges = ControlFlowGraph.v(am).getSuccessors(ee);
						edges.add(er);
					} else if (app.advice.getAdviceSpec() instanceof AfterAdvice
							|| app.advice.getAdviceSpec() instanceof AfterThrowingAdvice) {
						// reinsert the exception return
						Stmt newcallsite = Jimple.v().newInvokeStmt(
								callsite.getInvokeExpr());
						// rebuild AJIGCallNode and multiplexed the exception
						// return node here
						exceptionalPre = createCallsiteforAdvice(cfg, app.advice,
								am, exceptionalPre, newcallsite, dep_set,
								isdynamic, true);
						
					}
				} else if (app.advice.getAdviceSpec() instanceof AfterThrowingAdvice)
					// the advice itself throws nothing: it runs on the exceptional flow alone
					exceptionalPre = createCallsiteforAdvice(cfg, app.advice,
							am, exceptionalPre, callsite, dep_set, isdynamic, true);
			} else { // app is a callsite advice application:
				// generate actual call for callsite advice
				pre = generateActualCallSite(cfg, pre);
				if (exceptionalPre == null)
					exceptionalPre = cfg.getExceptionalEntryNode();
			}
		}

		// A result local, however it arose, becomes a return statement at the end of the normal
		// chain.
		if (this.returnvalue != null) {
			AJIGCFGNode retNode = new AJIGCFGNode(Jimple.v().newReturnStmt(
					this.returnvalue));
			AJIGCFGEdge e = new AJIGCFGEdge(pre, retNode);
			cfg.registerEdge(pre, retNode, e);
			pre = retNode;
		}
		AJIGCFGEdge e = new AJIGCFGEdge(pre, cfg.getNormalExitNode());
		cfg.registerEdge(pre, cfg.getNormalExitNode(), e);
		// The exceptional chain is closed only if something started it.
		if (exceptionalPre != null) {
			e = new AJIGCFGEdge(exceptionalPre, cfg.getExceptionalExitNode());
			cfg.registerEdge(exceptionalPre, cfg.getExceptionalExitNode(), e);
		}
		// build decision nodes for managing advice control flow
		// but first add control flow edges
		AJIGCFGNode start = cfg.getEntryNode();

		// handle normal flow
		while (start != cfg.getNormalExitNode()) {
			// Walks the normal chain from the entry; the only decision nodes present at this point
			// come from dynamic advice.
			if (start instanceof AJIGPlaceholderDecisionNode) {
				AJIGCallNode n = ((AJIGPlaceholderDecisionNode) start)
						.getGuardedNode();
				// When a dynamic advice other than around does not match, the false edge skips
				// from its decision node to the node after its return node.
				if (n.getInvokeExpr().getMethod().getName().indexOf(
						"around$") == -1) {
					AJIGCFGNode nextCallorExit = getCallNodeforNextAdvice(n,
							cfg);
					AJIGDecisionEdge de = new AJIGDecisionEdge(start,
							nextCallorExit, false);
					cfg.registerEdge(start, nextCallorExit, de);
					start = nextCallorExit;
					continue;
				} else { // around advice, dispatch the proceed calls
					// When a dynamic around advice does not match, the join point must still
					// proceed, so a direct call to the deeper placeholder with this placeholder's
					// own args is added on the false edge.
					SootMethod ph_proceed = (SootMethod) this.level2ph
							.get(new Integer(currentLevel + 1));
					ControlFlowGraph cfg_proceed = ControlFlowGraph
							.v(ph_proceed);
					InvokeExpr proceed_expr = n.getInvokeExpr();

					List newArgs = new LinkedList();
					for (int p = 0; p < args.length; p++) {
						newArgs.add(args[p]);
					}

					StaticInvokeExpr expr = Jimple.v().newStaticInvokeExpr(
							ph_proceed.makeRef(), newArgs);
					Stmt stmt_proceed;
					if (ph_proceed.getReturnType() instanceof VoidType)
						stmt_proceed = Jimple.v().newInvokeStmt(expr);
					else {
						if (this.returnvalue == null)
							this.returnvalue = Jimple.v().newLocal(
									"return$Value", ph_proceed.getReturnType());
						stmt_proceed = Jimple.v().newAssignStmt(
								this.returnvalue, expr);
					}

					// The proceed call hangs off the decision node with a false label and gets the
					// same successors as the around call's return node.
					AJIGCFGNode next = createCallsiteforAdvice(cfg, null,
							ph_proceed, start, stmt_proceed, null, false, false);
					// chain ext edges the new Return Node
					Iterator it = cfg.getSuccessors(
							n.getPathEdge().getTgt()).iterator();
					while (it.hasNext()) {
						AJIGCFGEdge g = (AJIGCFGEdge) it.next();
						e = new AJIGCFGEdge(next, g.getTgt());
						cfg.registerEdge(next, g.getTgt(), e);
					}
					// The walk resumes at the around call's return node, not at the inserted
					// proceed call.
					start = n.getPathEdge().getTgt();
					// Exceptions from the deeper placeholder flow into this placeholder's
					// exceptional entry, created here if missing.
					if (cfg_proceed.getExceptionalExitNode() != null) {
						/*
						 * ++ construct exception return and exception entry
						 * header.
						 */
						if (cfg.getExceptionalExitNode() == null) {
							RefType ex = Scene.v().getSootClass(
									"java.lang.Exception").getType();
							cfg
									.setExceptionalEntryNode(new AJIGIGExceptionalEntryNode());
							cfg
									.setExceptionalExitNode(new AJIGExceptionalExitNode(
											ex, ph));
							/*
							 * also set the exceptionalPre if there's no such
							 * edge yet for exception return
							 */
							exceptionalPre = cfg.getExceptionalEntryNode();
						}

						AJIGReturnEdge ret = new AJIGReturnEdge(cfg_proceed
								.getExceptionalExitNode(), cfg
								.getExceptionalEntryNode());
						cfg.getPredecessors(cfg.getExceptionalEntryNode()).add(
								ret);
						cfg_proceed.getSuccessors(
								cfg_proceed.getExceptionalExitNode()).add(ret);
						// If nothing else was placed on the exceptional chain, the entry is linked
						// straight to the exit so thrown exceptions still leave the method.
						if (exceptionalPre == cfg.getExceptionalEntryNode()) {
							e = new AJIGCFGEdge(cfg.getExceptionalEntryNode(),
									cfg.getExceptionalExitNode());
							cfg.registerEdge(e.getSrc(), e.getTgt(), e);
						}
						/*
						 * --- end of construct exception return and exception
						 * entry header.
						 */
					}
				}
			} else {
				// Non-decision nodes advance along their first non-call successor; call edges lead
				// into other methods' graphs and are skipped.
				Set s = cfg.getSuccessors(start);
				Iterator i = s.iterator();
				while (i.hasNext()) {
					AJIGCFGEdge edge = (AJIGCFGEdge) i.next();
					if (!(edge instanceof AJIGCallEdge)) {
						start = edge.getTgt();
						break;
					}
				}
			}
		} // end normal flow walk

		// handle exceptional flow
		start = cfg.getExceptionalEntryNode();
		// Same decision-edge step for dynamic advice on the exceptional chain.
		if (start != null)
			while (start != cfg.getExceptionalExitNode()) {
				if (start instanceof AJIGPlaceholderDecisionNode) {
					AJIGCFGNode nextCallorExit = getCallNodeforNextAdvice(
							((AJIGPlaceholderDecisionNode) start)
									.getGuardedNode(), cfg);
					AJIGDecisionEdge de = new AJIGDecisionEdge(start,
							nextCallorExit, false);
					cfg.registerEdge(start, nextCallorExit, de);
					start = nextCallorExit;
					continue;
				} else {
					Set s = cfg.getSuccessors(start);
					Iterator i = s.iterator();
					while (i.hasNext()) {
						AJIGCFGEdge edge = (AJIGCFGEdge) i.next();
						if (!(edge instanceof AJIGCallEdge)) {
							start = edge.getTgt();
							break;
						}
					}
				}
			}

		// handle exceptional call flow
		start = cfg.getExceptionalEntryNode();
		// Third pass over the exceptional chain: a call whose callee can throw gets a return edge
		// from the callee's exceptional exit to the next node on this chain, so exceptions raised
		// while handling one exception continue along it.
		if (start != null)
			while (start != cfg.getExceptionalExitNode()) {
				if (start instanceof AJIGPlaceholderDecisionNode)
					start = ((AJIGPlaceholderDecisionNode) start)
							.getGuardedNode();
				if (start instanceof AJIGCallNode) {
					ControlFlowGraph adcfg = ControlFlowGraph.v(start.getStmt()
							.getInvokeExpr().getMethod());
					// Callees without an exceptional exit are passed over via their path edge to
					// the return node.
					if (adcfg.getExceptionalExitNode() != null) {
						AJIGCFGNode cnode = getCallNodeforNextAdvice(
								(AJIGCallNode) start, cfg);
						AJIGReturnEdge rr = new AJIGReturnEdge(adcfg
								.getExceptionalExitNode(), cnode);
						cfg.getPredecessors(cnode).add(rr);
						adcfg.getSuccessors(adcfg.getExceptionalExitNode())
								.add(rr);
						start = cnode;
						continue;
					}
					start = ((AJIGCallNode) start).getPathEdge().getTgt();
				} else if (start != cfg.getExceptionalExitNode()) {
					Set s = cfg.getSuccessors(start);
					Iterator i = s.iterator();
					while (i.hasNext()) {
						AJIGCFGEdge edge = (AJIGCFGEdge) i.next();
						if (!(edge instanceof AJIGCallEdge)) {
							start = edge.getTgt();
							break;
						}
					}
				}
			}
	}

	/*
	 * generate fake invocation values for unused arguments
	 */
	private Value makeFakeValue(Type t) {
		// Zero for any primitive type and null for reference types, used for global around
		// parameters that carry nothing here.
		Value v = null;
		if (t instanceof PrimType)
			v = IntConstant.v(0);
		else
			v = NullConstant.v();
		return v;
	}

	private AJIGCFGNode getCallNodeforNextAdvice(AJIGCallNode curr,
			ControlFlowGraph cfg) {
		// Takes the first successor of the call's return node, so with several successors the
		// set's iteration order decides; the return node must have a successor.
		AJIGReturnNode rnode = (AJIGReturnNode) curr.getPathEdge().getTgt();
		Iterator i = cfg.getSuccessors(rnode).iterator();
		// takes the first successor of the return node
		AJIGCFGEdge e = (AJIGCFGEdge) i.next();
		return e.getTgt();

	}

	/*
	 * build the callsite for normal advice as well as build an internal call
	 * edge for controlflow graph method
	 */
	private AJIGCFGNode createCallsiteforAdvice(ControlFlowGraph cfg,
			AbstractAdviceDecl decl, SootMethod am, AJIGCFGNode pre,
			Stmt callsite, Set dep_set, boolean isdynamic, boolean decision_label) {
		// Creates the call/return pair, optionally preceded by a placeholder decision node for
		// dynamic advice and an exceptional decision node for after-throwing advice, links it into
		// the callee's CFG and returns the return node as the new chain tail.
		AJIGCallNode beforeNode = new AJIGCallNode(callsite);
		AJIGReturnNode rNode = new AJIGReturnNode(callsite);
		AJIGPathEdge edge = new AJIGPathEdge(beforeNode, rNode);
		beforeNode.setPathEdge(edge);

		// The decision node records the dependent locals to propagate and becomes the predecessor
		// of the call.
		if (isdynamic) {
			AJIGPlaceholderDecisionNode decision = new AJIGPlaceholderDecisionNode(
					beforeNode);
			AJIGCFGEdge cedge = new AJIGCFGEdge(pre, decision);
			cfg.registerEdge(pre, decision, cedge);
			decision.addValuetoPropagation(dep_set);
			pre = decision;
		}
		// After-throwing advice gets a type test on its caught type against the exception local;
		// from a preceding placeholder decision node it is reached by a true edge.
		if (decl != null
				&& (decl.getAdviceSpec() instanceof AfterThrowingAdvice)) {
			/*
			 * add an exceptional decision node on the caught type in front of
			 * the after-throwing advice call
			 */
			RefType catchType = ((AfterThrowingAdvice) decl.getAdviceSpec())
					.getCatchType();

			Local exobj = cfg.getExceptionalEntryNode().getExceptionalLocal();
			AJIGExceptionalDecisionNode edn = new AJIGExceptionalDecisionNode(
					beforeNode, catchType, exobj);
			AJIGCFGEdge dedge1;
			if (pre instanceof AJIGPlaceholderDecisionNode)
				dedge1 = new AJIGDecisionEdge(pre, edn, true);
			else
				dedge1 = new AJIGCFGEdge(pre, edn);
			cfg.registerEdge(pre, edn, dedge1);
			pre = edn;
		}

		AJIGCFGEdge cedge;
		// decision_label is false only for the proceed call inserted on an around advice's
		// no-match branch.
		if (pre instanceof AJIGPlaceholderDecisionNode)
			cedge = new AJIGDecisionEdge(pre, beforeNode, decision_label);
		else
			cedge = new AJIGCFGEdge(pre, beforeNode);

		cfg.registerEdge(pre, beforeNode, cedge);
		pre = rNode;
		cfg.registerEdge(beforeNode, rNode, edge);

		// add to CFG_method Call edge
		AJIGMethodExitNode en = ControlFlowGraph.v(am).getNormalExitNode();
		// The return edge and call edge cross into the callee's graph, so they are added to both
		// graphs' edge sets directly.
		AJIGReturnEdge re = new AJIGReturnEdge(en, rNode);
		ControlFlowGraph.v(am).getSuccessors(en).add(re);
		cfg.getPredecessors(rNode).add(re);

		AJIGCallEdge ce = new AJIGCallEdge(beforeNode, ControlFlowGraph.v(am)
				.getEntryNode());
		cfg.getSuccessors(beforeNode).add(ce);
		ControlFlowGraph.v(am).getPredecessors(
				ControlFlowGraph.v(am).getEntryNode()).add(ce);

		// The call is also recorded in the CHA call graph with the call node as its site.
		CHACallGraph.v().addCallGraphEdge(cfg.getMethod(), am, beforeNode);

		return pre;
	}

	/*
	 * generate the call of the crosscut method inside the placeholder method
	 */

	private AJIGCFGNode generateActualCallSite(ControlFlowGraph ph_graph,
			AJIGCFGNode pre) {
		// Rebuilds the host invocation over the placeholder's parameter locals, keeping its invoke
		// kind, and registers the node as the crosscut call.
		InvokeExpr ie = this.host.getInvokeExpr();
		InvokeExpr newIE = null;
		SootMethod cm = ie.getMethod();
		// Static: arg0 .. argN-1 are the arguments in order. Instance: arg0 is the receiver and
		// arg1 onward are the arguments, matching the parameter layout chosen in
		// buildPlaceholderMethod.
		if (ie instanceof StaticInvokeExpr) {
			List args = new LinkedList();
			for (int i = 0; i < this.name2local.size(); i++) {
				args.add(i, this.name2local.get("arg" + i));
			}
			for (int i = 0; i < args.size(); i++)
				this.dpVars.add(args.get(i));
			newIE = Jimple.v().newStaticInvokeExpr(cm.makeRef(), args);
		} else {
			Local receiver = (Local) this.name2local.get("arg0");
			List args = new LinkedList();
			for (int i = 0; i < this.name2local.size() - 1; i++) {
				args.add(i, this.name2local.get("arg" + (i + 1)));
			}
			for (int i = 0; i < args.size(); i++)
				this.dpVars.add(args.get(i));
			this.dpVars.add(receiver);
			if (ie instanceof InterfaceInvokeExpr)
				newIE = Jimple.v().newInterfaceInvokeExpr(receiver, cm.makeRef(),
						args);
			else if (ie instanceof SpecialInvokeExpr)
				newIE = Jimple.v().newSpecialInvokeExpr(receiver, cm.makeRef(),
						args);
			else newIE = Jimple.v().newVirtualInvokeExpr(receiver, cm.makeRef(),
					args);
		}

		// A non-void host call assigns into returnvalue, creating it when no earlier step did.
		if (ie.getMethod().getReturnType() instanceof VoidType)
			this.crosscutCS = Jimple.v().newInvokeStmt(newIE);
		else {
			if (this.returnvalue == null)
				this.returnvalue = Jimple.v().newLocal("return$Value",
						ie.getMethod().getReturnType());
			this.crosscutCS = Jimple.v().newAssignStmt(this.returnvalue, newIE);
		}

		AJIGCallNode callnode = new AJIGCallNode(this.crosscutCS);
		this.crosscutcall = callnode;
		this.crosscutContainer = ph_graph.getMethod();
		
		AJIGReturnNode rnode = new AJIGReturnNode(this.crosscutCS);
		AJIGPathEdge pedge = new AJIGPathEdge(callnode, rnode);
		ph_graph.registerEdge(callnode, rnode, pedge);
		callnode.setPathEdge(pedge);

		// Call targets are wired before the incoming edge, and the return node is handed back as
		// the new tail of the normal chain.
		resolveCallandCreateNodes(newIE, ph_graph);

		AJIGCFGEdge e = new AJIGCFGEdge(pre, callnode);
		ph_graph.registerEdge(pre, callnode, e);
		return rnode;
	}

	/*
	 * register call edge to the target 's cfg
	 */
	private void resolveCallandCreateNodes(InvokeExpr expr,
			ControlFlowGraph src_graph) {
		// Each CHA target gets its CFG built and linked with call and return edges to the crosscut
		// call node.
		Set targets = CHACallGraph.v().lookupTargets(expr);
		SootMethod ph = src_graph.getMethod();
		Iterator ita = targets.iterator();
		while (ita.hasNext()) {
			SootMethod target = (SootMethod) ita.next();
			CHACallGraph.v().build(target);
			ControlFlowGraph tgt_graph = ControlFlowGraph.v(target);
			// The node is looked up by crosscutCS, so this works only for the rebuilt host call.
			AJIGCallNode callNode = (AJIGCallNode) src_graph
					.getNode(this.crosscutCS);
			CHACallGraph.v().addCallGraphEdge(ph, target, callNode);
			AJIGMethodEntryNode entry = tgt_graph.getEntryNode();
			AJIGCallEdge call_edge = new AJIGCallEdge(callNode, entry);
			Set edges = src_graph.getSuccessors(callNode);
			edges.add(call_edge);
			edges = tgt_graph.getPredecessors(entry);
			edges.add(call_edge);
			callNode.addCallEdge(call_edge);

			AJIGReturnNode rNode = (AJIGReturnNode) callNode.getPathEdge()
					.getTgt();
			AJIGMethodExitNode exitNode = tgt_graph.getNormalExitNode();
			AJIGReturnEdge r_edge = new AJIGReturnEdge(exitNode, rNode);
			edges = tgt_graph.getSuccessors(exitNode);
			edges.add(r_edge);
			edges = src_graph.getPredecessors(rNode);
			edges.add(r_edge);
			// A target that can throw gives the source graph an exceptional entry and exit typed
			// java.lang.Exception, if missing, and a return edge from the target's exceptional
			// exit into that entry.
			if (tgt_graph.getExceptionalExitNode() != null) {
				AJIGExceptionalExitNode exexit = tgt_graph
						.getExceptionalExitNode();
				AJIGIGExceptionalEntryNode exentry = src_graph
						.getExceptionalEntryNode();
				if (exentry == null) {
					exentry = new AJIGIGExceptionalEntryNode();
					src_graph.setExceptionalEntryNode(exentry);
					src_graph.setExceptionalExitNode(new AJIGExceptionalExitNode(
							Scene.v().getRefType("java.lang.Exception"),
							src_graph.getMethod()));
				}
				AJIGReturnEdge redge = new AJIGReturnEdge(exexit, src_graph
						.getExceptionalEntryNode());
				edges = tgt_graph.getSuccessors(exexit);
				edges.add(redge);
				edges = src_graph.getPredecessors(src_graph
						.getExceptionalEntryNode());
				edges.add(redge);
			}
		}
	}

	/**
	 * Returns true when the pointcut needs a runtime test and adds the locals that test depends on
	 * to s; formal_actual_map must already be filled.
	 */
	private boolean isDynamic(Set s, AdviceApplication app, Pointcut pc) {
		AbstractAdviceDecl ad = app.advice;
		if (pc instanceof DynamicValuePointcut) {
			// Each args() variable is looked up by its advice formal position; an unbound position
			// adds null to the set.
			if (pc instanceof Args) {
				List args = ((Args) pc).getArgs();
				for (int i = 0; i < args.size(); i++) {
					if (args.get(i) instanceof ArgVar) {
						AdviceFormal formal = (AdviceFormal) ad
								.getWeavingEnv().getWeavingVar(
										((ArgVar) args.get(i)).getVar());
						Local l = (Local) formal_actual_map.get(new Integer(
								formal.pos));
						s.add(l);
					}
				}
				return true;
			} else if (pc instanceof TargetAny) {
				// target() depends on the host call's receiver, so the host must be an instance
				// invoke here.
				s.add(((InstanceInvokeExpr) this.host.getInvokeExpr()).getBase());
			} else if (pc instanceof ThisAny) {
				// this() depends on the this-local of the method containing the shadow.
				s.add(app.shadowmatch.getContainer().getActiveBody().getThisLocal());
			}
			return true;
		} else if (pc instanceof CflowPointcut) {
			return true;
		} else if (pc instanceof If) {
			return true;
		} else if (pc instanceof NotPointcut) {
			return isDynamic(s, app, ((NotPointcut) pc).getPointcut());
		} else if (pc instanceof AndPointcut) {
			// Both sides are evaluated without short-circuiting so that dependent locals from both
			// are collected; the result is true if either side is dynamic.
			boolean left = isDynamic(s, app, ((AndPointcut) pc)
					.getLeftPointcut());
			boolean right = isDynamic(s, app, ((AndPointcut) pc)
					.getRightPointcut());
			if (!left && !right)
				return false;
			else
				return true;
		} else if (pc instanceof OrPointcut) {
			boolean left = isDynamic(s, app, ((OrPointcut) pc).getLeftPointcut());
			boolean right = isDynamic(s, app, ((OrPointcut) pc)
					.getRightPointcut());
			if (!left && !right)
				return false;
			else
				return true;

		}
		return false;
	}

	/**
	 * Walks the residue tree and, for each Bind of a host context value to an advice formal, maps
	 * the formal position to the placeholder local carrying that value. Example: for host o.m(a,
	 * b), binding b to formal 1 finds context2formal index 2 and stores 1 to arg2.
	 */
	private Map matchFormalActual(Map map, Residue residue) {
		if (residue instanceof Bind) {
			Bind bind = (Bind) residue;
			if (bind.value instanceof JimpleValue) {
				Value v = ((JimpleValue) bind.value).getSootValue();
				Integer in = (Integer) this.context2formal.get(v);
				// Bound values that are not host context values are ignored.
				if (in == null)
					return map;

				int index = in.intValue();
				Local l = (Local) this.name2local.get("arg" + index);
				// Only bindings to advice formals are recorded; other binding targets leave the
				// map unchanged.
				if (bind.variable instanceof AdviceFormal) {
					int pos = ((AdviceFormal) bind.variable).pos;
					map.put(new Integer(pos), l);
				}
			}
		} else if (residue instanceof AndResidue) {
			Residue s = ((AndResidue) residue).getLeftOpBox().getResidue();
			map = matchFormalActual(map, s);
			s = ((AndResidue) residue).getRightOpBox().getResidue();
			map = matchFormalActual(map, s);
		} else if (residue instanceof OrResidue) {
			Residue s = ((OrResidue) residue).getLeftOpBox().getResidue();
			map = matchFormalActual(map, s);
			s = ((OrResidue) residue).getRightOpBox().getResidue();
			map = matchFormalActual(map, s);
		} else if (residue instanceof NotResidue) {
			Residue s = ((NotResidue) residue).getOp();
			map = matchFormalActual(map, s);
		}
		return map;
	}

}

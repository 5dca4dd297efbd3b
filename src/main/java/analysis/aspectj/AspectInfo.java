/*
 * Indexes the advice applications that abc's weaver matched, by shadow statement and by containing
 * method, and builds one static "global" method for each around advice. A lazily created singleton
 * holds every map. build() must run before any getter, because it fills stmt2Advice and
 * method2Advice and then calls collectGlobalInfoforAround, which fills the around maps. The global
 * method's parameters are the advice's own parameters, then the argument types of each method it
 * crosscuts, then a trailing int. processBodyShadow is separate: it copies a method under a
 * "$internal" name and returns a statement that calls the copy.
 */
package analysis.aspectj;

import abc.weaving.aspectinfo.AdviceDecl;
import abc.weaving.aspectinfo.AroundAdvice;
import abc.weaving.aspectinfo.CflowSetup;
import abc.weaving.aspectinfo.GlobalAspectInfo;
import abc.weaving.matching.AdviceApplication;
import abc.weaving.matching.HandlerAdviceApplication;
import abc.weaving.matching.MethodAdviceList;
import abc.weaving.matching.NewStmtAdviceApplication;
import abc.weaving.matching.StmtAdviceApplication;

import analysis.aspectj.ajig.CHACallGraph;
import analysis.aspectj.ajig.ControlFlowGraph;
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

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class AspectInfo {

	/**
	 * Stays null when abc's Main is not running, and build() dereferences it, so build() needs abc
	 * set up first.
	 */
	private GlobalAspectInfo aspectInfo;

	private static AspectInfo instance = null;

	/**
	 * The first call creates the instance and reads abc state at that moment. Later calls return
	 * the same object, so all callers share the maps below.
	 */
	public static AspectInfo v() {
		if (instance == null) {
			instance = new AspectInfo();
		}
		return instance;
	}

	private AspectInfo() {
		if (abc.main.Main.v()!=null) 
			aspectInfo = abc.main.Main.v().getAbcExtension()
				.getGlobalAspectInfo();
		else
			aspectInfo = null;
	}

	/**
	 * Maps a shadow Stmt to a LinkedList of its AdviceApplications. Later applications go in at
	 * the front, so the list is in reverse order of discovery.
	 */
	private Map stmt2Advice = new HashMap();
	/**
	 * Maps a container SootMethod to its body, initialization and preinitialization applications,
	 * also newest first.
	 */
	private Map method2Advice = new HashMap();
	/**
	 * Keys are AdviceDecls. Values are HashSets, so an application added twice is kept once.
	 * around2globalAround maps each of these decls to its generated global method.
	 */
	private Map arounddecl2app = new HashMap(); // keep all shadows who
												// share the same advice
	private Map around2globalAround = new HashMap();
	/**
	 * AdviceDecl to a map from each crosscut SootMethod to its argument types. For instance
	 * methods the receiver's class type comes first.
	 */
	private Map addecl2argtypes = new HashMap();
	/**
	 * AdviceDecl to a map from each crosscut SootMethod to the index of its first argument in the
	 * global method's parameters.
	 */
	private Map addecl2pos = new HashMap();
	/**
	 * Filled only for around applications whose crosscut method could be resolved.
	 */
	private Map adapp2method = new HashMap();

	/**
	 * Visits every method of every application class. It skips non-concrete methods and files each
	 * non-CflowSetup application under its statement or its container method.
	 */
	public void build() {

		// method_counter also counts abstract and native methods. shadow_counter sums the list
		// sizes before CflowSetup applications are filtered out.
		int method_counter = 0;
		int shadow_counter = 0;

		for (Iterator classIt = Scene.v().getApplicationClasses().iterator(); classIt
				.hasNext();) {
			SootClass appClass = (SootClass) classIt.next();
			for (Iterator methodIt = appClass.getMethods().iterator(); methodIt
					.hasNext();) {

				method_counter++;
				SootMethod method = (SootMethod) methodIt.next();
				if (!method.isConcrete())
					continue;
				MethodAdviceList list = aspectInfo.getAdviceList(method);
				if (list.hasBodyAdvice() || list.hasInitializationAdvice()
						|| list.hasPreinitializationAdvice()
						|| list.hasStmtAdvice()) {

					shadow_counter += list.stmtAdvice.size()
							+ list.bodyAdvice.size()
							+ list.initializationAdvice.size()
							+ list.preinitializationAdvice.size();

					for (int p = 0; p < list.stmtAdvice.size(); p++) {
						AdviceApplication app = (AdviceApplication) list.stmtAdvice
								.get(p);
						// Applications whose advice is a CflowSetup are not indexed at all.
						if (app.advice instanceof CflowSetup)
							continue;
						// Each around application is recorded per decl, so
						// collectGlobalInfoforAround can later merge all the shadows of one
						// advice.
						if (app.advice.getAdviceSpec() instanceof AroundAdvice) {

							Set s = (Set) arounddecl2app.get(app.advice);
							if (s == null)
								s = new HashSet();
							s.add(app);
							arounddecl2app.put(app.advice, s);
						}
						// Only the three statement-based application kinds are expected here; any
						// other kind throws.
						Stmt stmt = null;
						if (app instanceof StmtAdviceApplication)
							stmt = ((StmtAdviceApplication) app).stmt;
						else if (app instanceof HandlerAdviceApplication)
							stmt = ((HandlerAdviceApplication) app).stmt;
						else if (app instanceof NewStmtAdviceApplication)
							stmt = ((NewStmtAdviceApplication) app).stmt;
						else
							throw new RuntimeException(
									"advice type does not match");
						List l;
						// Front insertion: if A then B match the same stmt, the stored list is [B,
						// A].
						if (stmt2Advice.containsKey(stmt)) {
							l = (List) stmt2Advice.get(stmt);
							l.add(0, app);
						} else {
							l = new LinkedList();
							l.add(app);
						}
						stmt2Advice.put(stmt, l);

					}

					// Body shadows have no single statement, so they are keyed by the method that
					// contains the shadow.
					for (int p = 0; p < list.bodyAdvice.size(); p++) {
						AdviceApplication app = (AdviceApplication) list.bodyAdvice
								.get(p);
						if (app.advice instanceof CflowSetup)
							continue;
						if (app.advice.getAdviceSpec() instanceof AroundAdvice) {

							Set s = (Set) arounddecl2app.get(app.advice);
							if (s == null)
								s = new HashSet();
							s.add(app);
							arounddecl2app.put(app.advice, s);
						}

						SootMethod m = app.shadowmatch.getContainer();
						List l = (List) method2Advice.get(m);
						if (l == null)
							l = new LinkedList();
						l.add(0, app);
						method2Advice.put(m, l);
					}

					// Initialization shadows are handled exactly like body shadows.
					for (int p = 0; p < list.initializationAdvice.size(); p++) {
						AdviceApplication app = (AdviceApplication) list.initializationAdvice
								.get(p);
						if (app.advice instanceof CflowSetup)
							continue;
						if (app.advice.getAdviceSpec() instanceof AroundAdvice) {

							Set s = (Set) arounddecl2app.get(app.advice);
							if (s == null)
								s = new HashSet();
							s.add(app);
							arounddecl2app.put(app.advice, s);
						}

						SootMethod m = app.shadowmatch.getContainer();
						List l = (List) method2Advice.get(m);
						if (l == null)
							l = new LinkedList();
						l.add(0, app);
						method2Advice.put(m, l);
					}

					// Preinitialization shadows are handled exactly like body shadows.
					for (int p = 0; p < list.preinitializationAdvice.size(); p++) {
						AdviceApplication app = (AdviceApplication) list.preinitializationAdvice
								.get(p);
						if (app.advice instanceof CflowSetup) {
							continue;
						}
						if (app.advice.getAdviceSpec() instanceof AroundAdvice) {
							Set s = (Set) arounddecl2app.get(app.advice);
							if (s == null)
								// create a new set
								s = new HashSet();
							s.add(app);
							arounddecl2app.put(app.advice, s);
						}

						SootMethod m = app.shadowmatch.getContainer();
						List l = (List) method2Advice.get(m);
						if (l == null)
							l = new LinkedList();
						l.add(0, app);
						method2Advice.put(m, l);
					}
				}
			}
		}
		System.out.println("Total Number of Methods: " + method_counter);
		System.out.println("Total Number of Shadows: " + shadow_counter);
		// This call must come last, because it reads arounddecl2app after every method has been
		// scanned.
		collectGlobalInfoforAround();

	}

	/**
	 * Throws for non-around advice. Returns null for an around application whose statement had no
	 * invoke.
	 */
	public SootMethod getCrosscutMethod(AdviceApplication app) {
		if (!(app.advice.getAdviceSpec() instanceof AroundAdvice))
			throw new RuntimeException(
					"We only SootMethod for AroundAdvice");
		return (SootMethod) adapp2method.get(app);
	}

	/**
	 * Needs the application's decl to have at least one resolved application; otherwise map is
	 * null and the lookup throws.
	 */
	public List getArgListforAround(AdviceApplication app) {
		Map map = (Map) addecl2argtypes.get(app.advice);
		SootMethod m = (SootMethod) adapp2method.get(app);
		return (List) map.get(m);
	}

	/**
	 * Example: with two declared advice parameters, the first crosscut method's arguments start at
	 * index 2.
	 */
	public int getStartPosinGlobalAround(AdviceApplication app) {
		Map map = (Map) addecl2pos.get(app.advice);
		SootMethod m = (SootMethod) adapp2method.get(app);
		Integer index = (Integer) map.get(m);
		return index.intValue();
	}

	public SootMethod getGlobalAround(AdviceDecl ad) {
		return (SootMethod) around2globalAround.get(ad);
	}

	/**
	 * Returns null when the statement has no indexed advice.
	 */
	public AdviceNestingTree getAdviceList(Stmt stmt) {

		AdviceNestingTree list = null;

		if (stmt2Advice.containsKey(stmt)) {
			List l = (List) stmt2Advice.get(stmt);
			list = new AdviceNestingTree(l, stmt);
		}
		return list;
	}

	public void removeMethodAdviceList(SootMethod method) {
		method2Advice.remove(method);
	}

	public void removeStmtAdviceList(Stmt st) {
		stmt2Advice.remove(st);
	}

	/**
	 * Replaces any list already stored for s.
	 */
	public void addStmtAdviceList(Stmt s, List l) {
		stmt2Advice.put(s, l);
	}

	/**
	 * The tree is built with a null statement because these shadows belong to the whole method.
	 */
	public AdviceNestingTree getAdviceList(SootMethod method) {
		AdviceNestingTree list = null;

		if (method2Advice.containsKey(method)) {
			List l = (List) method2Advice.get(method);
			list = new AdviceNestingTree(l, null);
		}

		return list;
	}

	/**
	 * The copy reuses m's active Body object rather than a clone. It is added to both m's class
	 * and newMethodSet. The returned statement is not inserted into any body.
	 */
	public Stmt processBodyShadow(SootMethod m, Set newMethodSet) {

		SootMethod newM = new SootMethod(m.getName() + "$internal",
				m.getParameterTypes(), m.getReturnType(),
				m.getModifiers() | Modifier.PUBLIC, m.getExceptions());
		newM.setActiveBody(m.getActiveBody());
		newM.setDeclaringClass(m.getDeclaringClass());
		newMethodSet.add(newM);
		m.getDeclaringClass().addMethod(newM);

		InvokeExpr invoke;
		// Static methods are called with a static invoke. Instance methods use a special invoke on
		// m's this local, passing m's parameter locals in order.
		if (m.isStatic()) {
			List args = new ArrayList(m.getParameterCount());
			for (int i = 0; i < m.getParameterCount(); i++) {
				Local l = m.getActiveBody().getParameterLocal(i);
				args.add(i, l);
			}
			invoke = Jimple.v().newStaticInvokeExpr(newM.makeRef(), args);
		} else {

			List args = new ArrayList(m.getParameterCount());
			for (int i = 0; i < m.getParameterCount(); i++) {
				Local l = m.getActiveBody().getParameterLocal(i);
				args.add(i, l);
			}
			Local _this = m.getActiveBody().getThisLocal();
			invoke = Jimple.v().newSpecialInvokeExpr(_this, newM.makeRef(),
					args);
		}
		if (m.getReturnType() instanceof VoidType) {
			return Jimple.v().newInvokeStmt(invoke);
		} else {
			// The "$return" local is not added to any Body here; the caller must add it.
			Local l = Jimple.v().newLocal("$return", m.getReturnType());
			return Jimple.v().newAssignStmt(l, invoke);
		}
	}

	/**
	 * For each around decl, it resolves every application to a crosscut method and records that
	 * method's argument types. It then lays out and creates the global method.
	 */
	private void collectGlobalInfoforAround() {

		for (Iterator declIt = arounddecl2app.keySet().iterator(); declIt
				.hasNext();) {

			AdviceDecl decl = (AdviceDecl) declIt.next();
			Set s = (Set) arounddecl2app.get(decl);
			for (Iterator appIt = s.iterator(); appIt.hasNext();) {

				// For statement shadows the crosscut method is the invoked one. For other shadows
				// it is the method containing the shadow.
				SootMethod methodSig = null;
				AdviceApplication app = (AdviceApplication) appIt.next();
				Stmt stmt = null;
				if (app instanceof StmtAdviceApplication)
					stmt = ((StmtAdviceApplication) app).stmt;
				else if (app instanceof HandlerAdviceApplication)
					stmt = ((HandlerAdviceApplication) app).stmt;
				else if (app instanceof NewStmtAdviceApplication)
					stmt = ((NewStmtAdviceApplication) app).stmt;
				else {
					methodSig = app.shadowmatch.getContainer();
				}
				if (methodSig == null) {
					// Statements without an invoke are skipped, so they get no entry in
					// adapp2method.
					if (!stmt.containsInvokeExpr())
						continue;
					else {
						methodSig = stmt.getInvokeExpr().getMethod();
					}
				} 
					List argtypes = new LinkedList(methodSig.getParameterTypes());
					if (!methodSig.isStatic())
						argtypes.add(0, methodSig.getDeclaringClass().getType());
					Map mp = (Map) addecl2argtypes.get(decl);
					if (mp == null)
						mp = new HashMap();
					// Only the first application seen for a method stores its types. Later
					// applications that crosscut the same method share that entry.
					if (!mp.containsKey(methodSig))
						mp.put(methodSig, argtypes);
					addecl2argtypes.put(decl, mp);
					adapp2method.put(app, methodSig);
			}

			List globalArgs = new LinkedList();
			SootMethod around = decl.getImpl().getSootMethod();
			int pos = around.getParameterCount();
			globalArgs.addAll(around.getParameterTypes());

			Map mp = (Map) addecl2argtypes.get(decl);
			if (mp == null) // no application of this advice is at a call
				mp = new HashMap();
			// Methods are laid out in HashMap iteration order. Example: two declared parameters,
			// instance C.m1(int) takes 2 and 3, static m2(String) takes 4, and the int goes at 5.
			for (Iterator methodIt = mp.keySet().iterator(); methodIt.hasNext();) {
				SootMethod m = (SootMethod) methodIt.next();
				List types = (List) mp.get(m);
				globalArgs.addAll(types);

				Map method2pos = (Map) addecl2pos.get(decl);
				if (method2pos == null)
					method2pos = new HashMap();
				method2pos.put(m, new Integer(pos));
				addecl2pos.put(decl, method2pos);
				pos += types.size();
			}
			// This trailing int is appended after all crosscut arguments.
			globalArgs.add(IntType.v());

			// UniqueID keeps the names of global methods distinct. Modifier.STATIC is added, which
			// is why the this identity is removed below.
			SootMethod aroundM = new SootMethod(around.getName() + "$global$"
					+ UniqueID.newIntID(), globalArgs, around.getReturnType(),
					around.getModifiers() | Modifier.STATIC, around
							.getExceptions());

			aroundM.setDeclaringClass(around.getDeclaringClass());

			around.getDeclaringClass().addMethod(aroundM);
			aroundM.setActiveBody((Body) around.getActiveBody().clone());

			Stmt thisRef = null;
			Stmt next = null;
			// Finds the ThisRef identity statement and the first non-identity statement, which
			// marks where the new parameter identities go.
			for (Iterator stmts = aroundM.getActiveBody().getUnits()
					.iterator(); stmts.hasNext();) {
				Stmt stmt = (Stmt) stmts.next();
				if (stmt instanceof IdentityStmt) {
					if (((IdentityStmt) stmt).getRightOp() instanceof ThisRef) {
						thisRef = stmt;
					}
				} else {
					next = stmt;
					break;
				}
			}
			aroundM.getActiveBody().getUnits().remove(thisRef);

			// Parameters past the declared ones get fresh locals. They are inserted in index order
			// before the first real statement.
			for (int p = around.getParameterTypes().size(); p < globalArgs
					.size(); p++) {
				Local l = Jimple.v().newLocal("arg" + p,
						(Type) globalArgs.get(p));
				aroundM.getActiveBody().getLocals().add(l);
				IdentityStmt is = Jimple.v().newIdentityStmt(l,
						Jimple.v().newParameterRef(l.getType(), p));
				aroundM.getActiveBody().getUnits().insertBefore(is, next);
			}
			ControlFlowGraph cfg = ControlFlowGraph.v(aroundM);
			around2globalAround.put(decl, aroundM);

			CHACallGraph.v().build(aroundM);
			System.out.println("==========Global Around Info=========");
			System.out.println("The number of args: " + globalArgs.size());
			System.out.println("The declared number of args: "
					+ around.getParameterCount());
			System.out.println("The number of applications: " + s.size());
			System.out.println("The number of CFGNodes for this advice: "
					+ cfg.nodes().size());

			System.out.println("The number of CFGedges for this advice: "
					+ cfg.edges().size());
			// Subtracting the added parameters removes the inserted identity statements from the
			// count. Example: 30 nodes, 6 args, 2 declared, 3 applications gives (30-6+2)*3 = 78.
			int size = (cfg.nodes().size() - globalArgs.size() + around
					.getParameterCount())
					* s.size();
			System.out.println("The number of CFGNodes without optimization: "
					+ size);
			System.out.println();
		}
	}
}

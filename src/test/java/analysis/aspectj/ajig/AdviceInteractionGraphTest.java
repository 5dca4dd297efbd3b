/*
 * Compiles a Shop class, a Stock interface and a Guard aspect whose advice covers around, before
 * with and without an if pointcut, after, after throwing, a this pointcut at a static call, and a
 * private call. It then builds the aspect info and the inter-module graph from Shop.main once, for
 * all tests. Each test finds the interaction graph at a given call by its callee's name and
 * inspects its crosscut call node, the control flow graph of a placeholder, or the global around
 * built from the first advice declaration. These checks cover how calls are rebuilt, where
 * decision nodes appear, and how proceed calls turn into selected calls to the next placeholder.
 */
package analysis.aspectj.ajig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import abc.weaving.aspectinfo.AdviceDecl;
import analysis.aspectj.AspectInfo;
import analysis.aspectj.Programs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.SootMethod;
import soot.jimple.IdentityStmt;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.ThisRef;

public class AdviceInteractionGraphTest {
    /**
     * The advice method compiled from Guard's first around; global() is compared against it.
     */
    private static SootMethod around;

    @BeforeClass
    public static void load() throws Exception {
        Programs.load("Stock.java", "public interface Stock { int count(); }\n",
                "Shop.java", "public class Shop implements Stock {\n"
                + "  public int count() { return stock; }\n"
                + "  int stock = 10;\n"
                + "  public int sell(int n) { stock = stock - n; return n; }\n"
                + "  public int lend(int n) { return n; }\n"
                + "  public void restock(int n) { stock = stock + n; }\n"
                + "  public int risky(int n) throws Exception { if (n < 0) throw new Exception(); return n; }\n"
                + "  static int tally(int n) { return n; }\n"
                + "  private int secret() { return 1; }\n"
                + "  public void audit() { tally(secret()); }\n"
                + "  public static void main(String[] a) throws Exception { Shop s = new Shop(); s.sell(2); s.lend(3); s.restock(4);"
                + " Stock t = s; t.count(); s.risky(1); s.audit(); }\n}\n",
                "Guard.aj", "public aspect Guard {\n"
                + "  int around(Shop s, int n): (call(int Shop.sell(int)) || call(int Shop.lend(int))) && target(s) && args(n) {\n"
                + "    if (n > 5) return 0;\n"
                + "    return proceed(s, n);\n  }\n"
                + "  before(int n): call(void Shop.restock(int)) && args(n) && if(n > 0) { }\n"
                + "  before(): call(void Shop.restock(int)) { }\n"
                + "  int around(): call(int Stock.count()) { return proceed() + 1; }\n"
                + "  after(): execution(int Shop.lend(int)) { }\n"
                + "  after() throwing (Exception e): call(int Shop.risky(int)) { }\n"
                + "  before(Shop s): call(int Shop.tally(int)) && this(s) { }\n"
                + "  before(): call(int Shop.secret()) { }\n}\n");
        // Looked up right after compilation; the aspect info must be built before the graph, which
        // starts from Shop.main.
        around = Programs.method("Guard", "around$1");
        AspectInfo.v().build();
        new AspectJInterModuleGraph().build(Programs.method("Shop", "main"));
    }

    /**
     * Returns the first interaction graph whose crosscut call invokes a method of that name, or
     * null if none does, in which case the calling test fails with a NullPointerException.
     */
    private static AdviceInteractionGraph graphAt(String callee) {
        for (Iterator it = CHACallGraph.v().getInteractionGraphIterator(); it.hasNext();) {
            AdviceInteractionGraph ig = (AdviceInteractionGraph) it.next();
            if (ig.getCrosscutCallNode().getInvokeExpr().getMethod().getName().equals(callee))
                return ig;
        }
        return null;
    }

    /**
     * Takes the first advice declaration; the parameter check below relies on it being the around
     * at sell and lend.
     */
    private static SootMethod global() {
        return AspectInfo.v().getGlobalAround((AdviceDecl) abc.main.Main.v().getAbcExtension()
                .getGlobalAspectInfo().getAdviceDecls().get(0));
    }

    @Test
    public void globalAroundTakesEveryShadowsArgumentsAndASelector() {
        SootMethod global = global();
        assertTrue(global.isStatic());
        assertEquals(around.getDeclaringClass(), global.getDeclaringClass());
        // around's (Shop, int), then sell's and lend's receiver and int, then the int selector
        assertEquals("[Shop, int, Shop, int, Shop, int, int]", global.getParameterTypes().toString());
        // A static method has no this, so no identity statement may bind a ThisRef.
        for (Iterator it = global.getActiveBody().getUnits().iterator(); it.hasNext();) {
            Object u = it.next();
            assertFalse(u instanceof IdentityStmt && ((IdentityStmt) u).getRightOp() instanceof ThisRef);
        }
        // Seven parameter locals, one for each of the seven parameter types listed above.
        assertEquals(7, global.getActiveBody().getParameterLocals().size());
    }

    @Test
    public void aroundAnInterfaceCallCallsItThroughTheInterfaceInItsPlaceholder() {
        // count is reached through the Stock variable t, so the rebuilt call must stay an
        // interface invoke.
        assertTrue(graphAt("count").getCrosscutCallNode().getInvokeExpr() instanceof InterfaceInvokeExpr);
    }

    @Test
    public void privateCallIsRebuiltAsASpecialInvoke() {
        // secret is private, so the rebuilt call must be a special invoke rather than a virtual
        // one.
        assertTrue(graphAt("secret").getCrosscutCallNode().getInvokeExpr() instanceof SpecialInvokeExpr);
    }

    @Test
    public void thisPointcutDependsOnTheCallersObjectEvenAtAStaticCall() {
        Set values = new HashSet();
        // Gathers the propagation sets of every decision node in the first placeholder at the
        // tally call.
        for (Iterator it = ControlFlowGraph.v(graphAt("tally").getPlaceholder(0)).nodes().iterator(); it.hasNext();) {
            Object n = it.next();
            if (n instanceof AJIGPlaceholderDecisionNode)
                values.addAll(((AJIGPlaceholderDecisionNode) n).getpropagationSet());
        }
        // tally is static and has no receiver, yet this(s) must depend on the caller's this, here
        // audit's this local.
        assertEquals(Collections.singleton(Programs.method("Shop", "audit").getActiveBody().getThisLocal()), values);
    }

    @Test
    public void afterThrowingWhoseBodyThrowsNothingIsOnTheExceptionalFlow() {
        // its catch type is Exception itself
        boolean advised = false, decided = false;
        // Both flags are needed: the after-throwing advice must be called inside the placeholder,
        // and an exceptional decision node must exist there.
        for (Iterator it = ControlFlowGraph.v(graphAt("risky").getPlaceholder(0)).nodes().iterator(); it.hasNext();) {
            Object n = it.next();
            advised |= n instanceof AJIGCallNode && ((AJIGCallNode) n).getInvokeExpr().getMethod().getName().equals("afterThrowing$6");
            decided |= n instanceof AJIGExceptionalDecisionNode;
        }
        assertTrue(advised);
        assertTrue(decided);
    }

    @Test
    public void advisedValueMethodsWrapperReturnsToItsExit() {
        // lend carries an after advice on its execution; its normal exit must still have incoming
        // edges.
        ControlFlowGraph cfg = ControlFlowGraph.v(Programs.method("Shop", "lend"));
        assertFalse(cfg.getPredecessors(cfg.getNormalExitNode()).isEmpty());
    }

    @Test
    public void dynamicPointcutGetsADecisionNodeAndStaticOneNone() {
        // restock has two before advices; only before$2, with its if(n > 0) test, may be guarded
        // by a decision node.
        ControlFlowGraph ph = ControlFlowGraph.v(graphAt("restock").getPlaceholder(0));
        Set guarded = new HashSet();
        for (Iterator it = ph.nodes().iterator(); it.hasNext();) {
            Object n = it.next();
            if (n instanceof AJIGPlaceholderDecisionNode)
                guarded.add(((AJIGPlaceholderDecisionNode) n).getGuardedNode().getInvokeExpr().getMethod().getName());
        }
        assertEquals("[before$2]", guarded.toString());
    }

    @Test
    public void proceedCallsBecomeSelectedCallsOfEachShadowsNextPlaceholder() {
        SootMethod global = global();
        Set selected = new HashSet();
        Set flags = new HashSet();
        // No target of the global around may still be a proceed$ method, since each proceed must
        // have been replaced.
        for (Iterator it = CHACallGraph.v().getTargets(global).iterator(); it.hasNext();)
            assertFalse(((SootMethod) it.next()).getName().startsWith("proceed$"));
        ControlFlowGraph cfg = ControlFlowGraph.v(global);
        // Proceed selection edges are found as predecessors of call nodes; each one records the
        // method called there and the edge's flag.
        for (Iterator it = cfg.nodes().iterator(); it.hasNext();) {
            Object n = it.next();
            for (Iterator e = cfg.getPredecessors((AJIGCFGNode) n).iterator(); e.hasNext();) {
                Object edge = e.next();
                if (edge instanceof AJIGProceedSelectionDecisionEdge) {
                    AJIGProceedSelectionDecisionEdge pe = (AJIGProceedSelectionDecisionEdge) edge;
                    selected.add(((AJIGCallNode) n).getInvokeExpr().getMethod());
                    flags.add(new Integer(pe.getFlag()));
                }
            }
        }
        // The selected calls must be exactly the second placeholder of sell and of lend, with one
        // distinct flag for each shadow.
        Set expected = new HashSet();
        expected.add(graphAt("sell").getPlaceholder(1));
        expected.add(graphAt("lend").getPlaceholder(1));
        assertEquals(expected, selected);
        assertEquals(2, flags.size());
        assertTrue(CHACallGraph.v().getTargets(global).containsAll(expected));
    }
}

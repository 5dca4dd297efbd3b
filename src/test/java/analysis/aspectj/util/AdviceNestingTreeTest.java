/*
 * Compiles a Shop class, an Outer aspect with around, before and after on sell, an Inner aspect
 * ranked below Outer by declare precedence, and a Maker aspect with an around on Shop's
 * constructor. It builds the aspect info and takes the advice nesting tree at main's call of sell
 * once for all tests. The tests check the printed nesting, the levels and children of the tree,
 * the rejection of an around that encloses a higher-ranked after, an empty tree without a call
 * site, and the global around for an advice whose shadow has no call.
 */
package analysis.aspectj.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import abc.main.Main;
import abc.weaving.aspectinfo.AdviceDecl;
import analysis.aspectj.AspectInfo;
import analysis.aspectj.Programs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Unit;
import soot.jimple.Stmt;

public class AdviceNestingTreeTest {
    private static AdviceNestingTree tree;
    private static Stmt call;

    @BeforeClass
    public static void load() throws Exception {
        // Five advice applications fall on the sell call: three from Outer and two from Inner.
        Programs.load("Shop.java", "public class Shop {\n"
                + "  public int sell(int n) { return n; }\n"
                + "  public static void main(String[] a) { new Shop().sell(2); }\n}\n",
                "Outer.aj", "public aspect Outer {\n"
                + "  declare precedence: Outer, Inner;\n"
                + "  pointcut selling(): call(int Shop.sell(int));\n"
                + "  int around(int n): selling() && args(n) { return proceed(n); }\n"
                + "  before(): selling() { }\n"
                + "  after(): selling() { }\n}\n",
                "Inner.aj", "public aspect Inner {\n"
                + "  before(): call(* Shop.sell(..)) { }\n"
                + "  after() returning (int r): call(* Shop.sell(..)) { }\n}\n",
                "Maker.aj", "public aspect Maker {\n"
                + "  Shop around(): call(Shop.new()) { return proceed(); }\n}\n");
        // The aspect info must be built before an advice list can be fetched; the last statement
        // in main that invokes sell becomes the call site.
        AspectInfo.v().build();
        for (Unit u : Programs.method("Shop", "main").getActiveBody().getUnits())
            if (((Stmt) u).containsInvokeExpr() && ((Stmt) u).getInvokeExpr().getMethod().getName().equals("sell"))
                call = (Stmt) u;
        tree = AspectInfo.v().getAdviceList(call);
    }

    @Test
    public void beforeAndAfterNestInsideTheAroundThatOutranksThem() {
        // Outer's after is declared after its around, so it outranks it and stays outside
        assertEquals("around$1 [before$2 before$1 sell afterReturning$2 ]after$3 ", tree.toString());
        // The tree is two levels deep, its first root is the around application, and that around
        // has four children.
        assertEquals(2, tree.getAdviceTreeLevel());
        assertEquals(tree.getRootAdvices().get(0), tree.getAroundAdviceApplication(0));
        assertEquals(4, tree.getChildren(tree.getAroundAdviceApplication(0)).size());
    }

    @Test
    public void afterThatOutranksTheEnclosingAroundIsAConflict() {
        // The advice list is copied before the failing construction, and its size is still checked
        // as five afterwards.
        List apps = new ArrayList(tree.getAdviceList());
        Object around = tree.getAroundAdviceApplication(0);
        Object after = tree.getRootAdvices().get(1);
        try {
            // Building a tree from just the around and the outranking after must throw with the
            // message "Precedence Conflict!".
            new AdviceNestingTree(new ArrayList(Arrays.asList(new Object[] { around, after })), call);
            fail("an around that encloses an after of higher precedence must be refused");
        } catch (RuntimeException e) {
            assertEquals("Precedence Conflict!", e.getMessage());
        }
        assertEquals(5, apps.size());
    }

    @Test
    public void treeWithoutACallSiteIsEmpty() {
        // An empty advice list with a null call site gives no roots and prints as an empty string.
        AdviceNestingTree empty = new AdviceNestingTree(new ArrayList(), null);
        assertEquals(0, empty.getRootAdvices().size());
        assertEquals("", empty.toString());
    }

    @Test
    public void aroundAtAShadowWithNoCallStillGetsItsGlobalAround() {
        // the around at new Shop() has no invoke in its statement, and is the only such advice
        AdviceDecl maker = null;
        // Keeps the advice declaration whose implementing method is declared in Maker; the last
        // match wins.
        for (Iterator it = Main.v().getAbcExtension().getGlobalAspectInfo().getAdviceDecls().iterator(); it.hasNext();) {
            AdviceDecl d = (AdviceDecl) it.next();
            if (d.getImpl().getSootMethod().getDeclaringClass().getName().equals("Maker"))
                maker = d;
        }
        assertNotNull(AspectInfo.v().getGlobalAround(maker));
    }
}

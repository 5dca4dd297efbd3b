/*
 * Compiles a Keep class whose methods return a parameter, pick between two parameters, and recurse
 * through both themselves and main, then runs the summary analysis from main once for all tests.
 * The tests read the per-method info through CFGInfo, checking the summary of same, where the
 * value in main's k comes from, which locals of pick are assigned once, and how the call graph
 * prints recursive cycles.
 */
package analysis.aspectj.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analysis.aspectj.Programs;
import analysis.aspectj.ajig.AspectJInterModuleGraph;
import analysis.aspectj.ajig.CHACallGraph;
import analysis.aspectj.summary.lattice.Lattice;

import java.util.Iterator;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Local;
import soot.SootMethod;
import soot.jimple.AssignStmt;
import soot.jimple.ReturnStmt;
import soot.jimple.Stmt;

public class SummaryAnalysisTest {
    private static SootMethod main;

    @BeforeClass
    public static void load() throws Exception {
        Programs.load("Keep.java", "public class Keep {\n"
                + "  static Object same(Object o) { return o; }\n"
                + "  static Object pick(Object a, Object b, boolean c) { Object x = a; if (c) x = b; return x; }\n"
                + "  static void again(int n) { if (n > 0) { again(n - 1); main(null); } }\n"
                + "  public static void main(String[] args) { Object k = same(\"k\"); pick(k, args, args == null); again(1); }\n}\n");
        main = Programs.method("Keep", "main");
        new SummaryAnalysis(new AspectJInterModuleGraph(), main).build();
    }

    @Test
    public void constantPassedWhereTheCalleeReturnsItsParameterComesFromNoFormal() {
        // The summary of same, which returns its argument, must print as "[0]".
        assertEquals("[0]", CFGInfo.v(Programs.method("Keep", "same")).getSF().toString());
        Local k = null;
        // k is found as the target of the last assignment from a call in main, which is k =
        // same("k"), since pick's result is not stored.
        for (Iterator it = main.getActiveBody().getUnits().iterator(); it.hasNext();) {
            Stmt s = (Stmt) it.next();
            if (s instanceof AssignStmt && s.containsInvokeExpr())
                k = (Local) ((AssignStmt) s).getLeftOp();
        }
        // The argument of same is a string constant, not a parameter of main, so k's sources must
        // include the lattice's BOTTOM.
        assertTrue(CFGInfo.v(main).getFromF(k).contains(Lattice.lattice().BOTTOM));
    }

    @Test
    public void localAssignedTwiceIsNotSingleAssigned() {
        SootMethod pick = Programs.method("Keep", "pick");
        Set single = CFGInfo.v(pick).getSingleAssignLocals();
        // a and b, the first two parameters of pick, are never reassigned.
        assertTrue(single.containsAll(pick.getActiveBody().getParameterLocals().subList(0, 2)));
        Object x = null;
        // x is taken from the return statement; it is assigned from a and then possibly from b.
        for (Iterator it = pick.getActiveBody().getUnits().iterator(); it.hasNext();) {
            Object s = it.next();
            if (s instanceof ReturnStmt)
                x = ((ReturnStmt) s).getOp();
        }
        assertFalse(single.contains(x));
    }

    @Test
    public void callGraphPrintsEachRecursiveCycleOnce() {
        // again calls itself and main, and main calls again, so each cycle must be cut off with
        // "[...]" where it repeats.
        String tree = CHACallGraph.v().toString();
        assertTrue(tree, tree.contains("again[ again[ [...] ]"));
        assertTrue(tree, tree.contains("main[ [...] ]"));
    }
}

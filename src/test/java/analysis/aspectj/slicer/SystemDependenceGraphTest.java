/*
 * Compiles a small program with an abstract Shape, two subclasses, and a Calc class whose main
 * makes a virtual call, a static call, a switch call and a branch assignment, then builds the
 * system dependence graph from main and a slicer over it, once for all tests. The helpers find
 * particular nodes of main's control flow graph by the shape of their statements. The tests check
 * call targets under class hierarchy analysis, control and data dependences, parameter flow
 * between actuals and formals, backward, forward and whole-program slices, and the formal-out and
 * switch dependences inside the callees.
 */
package analysis.aspectj.slicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analysis.aspectj.Programs;
import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AspectJInterModuleGraph;
import analysis.aspectj.ajig.CHACallGraph;
import analysis.aspectj.ajig.ControlFlowGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.SootMethod;
import soot.jimple.AddExpr;
import soot.jimple.AssignStmt;
import soot.jimple.IntConstant;
import soot.jimple.ReturnStmt;

public class SystemDependenceGraphTest {
    private static SootMethod main;
    /**
     * One slicer is shared by all tests; each slice call replaces what getSlice returns.
     */
    private static Slicer slicer;

    @BeforeClass
    public static void load() throws Exception {
        // In main, c is set to 5, then to b only when b > 10, and the sum c + s.hashCode() is
        // printed; grade assigns g in two switch arms.
        Programs.load("Shape.java", "public abstract class Shape { public abstract int area(int k); }\n",
                "Square.java", "public class Square extends Shape { int side = 2;\n"
                + "  public int area(int k) { return side * side * k; } }\n",
                "Circle.java", "public class Circle extends Shape { int r = 3;\n"
                + "  public int area(int k) { return 3 * r * r; } }\n",
                "Calc.java", "public class Calc {\n"
                + "  public static int twice(int x) { return x + x; }\n"
                + "  static int grade(int x) { int g; switch (x) { case 1: g = 5; break; default: g = 9; } return g; }\n"
                + "  public static void main(String[] args) {\n"
                + "    Shape s = args.length > 0 ? new Square() : new Circle();\n"
                + "    int k = args.length;\n"
                + "    grade(k);\n"
                + "    int a = s.area(k);\n"
                + "    int b = twice(a);\n"
                + "    int c = 5;\n"
                + "    if (b > 10) c = b;\n"
                + "    System.out.println(c + s.hashCode());\n  }\n}\n");
        main = Programs.method("Calc", "main");
        // The graph is built once for main and the slicer wraps it; every test reads this shared
        // state.
        SystemDependenceGraph sdg = new SystemDependenceGraph(new AspectJInterModuleGraph(), main);
        sdg.build();
        slicer = new Slicer(sdg);
    }

    /** The node of main's c = 5 (c is true) or c = b (c is false). */
    private static AJIGCFGNode assignToC(boolean constant) {
        // The first loop keeps the last node whose statement assigns an int constant, taken to be
        // c = 5.
        AJIGCFGNode five = null, local = null;
        for (Iterator it = ControlFlowGraph.v(main).nodes().iterator(); it.hasNext();) {
            AJIGCFGNode n = (AJIGCFGNode) it.next();
            if (n.getStmt() instanceof AssignStmt && ((AssignStmt) n.getStmt()).getRightOp() instanceof IntConstant)
                five = n;
        }
        // The second loop finds another assignment to that same local object, c = b; local stays
        // null if there is none.
        for (Iterator it = ControlFlowGraph.v(main).nodes().iterator(); it.hasNext();) {
            AJIGCFGNode n = (AJIGCFGNode) it.next();
            if (n != five && n.getStmt() instanceof AssignStmt
                    && ((AssignStmt) n.getStmt()).getLeftOp() == ((AssignStmt) five.getStmt()).getLeftOp())
                local = n;
        }
        return constant ? five : local;
    }

    /** The node of main's c + s.hashCode(). */
    private static AJIGCFGNode use() {
        // Matches the addition whose used values mention c's name as text; the last such node
        // wins.
        AJIGCFGNode use = null;
        for (Iterator it = ControlFlowGraph.v(main).nodes().iterator(); it.hasNext();) {
            AJIGCFGNode n = (AJIGCFGNode) it.next();
            if (n.getStmt() instanceof AssignStmt && ((AssignStmt) n.getStmt()).getRightOp() instanceof AddExpr
                    && n.getStmt().getUseBoxes().toString().contains(((AssignStmt) assignToC(true).getStmt()).getLeftOp().toString()))
                use = n;
        }
        return use;
    }

    /**
     * Returns the first call node in main for that method name and fails the test if there is
     * none.
     */
    private static AJIGCallNode call(String name) {
        for (Iterator it = ControlFlowGraph.v(main).nodes().iterator(); it.hasNext();) {
            Object n = it.next();
            if (n instanceof AJIGCallNode && ((AJIGCallNode) n).getInvokeExpr().getMethod().getName().equals(name))
                return (AJIGCallNode) n;
        }
        throw new AssertionError("no call of " + name);
    }

    /**
     * Sources are returned as strings, so control sources can be compared with "[ph_decision]" and
     * node texts; targets keeps the nodes.
     */
    private static Set sources(Set edges) {
        Set s = new HashSet();
        for (Iterator it = edges.iterator(); it.hasNext();)
            s.add(((SDGEdge) it.next()).getSrc().toString());
        return s;
    }

    private static Set targets(Set edges) {
        Set s = new HashSet();
        for (Iterator it = edges.iterator(); it.hasNext();)
            s.add(((SDGEdge) it.next()).getTgt());
        return s;
    }

    @Test
    public void virtualCallDispatchesToEachConcreteSubclassAndLeavesLibraryOut() {
        // area has two targets, the concrete Square and Circle methods, not the abstract Shape
        // one.
        Set area = new HashSet();
        for (Iterator it = CHACallGraph.v().getTargets(main, call("area")).iterator(); it.hasNext();)
            area.add(((SootMethod) it.next()).getSignature());
        assertEquals(2, area.size());
        assertTrue(area.contains("<Square: int area(int)>") && area.contains("<Circle: int area(int)>"));
        // Library methods such as hashCode and println get no targets, and every target of main
        // belongs to an application class.
        assertTrue(CHACallGraph.v().getTargets(main, call("hashCode")).isEmpty());
        assertTrue(CHACallGraph.v().getTargets(main, call("println")).isEmpty());
        for (Iterator it = CHACallGraph.v().getTargets(main).iterator(); it.hasNext();)
            assertTrue(((SootMethod) it.next()).getDeclaringClass().isApplicationClass());
    }

    @Test
    public void branchGivesControlDependenceAndBothDefinitionsReachTheUse() {
        MethodDependenceGraph mdg = MethodDependenceGraph.v(main);
        AJIGCFGNode assign = assignToC(false);
        // c = b sits under if (b > 10), so its only control source is the decision node.
        Set control = sources(mdg.getControlDependentPredecessors(assign));
        assertEquals("[ph_decision]", control.toString());
        AJIGCFGNode use = use();
        // Both c = 5 and c = b reach the use, since either may be the last definition on a path.
        Set data = sources(mdg.getDataDependentPredecessors(use));
        assertTrue(data.toString(), data.contains(assignToC(true).toString()) && data.contains(assignToC(false).toString()));
        // c = 5 runs on every path, so the decision node must not be among its control sources.
        assertFalse(sources(mdg.getControlDependentPredecessors(assignToC(true))).contains("ph_decision"));
    }

    @Test
    public void actualsFlowToTheCalleesFormalsAndTheResultBack() {
        MethodDependenceGraph mdg = MethodDependenceGraph.v(main);
        SootMethod twice = Programs.method("Calc", "twice");
        MethodDependenceGraph callee = MethodDependenceGraph.v(twice);
        // twice is static with one argument: one actual-in, which flows to its first formal-in.
        List in = mdg.getActualsIn(call("twice"));
        assertEquals(1, in.size());
        assertEquals(callee.getFormalIn().get(0), targets(mdg.getParameterFlowSuccessors((AJIGCFGNode) in.get(0))).iterator().next());
        List out = mdg.getActualsOut(call("twice"));
        List formalsOut = callee.getFormalOut();
        // The last formal-out of twice flows to the last actual-out at the call.
        assertTrue(targets(callee.getParameterFlowSuccessors((AJIGCFGNode) formalsOut.get(formalsOut.size() - 1)))
                .contains(out.get(out.size() - 1)));
        // an instance call: the receiver goes to this, k to the first parameter
        SootMethod square = soot.Scene.v().getSootClass("Square").getMethodByName("area");
        // area is an instance call, so there are two actuals-in: the receiver and k.
        List areaIn = mdg.getActualsIn(call("area"));
        assertEquals(2, areaIn.size());
        List formals = MethodDependenceGraph.v(square).getFormalIn();
        assertTrue(targets(mdg.getParameterFlowSuccessors((AJIGCFGNode) areaIn.get(0))).contains(formals.get(0)));
        assertTrue(targets(mdg.getParameterFlowSuccessors((AJIGCFGNode) areaIn.get(1))).contains(formals.get(1)));
    }

    @Test
    public void backwardSliceHoldsWhatTheNodeDependsOnForwardWhatDependsOnIt() {
        // The backward slice of c = b holds the call to twice, which produced b, but not c = 5, on
        // which c = b does not depend.
        slicer.slice(Slicer.BACKWARD_SLICING, assignToC(false), main);
        // Copied into its own set before the slicer is run again.
        Set backward = new HashSet(slicer.getSlice());
        assertTrue(backward.contains(call("twice")));
        assertFalse(backward.contains(assignToC(true)));
        // The forward slice of c = 5 reaches the use and the println argument that carries the
        // sum.
        slicer.slice(Slicer.FORWARD_SLICING, assignToC(true), main);
        Set forward = new HashSet(slicer.getSlice());
        assertTrue(forward.contains(use()));
        List printed = MethodDependenceGraph.v(main).getActualsIn(call("println"));
        // println's second actual-in is the sum; its first, the receiver, does not depend on c.
        assertEquals(((AssignStmt) use().getStmt()).getLeftOp(), ((ActualInNode) printed.get(1)).getValue());
        assertTrue(forward.contains(printed.get(1)));
        assertFalse(forward.contains(printed.get(0)));
        // Neither twice nor c = b depends on c = 5, so both stay out of the forward slice.
        assertFalse(forward.contains(call("twice")));
        assertFalse(forward.contains(assignToC(false)));
        // The whole-program slice of c = 5 must also reach the use.
        slicer.slice(Slicer.WHOLE_PROGRAM_SLICING, assignToC(true), main);
        assertTrue(slicer.getSlice().contains(use()));
    }

    @Test
    public void formalOutDependsOnWhatTheMethodReturns() {
        MethodDependenceGraph twice = MethodDependenceGraph.v(Programs.method("Calc", "twice"));
        List out = twice.getFormalOut();
        // The last formal-out of twice has one data source, its return statement.
        Set data = twice.getDataDependentPredecessors((AJIGCFGNode) out.get(out.size() - 1));
        assertEquals(1, data.size());
        assertTrue(((SDGEdge) data.iterator().next()).getSrc().getStmt() instanceof ReturnStmt);
    }

    @Test
    public void switchCasesDependOnTheSwitch() {
        // Each int-constant assignment in grade, g = 5 and g = 9, must have the decision node as
        // its only control source; the count makes sure both were found.
        SootMethod grade = Programs.method("Calc", "grade");
        int cases = 0;
        for (Iterator it = ControlFlowGraph.v(grade).nodes().iterator(); it.hasNext();) {
            AJIGCFGNode n = (AJIGCFGNode) it.next();
            if (n.getStmt() instanceof AssignStmt && ((AssignStmt) n.getStmt()).getRightOp() instanceof IntConstant) {
                assertEquals("[ph_decision]", sources(MethodDependenceGraph.v(grade).getControlDependentPredecessors(n)).toString());
                cases++;
            }
        }
        assertEquals(2, cases);
    }
}

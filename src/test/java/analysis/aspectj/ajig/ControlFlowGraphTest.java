/*
 * Compiles a Guarded class with a method that throws, one that cannot, and one that catches the
 * exception of the first. It checks where the control flow graph puts exceptional exits and
 * entries, and how the JIG builder links a call node to the callee's entry, normal exit and
 * exceptional exit. find and handler locate nodes inside a method's graph, and sources turns a set
 * of edges into the set of their source nodes for comparison.
 */
package analysis.aspectj.ajig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analysis.aspectj.Programs;
import analysis.aspectj.jig.JIGBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.SootMethod;
import soot.jimple.Stmt;
import soot.jimple.ThrowStmt;

public class ControlFlowGraphTest {
    private static SootMethod check;
    private static SootMethod safe;

    @BeforeClass
    public static void load() throws Exception {
        // check throws on a negative argument, plain cannot throw, and safe calls check inside a
        // try with one catch.
        Programs.load("Guarded.java", "public class Guarded {\n"
                + "  static int check(int n) throws Exception { if (n < 0) throw new Exception(\"negative\"); return n; }\n"
                + "  static int plain(int n) { return n + 1; }\n"
                + "  static int safe(int n) { try { return check(n); } catch (Exception e) { return 0; } }\n}\n");
        check = Programs.method("Guarded", "check");
        safe = Programs.method("Guarded", "safe");
    }

    /**
     * ThrowStmt is a statement type rather than a node class, so it is matched against each node's
     * statement; any other kind is matched against the node itself. Returns the first match in
     * node order, or null.
     */
    private static AJIGCFGNode find(ControlFlowGraph cfg, Class kind) {
        for (Iterator it = cfg.nodes().iterator(); it.hasNext();) {
            AJIGCFGNode n = (AJIGCFGNode) it.next();
            Stmt s = n.getStmt();
            if (kind == ThrowStmt.class ? s instanceof ThrowStmt
                    : kind.isInstance(n))
                return n;
        }
        return null;
    }

    private static AJIGCFGNode handler(ControlFlowGraph cfg) {
        // Uses the first trap of the body; safe has exactly one.
        return cfg.getNode((Stmt) cfg.getMethod().getActiveBody().getTraps().getFirst().getHandlerUnit());
    }

    private static Set sources(Set edges) {
        Set s = new HashSet();
        for (Iterator it = edges.iterator(); it.hasNext();)
            s.add(((AJIGCFGEdge) it.next()).getSrc());
        return s;
    }

    @Test
    public void throwingMethodHasAnExceptionalExitAfterItsThrow() {
        ControlFlowGraph cfg = ControlFlowGraph.v(check);
        assertNotNull(cfg.getExceptionalExitNode());
        assertTrue(sources(cfg.getPredecessors(cfg.getExceptionalExitNode())).contains(find(cfg, ThrowStmt.class)));
        // plain has no throw and no call, so its graph has no exceptional exit node at all.
        assertNull(ControlFlowGraph.v(Programs.method("Guarded", "plain")).getExceptionalExitNode());
    }

    @Test
    public void trapHandlerIsEnteredFromAnExceptionalEntry() {
        ControlFlowGraph cfg = ControlFlowGraph.v(safe);
        AJIGCFGNode handler = handler(cfg);
        assertNotNull(handler);
        Set from = sources(cfg.getPredecessors(handler));
        // The handler must be entered only from the exceptional entry node, not from the
        // statements of the try block.
        assertEquals(1, from.size());
        assertSame(cfg.getExceptionalEntryNode(), from.iterator().next());
    }

    @Test
    public void jigCallLinksTheCalleesEntryExitAndExceptionalExitToTheHandler() {
        ControlFlowGraph caller = ControlFlowGraph.v(safe);
        ControlFlowGraph callee = ControlFlowGraph.v(check);
        AJIGCallNode call = (AJIGCallNode) find(caller, AJIGCallNode.class);
        // Adds the edges for safe's call of check; the assertions below read them back from both
        // graphs.
        JIGBuilder.v().addCallandReturnEdges(safe, check, call, call.getStmt());
        AJIGCallEdge ce = (AJIGCallEdge) call.getCallEdges().iterator().next();
        assertEquals(callee.getEntryNode(), ce.getTgt());
        assertTrue(callee.getPredecessors(callee.getEntryNode()).contains(ce));
        // The callee's normal exit must lead to the node after the call, the target of the call's
        // path edge.
        assertTrue(sources(caller.getPredecessors(call.getPathEdge().getTgt())).contains(callee.getNormalExitNode()));
        // The callee's exceptional exit must lead to the caller's catch handler.
        assertTrue(sources(caller.getPredecessors(handler(caller))).contains(callee.getExceptionalExitNode()));
    }
}

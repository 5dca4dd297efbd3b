/*
 * Links per-method control flow graphs into one interprocedural graph by walking Soot's call graph
 * breadth-first from a main method. For each explicit call into an application class, build calls
 * addCallandReturnEdges. That method links the caller's call node to the callee's entry, links the
 * callee's normal exit to the call's return node, and links the callee's exceptional exit to the
 * handlers of traps around the call and to the caller's exceptional exit. getSurroundingTraps
 * finds those traps.
 */
package analysis.aspectj.jig;

import analysis.aspectj.ajig.AJIGCallEdge;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AJIGExceptionalExitNode;
import analysis.aspectj.ajig.AJIGMethodEntryNode;
import analysis.aspectj.ajig.AJIGMethodExitNode;
import analysis.aspectj.ajig.AJIGReturnEdge;
import analysis.aspectj.ajig.AJIGReturnNode;
import analysis.aspectj.ajig.ControlFlowGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import soot.Body;
import soot.Scene;
import soot.SootMethod;
import soot.Trap;
import soot.jimple.Stmt;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

public class JIGBuilder {
    /**
     * Created on first use by v(); the builder holds no other fields, so all graph state lives in
     * the ControlFlowGraph objects.
     */
    private static JIGBuilder instance;

    public static JIGBuilder v() {
        if (instance == null) {
            instance = new JIGBuilder();
        }
        return instance;
    }

    private JIGBuilder() {
    }

    public void build(SootMethod main) {
        CallGraph cg = Scene.v().getCallGraph();
        List worklist = new LinkedList();
        worklist.add(main);
        // Records each callee once it is queued, so each callee's outgoing call edges are walked
        // at most once.
        Set visited = new HashSet();
        while (worklist.size() > 0) {
            SootMethod sm = (SootMethod) worklist.get(0);
            // Taking from the front and appending at the back gives first-in, first-out,
            // breadth-first order.
            worklist.remove(0);
            ControlFlowGraph cfg = ControlFlowGraph.v(sm);
            Iterator ita = cg.edgesOutOf(sm);
            while (ita.hasNext()) {
                Edge e = (Edge) ita.next();
                SootMethod tgt = e.tgt();
                if (!e.isExplicit() || !tgt.getDeclaringClass().isApplicationClass()) continue; // program calls only
                // Runs for every call site, even when the target was already visited, because each
                // call site needs its own edges; the node at the call statement is cast to a call
                // node.
                addCallandReturnEdges(sm, tgt, (AJIGCallNode) cfg.getNode(e.srcStmt()), e.srcStmt());
                // Only concrete, non-native methods have bodies whose calls can be walked.
                if (!visited.contains(tgt) && tgt.isConcrete() && !tgt.isNative()) {
                    visited.add(tgt);
                    worklist.add(tgt);
                }
            }
        }
    }

    public void addCallandReturnEdges(SootMethod sourceMethod, SootMethod target, AJIGCallNode callNode, Stmt s) {
        ControlFlowGraph src_graph = ControlFlowGraph.v(sourceMethod);
        ControlFlowGraph tgt_graph = ControlFlowGraph.v(target);
        AJIGMethodEntryNode entry = tgt_graph.getEntryNode();
        AJIGCallEdge call_edge = new AJIGCallEdge(callNode, entry);
        // Edges are added to the sets returned by the graphs, once as a successor of the source
        // and once as a predecessor of the target, so the graph can be walked in both directions.
        Set edges = src_graph.getSuccessors(callNode);
        edges.add(call_edge);
        edges = tgt_graph.getPredecessors(entry);
        edges.add(call_edge);
        callNode.addCallEdge(call_edge);
        // The return node is the target of the call node's path edge, the intraprocedural edge
        // from the call to the point after it.
        AJIGReturnNode rNode = (AJIGReturnNode) (callNode.getPathEdge().getTgt());
        AJIGMethodExitNode exitNode = tgt_graph.getNormalExitNode();
        AJIGReturnEdge r_edge = new AJIGReturnEdge(exitNode, rNode);
        edges = tgt_graph.getSuccessors(exitNode);
        edges.add(r_edge);
        edges = src_graph.getPredecessors(rNode);
        edges.add(r_edge);
        if (tgt_graph.getExceptionalExitNode() != null) {
            AJIGExceptionalExitNode exexit = tgt_graph.getExceptionalExitNode();
            // Exception types are not compared, so every trap that covers the call gets an edge
            // from the callee's exceptional exit to its handler.
            Set traps = getSurroundingTraps(sourceMethod.getActiveBody(), s);
            for (Iterator tps = traps.iterator(); tps.hasNext();) {
                Trap trap = (Trap) tps.next();
                Stmt handler = (Stmt) trap.getHandlerUnit();
                AJIGReturnEdge redge = new AJIGReturnEdge(exexit, src_graph.getNode(handler));
                edges = tgt_graph.getSuccessors(exexit);
                edges.add(redge);
                edges = src_graph.getPredecessors(src_graph.getNode(handler));
                edges.add(redge);
            }
            // An exception may also escape the caller, so an edge goes on to the caller's
            // exceptional exit when it has one.
            if (src_graph.getExceptionalExitNode() != null) {
                AJIGReturnEdge redge = new AJIGReturnEdge(exexit, src_graph.getExceptionalExitNode());
                edges = tgt_graph.getSuccessors(exexit);
                edges.add(redge);
                edges = src_graph.getPredecessors(src_graph.getExceptionalExitNode());
                edges.add(redge);
            }
        }
    }

    public Set getSurroundingTraps(Body body, Stmt s) {
        Set traps = new HashSet();
        for (Iterator i = body.getTraps().iterator(); i.hasNext();) {
            Trap trap = (Trap) i.next();
            Stmt start = (Stmt) trap.getBeginUnit();
            Stmt end = (Stmt) trap.getEndUnit(); //endunit is not included
            // Keeps traps whose begin unit comes before s and whose end unit comes after s in the
            // body's unit chain.
            if (body.getUnits().follows(s, start) && body.getUnits().follows(end, s))
                traps.add(trap);
        }
        return traps;
    }
}

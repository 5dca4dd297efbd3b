/*
 * Node for a statement that holds a method invocation. It caches the InvokeExpr and prints as
 * call_ plus the callee's name. It also records the call edges leaving it, one path edge and any
 * placeholder decision nodes tied to it.
 */
package analysis.aspectj.ajig;

import java.util.HashSet;
import java.util.Set;

import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

@SuppressWarnings("unchecked") public class AJIGCallNode extends AJIGCFGNode {

	private InvokeExpr expr;
	/**
	 * Stays null until the first addDecisionNode call, so getDecisionNodes returns null rather
	 * than an empty set for a node with none.
	 */
	private Set decisionNodes;

	//call_edges contains AJIGCallEdge object
	private Set call_edges;
	//path_edge contains at most one outgoing AJIGPathEdge
	private AJIGPathEdge path_edge;

	public AJIGCallNode(Stmt node)
	{
		super(node);
		call_edges = new HashSet();
		// super has already run, so the node counter has risen even when this check throws.
		if(!node.containsInvokeExpr()){
			throw new RuntimeException(node+" is not a call node!!");
		}
		this.expr = node.getInvokeExpr();
		
	}

	public void setNode(Stmt node)
	{
		this.node = node;
		this.expr = node.getInvokeExpr();
	}
	public void addCallEdge(AJIGCallEdge edge)
	{
		call_edges.add(edge);
	}

	public void setPathEdge(AJIGPathEdge edge)
	{
		path_edge = edge;
	}

	public AJIGPathEdge getPathEdge()
	{
		return path_edge;
	}
	
	public Set getCallEdges()
	{
		return call_edges;
	}

	public String toString()
	{
		return "call_"+expr.getMethod().getName();
	}

	public InvokeExpr getInvokeExpr()
	{
		return expr;
	}
	
	public Set getDecisionNodes()
	{
		return decisionNodes;
	}
	
	public void addDecisionNode(AJIGPlaceholderDecisionNode n)
	{
		if(decisionNodes == null)
			decisionNodes = new HashSet();
		decisionNodes.add(n);
	}
}

/*
 * Node for an invoking statement, like a call node but with no edges attached; it prints as
 * return_ plus the callee's name.
 */
package analysis.aspectj.ajig;

import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

/**
 * @stereotype return node
 */
public class AJIGReturnNode extends AJIGCFGNode {

	private InvokeExpr expr;
	public AJIGReturnNode(Stmt node)
	{
		super(node);
		// As in AJIGCallNode, the node counter has already risen when this throws.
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
	
	public InvokeExpr getInvokeExpr()
	{
		return expr;
	}
	public String toString()
	{
		return "return_"+expr.getMethod().getName();
	}
}

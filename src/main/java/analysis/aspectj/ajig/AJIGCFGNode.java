/*
 * Graph node wrapping one Jimple statement; nodes built by the no-argument constructor hold none
 * and print as an empty string.
 */
package analysis.aspectj.ajig;

import soot.jimple.Stmt;

public class AJIGCFGNode {

	protected Stmt node;
	public static int count = 0;
	public AJIGCFGNode(Stmt node)
	{
		this.node = node;
		count++;
	}

	protected AJIGCFGNode()
	{
		this.node = null;
		count++;
	}
	
	public Stmt getStmt()
	{
		return node;
	}

	
	public String toString()
	{
		return node!=null?node.toString():"";
	}
}

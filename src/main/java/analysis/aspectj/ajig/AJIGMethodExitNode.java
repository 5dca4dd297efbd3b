/*
 * Exit node for a whole method; it holds no statement, only the method, so getStmt returns null.
 */
package analysis.aspectj.ajig;

import soot.SootMethod;

/**
 * @stereotype exit_node
 */

public class AJIGMethodExitNode extends AJIGCFGNode {


	protected SootMethod m;
	
	public AJIGMethodExitNode(SootMethod m)
	{
		this.m = m;
	}
	
	public SootMethod getMethod()
	{
		return m;
	}

	public String toString()
	{
		return "exit_"+m.getName();
	}

}

/*
 * Entry node for a whole method; it wraps no statement, so getStmt returns null.
 */
package analysis.aspectj.ajig;

import soot.SootMethod;

/**
 * @stereotype method entry
 */
public class AJIGMethodEntryNode extends AJIGCFGNode {

	protected SootMethod method;
	
	public AJIGMethodEntryNode(SootMethod m)
	{
		this.method = m;
	}

	public SootMethod getMethod()
	{
		return method;
	}

	public String toString()
	{
		return "entry_"+method.getName();
	}
}

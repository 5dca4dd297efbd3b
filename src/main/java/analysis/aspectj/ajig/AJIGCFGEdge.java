/*
 * Directed edge between two graph nodes, and the base of the call, return, path and decision
 * edges.
 */
package analysis.aspectj.ajig;

/**
 * @stereotype represent the edges in interprocedural graph.
 */

public class AJIGCFGEdge {

	protected AJIGCFGNode src;
	protected AJIGCFGNode target;

	/**
	 * Each edge constructor, subclasses included, goes through this one and adds to this shared
	 * tally.
	 */
	public static int count = 0;

	public AJIGCFGEdge(AJIGCFGNode src, AJIGCFGNode target)
	{
		this.src = src;
		this.target = target;
		count++;
	}

	public AJIGCFGNode getSrc()
	{
		return src;
	}
	
	public AJIGCFGNode getTgt()
	{
		return target;
	}
	public String toString()
	{
		return src + "=>" + target;
	}
}

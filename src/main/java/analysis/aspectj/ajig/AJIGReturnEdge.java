/*
 * Edge from a method exit node to any graph node, printed with an r=> arrow.
 */
package analysis.aspectj.ajig;

/**
 * @stereotype return_edge
 */
public class AJIGReturnEdge extends AJIGCFGEdge {

	public AJIGReturnEdge(AJIGMethodExitNode src, AJIGCFGNode target)
	{
		super(src, target);
	}

	public String toString()
	{
		return src + "r=>"+target;
	}
}

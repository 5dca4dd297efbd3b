/*
 * Links a call node to a callee's entry node, printed with a c=> arrow.
 */
package analysis.aspectj.ajig;

/**
 * @stereotype call_edge
 */
public class AJIGCallEdge extends AJIGCFGEdge {

	public AJIGCallEdge(AJIGCallNode src, AJIGMethodEntryNode target)
	{
		super(src, target);
	}

	public String toString()
	{
		return src+" c=>"+target;
	}
}

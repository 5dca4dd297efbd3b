/*
 * Edge leaving a branch, labelled true or false for the outcome that takes it.
 */
package analysis.aspectj.ajig;

/**
 * @stereotype decision_edge
 */
public class AJIGDecisionEdge extends AJIGCFGEdge {

	private boolean label;
	public AJIGDecisionEdge(AJIGCFGNode src, AJIGCFGNode target, boolean label)
	{
		super(src, target);
		this.label = label;
	}

	/**
	 * Only can be called by subclass
	 */
	protected AJIGDecisionEdge(AJIGCFGNode src, AJIGCFGNode target)
	{
		// The label keeps its default false, so getLabel reports false for edges built here.
		super(src, target);
	}

	public boolean getLabel()
	{
		return label;
	}

	public String toString()
	{
		return src + " "+label+"=>"+target;
	}
}

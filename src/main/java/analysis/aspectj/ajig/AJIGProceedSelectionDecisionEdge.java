/*
 * Decision edge from a placeholder decision node to a call node that also keeps a context method
 * and an integer flag, both returned unchanged.
 */
package analysis.aspectj.ajig;

import soot.SootMethod;

@SuppressWarnings("unchecked") public class AJIGProceedSelectionDecisionEdge extends AJIGDecisionEdge {

	private SootMethod context;
	private int flag;
	public AJIGProceedSelectionDecisionEdge(AJIGPlaceholderDecisionNode src, AJIGCallNode tgt, SootMethod context, int flag) {
		super(src, tgt);
		this.context = context;
		this.flag = flag;
	}
	
	public SootMethod getContext()
	{
		return context;
	}

	public int getFlag()
	{
		return this.flag;
	}
}

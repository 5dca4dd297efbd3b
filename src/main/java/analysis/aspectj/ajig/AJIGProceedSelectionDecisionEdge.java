package analysis.aspectj.ajig;

import soot.SootMethod;

@SuppressWarnings("unchecked") public class AJIGProceedSelectionDecisionEdge extends AJIGDecisionEdge {

	private SootMethod context;
	private int flag;
	public AJIGProceedSelectionDecisionEdge(AJIGPlaceholderDecisionNode src, AJIGCallNode tgt, SootMethod context, int value) {
		super(src, tgt);
		this.context = context;
		this.flag = value;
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

package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

import soot.Value;

/**
 * This class represents a actual-in node in System Dependence Graph
 */
public class ActualInNode extends AJIGCFGNode {
	
	private Value actual;
	
	public ActualInNode(Value v) {
		super();
		actual = v;
	}
	
	public Value getValue() {
		return actual;
	}
}

package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

import soot.Value;

/**
 * This class represents a actual-out node in System Dependence Graph
 */
public class ActualOutNode extends AJIGCFGNode {
	
	private Value actual;
	
	public ActualOutNode(Value v) {
		super();
		actual = v;
	}
	
	public Value getValue() {
		return actual;
	}
}

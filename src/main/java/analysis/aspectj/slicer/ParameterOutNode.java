package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

import soot.Value;

/**
 * This class represents a parameter-out node in System Dependence Graph
 */
public class ParameterOutNode extends AJIGCFGNode {
	
	private Value param;
	private int pos;
	
	public ParameterOutNode(Value l, int pos) {
		super();
		this.param = l;
		this.pos = pos;
	}
	
	public Value getValue() {
		return param;
	}
	
	public int getPosition() {
		return pos;
	}
}

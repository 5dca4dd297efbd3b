/*
 * Turns an identity statement into a formal-in node holding its assigned local and a caller-given
 * position; any other statement fails the casts with ClassCastException.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

import soot.Local;
import soot.jimple.IdentityStmt;
import soot.jimple.Stmt;

/**
 * This class represents a parameter-in node in System Dependence Graph
 */
public class ParameterInNode extends AJIGCFGNode {
	
	private Local param;
	private int pos;
	
	public ParameterInNode(Stmt assign, int pos) {
		super(assign);
		this.param = (Local) ((IdentityStmt)assign).getLeftOp();
		this.pos = pos;
	}
	
	public Local getValue() {
		return param;
	}
	
	public int getPosition() {
		return pos;
	}
}

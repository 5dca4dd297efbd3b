/*
 * Represents an abstract object made at one allocation-site CFG node, flagged singleton or
 * nonsingleton; toString shows the node's statement in brackets.
 */
package analysis.aspectj.summary.lattice;

import analysis.aspectj.ajig.AJIGCFGNode;

public class AllocElement extends LatticeElement {
	 private AJIGCFGNode node;
	 public AJIGCFGNode getNode() {
		 return node;
	 }
	 
	     public String toString() {
		              return "["+node.getStmt()+"]";
		          }

	 public boolean isNonsingleton() {
		 return nonsingleton;
	 }
	 
	 public AllocElement(AJIGCFGNode node, Lattice lattice) {
		 super(lattice);
		 this.node=node;
	 }
	 public AllocElement(AJIGCFGNode node, Lattice lattice, boolean nonsingleton) {
		 super(lattice);
		 this.node=node;
		 this.nonsingleton=nonsingleton;
	 }
	/**
	 * This false initializer runs before the constructor body, so the three-argument constructor's
	 * value still wins.
	 */
	private boolean nonsingleton=false;
}

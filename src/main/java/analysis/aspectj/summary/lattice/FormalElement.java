/*
 * Represents an incoming formal given by an IdentityRef; Lattice registers at most one per formal,
 * and toString shows it bracketed.
 */
package analysis.aspectj.summary.lattice;

import soot.jimple.IdentityRef;

public class FormalElement extends LatticeElement {
	 private IdentityRef formal;
	
	 public IdentityRef getFormal() {
		 return formal;
	 }
		 
		      public String toString() {
			       return "["+formal+"]";
			   }
		      public FormalElement(IdentityRef formal, Lattice lattice) {
			       super(lattice);
			       this.formal = formal;
			   }
}

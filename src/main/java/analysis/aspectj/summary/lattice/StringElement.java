/*
 * Represents a string constant; Lattice creates at most one per StringConstant and returns it from
 * getElement.
 */
package analysis.aspectj.summary.lattice;

import soot.jimple.StringConstant;

public class StringElement extends LatticeElement {
	     private StringConstant literal;
		  public StringConstant getLiteral() {
		      return literal;
		 }
	     public StringElement(StringConstant literal, Lattice lattice) {
		      super(lattice);
		          this.literal = literal;
		    }
}

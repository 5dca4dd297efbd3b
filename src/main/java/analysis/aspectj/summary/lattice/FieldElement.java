/*
 * Represents the value of a static field; Lattice keeps at most one per SootField, printed in
 * brackets.
 */
package analysis.aspectj.summary.lattice;

import soot.SootField;

public class FieldElement extends LatticeElement {
	     private SootField fld;
	     public SootField getField() {
		 return fld;
	     }
	     public String toString() {
		 return "["+fld+"]";
	     }
	     public FieldElement(SootField field, Lattice lattice) {
		 super(lattice);
		 fld=field;
	     }
}

/*
 * Represents the value reached by reading a field off another element, so chained field reads form
 * nested elements whose depth counts the reads.
 */
package analysis.aspectj.summary.lattice;

import soot.SootField;

public class IndirectElement extends LatticeElement {
	      private LatticeElement elem;
	      private SootField field;
	      private int depth;
	      public LatticeElement getElement() {
		          return elem;
		      }
	      public SootField getField() {
		          return field;
		      }
	      public int getDepth() {
		          return depth;
		      }
	      public String toString() {
		              return "["+elem+" DOT"+field+"]";
		          }
	      public IndirectElement(LatticeElement elem, SootField field,
				                                     Lattice lattice) {
		              super(lattice);
		              this.elem = elem;
		              this.field = field;
		              // A formal base with field a gives depth 1, and wrapping that with field b
		              // gives depth 2; any non-indirect base, even null, gives 1.
		              if(elem instanceof IndirectElement) {
			                  depth=1+((IndirectElement)elem).getDepth();
			              }else{
				                  depth=1;
				              }
		          }
}

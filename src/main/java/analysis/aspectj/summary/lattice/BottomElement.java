/*
 * The lattice's bottom value; each Lattice builds one, printed as BOTTOM.
 */
package analysis.aspectj.summary.lattice;

public class BottomElement extends LatticeElement {
	      public BottomElement(Lattice lattice) {
		          super(lattice);
		      }
	      public String toString() {	
		      return"BOTTOM";
	      }
}

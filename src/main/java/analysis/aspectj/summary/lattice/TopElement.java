/*
 * The lattice's top value, printed as TOP.
 */
package analysis.aspectj.summary.lattice;

public class TopElement extends LatticeElement {
	      public TopElement(Lattice lattice) {
		          super(lattice);
		      }
	      /**
	       * Meeting TOP with any element returns that element unchanged.
	       */
	      public LatticeElement meetWith(LatticeElement e) {
		          return e;
		      }
	      public String toString() {
		          return "TOP";
		      }
	  }

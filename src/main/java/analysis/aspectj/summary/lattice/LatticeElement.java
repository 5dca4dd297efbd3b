package analysis.aspectj.summary.lattice;

public abstract class LatticeElement
	{

		private Lattice lattice;
	    
	    /**
	     * Meets this element with e: TOP yields this, the same element yields this,
	     * anything else yields BOTTOM.
	     */
	    public LatticeElement meetWith(LatticeElement e)
	    {
	        if(e==lattice.TOP) return this;
	        if(e==lattice.BOTTOM) return lattice.BOTTOM;
	        if(e==this) return this;
	        return lattice.BOTTOM;
	    }
	    
	    public Lattice getLattice()
	    {
	        return lattice;
	    }
		
		protected LatticeElement(Lattice lattice)
	    {
	        this.lattice=lattice;
	    }
	}

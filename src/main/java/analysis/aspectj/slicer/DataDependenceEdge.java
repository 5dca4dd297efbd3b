/*
 * Records a data-dependence edge between two nodes, along with the value that carries the
 * dependence.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

/**
 * This class represents a data dependence edge in SDG
 */
public class DataDependenceEdge extends SDGEdge {
	
	private soot.Value data;
    /**
     * Static tally shared by all instances; each constructor call raises it by one, and nothing
     * here resets it.
     */
    public static int count = 0;
	
	public DataDependenceEdge(AJIGCFGNode src, AJIGCFGNode dest, soot.Value data) { 
                                  super(src, dest); 
                                  this.data = data;
                                  count++;
							    }
	
	public soot.Value getData() {
        return data;
    }

    public String toString() { return src+" data=> "+dest; }
}

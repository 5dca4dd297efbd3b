package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

/**
 * This class represents an edge in SDG
 */
public class SDGEdge {

    protected AJIGCFGNode src;
    protected AJIGCFGNode dest;

    public static int count = 0;

    /**
     * Class constructor, source and target nodes must be provided
     */
    public SDGEdge(AJIGCFGNode src, AJIGCFGNode dest) {
	this.src = src;
	this.dest = dest;
        count++;
    }

    /**
     * Return source CFG node
     */
    public AJIGCFGNode getSrc() {
	return src;
    }

    /**
     * Return target CFG node
     */
    public AJIGCFGNode getTgt() {
	return dest;
    }
}

package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

/**
 * This class represents a control dependence edge in SDG
 */
public class ControlDependenceEdge extends SDGEdge {
	public static int count = 0;
	public ControlDependenceEdge(AJIGCFGNode src, AJIGCFGNode dest) {
						 super(src, dest);
						 count++;
						}
	  public String toString() { return src+" con=> "+dest; }
}

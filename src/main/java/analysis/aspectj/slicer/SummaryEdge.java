package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGNode;

/**
 * This class represents a summary edge in SDG
 */
public class SummaryEdge extends SDGEdge {

  /**
   * Counts every summary edge built, shared by all instances; nothing here resets it.
   */
  public static int count = 0;
  public SummaryEdge(AJIGCFGNode src, AJIGCFGNode dest) { 
					     super(src, dest);
					     count++;
					   }

  public String toString() { return src+" summary=> "+dest; }
}

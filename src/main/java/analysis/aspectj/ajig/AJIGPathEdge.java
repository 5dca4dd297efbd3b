/*
 * Plain path edge, printed with a p=> arrow; a call node keeps at most one.
 */
package analysis.aspectj.ajig;

public class AJIGPathEdge extends AJIGCFGEdge {

	public AJIGPathEdge(AJIGCFGNode src, AJIGCFGNode target) {
		super(src, target);
	}
	
	public String toString()
	{
		return src + " p=> "+target;
	}
}

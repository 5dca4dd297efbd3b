/*
 * Exceptional exit of a method, tagged with the exception type that leaves it; the constructor
 * checks that type against the active class hierarchy.
 */
package analysis.aspectj.ajig;

import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;

public class AJIGExceptionalExitNode extends AJIGMethodExitNode {

	private RefType type;
	public AJIGExceptionalExitNode(RefType ex, SootMethod m) {
		super(m);
		this.type = ex;
		SootClass c = type.getSootClass();
		SootClass exceptionClass = Scene.v().getSootClass("java.lang.Exception");
		// The class itself or any subclass of java.lang.Exception passes; other throwables, such
		// as an Error, fail.
		if(!Scene.v().getActiveHierarchy().getSuperclassesOfIncluding(c).contains(exceptionClass))
			throw new RuntimeException("oops...The given type is not an Exception type!!");
	}
	
	public RefType getExceptionType()
	{
		return type;
	}
	
	public String toString()
	{
		return "ex_exit";
	}
}

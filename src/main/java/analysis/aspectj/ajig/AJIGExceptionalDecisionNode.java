/*
 * Represents an exception-based placeholder decision that guards a call node, keeping the declared
 * exception type and the local holding the thrown object, and rejecting any type that is not an
 * Exception when it is built.
 */
package analysis.aspectj.ajig;

import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.Type;

public class AJIGExceptionalDecisionNode extends AJIGPlaceholderDecisionNode {

	private RefType type;
	private Local exLocal;
	public AJIGExceptionalDecisionNode(AJIGCallNode n, RefType specifiedType, Local actualexObject) {
		super(n);
		this.type = specifiedType;
		SootClass c = type.getSootClass();
		SootClass exceptionClass = Scene.v().getSootClass("java.lang.Exception");
		// Accepts java.lang.Exception itself and its subclasses; a type outside that line, such as
		// an Error, makes the constructor throw, so no node is made.
		if(!Scene.v().getActiveHierarchy().getSuperclassesOfIncluding(c).contains(exceptionClass))
			throw new RuntimeException("oops...The given type is not an Exception type!!");
		this.exLocal = actualexObject;
	}

	public Type getExceptionType()
	{
		return type;
	}
	
	public Local getExceptionalObject()
	{
		return exLocal;
	}
	public String toString()
	{
		return "ex_ph_decision";
	}
}

/*
 * Synthetic entry for control arriving through a caught exception. Instead of wrapping an existing
 * statement, it builds its own identity statement, which binds a fresh local named ex to the
 * caught exception.
 */
package analysis.aspectj.ajig;

import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.Jimple;

public class AJIGIGExceptionalEntryNode extends AJIGCFGNode {

	private RefType ex;
	private Local exLocal;
	public AJIGIGExceptionalEntryNode()
	{
		// With no narrower type given, java.lang.Exception is used.
		this(Scene.v().getSootClass("java.lang.Exception").getType());
	}
	public AJIGIGExceptionalEntryNode(RefType ex) {
		this.ex = ex;
		//an identityStmt of the form: $r1 := @caughtexception
		CaughtExceptionRef ref = Jimple.v().newCaughtExceptionRef();
		exLocal = Jimple.v().newLocal("ex", ex);
		this.node = Jimple.v().newIdentityStmt(exLocal, ref);
	}
	
	public RefType getExceptionType()
	{
		return ex;
	}

	public Local getExceptionalLocal()
	{
		return exLocal;
	}
	
	public String toString()
	{
		return "ex_entry";
	}
}

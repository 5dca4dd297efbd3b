/*
 * Pairs an AspectJ advice declaration and its residue with one Jimple statement, keeping the
 * statement for retrieval through getStmt.
 */
package analysis.aspectj.ajig;

import abc.weaving.aspectinfo.AbstractAdviceDecl;
import abc.weaving.matching.AdviceApplication;
import abc.weaving.residues.Residue;
import abc.weaving.weaver.ConstructorInliningMap;

import soot.jimple.Stmt;

public class CallSiteAdviceApplication extends AdviceApplication {
	
	/**
	 * The call-site statement the advice applies to, assigned only in the constructor.
	 */
	private Stmt stmt;
	
	public CallSiteAdviceApplication(Stmt st, AbstractAdviceDecl decl, Residue residue){
		super(decl, residue);
		stmt = st;
	}
	
    
	public AdviceApplication inline(ConstructorInliningMap map) {
		return null;
	}
	
	public Stmt getStmt(){
		return this.stmt;
	}
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import abc.weaving.aspectinfo.AbstractAdviceDecl;
import abc.weaving.residues.Residue;

import soot.jimple.Stmt;

public class HandlerAdviceApplication extends AdviceApplication {
    public Stmt stmt;

    public HandlerAdviceApplication(AbstractAdviceDecl advice, Residue residue, ShadowMatch shadowmatch) {
        super(advice, residue);
        this.shadowmatch = shadowmatch;
        this.stmt = shadowmatch.stmt;
    }
}

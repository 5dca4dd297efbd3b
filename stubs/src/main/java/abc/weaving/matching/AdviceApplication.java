/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import abc.weaving.aspectinfo.AbstractAdviceDecl;
import abc.weaving.residues.Residue;

/** One advice applying at one shadow; a body shadow (execution, initialization) uses this class itself. */
public class AdviceApplication {
    public AbstractAdviceDecl advice;
    public ShadowMatch shadowmatch;
    private Residue residue;

    public AdviceApplication(AbstractAdviceDecl advice, Residue residue) {
        this.advice = advice;
        this.residue = residue;
    }

    public Residue getResidue() {
        return residue;
    }

    public String toString() {
        return advice + " at " + shadowmatch.kind + " in " + shadowmatch.container.getSignature();
    }
}

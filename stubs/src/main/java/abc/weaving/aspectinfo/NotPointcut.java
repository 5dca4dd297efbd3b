/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.NotResidue;
import abc.weaving.residues.Residue;

public class NotPointcut extends Pointcut {
    private Pointcut pc;

    public NotPointcut(Pointcut pc) {
        this.pc = pc;
    }

    public Pointcut getPointcut() {
        return pc;
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        Residue r = pc.matchesAt(sm, ad);
        if (r == null)
            return new AlwaysMatch();
        if (r instanceof AlwaysMatch)
            return null;
        return new NotResidue(r);
    }
}

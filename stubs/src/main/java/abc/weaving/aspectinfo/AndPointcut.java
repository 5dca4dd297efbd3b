/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.AndResidue;
import abc.weaving.residues.Residue;

public class AndPointcut extends BinaryPointcut {
    public AndPointcut(Pointcut left, Pointcut right) {
        super(left, right);
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        Residue l = left.matchesAt(sm, ad);
        Residue r = l == null ? null : right.matchesAt(sm, ad);
        if (r == null)
            return null;
        if (l instanceof AlwaysMatch)
            return r;
        if (r instanceof AlwaysMatch)
            return l;
        return new AndResidue(l, r);
    }
}

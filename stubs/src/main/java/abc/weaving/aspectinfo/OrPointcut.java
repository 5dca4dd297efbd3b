/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.OrResidue;
import abc.weaving.residues.Residue;

public class OrPointcut extends BinaryPointcut {
    public OrPointcut(Pointcut left, Pointcut right) {
        super(left, right);
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        Residue l = left.matchesAt(sm, ad);
        Residue r = right.matchesAt(sm, ad);
        if (l == null || r instanceof AlwaysMatch)
            return r;
        if (r == null || l instanceof AlwaysMatch)
            return l;
        return new OrResidue(l, r);
    }
}

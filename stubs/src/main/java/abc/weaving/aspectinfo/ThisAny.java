/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.Residue;

/** this(T) or this(x). */
public class ThisAny extends DynamicValuePointcut {
    private ArgPattern pattern;

    public ThisAny(ArgPattern pattern) {
        this.pattern = pattern;
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        return matchValue(pattern, sm.thisValue, ad);
    }
}

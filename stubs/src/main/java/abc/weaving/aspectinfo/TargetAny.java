/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.Residue;

/** target(T) or target(x). */
public class TargetAny extends DynamicValuePointcut {
    private ArgPattern pattern;

    public TargetAny(ArgPattern pattern) {
        this.pattern = pattern;
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        return matchValue(pattern, sm.targetValue, ad);
    }
}

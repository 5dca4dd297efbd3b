/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.Residue;

/** A parsed pointcut. */
public abstract class Pointcut {
    /** The residue under which the pointcut matches at the shadow, or null when it never does. */
    public abstract Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad);
}

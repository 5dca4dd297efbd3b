/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.Residue;
import abc.weaving.residues.RuntimeTest;

/** cflow(P) or cflowbelow(P): decided only at run time, so kept as a dynamic test. */
public class CflowPointcut extends Pointcut {
    private Pointcut pc;
    private boolean below;

    public CflowPointcut(Pointcut pc, boolean below) {
        this.pc = pc;
        this.below = below;
    }

    /**
     * Ignores pc and makes no cflow setup advice, unlike abc, so every shadow gets the same test.
     */
    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        return new RuntimeTest(below ? "cflowbelow" : "cflow");
    }
}

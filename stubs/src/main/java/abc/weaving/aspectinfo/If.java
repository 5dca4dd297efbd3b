/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.Residue;
import abc.weaving.residues.RuntimeTest;

/** if(expr): decided only at run time, so kept as a dynamic test. */
public class If extends Pointcut {
    private String expr;

    public If(String expr) {
        this.expr = expr;
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        return new RuntimeTest("if(" + expr + ")");
    }
}

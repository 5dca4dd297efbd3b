/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import abc.weaving.aspectinfo.Var;
import abc.weaving.residues.AdviceFormal;

import java.util.List;

/** Maps the variables of an advice pointcut to the advice formals. */
public class WeavingEnv {
    private List formalNames;

    public WeavingEnv(List formalNames) {
        this.formalNames = formalNames;
    }

    public AdviceFormal getWeavingVar(Var var) {
        int pos = formalNames.indexOf(var.getName());
        return pos < 0 ? null : new AdviceFormal(pos);
    }
}

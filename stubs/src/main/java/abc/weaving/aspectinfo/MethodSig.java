/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import soot.SootMethod;

/** The method that implements an advice. */
public class MethodSig {
    private SootMethod method;

    public MethodSig(SootMethod method) {
        this.method = method;
    }

    public SootMethod getSootMethod() {
        return method;
    }

    public String getName() {
        return method.getName();
    }
}

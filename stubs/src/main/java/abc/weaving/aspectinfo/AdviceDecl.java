/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import java.util.List;

/** An advice written in an aspect, implemented by a method of the aspect class. */
public class AdviceDecl extends AbstractAdviceDecl {
    private MethodSig impl;

    public AdviceDecl(String aspect, int number, AdviceSpec spec, Pointcut pointcut,
            MethodSig impl, List formalNames) {
        super(aspect, number, spec, pointcut, formalNames, impl.getSootMethod().getParameterTypes());
        this.impl = impl;
    }

    public MethodSig getImpl() {
        return impl;
    }

    public String toString() {
        return aspect + "." + impl.getName();
    }
}

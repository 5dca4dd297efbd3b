/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.WeavingEnv;

import java.util.List;

/**
 * An advice of an aspect: aspect is the aspect class name and number its place
 * (1, 2, ...) among the aspect's advice; formalNames and formalTypes list the
 * advice parameters in order.
 */
public abstract class AbstractAdviceDecl {
    public String aspect;
    public int number;
    public List formalNames;
    public List formalTypes;
    private AdviceSpec spec;
    private Pointcut pointcut;
    private WeavingEnv env;

    protected AbstractAdviceDecl(String aspect, int number, AdviceSpec spec, Pointcut pointcut,
            List formalNames, List formalTypes) {
        this.aspect = aspect;
        this.number = number;
        this.spec = spec;
        this.pointcut = pointcut;
        this.formalNames = formalNames;
        this.formalTypes = formalTypes;
        this.env = new WeavingEnv(formalNames);
    }

    public AdviceSpec getAdviceSpec() {
        return spec;
    }

    public Pointcut getPointcut() {
        return pointcut;
    }

    public WeavingEnv getWeavingEnv() {
        return env;
    }
}

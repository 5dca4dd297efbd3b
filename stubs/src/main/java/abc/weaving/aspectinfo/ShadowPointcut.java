/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.Residue;

import soot.SootField;
import soot.SootMethod;
import soot.Type;

/**
 * call, execution, get, set, handler, initialization, preinitialization,
 * within and withincode: decided from the shadow alone.
 */
public class ShadowPointcut extends Pointcut {
    private String kind;
    private String pattern;

    public ShadowPointcut(String kind, String pattern) {
        this.kind = kind;
        this.pattern = pattern.trim();
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        return matches(sm) ? new AlwaysMatch() : null;
    }

    private boolean matches(ShadowMatch sm) {
        if (kind.equals("within"))
            return Patterns.matchType(pattern, sm.container.getDeclaringClass().getType());
        if (kind.equals("withincode"))
            return Patterns.matchMethod(pattern, sm.container);
        if (kind.equals("handler"))
            return sm.kind.equals("handler") && Patterns.matchType(pattern, (Type) sm.signature);
        if (kind.equals("get") || kind.equals("set"))
            return sm.kind.equals(kind) && Patterns.matchField(pattern, (SootField) sm.signature);
        String shadowKind = sm.kind.equals("new") ? "call" : sm.kind;
        return shadowKind.equals(kind) && Patterns.matchMethod(pattern, (SootMethod) sm.signature);
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.AndResidue;
import abc.weaving.residues.Bind;
import abc.weaving.residues.InstanceOf;
import abc.weaving.residues.JimpleValue;
import abc.weaving.residues.Residue;

import soot.RefType;
import soot.Scene;
import soot.Type;
import soot.Value;

/** this, target and args: checked on static types, bound formals become Binds. */
public abstract class DynamicValuePointcut extends Pointcut {

    /** The residue of one pattern on one value of the shadow, null when it can never match. */
    protected Residue matchValue(ArgPattern p, Value v, AbstractAdviceDecl ad) {
        if (v == null)
            return null;
        if (!(p instanceof ArgVar)) {
            if (p.type.equals("*") || Patterns.matchType(p.type, v.getType()))
                return new AlwaysMatch();
            Type t = Patterns.resolve(p.type);
            return t != null && mayBe(v.getType(), t) ? new InstanceOf(new JimpleValue(v), t) : null;
        }
        ArgVar av = (ArgVar) p;
        int pos = ad.formalNames.indexOf(av.getVar().getName());
        if (pos < 0)
            throw new RuntimeException("unbound pointcut variable " + av.getVar().getName() + " in " + ad);
        Type t = (Type) ad.formalTypes.get(pos);
        Residue bind = new Bind(new JimpleValue(v), ad.getWeavingEnv().getWeavingVar(av.getVar()));
        if (t.equals(v.getType()) || t.equals(RefType.v("java.lang.Object")) || isSubtype(v.getType(), t))
            return bind;
        if (mayBe(v.getType(), t))
            return new AndResidue(new InstanceOf(new JimpleValue(v), t), bind);
        return null;
    }

    private static boolean isSubtype(Type sub, Type sup) {
        return sub instanceof RefType && sup instanceof RefType
                && Scene.v().getOrMakeFastHierarchy().canStoreType(sub, sup);
    }

    private static boolean mayBe(Type staticType, Type t) {
        return isSubtype(t, staticType);
    }
}

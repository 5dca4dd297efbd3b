/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.weaving.matching.ShadowMatch;
import abc.weaving.residues.AlwaysMatch;
import abc.weaving.residues.AndResidue;
import abc.weaving.residues.Residue;

import java.util.List;

import soot.Value;

/** args(...): a list of ArgPatterns, with at most one "..". */
public class Args extends DynamicValuePointcut {
    private List args;

    public Args(List args) {
        this.args = args;
    }

    public List getArgs() {
        return args;
    }

    public Residue matchesAt(ShadowMatch sm, AbstractAdviceDecl ad) {
        List values = sm.argValues;
        int fill = -1;
        for (int i = 0; i < args.size(); i++)
            if ("..".equals(((ArgPattern) args.get(i)).type))
                fill = i;
        if (fill < 0 ? values.size() != args.size() : values.size() < args.size() - 1)
            return null;
        Residue result = new AlwaysMatch();
        for (int i = 0; i < args.size(); i++) {
            if (i == fill)
                continue;
            int vi = fill >= 0 && i > fill ? values.size() - (args.size() - i) : i;
            Residue r = matchValue((ArgPattern) args.get(i), (Value) values.get(vi), ad);
            if (r == null)
                return null;
            if (!(r instanceof AlwaysMatch))
                result = result instanceof AlwaysMatch ? r : new AndResidue(result, r);
        }
        return result;
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.main;

import abc.weaving.aspectinfo.AbstractAdviceDecl;
import abc.weaving.aspectinfo.GlobalAspectInfo;
import abc.weaving.aspectinfo.Patterns;
import abc.weaving.weaver.Weaver;

import java.util.Iterator;
import java.util.List;

import soot.RefType;

public class AbcExtension {
    private GlobalAspectInfo info = new GlobalAspectInfo(this);
    private Weaver weaver = new Weaver();

    public GlobalAspectInfo getGlobalAspectInfo() {
        return info;
    }

    public Weaver getWeaver() {
        return weaver;
    }

    /** 1 when a has precedence over b, 2 when b has over a, 0 when none is defined. */
    public int getPrecedence(AbstractAdviceDecl a, AbstractAdviceDecl b) {
        if (a.aspect.equals(b.aspect)) {
            if (a.number == b.number)
                return 0;
            // AspectJ: if either is an after advice the later one wins, else the earlier one
            boolean after = a.getAdviceSpec().isAfter() || b.getAdviceSpec().isAfter();
            return (a.number > b.number) == after ? 1 : 2;
        }
        for (Iterator it = info.getPrecedenceLists().iterator(); it.hasNext();) {
            List names = (List) it.next();
            int ia = indexOf(names, a.aspect), ib = indexOf(names, b.aspect);
            if (ia >= 0 && ib >= 0)
                return ia < ib ? 1 : 2;
        }
        return 0;
    }

    private static int indexOf(List patterns, String aspect) {
        for (int i = 0; i < patterns.size(); i++)
            if (Patterns.matchType((String) patterns.get(i), RefType.v(aspect)))
                return i;
        return -1;
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import soot.SootClass;

public class AbcClass {
    private SootClass sootClass;

    public AbcClass(SootClass sootClass) {
        this.sootClass = sootClass;
    }

    public SootClass getSootClass() {
        return sootClass;
    }
}

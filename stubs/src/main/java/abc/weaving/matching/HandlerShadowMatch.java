/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import java.util.List;

import soot.SootMethod;
import soot.Value;
import soot.jimple.Stmt;

public class HandlerShadowMatch extends ShadowMatch {
    public HandlerShadowMatch(SootMethod container, Stmt stmt, Object signature,
            Value thisValue, Value targetValue, List argValues) {
        super("handler", container, stmt, signature, thisValue, targetValue, argValues);
    }
}

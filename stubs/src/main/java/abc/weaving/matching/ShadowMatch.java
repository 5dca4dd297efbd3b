/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import abc.weaving.residues.JimpleValue;

import java.util.List;

import soot.SootMethod;
import soot.Value;
import soot.jimple.Stmt;

/**
 * A join point shadow: its kind (call, new, execution, initialization,
 * preinitialization, get, set, handler), the method that holds it, its
 * statement (null for a body shadow), its signature (a SootMethod, a SootField
 * or the caught Type) and the values that this, target and args see there.
 */
public class ShadowMatch {
    public String kind;
    public SootMethod container;
    public Stmt stmt;
    public Object signature;
    public Value thisValue;
    public Value targetValue;
    public List argValues;

    public ShadowMatch(String kind, SootMethod container, Stmt stmt, Object signature,
            Value thisValue, Value targetValue, List argValues) {
        this.kind = kind;
        this.container = container;
        this.stmt = stmt;
        this.signature = signature;
        this.thisValue = thisValue;
        this.targetValue = targetValue;
        this.argValues = argValues;
    }

    public SootMethod getContainer() {
        return container;
    }

    public JimpleValue getTargetContextValue() {
        return targetValue == null ? null : new JimpleValue(targetValue);
    }
}

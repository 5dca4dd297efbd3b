/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

import soot.Value;

/** A value of the shadow, the very soot Value of its statement. */
public class JimpleValue {
    private Value value;

    public JimpleValue(Value value) {
        this.value = value;
    }

    public Value getSootValue() {
        return value;
    }
}

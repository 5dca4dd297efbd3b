/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

import soot.Type;

/** A run-time type test of a value whose static type may or may not match. */
public class InstanceOf extends Residue {
    public JimpleValue value;
    public Type type;

    public InstanceOf(JimpleValue value, Type type) {
        this.value = value;
        this.type = type;
    }
}

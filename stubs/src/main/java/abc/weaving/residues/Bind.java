/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** Binds a value of the shadow to an advice formal. */
public class Bind extends Residue {
    public JimpleValue value;
    public AdviceFormal variable;

    public Bind(JimpleValue value, AdviceFormal variable) {
        this.value = value;
        this.variable = variable;
    }
}

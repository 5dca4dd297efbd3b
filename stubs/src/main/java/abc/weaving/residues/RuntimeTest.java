/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** A test that only the running program can decide: cflow, cflowbelow, if. */
public class RuntimeTest extends Residue {
    public String kind;

    public RuntimeTest(String kind) {
        this.kind = kind;
    }
}

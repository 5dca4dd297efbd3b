/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

public class NotResidue extends Residue {
    private Residue op;

    public NotResidue(Residue op) {
        this.op = op;
    }

    public Residue getOp() {
        return op;
    }
}

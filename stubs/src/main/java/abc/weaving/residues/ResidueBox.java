/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** Holds one operand of a residue. */
public class ResidueBox {
    private Residue residue;

    public ResidueBox(Residue residue) {
        this.residue = residue;
    }

    public Residue getResidue() {
        return residue;
    }
}

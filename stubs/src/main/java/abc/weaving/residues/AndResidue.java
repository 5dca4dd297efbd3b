/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

public class AndResidue extends BinaryResidue {
    public AndResidue(Residue left, Residue right) {
        super(left, right);
    }
}

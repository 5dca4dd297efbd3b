/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

public class OrResidue extends BinaryResidue {
    public OrResidue(Residue left, Residue right) {
        super(left, right);
    }
}

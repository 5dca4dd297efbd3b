/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** A residue of two operands: AndResidue, OrResidue. */
public abstract class BinaryResidue extends Residue {
    private ResidueBox left;
    private ResidueBox right;

    protected BinaryResidue(Residue left, Residue right) {
        this.left = new ResidueBox(left);
        this.right = new ResidueBox(right);
    }

    public ResidueBox getLeftOpBox() {
        return left;
    }

    public ResidueBox getRightOpBox() {
        return right;
    }
}

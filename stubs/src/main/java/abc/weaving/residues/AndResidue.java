/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

public class AndResidue extends Residue {
    private ResidueBox left;
    private ResidueBox right;

    public AndResidue(Residue left, Residue right) {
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

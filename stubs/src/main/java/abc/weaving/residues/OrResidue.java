/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

public class OrResidue extends Residue {
    private ResidueBox left;
    private ResidueBox right;

    public OrResidue(Residue left, Residue right) {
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

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** A statically certain match. */
public class AlwaysMatch extends Residue {
    public String toString() {
        return "always";
    }
}

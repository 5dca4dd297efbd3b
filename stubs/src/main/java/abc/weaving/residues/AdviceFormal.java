/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** An advice formal: pos is its index among the advice parameters. */
public class AdviceFormal {
    public int pos;

    public AdviceFormal(int pos) {
        this.pos = pos;
    }
}

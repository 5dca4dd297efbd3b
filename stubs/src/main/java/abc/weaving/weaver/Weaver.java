/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.weaver;

/** The analysis does not weave: reached only from the uncalled weaving path, empty. */
public class Weaver {
    public void weave() {}

    public void doInlining() {}

    public void runBoxingRemover() {}
}

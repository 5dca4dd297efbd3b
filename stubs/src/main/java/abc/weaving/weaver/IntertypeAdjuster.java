/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.weaver;

/** No inter-type declarations in the accepted subset: nothing to adjust. */
public class IntertypeAdjuster {
    public void adjust() {}

    public void initialisers() {}

    public void removeFakeFields() {}
}

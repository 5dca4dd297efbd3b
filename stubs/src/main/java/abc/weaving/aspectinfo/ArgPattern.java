/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** One element of this(..), target(..) or args(..): a type pattern, "*" or "..". */
public class ArgPattern {
    public String type;

    public ArgPattern(String type) {
        this.type = type;
    }
}

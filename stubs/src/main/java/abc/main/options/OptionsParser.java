/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.main.options;

/** Reached only from the uncalled weaving path: no optimisations. */
public class OptionsParser {
    private static OptionsParser instance = new OptionsParser();

    public static OptionsParser v() {
        return instance;
    }

    public int O() {
        return 0;
    }

    public boolean around_inlining() {
        return false;
    }

    public boolean before_after_inlining() {
        return false;
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.aspectj.visit;

/** Patterns are matched in GlobalAspectInfo.computeAdviceLists(): nothing to do here. */
public class PatternMatcher {
    private static PatternMatcher instance = new PatternMatcher();

    public static PatternMatcher v() {
        return instance;
    }

    public void updateWithAllSootClasses() {}

    public void recomputeAllMatches() {}
}

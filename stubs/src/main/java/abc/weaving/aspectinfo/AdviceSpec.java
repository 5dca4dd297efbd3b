/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** The kind of an advice: before, after (returning, throwing) or around. */
public abstract class AdviceSpec {
    public abstract boolean isAfter();
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

public abstract class AbstractAfterAdvice extends AdviceSpec {
    public boolean isAfter() {
        return true;
    }
}

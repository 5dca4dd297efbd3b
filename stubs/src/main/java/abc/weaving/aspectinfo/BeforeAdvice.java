/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

public class BeforeAdvice extends AdviceSpec {
    public boolean isAfter() {
        return false;
    }
}

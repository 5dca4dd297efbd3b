/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

public class AfterAdvice extends AbstractAfterAdvice {
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import soot.RefType;

public class AfterThrowingAdvice extends AbstractAfterAdvice {
    private RefType catchType;

    public AfterThrowingAdvice(RefType catchType) {
        this.catchType = catchType;
    }

    public RefType getCatchType() {
        return catchType;
    }
}

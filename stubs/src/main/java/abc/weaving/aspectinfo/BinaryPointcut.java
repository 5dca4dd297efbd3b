/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** A pointcut of two operands: AndPointcut, OrPointcut. */
public abstract class BinaryPointcut extends Pointcut {
    protected Pointcut left;
    protected Pointcut right;

    protected BinaryPointcut(Pointcut left, Pointcut right) {
        this.left = left;
        this.right = right;
    }

    public Pointcut getLeftPointcut() {
        return left;
    }

    public Pointcut getRightPointcut() {
        return right;
    }
}

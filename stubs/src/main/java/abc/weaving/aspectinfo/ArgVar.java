/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** An element that binds an advice formal. */
public class ArgVar extends ArgPattern {
    private Var var;

    public ArgVar(Var var) {
        super(null);
        this.var = var;
    }

    public Var getVar() {
        return var;
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** Named as a type only: no cflow setup advice is made. */
public abstract class CflowSetup extends AbstractAdviceDecl {
    private CflowSetup() {
        super(null, 0, null, null, null, null);
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.weaver;

/** No declare parents in the accepted subset: nothing to fix up. */
public class DeclareParentsConstructorFixup {
    public void weave() {}
}

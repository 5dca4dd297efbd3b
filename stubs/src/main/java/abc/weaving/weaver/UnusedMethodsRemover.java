/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.weaver;

/** Reached only from the uncalled weaving path: empty. */
public class UnusedMethodsRemover {
    public static void removeUnusedMethods() {}
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.weaver;

/** Named as a type only. */
public class ConstructorInliningMap {
}

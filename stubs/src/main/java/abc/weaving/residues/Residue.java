/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.residues;

/** The dynamic part of a match: what must still hold at run time. */
public abstract class Residue {
}

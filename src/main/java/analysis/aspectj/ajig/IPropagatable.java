/*
 * Contract for objects that keep a set of Soot values to propagate and can refine a method
 * signature.
 */
package analysis.aspectj.ajig;

import java.util.Set;

import soot.Value;

public interface IPropagatable {
	public Set getpropagationSet();
	public void addValuetoPropagation(Value value);
	public void refineMethodSig();
}

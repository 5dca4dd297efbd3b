/*
 * Method entry node that also collects Jimple values for propagation. The set is created at
 * construction and is never null, and a value added twice is kept once.
 */
package analysis.aspectj.ajig;

import java.util.HashSet;
import java.util.Set;

import soot.SootMethod;
import soot.Value;

/**
 * @stereotype placeholder method entry
 */
public class AJIGPlaceholderMethodEntryNode extends AJIGMethodEntryNode
		implements IPropagatable {

	private Set propSet;
	public AJIGPlaceholderMethodEntryNode(SootMethod m) {
		super(m);
        propSet = new HashSet();
	}
	
	public Set getpropagationSet()
	{
		return propSet;
	}
	
	public void addValuetoPropagation(Value v)
	{
		propSet.add(v);
	}

	public void refineMethodSig()
	{}
}

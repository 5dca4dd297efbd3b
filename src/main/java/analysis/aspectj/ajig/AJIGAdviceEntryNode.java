package analysis.aspectj.ajig;

import abc.weaving.aspectinfo.AdviceDecl;

import java.util.HashSet;
import java.util.Set;

import soot.Value;

public class AJIGAdviceEntryNode extends AJIGMethodEntryNode implements IPropagatable{
	private AdviceDecl advice;
	private Set propSet;
	public AJIGAdviceEntryNode(AdviceDecl ad) {
		// The node stands for the Soot method that implements the advice.
		super(ad.getImpl().getSootMethod());
		propSet = new HashSet();
		advice = ad;
	}

	public AdviceDecl getAdviceDeclaration() {
		return advice;
	}

	/**
	 * return the values involved in this node. e.g. In the node '(k)*(j)', both
	 * k and j are involved values.
	 */
	
	public Set getpropagationSet()
	{
		// Returns the live set, not a copy, so later additions show through to callers; duplicate
		// values are stored once.
		return propSet;
	}
	
	public void addValuetoPropagation(Value v)
	{
		propSet.add(v);
	}
	
	public void refineMethodSig()
	{}
}

package analysis.aspectj.ajig;

import java.util.HashSet;
import java.util.Set;

import soot.Value;
import soot.jimple.Stmt;

/**
 * @stereotype placeholder_decision
 */
public class AJIGPlaceholderDecisionNode extends AJIGCFGNode implements IPropagatable {

	public static int count = 0;

	protected AJIGCallNode guardedNode;
	protected Set involvedValues = new HashSet();

	public AJIGPlaceholderDecisionNode(AJIGCallNode node)
	{
		super();
		this.guardedNode = node;
		count++;
	}

	public AJIGPlaceholderDecisionNode(Stmt st)
	{
		super(st);
	}
	public AJIGCallNode getGuardedNode()
	{
		return guardedNode;
	}

	/**
	 * return the values involved in this node. e.g. In the node '(k)*(j)', both
	 * k and j are involved values.
	 */
	
	public Set getpropagationSet()
	{
		return involvedValues;
	}
	
	public void addValuetoPropagation(Value v)
	{
		involvedValues.add(v);
	}
	
	public void addValuetoPropagation(Set s)
	{
		involvedValues.addAll(s);
	}
	
	/**
	 * Put here, actually not used! 
	 * So it can be called and do nothing.
	 */
	public void refineMethodSig()
	{}
	
	public String toString()
	{
		return "ph_decision";
	}
}

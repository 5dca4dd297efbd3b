/*
 * Holds one effect on an effect-graph node: a kind from EffectGraphNode's constants, the lattice
 * value of the base involved, and either the accessed field or the call expression.
 */
package analysis.aspectj.summary;

import analysis.aspectj.summary.lattice.LatticeElement;

import soot.jimple.FieldRef;
import soot.jimple.InvokeExpr;

/**
 * With no equals or hashCode defined, a node's pair set keeps each added pair as distinct.
 */
class EffectPair {
	private int effect;

	private LatticeElement element;

	private FieldRef ref;

	private InvokeExpr ie;

	// constructor for read/write fields
	public EffectPair(int effect, LatticeElement element, FieldRef ref) {
		this.effect = effect;
		this.element = element;
		this.ref = ref;
		ie = null;
	}

	// constructor for call-site effects
	public EffectPair(InvokeExpr ie, LatticeElement element) {
		this.ie = ie;
		this.element = element;
		effect = EffectGraphNode.CS;
		ref = null;
	}

	// for decision effects
	public EffectPair() {
		// Decision pairs leave element, ref and ie null.
		effect = EffectGraphNode.DECISION;
	}

	public int getEffect() {
		return effect;
	}

	public LatticeElement getElement() {
		return element;
	}

	public FieldRef getFieldRef() {
		return ref;
	}

	public InvokeExpr getInvokeExpr() {
		return ie;
	}
}

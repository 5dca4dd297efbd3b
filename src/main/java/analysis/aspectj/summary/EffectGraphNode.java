package analysis.aspectj.summary;

import java.util.HashSet;
import java.util.Set;

public class EffectGraphNode {
	
	// total number of effect pairs added to nodes
	//
	public static int total = 0;

	// types of effects
	public static final int WRITE = 0;

	public static final int READ = 1;

	public static final int DECISION = 2;
	
	public static final int CS = 3;

	private Set pairs = new HashSet();

	public void addEffectPair(EffectPair pair) {
		total++;
		pairs.add(pair);
	}

	public Set getPairs() {
		return pairs;
	}
}

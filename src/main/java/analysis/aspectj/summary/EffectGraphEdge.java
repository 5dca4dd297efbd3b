/*
 * Directed edge from a source to a destination node; total counts every edge constructed, across
 * all graphs.
 */
package analysis.aspectj.summary;

public class EffectGraphEdge {
	private EffectGraphNode src;

	private EffectGraphNode dest;

	public static int total = 0;

	public EffectGraphEdge(EffectGraphNode src, EffectGraphNode dest) {
		this.src = src;
		this.dest = dest;
		total++;
	}

	public EffectGraphNode getSrc() {
		return src;
	}

	public EffectGraphNode getDest() {
		return dest;
	}
}

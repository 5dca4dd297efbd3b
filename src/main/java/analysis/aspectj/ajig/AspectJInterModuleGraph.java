package analysis.aspectj.ajig;

import java.util.HashMap;
import java.util.Map;

import soot.SootMethod;

public class AspectJInterModuleGraph{

	private Map/* <Stmt,AspectJInterModulePlaceholder> */stmt2IG;

	public AspectJInterModuleGraph() {
		stmt2IG = new HashMap();
	}

	/**
	 * Use CHACallGraph.build(SootMethod)
	 * 
	 * @param start
	 *            the method the call graph is built from
	 */

	public void build(SootMethod start) {
		CHACallGraph call_graph = CHACallGraph.v();
		call_graph.SetStartupMethod(start);
		call_graph.build(start);
	}

}

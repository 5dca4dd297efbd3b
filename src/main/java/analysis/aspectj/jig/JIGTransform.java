/*
 * Body transformer that, when first run, builds the graph from the configured class's main method,
 * prints elapsed time and node count, then exits the JVM, so Soot transforms no further bodies.
 */
package analysis.aspectj.jig;

import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.util.Timer;

import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.Scene;
import soot.SootMethod;

public class JIGTransform extends BodyTransformer {
    /**
     * Class name whose main method is the root; setMainEntry must set it before Soot runs the
     * pack.
     */
    private String entry;

    protected synchronized void internalTransform(Body body, String phase, Map options) {
        SootMethod main = Scene.v().getSootClass(entry).getMethodByName("main");
        JIGBuilder.v().build(main);
        Timer.v().end();
        System.out.println("Total Time: " + Timer.v().getDuration() + "ms");
        System.out.println("Total JIG Nodes: " + AJIGCFGNode.count);
        System.exit(-1);
    }

    public void setMainEntry(String entry) {
        this.entry = entry;
    }
}

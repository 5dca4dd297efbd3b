/*
 * Command-line launcher that registers the graph transformer in Soot's jtp pack and runs Soot over
 * a class directory with a CHA call graph.
 */
package analysis.aspectj.jig;

import analysis.aspectj.util.Timer;

import soot.Main;
import soot.Pack;
import soot.PackManager;
import soot.Transform;

public class PlainJavaMain {

	public static void main(String args[]) {
		String process_dir = args[0];
		JIGTransform mytran = new JIGTransform();
		mytran.setMainEntry(args[2]);
		Transform t = new Transform("jtp.jig", mytran);
		Pack pack = PackManager.v().getPack("jtp");
		pack.add(t);
		// args[1] is joined directly onto the process directory, so it must end with a path
		// separator; args[2] names the main class.
		String[] sootargs = new String[] {
			"-cp",
				args[1] + process_dir,
			"-src-prec",
				"c",
			"-process-dir",
				process_dir,
			"-w",
			"-p",
				"cg.cha",
				"enabled:true",
			"-f",
			"n",
			args[2] };
		Timer.v().start();
		Main.main(sootargs);

	}
}

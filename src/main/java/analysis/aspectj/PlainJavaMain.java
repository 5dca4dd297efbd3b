/*
 * Runs the dependence-graph analysis on plain Java: if args[0]/args[1]/args[2]/classes is missing,
 * it first compiles the compile list into it with abc. It then registers MyTransformer as phase
 * jtp.sdg. Finally it runs Soot over those class files with output disabled, so the transformer
 * sees the bodies and builds the graph once.
 */
package analysis.aspectj;

import java.io.File;

import soot.G;
import soot.Pack;
import soot.PackManager;
import soot.Transform;

public class PlainJavaMain {
	public static void main (String[] args){	
		
		String process_dir = args[0] 
	            + File.separator
	            + args[1]
	            + File.separator + args[2] + File.separator + "classes";
		
		// Compilation only runs when the class directory is missing, and an existing directory is
		// analysed as it stands.
		if (!(new File(process_dir)).exists()){
	        //compile the java files
	        String compileList = args[0] 
		                               + File.separator
		                               + args[1]
		                               + File.separator + args[2] + File.separator + "src"
		                               + File.separator + "compile.lst";
	        String[] abcargs = new String[4];
	        abcargs[0] = "-argfile";
	        abcargs[1] = compileList;
	        abcargs[2] = "-d";
	        abcargs[3] = process_dir;
	        
	        abc.main.Main.main(abcargs);
	        
	        G.reset();//reset the Soot state before building a new scene
		}
		
        
		MyTransformer mytran = new MyTransformer();
		mytran.setStartup_class(args[4]);
		Transform t = new Transform("jtp.sdg", mytran);
		
		Pack pack = PackManager.v().getPack("jtp");
		pack.add(t);
		String[] sootargs = new String[9];
		sootargs[0] = "-cp";
		// args[3] is joined to process_dir with nothing in between, so it must end with a path
		// separator; "lib.jar:" makes the classes directory a second classpath entry.
		sootargs[1] = args[3] + process_dir;
		sootargs[2] = "-src-prec";
		// "c" makes Soot read class files rather than sources, and "-f n" at 582 writes no output.
		sootargs[3] = "c";
		sootargs[4] = "-process-dir";
		sootargs[5] = process_dir;
		sootargs[6] = "-f";
		sootargs[7] = "n";
		// The startup class is also the class Soot is asked to process, and args[4] is what the
		// transformer roots the graph at.
		sootargs[8] = args[4];
	
		soot.Main.main(sootargs);
	}
}

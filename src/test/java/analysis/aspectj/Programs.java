/*
 * Shared helpers for the tests: compile small programs given as strings and match their advice,
 * look up a method in Soot's Scene, copy the examples folder so jobs may write into it, and
 * capture what a job prints. The Scene is global state, so what load compiles stays visible to
 * every later lookup through method.
 */
package analysis.aspectj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import soot.Scene;
import soot.SootMethod;

/** Test helper: programs compiled into Soot's Scene, the example copied, output captured. */
public class Programs {

    /** Compiles the sources (file name, text, ...) as Main.preprocess does, and matches the advice. */
    public static void load(String... files) throws Exception {
        // Each call writes into a new temporary folder, so the files of separate calls never
        // collide.
        File dir = Files.createTempDirectory("program").toFile();
        List<String> args = new ArrayList<>();
        // files alternates names and texts, so it needs an even length; an odd count fails at
        // files[i + 1] with an index error.
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, files[i]);
            Files.write(f.toPath(), files[i + 1].getBytes());
            args.add(f.getPath());
        }
        // The steps run in this order: classpath, Soot setup, jars, source roots, compilation, and
        // only then the advice lists, which the analyses read.
        abc.main.Main abc = new abc.main.Main(args.toArray(new String[0]));
        abc.addJarsToClasspath();
        abc.initSoot();
        abc.loadJars();
        abc.loadSourceRoots();
        abc.compile();
        abc.getAbcExtension().getGlobalAspectInfo().computeAdviceLists();
    }

    /**
     * Looks the method up by name only, so the name must identify one method of the class.
     */
    public static SootMethod method(String cls, String name) {
        return Scene.v().getSootClass(cls).getMethodByName(name);
    }

    /** A copy of examples/ in a new folder, to be used as ROOT. */
    public static File copyExamples() throws IOException {
        Path from = Paths.get("examples");
        Path to = Files.createTempDirectory("examples");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String rel = from.relativize(p).toString();
                // && binds tighter than ||: compile.lst is skipped only under v1
                // (Bank/v1/src/compile.lst is dropped, Bank/java/src/compile.lst is copied), while
                // any path containing "classes", with everything beneath it, is always skipped.
                if (rel.endsWith("compile.lst") && rel.contains("v1") || rel.contains("classes"))
                    continue;
                Path q = to.resolve(rel);
                // Files.walk yields a directory before its contents, so each target folder exists
                // before its files are copied in.
                if (Files.isDirectory(p))
                    Files.createDirectories(q);
                else
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /** What the task prints on System.out. */
    public static String output(Runnable task) {
        // The original stream is kept so that the finally block can restore it even when the task
        // throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            task.run();
        } finally {
            System.setOut(old);
        }
        // The captured text is echoed to the real output so it still shows in the test log; if the
        // task threw, nothing is echoed and the exception propagates.
        old.print(out);
        return out.toString();
    }
}

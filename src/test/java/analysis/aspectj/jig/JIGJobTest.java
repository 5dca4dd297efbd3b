/*
 * Compiles the plain Java Bank example into a temporary folder, runs the JIG job on those classes
 * in a separate JVM, and checks its exit status and the printed number of JIG nodes.
 */
package analysis.aspectj.jig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JIGJobTest {
    @Test
    public void jigOfJavaExample() throws Exception {
        File classes = Files.createTempDirectory("classes").toFile();
        // Compiles the sources named in the example's compile.lst into the temporary folder passed
        // to the child process.
        abc.main.Main.main(new String[] { "-argfile", "examples/Bank/java/src/compile.lst", "-d", classes.getPath() });
        // JIGTransform ends with System.exit: run the job in its own JVM
        Process p = new ProcessBuilder("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
                "analysis.aspectj.jig.PlainJavaMain", classes.getPath(), "VIRTUAL_FS_FOR_JDK:", "Bank")
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        System.out.println(out);
        // The test expects exactly this exit status from the child.
        assertEquals(255, p.waitFor());
        assertTrue(out, out.contains("Total JIG Nodes: 132"));
    }
}

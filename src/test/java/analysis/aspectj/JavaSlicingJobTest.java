/*
 * Runs the plain Java job on the Bank example's java version, which must compile the sources
 * itself, and checks the counts of nodes, parameter flow edges and control dependence edges and
 * the slice precision and size it prints.
 */
package analysis.aspectj;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JavaSlicingJobTest {
    @Test
    public void slicingOfJavaExampleCompiledFirst() throws Exception {
        File root = Programs.copyExamples();
        String out = Programs.output(() -> PlainJavaMain.main(
                new String[] { root.getPath(), "Bank", "java", "VIRTUAL_FS_FOR_JDK:", "Bank" }));
        // copyExamples skips every path containing "classes", so this class file can only exist if
        // the job compiled the sources.
        assertTrue(new File(root, "Bank/java/classes/Savings.class").exists());
        assertTrue(out, out.contains("Total number of nodes in the grpah: 250"));
        assertTrue(out, out.contains("Total number of parameter flow edges in the graph: 64"));
        assertTrue(out, out.contains("Total number of control dependence edges in the grpah: 226"));
        assertTrue(out, out.contains("Average precision: 0.99642"));
        assertTrue(out, out.contains("Average size of slices: 81"));
    }
}

/*
 * Runs the whole job on a fresh copy of the examples for the Bank program, version v1, with a
 * final argument of "1", and checks the printed node and summary-edge counts and the slice
 * precision and size figures. Each expected text must match the printed line exactly.
 */
package analysis.aspectj;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AspectJSlicingJobTest {
    @Test
    public void slicingOfBankExample() throws Exception {
        File root = Programs.copyExamples();
        String out = Programs.output(() -> Main.main(new String[] { root.getPath(), "Bank", "v1", "Bank", "1" }));
        assertTrue(out, out.contains("Total number of nodes in the grpah: 731"));
        assertTrue(out, out.contains("Total number of summary edges in the grpah: 108"));
        // forward slices from the actual-outs of calls, formal-outs with their data dependences
        assertTrue(out, out.contains("Average Precison is 72.28"));
        assertTrue(out, out.contains("Average size of slices 148"));
    }
}

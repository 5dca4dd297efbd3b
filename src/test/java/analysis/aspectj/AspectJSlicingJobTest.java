package analysis.aspectj;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AspectJSlicingJobTest {
    @Test
    public void slicingOfBankExample() throws Exception {
        File root = Programs.copyExamples();
        String out = Programs.output(() -> Main.main(new String[] { root.getPath(), "Bank", "v1", "Bank", "1" }));
        assertTrue(out, out.contains("Total number of nodes in the grpah: 699"));
        assertTrue(out, out.contains("Total number of summary edges in the grpah: 98"));
        assertTrue(out, out.contains("Average Precison is 69.78"));
        assertTrue(out, out.contains("Average size of slices 104"));
    }
}

package analysis.aspectj;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AspectJEffectJobTest {
    @Test
    public void effectAnalysisOfBankExample() throws Exception {
        // A fresh copy is used so the compile.lst this run writes under Bank/v1/src never lands in
        // examples/.
        File root = Programs.copyExamples();
        // Same arguments as the slicing test except the trailing "0", which this test runs as the
        // effect job.
        String out = Programs.output(() -> Main.main(new String[] { root.getPath(), "Bank", "v1", "Bank", "0" }));
        // 4 advice at each of the two withdraw calls, 3 balance sets, new Checking, transfer's execution, 2 handlers
        assertTrue(out, out.contains("Total Number of Shadows: 15"));
        assertTrue(out, out.contains("Global Around Info"));
        assertTrue(out, out.contains("The number of applications: 2"));
        assertTrue(out, out.contains("The Number of Shadows:7"));
        // the after throwing advice at each withdraw call is on its placeholder's exceptional flow
        assertTrue(out, out.contains("AJIG Graph Node: 371"));
        assertTrue(out, out.contains("Total effect sites: 629"));
        assertTrue(out, out.contains("Resolved sites: 116"));
    }
}

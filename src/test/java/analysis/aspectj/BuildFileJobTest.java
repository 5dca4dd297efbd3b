/*
 * Checks that a run on a copy of the examples whose v1 compile.lst was left out writes a new
 * compile.lst and then compiles from it. The list's entries are reduced to file names and compared
 * with the seven Bank sources, two of which are aspects, and the reported method count is checked.
 */
package analysis.aspectj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BuildFileJobTest {
    @Test
    public void missingCompileListIsWrittenAndUsed() throws Exception {
        File root = Programs.copyExamples();
        // copyExamples skips compile.lst files under v1, so this file does not exist until the job
        // writes it.
        File list = new File(root, "Bank/v1/src/compile.lst");
        String out = Programs.output(() -> Main.main(new String[] { root.getPath(), "Bank", "v1", "Bank", "0" }));
        assertTrue(out, out.contains("Generating build file for Bank version v1"));
        // Entries are cut to bare file names and sorted, so the comparison does not depend on
        // directory prefixes or on the order the job writes them in.
        List<String> names = Files.readAllLines(list.toPath()).stream()
                .map(l -> new File(l).getName()).sorted().collect(Collectors.toList());
        assertEquals("[Account.java, Bank.java, Checking.java, InsufficientFunds.java, Logging.aj, Savings.java, Security.aj]",
                names.toString());
        assertTrue(out, out.contains("Total Number of Methods: 24"));
    }
}

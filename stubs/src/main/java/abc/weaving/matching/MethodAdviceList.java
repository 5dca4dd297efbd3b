/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.matching;

import java.util.ArrayList;
import java.util.List;

/** The advice applying in one method, each list lowest precedence first. */
public class MethodAdviceList {
    public List stmtAdvice = new ArrayList();
    public List bodyAdvice = new ArrayList();
    public List initializationAdvice = new ArrayList();
    public List preinitializationAdvice = new ArrayList();

    public boolean hasStmtAdvice() {
        return !stmtAdvice.isEmpty();
    }

    public boolean hasBodyAdvice() {
        return !bodyAdvice.isEmpty();
    }

    public boolean hasInitializationAdvice() {
        return !initializationAdvice.isEmpty();
    }

    public boolean hasPreinitializationAdvice() {
        return !preinitializationAdvice.isEmpty();
    }
}

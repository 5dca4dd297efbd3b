/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

/** A pointcut variable: an advice formal, by name. */
public class Var {
    private String name;

    public Var(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

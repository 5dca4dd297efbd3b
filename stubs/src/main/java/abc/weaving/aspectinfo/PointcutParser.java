/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a pointcut: primitives, &&, ||, ! and parentheses, and the named
 * pointcuts of the same aspect with their formals renamed to the caller's.
 */
public class PointcutParser {
    /**
     * AspectJ also has staticinitialization and adviceexecution pointcuts, but this list lacks
     * them. primitive therefore looks them up as named pointcuts and throws "unknown pointcut"
     * unless the aspect defines a pointcut by that name.
     */
    private static final List SHADOWS = Arrays.asList(new String[] { "call", "execution", "get", "set",
            "handler", "initialization", "preinitialization", "within", "withincode" });

    private String s;
    private int pos;
    private Map named;
    private List formals;
    private Map rename;

    /**
     * named maps a pointcut name to {formals, pointcut}; formals are the advice
     * formal names; rename is null at the top level, else it maps a named
     * pointcut's formals to the names its caller passed.
     */
    public PointcutParser(String s, Map named, List formals, Map rename) {
        this.s = s;
        this.named = named;
        this.formals = formals;
        this.rename = rename;
    }

    public Pointcut parse() {
        Pointcut p = or();
        skipWs();
        if (pos < s.length())
            throw new RuntimeException("cannot parse pointcut at '" + s.substring(pos) + "' in " + s);
        return p;
    }

    private Pointcut or() {
        Pointcut p = and();
        while (eat("||"))
            p = new OrPointcut(p, and());
        return p;
    }

    private Pointcut and() {
        Pointcut p = unary();
        while (eat("&&"))
            p = new AndPointcut(p, unary());
        return p;
    }

    private Pointcut unary() {
        if (eat("!"))
            return new NotPointcut(unary());
        if (eat("(")) {
            Pointcut p = or();
            if (!eat(")"))
                throw new RuntimeException("missing ) in pointcut " + s);
            return p;
        }
        int start = pos;
        // The name stops at the first character that cannot be part of a Java identifier, so a dot
        // ends it. A qualified reference such as A.p() therefore fails to parse here, while
        // AspectJ accepts a named pointcut of another type by its qualified name.
        while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos)))
            pos++;
        String name = s.substring(start, pos);
        if (name.length() == 0 || !eat("("))
            throw new RuntimeException("cannot parse pointcut at '" + s.substring(start) + "' in " + s);
        int from = pos;
        for (int depth = 1; depth > 0; pos++) {
            if (pos >= s.length())
                throw new RuntimeException("missing ) in pointcut " + s);
            char c = s.charAt(pos);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        return primitive(name, s.substring(from, pos - 1).trim());
    }

    private Pointcut primitive(String name, String inner) {
        if (SHADOWS.contains(name))
            return new ShadowPointcut(name, inner);
        if (name.equals("this"))
            return new ThisAny(arg(inner));
        if (name.equals("target"))
            return new TargetAny(arg(inner));
        if (name.equals("args")) {
            List args = new ArrayList();
            List parts = split(inner);
            for (int i = 0; i < parts.size(); i++)
                args.add(arg((String) parts.get(i)));
            return new Args(args);
        }
        if (name.equals("cflow") || name.equals("cflowbelow"))
            return new CflowPointcut(new PointcutParser(inner, named, formals, rename).parse(),
                    name.equals("cflowbelow"));
        if (name.equals("if"))
            return new If(inner);
        String[] decl = (String[]) named.get(name);
        if (decl == null)
            throw new RuntimeException("unknown pointcut " + name + " in " + s);
        List params = split(decl[0]);
        List actuals = split(inner);
        Map r = new HashMap();
        for (int i = 0; i < params.size() && i < actuals.size(); i++) {
            String p = ((String) params.get(i)).trim();
            r.put(p.substring(p.lastIndexOf(' ') + 1), rename((String) actuals.get(i)));
        }
        return new PointcutParser(decl[1], named, formals, r).parse();
    }

    private String rename(String a) {
        a = a.trim();
        return rename != null && rename.containsKey(a) ? (String) rename.get(a) : a;
    }

    private ArgPattern arg(String a) {
        String v = rename(a);
        boolean isVar = formals.contains(v) && (rename == null || rename.containsKey(a.trim()));
        return isVar ? new ArgVar(new Var(v)) : new ArgPattern(v);
    }

    /** The comma-separated parts of a list, none when it is empty. */
    public static List split(String list) {
        List parts = new ArrayList();
        int depth = 0, from = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            depth += c == '(' || c == '<' ? 1 : c == ')' || c == '>' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(list.substring(from, i).trim());
                from = i + 1;
            }
        }
        if (list.trim().length() > 0)
            parts.add(list.substring(from).trim());
        return parts;
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            pos++;
    }

    private boolean eat(String tok) {
        skipWs();
        if (!s.startsWith(tok, pos))
            return false;
        pos += tok.length();
        return true;
    }
}

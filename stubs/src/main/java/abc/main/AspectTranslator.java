/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.main;

import abc.weaving.aspectinfo.PointcutParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates one .aj file, holding one aspect, into a Java class: named
 * pointcuts and declare precedence are recorded and taken out, advice number n
 * becomes a method before$n, after$n, afterReturning$n, afterThrowing$n or
 * around$n (with a static proceed$n for proceed calls). Any other AspectJ
 * construct is refused with a message that names it and the file.
 */
public class AspectTranslator {
    private static final Pattern HEADER = Pattern.compile(
            "((?:\\b(?:public|private|protected|abstract|final|static|privileged)\\s+)*)aspect\\s+(\\w+)([^{;]*)\\{");
    private static final Pattern PER_CLAUSE = Pattern.compile(
            "\\b(perthis|pertarget|percflow|percflowbelow|pertypewithin|issingleton)\\b");
    private static final Pattern ADVICE = Pattern.compile(
            "^(?:strictfp\\s+)?(?:(before|after)|([\\w.\\[\\]<>?, ]+?)\\s+around)\\s*\\(");
    private static final List PRIMITIVES = Arrays.asList(new String[] { "byte", "short", "int", "long",
            "float", "double", "char" });

    public String className;
    public String javaText;
    /** per advice: {number, kind, pointcut} as Object[], formal names in adviceFormals */
    public List advice = new ArrayList();
    public List adviceFormals = new ArrayList();
    /** name to {formals, pointcut} */
    public Map named = new HashMap();
    /** each a List of aspect names, highest precedence first */
    public List precedence = new ArrayList();

    private String file;
    private String text;

    public AspectTranslator(String text, String file) {
        this.file = file;
        this.text = stripComments(text);
        translate();
    }

    private RuntimeException refuse(String construct) {
        return new RuntimeException(construct + " is not supported by the abc stand-in (" + file + ")");
    }

    private void translate() {
        Matcher tjp = Pattern.compile("\\bthis(Enclosing)?JoinPoint(StaticPart)?\\b").matcher(text);
        if (tjp.find())
            throw refuse(tjp.group());
        Matcher h = HEADER.matcher(text);
        if (!h.find())
            throw new RuntimeException("no aspect declaration in " + file);
        if (h.group(1).indexOf("abstract") >= 0)
            throw refuse("abstract aspect " + h.group(2));
        Matcher per = PER_CLAUSE.matcher(h.group(3));
        if (per.find())
            throw refuse("per-clause " + per.group());
        Matcher pkg = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;").matcher(text);
        className = (pkg.find() ? pkg.group(1) + "." : "") + h.group(2);
        int bodyEnd = matching(text, h.end() - 1);
        StringBuffer out = new StringBuffer(text.substring(0, h.start()));
        out.append("public class ").append(h.group(2)).append(h.group(3)).append("{");
        int start = h.end(), paren = 0, brace = 0;
        boolean initializer = false;
        for (int i = start; i < bodyEnd; i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                i = endOfLiteral(text, i);
                continue;
            }
            paren += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == '=' && paren == 0 && brace == 0)
                initializer = true;
            if (c == '{')
                brace++;
            boolean end = (c == ';' && paren == 0 && brace == 0) || (c == '}' && --brace == 0 && !initializer);
            if (end) {
                out.append(member(text.substring(start, i + 1)));
                start = i + 1;
                initializer = false;
            }
        }
        out.append(text.substring(start));
        javaText = out.toString();
    }

    private String member(String m) {
        String t = m.trim();
        if (t.length() == 0)
            return m;
        int block = t.indexOf('{');
        String header = block < 0 ? t : t.substring(0, block);
        String lead = m.substring(0, m.indexOf(t.charAt(0)));
        if (t.startsWith("declare")) {
            Matcher d = Pattern.compile("^declare\\s+precedence\\s*:(.*);$", Pattern.DOTALL).matcher(t);
            if (!d.find())
                throw refuse(t.split("[\\s:]+")[0] + " " + t.split("[\\s:]+")[1]);
            precedence.add(PointcutParser.split(d.group(1)));
            return lead;
        }
        Matcher p = Pattern.compile("^(?:\\w+\\s+)*pointcut\\s+(\\w+)\\s*\\(").matcher(header);
        if (p.find()) {
            int close = matching(t, p.end() - 1);
            int colon = t.indexOf(':', close);
            if (colon < 0)
                throw refuse("abstract pointcut " + p.group(1));
            named.put(p.group(1), new String[] { t.substring(p.end(), close), t.substring(colon + 1, t.length() - 1) });
            return lead;
        }
        Matcher a = ADVICE.matcher(t);
        if (a.find())
            return lead + advice(t, a, block);
        String decl = header.split("[(=;]")[0].trim();
        String last = decl.substring(decl.lastIndexOf(' ') + 1);
        if (last.indexOf('.') >= 0)
            throw refuse("inter-type declaration " + decl);
        return m;
    }

    private String advice(String t, Matcher a, int block) {
        int n = advice.size() + 1;
        int close = matching(t, a.end() - 1);
        String formals = t.substring(a.end(), close).trim();
        List names = new ArrayList();
        List parts = PointcutParser.split(formals);
        for (int i = 0; i < parts.size(); i++) {
            String f = (String) parts.get(i);
            names.add(f.substring(f.lastIndexOf(' ') + 1));
        }
        String rest = t.substring(close + 1, block);
        String kind = a.group(1) == null ? "around" : a.group(1);
        String extra = null;
        Matcher rt = Pattern.compile("^\\s*(returning|throwing)\\s*(\\(([^)]*)\\))?").matcher(rest);
        if (kind.equals("after") && rt.find()) {
            kind = rt.group(1).equals("returning") ? "afterReturning" : "afterThrowing";
            extra = rt.group(3) != null && rt.group(3).trim().length() > 0 ? rt.group(3).trim()
                    : (kind.equals("afterReturning") ? "Object" : "Throwable") + " returned$value";
            names.add(extra.substring(extra.lastIndexOf(' ') + 1));
            formals = formals.length() == 0 ? extra : formals + ", " + extra;
        }
        String pointcut = rest.substring(rest.indexOf(':') + 1).trim();
        advice.add(new Object[] { new Integer(n), kind, pointcut });
        adviceFormals.add(names);
        String body = t.substring(block);
        String ret = a.group(2) == null ? "void" : a.group(2).trim();
        String method = "public " + ret + " " + kind + "$" + n + "(" + formals + ") ";
        if (!kind.equals("around"))
            return method + body;
        // Here proceed calls a static method that only returns false, 0, null or nothing, without
        // running the join point, unlike AspectJ, where proceed runs it.
        String value = ret.equals("void") ? "" : ret.equals("boolean") ? " false" : PRIMITIVES.contains(ret) ? " 0" : " null";
        return method + body.replaceAll("\\bproceed\\s*\\(", "proceed\\$" + n + "(")
                + "\n    public static " + ret + " proceed$" + n + "(" + formals + ") { return" + value + "; }";
    }

    /** The index of the bracket that closes the one at open. */
    private static int matching(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'')
                i = endOfLiteral(s, i);
            else if (c == '(' || c == '{')
                depth++;
            else if ((c == ')' || c == '}') && --depth == 0)
                return i;
        }
        throw new RuntimeException("unbalanced brackets");
    }

    private static int endOfLiteral(String s, int i) {
        char q = s.charAt(i);
        for (i++; s.charAt(i) != q; i++)
            if (s.charAt(i) == '\\')
                i++;
        return i;
    }

    /** Blanks out comments, keeping line breaks and literals. */
    private static String stripComments(String s) {
        StringBuffer out = new StringBuffer(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'')
                i = endOfLiteral(s, i);
            else if (s.startsWith("//", i) || s.startsWith("/*", i)) {
                int end = s.startsWith("//", i) ? s.indexOf('\n', i) : s.indexOf("*/", i) + 2;
                end = end < i ? s.length() : end;
                for (int j = i; j < end; j++)
                    if (s.charAt(j) != '\n')
                        out.setCharAt(j, ' ');
                i = end - 1;
            }
        }
        return out.toString();
    }
}

/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;

/**
 * Matching of AspectJ patterns: types (T, T+, *, a.b.*, T[]), methods
 * ([modifiers] Ret [Decl.]name(params)), constructors ([Decl.]new(params)) and
 * fields ([modifiers] Type [Decl.]name). A name without a package matches a
 * class of any package by its simple name.
 */
public class Patterns {
    private static final List MODIFIERS = Arrays.asList(new String[] { "public", "private",
            "protected", "static", "final", "synchronized", "abstract", "native", "transient", "volatile" });

    public static boolean matchType(String pat, Type t) {
        pat = pat.trim();
        if (pat.equals("*"))
            return true;
        if (pat.endsWith("+")) {
            pat = pat.substring(0, pat.length() - 1);
            if (t instanceof RefType) {
                SootClass c = ((RefType) t).getSootClass();
                for (Iterator it = supertypes(c).iterator(); it.hasNext();)
                    if (matchName(pat, ((SootClass) it.next()).getName()))
                        return true;
            }
        }
        return matchName(pat, t.toString());
    }

    private static boolean matchName(String pat, String name) {
        name = name.replace('$', '.');
        if (Pattern.matches(glob(pat), name))
            return true;
        return pat.indexOf('.') < 0 && Pattern.matches(glob(pat), name.substring(name.lastIndexOf('.') + 1));
    }

    private static String glob(String pat) {
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (c == '*')
                re.append("[^.]*");
            else if (c == '.' && pat.startsWith("..", i)) {
                re.append("\\.(.*\\.)?");
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_')
                re.append(c);
            else
                re.append('\\').append(c);
        }
        return re.toString();
    }

    /** The type a plain (wildcard-free) class name stands for, or null. */
    public static Type resolve(String pat) {
        if (pat.indexOf('*') >= 0 || pat.endsWith("+"))
            return null;
        if (Scene.v().containsClass(pat))
            return RefType.v(pat);
        for (Iterator it = Scene.v().getClasses().iterator(); it.hasNext();) {
            SootClass c = (SootClass) it.next();
            if (c.getShortName().equals(pat) && (c.isApplicationClass() || c.getPackageName().equals("java.lang")))
                return c.getType();
        }
        return null;
    }

    /** The class itself, its superclasses and all the interfaces they implement. */
    private static List supertypes(SootClass c) {
        List result = new ArrayList();
        List work = new ArrayList();
        work.add(c);
        while (!work.isEmpty()) {
            SootClass s = (SootClass) work.remove(0);
            if (result.contains(s))
                continue;
            result.add(s);
            if (s.hasSuperclass())
                work.add(s.getSuperclass());
            work.addAll(s.getInterfaces());
        }
        return result;
    }

    /** Checks the modifiers among the tokens and returns the other tokens, or null on a mismatch. */
    private static List stripModifiers(String head, int modifiers) {
        List mods = Arrays.asList(Modifier.toString(modifiers).split(" "));
        List rest = new ArrayList();
        String[] toks = head.trim().split("\\s+");
        for (int i = 0; i < toks.length; i++) {
            boolean not = toks[i].startsWith("!");
            String tok = not ? toks[i].substring(1) : toks[i];
            if (!MODIFIERS.contains(tok))
                rest.add(toks[i]);
            else if (mods.contains(tok) == not)
                return null;
        }
        return rest;
    }

    public static boolean matchMethod(String pat, SootMethod m) {
        int open = pat.indexOf('(');
        List rest = stripModifiers(pat.substring(0, open), m.getModifiers());
        if (rest == null || rest.isEmpty())
            return false;
        String nameTok = (String) rest.get(rest.size() - 1);
        boolean ctor = nameTok.equals("new") || nameTok.endsWith(".new");
        if (ctor != m.getName().equals("<init>"))
            return false;
        if (!ctor && (rest.size() < 2 || !matchType((String) rest.get(0), m.getReturnType())))
            return false;
        int dot = nameTok.lastIndexOf('.');
        if (!ctor && !Pattern.matches(glob(nameTok.substring(dot + 1)), m.getName()))
            return false;
        // Text after the last closing parenthesis is never read, so a throws clause in the pattern
        // is ignored here. In AspectJ, a throws clause limits which methods match.
        String params = pat.substring(open + 1, pat.lastIndexOf(')')).trim();
        List pats = params.length() == 0 ? new ArrayList() : Arrays.asList(params.split("\\s*,\\s*"));
        if (!matchParams(pats, 0, m.getParameterTypes(), 0))
            return false;
        if (dot < 0)
            return true;
        String decl = nameTok.substring(0, dot);
        if (ctor)
            return matchType(decl, m.getDeclaringClass().getType());
        // a method matches through any type that declares the method it overrides
        for (Iterator it = supertypes(m.getDeclaringClass()).iterator(); it.hasNext();) {
            SootClass c = (SootClass) it.next();
            if (c.declaresMethod(m.getSubSignature()) && matchType(decl, c.getType()))
                return true;
        }
        return false;
    }

    private static boolean matchParams(List pats, int i, List types, int j) {
        if (i == pats.size())
            return j == types.size();
        if (pats.get(i).equals("..")) {
            for (int k = j; k <= types.size(); k++)
                if (matchParams(pats, i + 1, types, k))
                    return true;
            return false;
        }
        return j < types.size() && matchType((String) pats.get(i), (Type) types.get(j))
                && matchParams(pats, i + 1, types, j + 1);
    }

    public static boolean matchField(String pat, SootField f) {
        List rest = stripModifiers(pat, f.getModifiers());
        if (rest == null || rest.size() != 2 || !matchType((String) rest.get(0), f.getType()))
            return false;
        String nameTok = (String) rest.get(1);
        int dot = nameTok.lastIndexOf('.');
        return Pattern.matches(glob(nameTok.substring(dot + 1)), f.getName())
                && (dot < 0 || matchType(nameTok.substring(0, dot), f.getDeclaringClass().getType()));
    }
}

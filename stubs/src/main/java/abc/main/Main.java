/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.main;

import abc.weaving.aspectinfo.AbcClass;
import abc.weaving.aspectinfo.AdviceDecl;
import abc.weaving.aspectinfo.AdviceSpec;
import abc.weaving.aspectinfo.AfterAdvice;
import abc.weaving.aspectinfo.AfterReturningAdvice;
import abc.weaving.aspectinfo.AfterThrowingAdvice;
import abc.weaving.aspectinfo.AroundAdvice;
import abc.weaving.aspectinfo.BeforeAdvice;
import abc.weaving.aspectinfo.GlobalAspectInfo;
import abc.weaving.aspectinfo.MethodSig;
import abc.weaving.aspectinfo.PointcutParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import soot.Body;
import soot.G;
import soot.PatchingChain;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeStmt;
import soot.jimple.NewExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.options.Options;

/**
 * The front end: compiles the Java and AspectJ sources (-argfile F, -d DIR,
 * source files) with javac into class files, and loads them into Soot's Scene
 * with the aspects recorded in the GlobalAspectInfo.
 */
public class Main {
    private static Main instance = null;

    private List sources = new ArrayList();
    private File classes;
    private List aspects = new ArrayList();
    private AbcExtension extension = new AbcExtension();

    public static Main v() {
        return instance;
    }

    public Main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-argfile")) {
                File list = new File(args[++i]);
                Iterator lines = Files.readAllLines(list.toPath()).iterator();
                while (lines.hasNext()) {
                    String line = ((String) lines.next()).trim();
                    File f = new File(line);
                    if (line.length() > 0)
                        sources.add(f.isAbsolute() ? f : new File(list.getAbsoluteFile().getParentFile(), line));
                }
            } else if (args[i].equals("-d"))
                classes = new File(args[++i]);
            else
                sources.add(new File(args[i]));
        }
        if (classes == null)
            classes = Files.createTempDirectory("abc-classes").toFile();
        instance = this;
    }

    /** Compiles the sources into the -d folder. */
    public static void main(String[] args) {
        try {
            // Only the javac step runs here, whereas abc's main also weaves the aspects and writes
            // the woven classes.
            new Main(args).loadSourceRoots();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public AbcExtension getAbcExtension() {
        return extension;
    }

    /** The program needs only the JDK, which initSoot puts on the class path. */
    public void addJarsToClasspath() {
    }

    public void initSoot() {
        G.reset();
        Options.v().set_soot_classpath("VIRTUAL_FS_FOR_JDK" + File.pathSeparator + classes.getPath());
        Options.v().set_process_dir(Collections.singletonList(classes.getPath()));
        Options.v().set_src_prec(Options.src_prec_class);
        Options.v().set_output_format(Options.output_format_none);
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_keep_line_number(true);
    }

    public void loadJars() {
    }

    /** Translates the aspects and compiles everything with javac into the classes folder. */
    public void loadSourceRoots() throws Exception {
        File translated = Files.createTempDirectory("abc-java").toFile();
        List files = new ArrayList();
        for (Iterator it = sources.iterator(); it.hasNext();) {
            File f = (File) it.next();
            if (!f.getName().endsWith(".aj")) {
                files.add(f);
                continue;
            }
            AspectTranslator t = new AspectTranslator(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), f.getPath());
            File out = new File(translated, t.className.replace('.', File.separatorChar) + ".java");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), t.javaText.getBytes(StandardCharsets.UTF_8));
            files.add(out);
            aspects.add(t);
        }
        classes.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
        List options = Arrays.asList(new String[] { "--release", "8", "-g", "-nowarn", "-Xlint:-options",
                "-encoding", "UTF-8", "-d", classes.getPath() });
        // The sources are compiled by the JDK's javac, with .aj files first turned into Java,
        // rather than by abc's own front end.
        if (!javac.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(files)).call())
            throw new Exception("javac failed: " + diagnostics.getDiagnostics());
        fm.close();
    }

    /** Loads the compiled classes into Soot and records the aspects. */
    public void compile() {
        Scene.v().loadNecessaryClasses();
        GlobalAspectInfo info = extension.getGlobalAspectInfo();
        for (Iterator it = new ArrayList(Scene.v().getApplicationClasses()).iterator(); it.hasNext();) {
            SootClass c = (SootClass) it.next();
            info.addWeavableClass(new AbcClass(c));
            for (Iterator ms = new ArrayList(c.getMethods()).iterator(); ms.hasNext();) {
                SootMethod m = (SootMethod) ms.next();
                if (m.isConcrete())
                    moveNewsToInit(m.retrieveActiveBody());
            }
        }
        for (Iterator it = aspects.iterator(); it.hasNext();) {
            AspectTranslator t = (AspectTranslator) it.next();
            SootClass c = Scene.v().getSootClass(t.className);
            for (int i = 0; i < t.advice.size(); i++) {
                Object[] a = (Object[]) t.advice.get(i);
                List formals = (List) t.adviceFormals.get(i);
                SootMethod impl = c.getMethodByName(a[1] + "$" + a[0]);
                AdviceSpec spec = a[1].equals("before") ? new BeforeAdvice()
                        : a[1].equals("after") ? new AfterAdvice()
                        : a[1].equals("afterReturning") ? new AfterReturningAdvice()
                        : a[1].equals("afterThrowing")
                                ? (AdviceSpec) new AfterThrowingAdvice((RefType) impl.getParameterType(impl.getParameterCount() - 1))
                        : new AroundAdvice();
                info.addAdviceDecl(new AdviceDecl(t.className, ((Integer) a[0]).intValue(), spec,
                        new PointcutParser((String) a[2], t.named, formals, null).parse(), new MethodSig(impl), formals));
            }
            for (Iterator p = t.precedence.iterator(); p.hasNext();)
                info.addPrecedence((List) p.next());
        }
    }

    /** Puts each x = new C just before its x.<init>(...) call, as the analysis expects. */
    private static void moveNewsToInit(Body b) {
        PatchingChain units = b.getUnits();
        for (Iterator it = new ArrayList(units).iterator(); it.hasNext();) {
            Unit u = (Unit) it.next();
            if (!(u instanceof AssignStmt) || !(((AssignStmt) u).getRightOp() instanceof NewExpr))
                continue;
            for (Unit w = units.getSuccOf(u); w != null; w = units.getSuccOf(w)) {
                if (w instanceof InvokeStmt && ((InvokeStmt) w).getInvokeExpr() instanceof SpecialInvokeExpr
                        && ((SpecialInvokeExpr) ((InvokeStmt) w).getInvokeExpr()).getBase() == ((AssignStmt) u).getLeftOp()
                        && ((InvokeStmt) w).getInvokeExpr().getMethod().getName().equals("<init>")) {
                    if (w != units.getSuccOf(u)) {
                        units.remove(u);
                        units.insertBefore(u, w);
                    }
                    break;
                }
            }
        }
    }

    /** Nothing is woven or written: the analysis reads the Scene. */
    public void optimize() {
    }

    /**
     * Empty, so no class files are written, unlike abc, whose output step writes the woven
     * classes.
     */
    public void output() {
    }
}

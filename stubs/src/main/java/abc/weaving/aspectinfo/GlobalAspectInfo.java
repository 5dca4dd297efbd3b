/* Stand-in for abc (the AspectBench Compiler), written for this project: see README.md. */
package abc.weaving.aspectinfo;

import abc.main.AbcExtension;
import abc.weaving.matching.AdviceApplication;
import abc.weaving.matching.ConstructorCallShadowMatch;
import abc.weaving.matching.GetFieldShadowMatch;
import abc.weaving.matching.HandlerAdviceApplication;
import abc.weaving.matching.HandlerShadowMatch;
import abc.weaving.matching.MethodAdviceList;
import abc.weaving.matching.NewStmtAdviceApplication;
import abc.weaving.matching.SetFieldShadowMatch;
import abc.weaving.matching.ShadowMatch;
import abc.weaving.matching.StmtAdviceApplication;
import abc.weaving.residues.Residue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.Local;
import soot.SootMethod;
import soot.Trap;
import soot.Type;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.FieldRef;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.NewExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.Stmt;

/** The program's aspects (advice, declare precedence) and, once computed, the advice at each shadow. */
public class GlobalAspectInfo {
    private AbcExtension extension;
    private List advice = new ArrayList();
    private List precedence = new ArrayList();
    private List classes = new ArrayList();
    private Map lists = new HashMap();

    public GlobalAspectInfo(AbcExtension extension) {
        this.extension = extension;
    }

    public void addAdviceDecl(AdviceDecl ad) {
        advice.add(ad);
    }

    public List getAdviceDecls() {
        return advice;
    }

    /** A declare precedence: aspect names, highest precedence first. */
    public void addPrecedence(List aspects) {
        precedence.add(aspects);
    }

    public List getPrecedenceLists() {
        return precedence;
    }

    public void addWeavableClass(AbcClass c) {
        classes.add(c);
    }

    public Collection getWeavableClasses() {
        return classes;
    }

    public MethodAdviceList getAdviceList(SootMethod m) {
        MethodAdviceList l = (MethodAdviceList) lists.get(m);
        return l == null ? new MethodAdviceList() : l;
    }

    public void computeAdviceLists() {
        lists = new HashMap();
        Set impls = new HashSet();
        for (Iterator it = advice.iterator(); it.hasNext();)
            impls.add(((AdviceDecl) it.next()).getImpl().getSootMethod());
        for (Iterator cit = classes.iterator(); cit.hasNext();) {
            Iterator mit = new ArrayList(((AbcClass) cit.next()).getSootClass().getMethods()).iterator();
            while (mit.hasNext()) {
                SootMethod m = (SootMethod) mit.next();
                if (!m.isConcrete() || impls.contains(m) || m.getName().startsWith("proceed$"))
                    continue;
                Body b = m.retrieveActiveBody();
                Local self = m.isStatic() ? null : b.getThisLocal();
                List params = b.getParameterLocals();
                MethodAdviceList l = new MethodAdviceList();
                if (m.getName().equals("<init>")) {
                    match(l.preinitializationAdvice, new ShadowMatch("preinitialization", m, null, m, null, null, params));
                    match(l.initializationAdvice, new ShadowMatch("initialization", m, null, m, self, self, params));
                }
                if (!m.getName().equals("<clinit>"))
                    match(l.bodyAdvice, new ShadowMatch("execution", m, null, m, self, self, params));
                for (Iterator u = b.getUnits().iterator(); u.hasNext();) {
                    ShadowMatch sm = stmtShadow(m, b, (Stmt) u.next(), self);
                    if (sm != null)
                        match(l.stmtAdvice, sm);
                }
                lists.put(m, l);
            }
        }
    }

    /** Appends the advice that applies at the shadow, lowest precedence first. */
    private void match(List list, ShadowMatch sm) {
        List apps = new ArrayList();
        for (Iterator it = advice.iterator(); it.hasNext();) {
            AdviceDecl ad = (AdviceDecl) it.next();
            Residue r = ad.getPointcut().matchesAt(sm, ad);
            if (r == null)
                continue;
            AdviceApplication app;
            if (sm.stmt == null) {
                app = new AdviceApplication(ad, r);
                app.shadowmatch = sm;
            } else if (sm instanceof HandlerShadowMatch)
                app = new HandlerAdviceApplication(ad, r, sm);
            else if (sm instanceof ConstructorCallShadowMatch)
                app = new NewStmtAdviceApplication(ad, r, sm);
            else
                app = new StmtAdviceApplication(ad, r, sm);
            int i = 0;
            while (i < apps.size() && extension.getPrecedence(((AdviceApplication) apps.get(i)).advice, ad) != 1)
                i++;
            apps.add(i, app);
        }
        list.addAll(apps);
    }

    private ShadowMatch stmtShadow(SootMethod m, Body b, Stmt s, Local self) {
        if (s.containsInvokeExpr()) {
            InvokeExpr ie = s.getInvokeExpr();
            String name = ie.getMethod().getName();
            if (name.equals("<init>") || name.startsWith("proceed$"))
                return null;
            Value target = ie instanceof InstanceInvokeExpr ? ((InstanceInvokeExpr) ie).getBase() : null;
            return new ShadowMatch("call", m, s, ie.getMethod(), self, target, ie.getArgs());
        }
        if (s instanceof AssignStmt) {
            Value left = ((AssignStmt) s).getLeftOp();
            Value right = ((AssignStmt) s).getRightOp();
            if (right instanceof NewExpr) {
                // the constructor call is the next unit (see Main.compile)
                Stmt init = (Stmt) b.getUnits().getSuccOf(s);
                if (init == null || !init.containsInvokeExpr() || !(init.getInvokeExpr() instanceof SpecialInvokeExpr)
                        || ((SpecialInvokeExpr) init.getInvokeExpr()).getBase() != left)
                    return null;
                return new ConstructorCallShadowMatch(m, s, init.getInvokeExpr().getMethod(), self, null,
                        init.getInvokeExpr().getArgs());
            }
            if (left instanceof FieldRef)
                return new SetFieldShadowMatch(m, s, ((FieldRef) left).getField(), self, base(left),
                        Collections.singletonList(right));
            if (right instanceof FieldRef)
                return new GetFieldShadowMatch(m, s, ((FieldRef) right).getField(), self, base(right), new ArrayList());
        }
        if (s instanceof IdentityStmt && ((IdentityStmt) s).getRightOp() instanceof CaughtExceptionRef) {
            Value caught = ((IdentityStmt) s).getLeftOp();
            Type type = caught.getType();
            for (Iterator it = b.getTraps().iterator(); it.hasNext();) {
                Trap t = (Trap) it.next();
                if (t.getHandlerUnit() == s)
                    type = t.getException().getType();
            }
            return new HandlerShadowMatch(m, s, type, self, null, Collections.singletonList(caught));
        }
        return null;
    }

    private static Value base(Value fieldRef) {
        return fieldRef instanceof InstanceFieldRef ? ((InstanceFieldRef) fieldRef).getBase() : null;
    }
}

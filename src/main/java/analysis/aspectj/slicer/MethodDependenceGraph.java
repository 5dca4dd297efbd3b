/*
 * Builds a per-method dependence graph over the method's control flow graph, recording control
 * dependence, data dependence and summary edges in forward maps keyed by source node and reverse
 * maps keyed by target node. build() runs three phases in order. Control dependence fetches the
 * ControlFlowGraph and walks it from the entry nodes, expanding branch regions through
 * handlePredicate. Node creation then adds formal-in/out nodes for the receiver, parameters and
 * return value, and actual-in/out nodes for every call site. Data dependence finally walks the
 * graph backwards from the exit nodes and formal outs, searching each used value back to its
 * definitions. Graphs are cached per SootMethod in a static map, so each method shares one graph,
 * and the visit sets held in fields persist across calls.
 */
package analysis.aspectj.slicer;

import analysis.aspectj.ajig.AJIGCFGEdge;
import analysis.aspectj.ajig.AJIGCFGNode;
import analysis.aspectj.ajig.AJIGCallEdge;
import analysis.aspectj.ajig.AJIGCallNode;
import analysis.aspectj.ajig.AJIGIGExceptionalEntryNode;
import analysis.aspectj.ajig.AJIGMethodEntryNode;
import analysis.aspectj.ajig.AJIGPlaceholderDecisionNode;
import analysis.aspectj.ajig.AJIGReturnEdge;
import analysis.aspectj.ajig.AJIGReturnNode;
import analysis.aspectj.ajig.ControlFlowGraph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Local;
import soot.SootField;
import soot.SootMethod;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.Constant;
import soot.jimple.GotoStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.IfStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.LookupSwitchStmt;
import soot.jimple.NullConstant;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;
import soot.jimple.TableSwitchStmt;
import soot.jimple.ThisRef;

/**
 * Formal and actual in/out nodes are created here but not added to the CFG; they are reached only
 * through the edge maps and the node lists below.
 */
public class MethodDependenceGraph {
  private SootMethod method;
  /**
   * Set by buildControlDependences and read by every later phase, so calling buildDataDependences
   * first would dereference null.
   */
  private ControlFlowGraph cfg;
  // These are the edges between AJIGNodes
  private Map control_dep_edges = new HashMap();
  /**
   * Each reverse map is keyed by an edge's target and holds the same edge objects as its forward
   * map, so a node's incoming edges can be found without a scan.
   */
  private Map reverse_control_dep_edges = new HashMap();
  private Map data_dep_edges = new HashMap();
  private Map reverse_data_dep_edges = new HashMap();
  private Map param_flow_edges = new HashMap();
  private Map summary_edges = new HashMap();
  private Map reverse_summary_edges = new HashMap();
  private Map reverse_param_flow_edges = new HashMap();

  /**
   * Shared by all graphs and keyed by SootMethod; nothing in this class removes entries, so a
   * graph and everything it built stay reachable through this map.
   */
  private static Map instances = new HashMap();
  /**
   * Formal-in nodes in slot order: the receiver at 0 for instance methods, then each declared
   * parameter shifted up by one.
   */
  private List formalInList = new LinkedList();
  /**
   * Parallel to formalInList, plus a trailing node with a null value when the method is non-void.
   */
  private List formalOutList = new LinkedList();
  /**
   * Call node to its actual-in list: the receiver first when the call has one, then the
   * non-constant arguments in argument order.
   */
  private Map actualins = new HashMap();
  /**
   * Same order as the call's actual-in list, with an extra return-value node at the end when the
   * call's result is assigned.
   */
  private Map actualouts = new HashMap();
  private Map globalout = new HashMap();
  private Map globalin = new HashMap();

  /**
   * Maps each this or parameter IdentityStmt to its formal-in node, so the data search can end a
   * chain at the formal.
   */
  private Map assign2formal = new HashMap();
  /**
   * Nodes already handled by buildDataDependence; shared across its calls, so each node's uses are
   * searched once per graph.
   */
  private Set nodevisited = new HashSet();
  /**
   * Set only by buildControlDependences, so it shows that the first phase ran, not that the whole
   * build finished.
   */
  private boolean hasbeenbuilt = false;

  /**
   * Returns the cached graph for m, creating an empty, unbuilt one on first request; callers must
   * call build() before reading any edges.
   */
  public static MethodDependenceGraph v(SootMethod m) {
    MethodDependenceGraph instance = (MethodDependenceGraph) instances.get(m);
    if (instance == null) {
      instance = new MethodDependenceGraph(m);
    }
    instances.put(m, instance);
    return instance;
  }

  private MethodDependenceGraph(SootMethod m) {
    method = m;
  }

  public SootMethod getMethod() {
    return method;
  }

  public boolean isBuilt() {
    return hasbeenbuilt;
  }

  /**
   * Returns the stored list for a call node, or null for a node that is not a call node or before
   * the nodes have been created.
   */
  public List getActualsIn(AJIGCallNode n) {
    return (List) actualins.get(n);
  }

  public List getActualsOut(AJIGCallNode n) {
    return (List) actualouts.get(n);
  }

  /**
   * Returns the field itself rather than a copy, so changes made by callers affect this graph.
   */
  public List getFormalIn() {
    return formalInList;
  }

  public List getFormalOut() {
    return formalOutList;
  }

  /**
   * Like the other per-node getters, this stores an empty set for an unseen node and returns the
   * live set; the set holds incoming DataDependenceEdge objects, not nodes.
   */
  public Set getDataDependentPredecessors(AJIGCFGNode n) {
    Set s = (Set) reverse_data_dep_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    reverse_data_dep_edges.put(n, s);
    return s;
  }

  public Set getDataDependentSuccessors(AJIGCFGNode n) {
    Set s = (Set) data_dep_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    data_dep_edges.put(n, s);
    return s;
  }

  public Set getControlDependentPredecessors(AJIGCFGNode n) {
    Set s = (Set) reverse_control_dep_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    reverse_control_dep_edges.put(n, s);
    return s;
  }

  public Set getControlDependentSuccessors(AJIGCFGNode n) {
    Set s = (Set) control_dep_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    control_dep_edges.put(n, s);
    return s;
  }

  public Set getParameterFlowSuccessors(AJIGCFGNode n) {
    Set s = (Set) param_flow_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    param_flow_edges.put(n, s);
    return s;
  }

  public Set getParameterFlowPredecessors(AJIGCFGNode n) {
    Set s = (Set) reverse_param_flow_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    reverse_param_flow_edges.put(n, s);
    return s;
  }

  /**
   * Keyed by actual-in node; holds the summary edge to the actual out created for the same
   * argument.
   */
  public Set getSummarySuccessors(ActualInNode n) {
    Set s = (Set) summary_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    summary_edges.put(n, s);
    return s;
  }

  public Set getSummaryPredecessors(ActualOutNode n) {
    Set s = (Set) reverse_summary_edges.get(n);
    if (s == null) {
      s = new HashSet();
    }
    reverse_summary_edges.put(n, s);
    return s;
  }

  /**
   * Unions the incoming edges of every kind into a new set; summary edges are looked up only for
   * actual-out nodes, because the summary edges built here end there.
   */
  public Set getPredecessors(AJIGCFGNode n) {
    Set s = new HashSet();
    s.addAll(getDataDependentPredecessors(n));
    s.addAll(getControlDependentPredecessors(n));
    s.addAll(getParameterFlowPredecessors(n));
    if (n instanceof ActualOutNode) {
      s.addAll(getSummaryPredecessors((ActualOutNode) n));
    }
    return s;
  }

  /**
   * Mirrors getPredecessors with outgoing edges; summary edges start at actual-in nodes.
   */
  public Set getSuccessors(AJIGCFGNode n) {
    Set s = new HashSet();
    s.addAll(getDataDependentSuccessors(n));
    s.addAll(getControlDependentSuccessors(n));
    s.addAll(getParameterFlowSuccessors(n));
    if (n instanceof ActualInNode) {
      s.addAll(getSummarySuccessors((ActualInNode) n));
    }
    return s;
  }

  /**
   * The flag is set before any work is done, so a second call does nothing, even one made after a
   * failure partway through the walk.
   */
  public void buildControlDependences() {
    if (hasbeenbuilt) {
      return;
    } else {
      hasbeenbuilt = true;
    }
    // When the exceptional entry exists, it is walked separately, so handler code gets its
    // dependences from that entry rather than from the normal entry.
    cfg = ControlFlowGraph.v(method);
    buildControlDependence(cfg.getEntryNode());
    if (cfg.getExceptionalEntryNode() != null) {
      buildControlDependence(cfg.getExceptionalEntryNode());
    }
  }

  /**
   * Starts the backward search from each exit node and each formal-out node; because nodevisited
   * is shared, nodes already reached from the normal exit are not searched again from the later
   * starting points.
   */
  public void buildDataDependences() {
    buildDataDependence(cfg.getNormalExitNode());
    if (cfg.getExceptionalExitNode() != null) {
      buildDataDependence(cfg.getExceptionalExitNode());
    }
    for (int i = 0; i < formalOutList.size(); i++) {
      buildDataDependence((ParameterOutNode) formalOutList.get(i));
    }
  }

  /**
   * The order matters: node creation needs cfg from the first phase, and the data phase needs the
   * formal and actual lists and assign2formal.
   */
  public void build() {
    buildControlDependences();
    createFormalActualInOutNodes();
    buildDataDependences();
  }

  /**
   * Example: an instance method m(int a, Object b) returning int gives formal ins [this@0, a@1,
   * b@2] and formal outs [this@0, a@1, b@2, return@3].
   */
  private void createFormalActualInOutNodes() {
    // Create formal in/out nodes.
    int j = 0;
    // Index -1 asks for the this identity statement; the receiver takes slot 0, and j shifts every
    // declared parameter up by one.
    if (!method.isStatic()) {
      Stmt s = getParamRefAssignStmt(-1);
      ParameterInNode node = new ParameterInNode(s, 0);
      formalInList.add(0, node);
      assign2formal.put(s, node);
      ParameterOutNode out = new ParameterOutNode(node.getValue(), 0);
      formalOutList.add(0, out);
      j = 1;
    }
    for (int i = 0; i < method.getParameterCount(); i++) {
      Stmt s = getParamRefAssignStmt(i);
      ParameterInNode node = new ParameterInNode(s, i + j);
      assign2formal.put(s, node);
      ParameterOutNode out = new ParameterOutNode(node.getValue(), i + j);
      formalInList.add(i + j, node);
      formalOutList.add(i + j, out);
    }
    // Add control dep edges between Entry node and its formal in and out.
    for (int i = 0; i < formalInList.size(); i++) {
      // The loop pairs formal-in i with formal-out i; it runs before the return out is appended,
      // so that node gets its entry edge separately below.
      ParameterInNode pin = (ParameterInNode) formalInList.get(i);
      ControlDependenceEdge cde = new ControlDependenceEdge(cfg.getEntryNode(), pin);
      registerEdge(cde);
      ParameterOutNode pon = (ParameterOutNode) formalOutList.get(i);
      cde = new ControlDependenceEdge(cfg.getEntryNode(), pon);
      registerEdge(cde);
    }
    if (!(method.getReturnType() instanceof VoidType)) {
      // A null value marks the return-value formal out; buildDataDependence treats that marker
      // specially to link return statements to it.
      ParameterOutNode out = new ParameterOutNode(null, formalOutList.size());
      formalOutList.add(out);
      ControlDependenceEdge cde = new ControlDependenceEdge(cfg.getEntryNode(), out);
      registerEdge(cde);
    }
    // Build the actual nodes.
    Iterator i = cfg.nodes().iterator();
    // Only call nodes get actual nodes; each actual in has a summary edge to its actual out, and
    // both are control dependent on the call node.
    while (i.hasNext()) {
      AJIGCFGNode node = (AJIGCFGNode) i.next();
      if (node instanceof AJIGCallNode) {
        InvokeExpr ie = node.getStmt().getInvokeExpr();
        List in = new LinkedList();
        List out = new LinkedList();
        if (ie instanceof InstanceInvokeExpr) {
          ActualInNode actualin = new ActualInNode(((InstanceInvokeExpr) ie).getBase());
          ActualOutNode actualout = new ActualOutNode(((InstanceInvokeExpr) ie).getBase());
          in.add(0, actualin);
          out.add(0, actualout);
          SummaryEdge e = new SummaryEdge(actualin, actualout);
          registerEdge(e);
          ControlDependenceEdge cde = new ControlDependenceEdge(node, actualin);
          registerEdge(cde);
          cde = new ControlDependenceEdge(node, actualout);
          registerEdge(cde);
        }
        // j is reused here and no longer holds the receiver offset. Constant arguments get no
        // nodes, so list positions do not follow argument indices: b.foo(5, x) yields ins [b, x].
        for (j = 0; j < ie.getArgCount(); j++) {
          if (ie.getArg(j) instanceof Constant) {
            continue;
          }
          ActualInNode actualin = new ActualInNode(ie.getArg(j));
          ActualOutNode actualout = new ActualOutNode(ie.getArg(j));
          in.add(actualin);
          out.add(actualout);
          SummaryEdge e = new SummaryEdge(actualin, actualout);
          registerEdge(e);
          ControlDependenceEdge cde = new ControlDependenceEdge(node, actualin);
          registerEdge(cde);
          cde = new ControlDependenceEdge(node, actualout);
          registerEdge(cde);
        }
        // The return-value actual out has no actual-in partner and no summary edge, so the out
        // list can be one longer than the in list.
        if (node.getStmt() instanceof AssignStmt) {
          if (!(((AJIGCallNode) node).getInvokeExpr().getMethod().getReturnType() instanceof VoidType)) {
            ActualOutNode returnout = new ActualOutNode(((AssignStmt) node.getStmt()).getLeftOp());
            ControlDependenceEdge cde = new ControlDependenceEdge(node, returnout);
            registerEdge(cde);
            out.add(returnout);
          }
        }
        actualins.put(node, in);
        actualouts.put(node, out);
      }
    }
  }

  /**
   * Starts at one successor of the entry and follows the first successor of each node while the
   * statements are identity statements, which Jimple places at the start of a body; returns null
   * if that run ends without a match.
   */
  private Stmt getParamRefAssignStmt(int index) {
    // run a search from entry node. Identify IdentityStmts and get
    // the parameterRef that is assigned as the right hand side.
    AJIGCFGNode first = ((AJIGCFGEdge) cfg.getSuccessors(cfg.getEntryNode()).iterator().next()).getTgt();
    while (first.getStmt() instanceof IdentityStmt) {
      Value v = ((IdentityStmt) first.getStmt()).getRightOp();
      if (v instanceof ThisRef && index == -1) {
        return first.getStmt();
      }
      if (v instanceof ParameterRef && index >= 0) {
        if (((ParameterRef) v).getIndex() == index) {
          return first.getStmt();
        }
      }
      first = ((AJIGCFGEdge) cfg.getSuccessors(first).iterator().next()).getTgt();
    }
    return null;
  }

  /**
   * Every node reached along this main walk is made control dependent on base, the starting entry;
   * nodes inside a branch get their edges from handlePredicate instead. The walk ends when the
   * current node becomes either exit node.
   */
  private void buildControlDependence(AJIGCFGNode entry) {
    AJIGCFGNode base = entry;

    while (entry != cfg.getNormalExitNode() && entry != cfg.getExceptionalExitNode()) {
      // All successors are processed, and each accepted one becomes the next current node, so when
      // there are several candidates the last one iterated wins.
      Set successors = cfg.getSuccessors(entry);
      Iterator i = successors.iterator();
      while (i.hasNext()) {
        AJIGCFGEdge edge = (AJIGCFGEdge) i.next();
        AJIGCFGNode node = edge.getTgt();
        if (node.getStmt() != null) {
          // If this is an ExceptionCatch statement we ignore it.
          Stmt s = node.getStmt();
          if (s instanceof IdentityStmt && ((IdentityStmt) s).getRightOp() instanceof CaughtExceptionRef
              && entry != cfg.getExceptionalEntryNode()) { // a handler is walked from the exceptional entry
            continue;
          }
        }
        // Reaching the exceptional entry moves the walk there, after which handler catch
        // statements are no longer skipped; reaching the normal exit ends the outer loop.
        if (node == cfg.getExceptionalEntryNode() || node == cfg.getNormalExitNode()) {
          entry = node;
          break;
        }
        // Call edges are not followed, so the walk stays on this method's own flow.
        if (edge instanceof AJIGCallEdge) {
          continue;
        }
        // A predicate gets an edge from base, and handlePredicate then links its region and
        // returns the node after it; the loop repeats when that node is itself a predicate.
        while (node instanceof AJIGPlaceholderDecisionNode) {
          ControlDependenceEdge cde = new ControlDependenceEdge(base, node);
          registerEdge(cde);
          node = handlePredicate((AJIGPlaceholderDecisionNode) node);
        }
        Stmt st = node.getStmt();
        if (st != null) {
          if (st instanceof IdentityStmt && ((IdentityStmt) st).getRightOp() instanceof CaughtExceptionRef
              && entry != cfg.getExceptionalEntryNode()) {
            continue;
          }
        }
        // We have a candidate! Register the edge.
        ControlDependenceEdge cde = new ControlDependenceEdge(base, node);
        registerEdge(cde);
        entry = node;
      }
    }
    return;
  }

  // Warning: Not using method call summary information to do slicing!!!
  private void buildDataDependence(AJIGCFGNode node) {
    // Set only for the return-value formal out, whose null value means there is no variable to
    // trace.
    boolean isReturnParameterOut = false;
    // Memoised per graph: without this check the recursion below would revisit nodes on every path
    // and never end on cycles.
    if (nodevisited.contains(node)) {
      return;
    } else {
      nodevisited.add(node);
    }
    // A node that is also a ParameterOutNode returns here without walking its predecessors.
    if (node instanceof AJIGMethodEntryNode
        || (node instanceof AJIGIGExceptionalEntryNode && !(node instanceof AJIGReturnNode))) {
      // Entry nodes have no uses; only their predecessors are visited.
      if (!(node instanceof ParameterOutNode)) {
        Set s = cfg.getPredecessors(node);
        Iterator ita = s.iterator();
        while (ita.hasNext()) {
          AJIGCFGEdge edge = (AJIGCFGEdge) ita.next();
          buildDataDependence(edge.getSrc());
        }
      }
      return;
    }

    // If an identity statement exprese using ParameterRef or
    // ThisRef return because these are not variables
    List uses = new LinkedList();

    if (node.getStmt() != null) {
      if (node.getStmt() instanceof IdentityStmt) {
        IdentityStmt st = (IdentityStmt) node.getStmt();
        // Returning here also stops the recursion, so nothing before a this or parameter identity
        // statement is searched from this node.
        if (st.getRightOp() instanceof ParameterRef || st.getRightOp() instanceof ThisRef) {
          return;
        }
      }
    }

    // If it is an if statement, promote all the predecssors.
    if (node instanceof AJIGPlaceholderDecisionNode) {
      // A predicate contributes the values in its propagation set instead of its statement's uses.
      uses.addAll(((AJIGPlaceholderDecisionNode) node).getpropagationSet());
    } else {
      // Filter all the different statements, get the value
      // boxes that are used in this node.
      if (node.getStmt() != null || node instanceof ParameterOutNode) {
        List l = new LinkedList();
        if (node.getStmt() != null) {
          Stmt st = node.getStmt();
          // For a call, only the receiver and the non-constant arguments count, in the same order
          // as the call's actual-in list; the search below relies on that order to pick the actual
          // in for use number count.
          if (st.containsInvokeExpr()) {
            InvokeExpr ie = st.getInvokeExpr();
            if (ie instanceof InstanceInvokeExpr) {
              l.add(Jimple.v().newVariableBox(((InstanceInvokeExpr) ie).getBase()));
            }
            for (int p = 0; p < ie.getArgCount(); p++) {
              Value value = ie.getArg(p);
              if (!(value instanceof Constant)) {
                l.add(Jimple.v().newVariableBox(value));
              }
            }
          } else {
            // Other statements take their uses from Soot's use boxes; getVariablefromBox adds a
            // field reference's base as a second use.
            l = st.getUseBoxes();
          }
        } else if (((ParameterOutNode) node).getValue() != null) {
          l.add(Jimple.v().newVariableBox(((ParameterOutNode) node).getValue()));
        } else {
          isReturnParameterOut = true;
        }
        for (int i = 0; i < l.size(); i++) {
          ValueBox b = (ValueBox) l.get(i);
          List lt = getVariablefromBox(b);
          uses.addAll(lt);
        }
      }
    }

    // this is to convert the null object to an invisible value box
    // so that we can create a data dependence edge with the dest
    // of the dependence edge is the return paramter out node.
    if (uses.size() == 0) {
      if (!isReturnParameterOut) {
        Set s = cfg.getPredecessors(node);
        Iterator ita = s.iterator();
        while (ita.hasNext()) {
          AJIGCFGEdge edge = (AJIGCFGEdge) ita.next();
          buildDataDependence(edge.getSrc());
        }
        return;
      } else {
        // The NullConstant marker matches no variable; it only makes the search below stop at
        // return statements.
        uses.add(NullConstant.v());
      }
    }
    for (int count = 0; count < uses.size(); count++) {
      Value v = (Value) uses.get(count);
      List worklist = new LinkedList();
      AJIGCFGNode cnode = node;
      // Formal-out nodes start their search from the normal exit's predecessors, as if they stood
      // at the method's end.
      Set s = cfg.getPredecessors(cnode instanceof ParameterOutNode ? cfg.getNormalExitNode() : cnode);
      if (node instanceof AJIGCallNode) {
        // For a call, the edge target is the actual in at the same position as the use. Example:
        // for b.foo(5, x), use 1 is x, which maps to actualins[1], the x node.
        cnode = (ActualInNode) ((List) actualins.get(node)).get(count);
      }
      Iterator it = s.iterator();
      while (it.hasNext()) {
        AJIGCFGEdge cfge = (AJIGCFGEdge) it.next();
        AJIGCFGNode src = cfge.getSrc();
        if (cfge instanceof AJIGReturnEdge) {
          continue;
        }
        worklist.add(src);
      }
      // visited is fresh for each use, so one node may be searched again for a different value.
      Set visited = new HashSet();
      visited.add(node);
      while (worklist.size() > 0) {
        AJIGCFGNode current = (AJIGCFGNode) worklist.get(0);
        worklist.remove(0);
        if (!visited.contains(current)) {
          visited.add(current);
        } else {
          continue;
        }
        if (current instanceof AJIGMethodEntryNode || current instanceof AJIGIGExceptionalEntryNode) {
          continue;
        }
        if (current.getStmt() != null) {
          Stmt stmt = current.getStmt();

          // if the the dest node is the out returning node
          if (v instanceof NullConstant && stmt instanceof ReturnStmt) {
            // The edge is labelled with the returned value, not with the marker.
            DataDependenceEdge dde = new DataDependenceEdge(current, cnode, ((ReturnStmt) stmt).getOp());
            registerEdge(dde);
            continue;
          }

          if (stmt instanceof AssignStmt) {
            // Return the value of the right hand side because
            // this is the value that has been assigned and this
            // is also what the dependence edge should be labeled
            // with
            if (!(v instanceof InstanceFieldRef) && ((AssignStmt) stmt).getLeftOp() == v) {
              DataDependenceEdge dde = new DataDependenceEdge(current, cnode, v);
              registerEdge(dde);
              continue;
            } else if (((AssignStmt) stmt).getLeftOp() instanceof InstanceFieldRef) {
              if (v instanceof InstanceFieldRef) {
                // check if field refs are the same
                SootField f1 = ((InstanceFieldRef) v).getField();
                SootField f2 = ((InstanceFieldRef) ((AssignStmt) stmt).getLeftOp()).getField();
                if (f1 == f2) {
                  DataDependenceEdge dde = new DataDependenceEdge(current, cnode, v);
                  registerEdge(dde);
                }
              } else {
                // check if the bases are the same
                Local b1 = (Local) ((InstanceFieldRef) ((AssignStmt) stmt).getLeftOp()).getBase();
                if (b1 == v) {
                  DataDependenceEdge dde = new DataDependenceEdge(current, cnode, v);
                  registerEdge(dde);
                  continue;
                }
              }
            }
          }
          // Call sites define their actual outs: a matching local is linked from the actual-out
          // node, while field matches are linked from the call node itself; none of these cases
          // stop the path.
          if (current instanceof AJIGCallNode) {
            List out = (List) actualouts.get(current);
            for (int p = 0; p < out.size(); p++) {
              ActualOutNode aod = (ActualOutNode) out.get(p);
              Value base = aod.getValue();
              // check if it is a local variable of a static field ref
              if (!(v instanceof InstanceFieldRef) && base == v) {
                DataDependenceEdge dde = new DataDependenceEdge(aod, cnode, v);
                registerEdge(dde);
              } else if (base instanceof InstanceFieldRef) {
                if (v instanceof InstanceFieldRef) {
                  // check if field refs are the same
                  SootField f1 = ((InstanceFieldRef) v).getField();
                  SootField f2 = ((InstanceFieldRef) base).getField();
                  if (f1 == f2) {
                    DataDependenceEdge dde = new DataDependenceEdge(current, cnode, v);
                    registerEdge(dde);
                  }
                } else {
                  // check if the bases are the same
                  Local b1 = (Local) ((InstanceFieldRef) base).getBase();
                  if (b1 == v) {
                    DataDependenceEdge dde = new DataDependenceEdge(current, cnode, v);
                    registerEdge(dde);
                  }
                }
              }
            }

          }
          // Reaching the identity statement that loads this or a parameter links the formal in to
          // the use and ends the path.
          if (stmt instanceof IdentityStmt) {
            Value lhs = ((IdentityStmt) stmt).getLeftOp();
            if (lhs == v && assign2formal.containsKey(stmt)) {
              ParameterInNode n = (ParameterInNode) assign2formal.get(stmt);
              DataDependenceEdge dde = new DataDependenceEdge(n, cnode, v);
              registerEdge(dde);
              continue;
            }
          }
        }
        // Predecessors go to the front of the list, so the search proceeds depth first; a node
        // already queued is not added twice.
        s = cfg.getPredecessors(current);
        Iterator edges = s.iterator();
        while (edges.hasNext()) {
          AJIGCFGEdge e = (AJIGCFGEdge) edges.next();
          // bypass return edges
          if (e instanceof AJIGReturnEdge) {
            continue;
          } else if (!worklist.contains(e.getSrc())) {
            worklist.add(0, e.getSrc());
          }
        }
      }
    }
    // After this node's uses are done, its CFG predecessors are processed the same way; formal
    // outs stop here because their search already began at the exit.
    if (!(node instanceof ParameterOutNode)) {
      Set s = cfg.getPredecessors(node);
      Iterator ita = s.iterator();
      while (ita.hasNext()) {
        AJIGCFGEdge edge = (AJIGCFGEdge) ita.next();
        buildDataDependence(edge.getSrc());
      }
    }
  }

  /**
   * Compares by object identity only, with no points-to information.
   */
  private boolean inSamePtSet(Value v, Value value) {
    if (v == value) {
      return true;
    }
    return false;
  }

  /**
   * Returns the value itself, plus the base local for an instance field ref; for o.f the list is
   * [o.f, o].
   */
  private List getVariablefromBox(ValueBox b) {
    List l = new LinkedList();
    Value v = b.getValue();
    l.add(v);
    if (v instanceof Local) {
      return l;
    }
    if (v instanceof StaticFieldRef) {
      return l;
    }
    if (v instanceof InstanceFieldRef) {
      l.add(((InstanceFieldRef) v).getBase());
      return l;
    }
    return l;
  }

  /**
   * Predicates and nodes already marked by handlePredicate; shared by every call on this graph, so
   * the marks persist across branches and recursion.
   */
  Set convisited = new HashSet();

  /**
   * Links each node in a predicate's branch region to the predicate and returns the node where the
   * region ends, which the caller continues from.
   */
  private AJIGCFGNode handlePredicate(AJIGPlaceholderDecisionNode node) {
    convisited.add(node);
    Set s = cfg.getSuccessors(node);
    AJIGCFGNode exitNode = null;
    AJIGCFGNode tgt = null;
    Stmt stmt = node.getStmt();
    // For an if, the exit starts at the jump target after following goto chains. Example: "if c
    // goto L1; A; goto L2; L1: B; L2: C" has target L1, whose preceding goto jumps forward to L2,
    // so L2 becomes the exit.
    if (stmt instanceof IfStmt) {
      // Find the last statement of the if
      Stmt exitStmt = ((IfStmt) stmt).getTarget();
      while (exitStmt instanceof GotoStmt) {
        exitStmt = (Stmt) ((GotoStmt) exitStmt).getTarget();
      }
      exitNode = cfg.getNode(exitStmt);
      Stmt preSt = (Stmt) method.getActiveBody().getUnits().getPredOf(exitStmt);
      if (preSt instanceof GotoStmt) {
        Stmt st = (Stmt) ((GotoStmt) preSt).getTarget();
        if (method.getActiveBody().getUnits().follows(st, preSt)) {
          exitNode = cfg.getNode(st);
        }
      }
      // Case when if node follows the last node of the if
      if (method.getActiveBody().getUnits().follows(stmt, exitNode.getStmt())) {
        Stmt postSt = (Stmt) method.getActiveBody().getUnits().getSuccOf(exitNode.getStmt());
        // Find the first if
        while (postSt != null) {
          if (postSt instanceof IfStmt) break;
          postSt = (Stmt) method.getActiveBody().getUnits().getSuccOf(postSt);
        }
        if (!(postSt instanceof IfStmt)) {
          throw new RuntimeException("Very very peculious situation!!!");
        } else {
          // Now open the target match
          Stmt st = ((IfStmt) postSt).getTarget();
          if (method.getActiveBody().getUnits().follows(stmt, st)) {
            st = (Stmt) method.getActiveBody().getUnits().getSuccOf(stmt);
          }
          exitNode = cfg.getNode(st);
        }
      }
    }

    Iterator i = s.iterator();
    while (i.hasNext()) {
      AJIGCFGEdge e = (AJIGCFGEdge) i.next();
      tgt = e.getTgt();
      // This is the case when a huge switch statement has a default label
      // at the end of the switch statements.
      if (method.getActiveBody().getUnits().follows(node.getStmt(), tgt.getStmt())) {
        continue;
      }
      // Each branch is walked forward until it reaches an exit node, the region's exit, or an
      // already marked node.
      while (tgt != cfg.getNormalExitNode()
          && tgt != cfg.getExceptionalExitNode()
          && tgt != exitNode
          && !convisited.contains(tgt)) {

        Set pre = cfg.getPredecessors(tgt);
        // For switches the exit is not known up front; it is set either by a fall-through found
        // below or by the first branch node with several predecessors.
        if (stmt instanceof TableSwitchStmt || stmt instanceof LookupSwitchStmt) {
          // Special case of switch statements: When there is a
          // switch inside a switch, you want to step out of
          // the inner switch
          Stmt st;
          while (tgt.getStmt() instanceof GotoStmt) {
            st = (Stmt) ((GotoStmt) tgt.getStmt()).getTarget();
            tgt = cfg.getNode(st);
          }
          // if stmt falls through the inner switch, then
          // we should continue the switch traversal on this stmt
          // chain
          Stmt st1 = tgt.getStmt();
          if (method.getActiveBody().getUnits().follows(stmt, st1)) {
            while (st1 != null) {
              if (st1 instanceof IfStmt) break;
              st1 = (Stmt) method.getActiveBody().getUnits().getSuccOf(st1);
            }
            if (!(st1 instanceof IfStmt)) {
              throw new RuntimeException("Very very peculious situation!!!");
            } else {
              Stmt stm = ((IfStmt) st1).getTarget();
              if (method.getActiveBody().getUnits().follows(stmt, stm)) {
                stm = (Stmt) method.getActiveBody().getUnits().getSuccOf(stmt);
              }
              exitNode = cfg.getNode(stm);
            }
          }
          // Otherwise, if more that one predecessor points
          // to this stmt this means that this is a nother if
          // statement which is not part of a switch, so get out.
          if (!(tgt instanceof AJIGReturnNode) && (pre.size() > 1)) {
            if (exitNode == null) {
              // This is the missing case of the initial
              // found by symantic hints failed
              exitNode = tgt;
            }
            break;
          }
        }
        // Every node on the branch walk becomes control dependent on this predicate.
        ControlDependenceEdge cde = new ControlDependenceEdge(node, tgt);
        registerEdge(cde);
        // A nested predicate that is not yet marked is expanded recursively, and the walk resumes
        // at its exit.
        if (tgt instanceof AJIGPlaceholderDecisionNode && !convisited.contains(tgt)) {
          tgt = handlePredicate((AJIGPlaceholderDecisionNode) tgt);
        } else {
          Set suc = cfg.getSuccessors(tgt);
          Iterator it = suc.iterator();
          while (it.hasNext()) {
            AJIGCFGEdge cfgedge = (AJIGCFGEdge) it.next();
            if (cfgedge instanceof AJIGCallEdge) {
              continue;
            }
            AJIGCFGNode n = cfgedge.getTgt();
            Stmt st = n.getStmt();
            if (st != null) {
              if (st instanceof IdentityStmt && ((IdentityStmt) st).getRightOp() instanceof CaughtExceptionRef) {
                continue;
              }
            }
            // The things that follow could potentially be on the same
            // method. however, we will just pick them up when we
            // enumerate the nodes in the body,
            // also, if the tgt preceeds the source, we don't
            // remember if we should do handle predicate on it.
            if (method.getActiveBody().getUnits().follows(tgt.getStmt(), st)) {
              // A successor lying before tgt is a back edge: it is taken but marked, so the walk
              // ends there unless a later successor replaces it.
              tgt = n;
              convisited.add(tgt);
            } else {
              // A forward successor that is not yet marked ends the scan and becomes the next
              // step.
              tgt = n;
              if (!convisited.contains(tgt)) {
                break;
              }
            }
          }
        }
      }
    }
    // When no exit was found, for example for a switch with no join, the last branch target is
    // returned.
    if (exitNode == null) {
      exitNode = tgt;
    }
    return exitNode;
  }

  /**
   * Any edge that is neither a control nor a data dependence goes to the summary maps. Each edge
   * is added under its source in the forward map and under its target in the reverse map.
   */
  private void registerEdge(SDGEdge e) {
    Map map, reverse;
    if (e instanceof ControlDependenceEdge) {
      map = control_dep_edges;
      reverse = reverse_control_dep_edges;
    } else if (e instanceof DataDependenceEdge) {
      map = data_dep_edges;
      reverse = reverse_data_dep_edges;
    } else {
      map = summary_edges;
      reverse = reverse_summary_edges;
    }
    Set s = (Set) map.get(e.getSrc());
    if (s == null) {
      s = new HashSet();
    }
    s.add(e);
    map.put(e.getSrc(), s);
    s = (Set) reverse.get(e.getTgt());
    if (s == null) {
      s = new HashSet();
    }
    s.add(e);
    reverse.put(e.getTgt(), s);
  }
}

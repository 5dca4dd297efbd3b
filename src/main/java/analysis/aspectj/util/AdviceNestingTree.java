/*
 * Builds a nesting tree of the advice applications at one statement, walking the list in order and
 * tracking the innermost around advice seen so far. Each around advice closes the current list of
 * children and opens a new one beneath it, so later advices nest one level deeper. Inside an
 * around advice, before advices and the call-site marker go ahead of the trailing after advices.
 * The result is kept as a root list, a map from each around application to its children, and a map
 * from nesting level to that level's list. Cflow setups are collected apart, and any other
 * non-declared advice is skipped.
 */
package analysis.aspectj.util;

import abc.main.Main;
import abc.weaving.aspectinfo.AbstractAfterAdvice;
import abc.weaving.aspectinfo.AdviceDecl;
import abc.weaving.aspectinfo.AroundAdvice;
import abc.weaving.aspectinfo.BeforeAdvice;
import abc.weaving.aspectinfo.CflowSetup;
import abc.weaving.matching.AdviceApplication;

import analysis.aspectj.ajig.CallSiteAdviceApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import soot.jimple.Stmt;

public class AdviceNestingTree
	  {
	      private List list;
          /**
           * Maps each around application to the list nested inside it; every around found by build
           * gets an entry, either when the next around opens or at the end.
           */
          private Map around_tree=new HashMap();
          private List root_list=new LinkedList();
          private List cflows=new LinkedList();
          /**
           * Keys run from 0 to level-1, one list per nesting depth.
           */
          private Map level2advices=new HashMap();
          /**
           * Starts at 1 and grows once per around advice, so it is one more than the number of
           * arounds.
           */
          private int level=1;
          /**
           * Stays null when the statement has no invoke expression, and then no call-site marker
           * is placed in the tree.
           */
          private CallSiteAdviceApplication cs;
          private Stmt callsite;
          
          public AdviceNestingTree(List adviceList, Stmt callsite)
	          {                 
                  list=adviceList;
                  this.callsite=callsite;
                  build();
              }
          
          public List getAdviceList()
	          {
                  return list;
              }
          
          public int getAdviceTreeLevel(){return level;}  	
          
          public List getAdvices(int level)
	          {
                  // Valid levels are 0 to level-1; with two arounds, level is 3, so 0, 1 and 2 are
                  // accepted.
                  if(level>=this.level || level<0) throw new RuntimeException("the given level is illegal!");
                  return (List)level2advices.get(new Integer(level));
                  
              }     
          
          /**
           * Returns the first around advice at that level, skipping the call-site marker, or null
           * if the level holds none, as the deepest level never does.
           */
          public AdviceApplication getAroundAdviceApplication(int level)
	          {
                  List l=(List)level2advices.get(new Integer(level));
                  for(int i=0;i<l.size();i++)
		              {
                          AdviceApplication app=(AdviceApplication)l.get(i);
                          if(app instanceof CallSiteAdviceApplication) continue;
                          if(app.advice.getAdviceSpec() instanceof AroundAdvice)
			                  return app;
                      }	
                  return null;
              }

          
          private void build()
	          {
	              // With no statement, every list and map stays empty and getAdvices(0) returns
	              // null.
	              if(callsite==null) return;
	              if(callsite.containsInvokeExpr()){
                      cs=new CallSiteAdviceApplication(callsite,null,null);
                  }
                  List children=new LinkedList();    
                  AdviceApplication currentAround=null;
                  List workList=new LinkedList(list);
                  
                  while(workList.size()>0)
		              {
			              AdviceApplication app=(AdviceApplication)workList.get(0);
			              workList.remove(0);
			              if(app.advice instanceof CflowSetup)
			                  {
				                  cflows.add(app.advice);
				                  System.out.println("cflow");
				                  continue;
				              }
			              else if(!(app.advice instanceof AdviceDecl))
			                  {
				                  System.err.println("We currently don't support the kind of advice: "+app.advice);
							   	   continue;
				              }

			              if(app.advice.getAdviceSpec() instanceof BeforeAdvice)
			                  {
				                  int j;
				                  // inside an around advice, a before advice goes ahead of the trailing after advices
                                  if(currentAround!=null){
		                              for(j=children.size()-1;j>=0;j--)
			                              {
				                              AdviceApplication aa=(AdviceApplication)children.get(j);
				                              if(!aa.advice.getAdviceSpec().isAfter()) break;
				                          }
				                  }else j=-1;					                  
			   		              children.add(j+1,app);
			                      continue;
					          }
			              else if(app.advice.getAdviceSpec() instanceof AbstractAfterAdvice)
			                  {	
			   		              if(currentAround==null)
			                         {                     
			                              // Moves the after advice to the end if it is already
			                              // present; otherwise it is simply appended.
			                              children.remove(app);
			                              children.add(children.size(),app); 
			                              continue;
			                          }       
			                      int pres = 
									      Main.v().getAbcExtension()
									      .getPrecedence(currentAround.advice, app.advice);
			                      // Only precedence results of 1 or 0 are accepted; any other
			                      // value stops the build with an exception.
			                      if(pres==1 || pres==0){
			                          children.add(children.size(),app);
			    	                  continue;
			                      }else{	
			 			                   throw new RuntimeException("Precedence Conflict!");
			                      }
               		        }
					      else if(app.advice.getAdviceSpec() instanceof AroundAdvice)
			                  {
				   	              int j;
              		              for(j=children.size()-1;j>=0;j--)
			                          {
				                          AdviceApplication aa=(AdviceApplication)children.get(j);
				                          if(!aa.advice.getAdviceSpec().isAfter()) break;
				                      }
		                          children.add(j+1,app);
			                      // The list the around closes becomes the root list at depth 0,
			                      // or the children of the enclosing around.
			                      if(currentAround==null) root_list=children;
	                              else around_tree.put(currentAround,children); 
                          	      currentAround=app;
		                          level2advices.put(new Integer(level-1),children);
		                          level++;	
		                          children=new LinkedList();
					          }
				      }
	              // Example: for around A, before B, after C on a call to m, A closes [A] as level
	              // 0. B and C fill level 1 as [B, C], and the marker is put before C, giving [B,
	              // marker, C].
	              if(cs!=null){
	                  int i;
	                  for(i=children.size()-1;i>=0;i--)
			              {
		                      AdviceApplication app=(AdviceApplication)children.get(i);
		                      if(!app.advice.getAdviceSpec().isAfter()) break;
		                  }
           		      children.add(i+1,cs);
			      }
	              // The last open list belongs to the innermost around, or is the root list when
	              // there was no around.
	              if(currentAround !=null) around_tree.put(currentAround,children);
	              else root_list=children;
	              level2advices.put(new Integer(level-1),children);
              }
          public List getRootAdvices()
	          {
                  return root_list;
              }
          public List getChildren(AdviceApplication app)
	          {
                  if(!(app.advice.getAdviceSpec() instanceof AroundAdvice))
		              {
                          throw new RuntimeException("oops, "+app.advice+"  is not an around advice");
                      }
                  return (List)around_tree.get(app);
              }          
          public String toString(){
              String result="";            
              result=traverseAdviceTree(result,root_list);
              return result;
          } 
          /**
           * Appends names depth first: the called method's name for the marker, the implementing
           * method's name otherwise. Each around is followed by its children in brackets, so the
           * example above prints "A [B m C ]".
           */
          private String traverseAdviceTree(String result, List adviceList){                                        
              for(int i=0;i<adviceList.size();i++){
		          AdviceApplication app=(AdviceApplication)adviceList.get(i);
		          if(app instanceof CallSiteAdviceApplication){
		              String name=callsite.getInvokeExpr().getMethod().getName();
			          result+=name+" ";	      
		          }else{
		              String name=((AdviceDecl)app.advice).getImpl().getName();
		          	  result+=name+" "; 
		          	  if(app.advice.getAdviceSpec() instanceof AroundAdvice){
		              	  result+="[";
			              List l=(List)around_tree.get(app);
			              result=traverseAdviceTree(result, l);
			              result+="]";
			          }
		          }			  
		      }
              return result;
          }
      }

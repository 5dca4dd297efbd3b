/*
 * Registry of abstract values: register methods create one element per distinct field, allocation
 * node, string literal, formal or base-field pair and raise a count, while the getElement
 * overloads look them up. Repeat registrations are ignored, so the first one decides an element's
 * form. Lookups return null for keys never registered, so registration must come first.
 */
package analysis.aspectj.summary.lattice;

import analysis.aspectj.ajig.AJIGCFGNode;

import java.util.HashMap;
import java.util.Map;

import soot.SootField;
import soot.jimple.IdentityRef;
import soot.jimple.StringConstant;

public class Lattice {
	     /**
	      * Shared instance reached through lattice(); the public constructor can still build
	      * separate lattices, each with its own TOP, BOTTOM and maps.
	      */
	     private static Lattice instance=new Lattice();
	        public static Lattice lattice() {
		        return instance;
		    }
	        public final TopElement TOP = new TopElement(this);
	        public final BottomElement BOTTOM = new BottomElement(this);   
	        public int numElements() { return num;}
	     /**
	      * Raw maps keyed by SootField, CFG node, StringConstant or IdentityRef; all_indirect maps
	      * a base element to a further map from field to IndirectElement.
	      */
	     private Map all_fields, all_allocs, all_strings,	all_formals, all_indirect;
	         public Map latticeElementsforFormals(){return all_formals;}
	         public void registerReadOnlyStaticField(SootField field){
		         if(all_fields.containsKey(field)) return;
		         all_fields.put(field,new FieldElement(field,this));
		         num++;
		     }
	         public void registerSingletonAllocationSite(AJIGCFGNode node){
		             if(all_allocs.containsKey(node)) return;
		             all_allocs.put(node,new AllocElement(node,this));
		             num++;
		         }
            /**
             * Both allocation registrations share all_allocs and return early on a known node, so
             * registering a node nonsingleton after singleton keeps the singleton element.
             */
            public void registerNonsingletonAllocationSite(AJIGCFGNode node){
	             if(all_allocs.containsKey(node)) return;
	             all_allocs.put(node,new AllocElement(node,this,true));
	             num++;
	         }
	         public void registerStringLiteral(StringConstant literal){
		             if(all_strings.containsKey(literal)) return;
		             all_strings.put(literal,new StringElement
				                                (literal, this));
		             num++;
		         }
	        public void registerFormalOfStartMethod(IdentityRef formal){
		            if(all_formals.containsKey(formal)) return;
		            all_formals.put(formal,new FormalElement(formal, this));
		            num++;
		        }
	        /**
	         * Builds the per-base inner map lazily; two calls with the same base and field create
	         * one element and count it once.
	         */
	        public void registerIndirectElement(LatticeElement baseElement,
						                    SootField field){
		            Map map=(Map)all_indirect.get(baseElement);
		            if(map==null){
			                map=new HashMap();
			                all_indirect.put(baseElement,map);
			            }
		            LatticeElement existing=(LatticeElement)map.get(field);
		            if(existing==null){
			                map.put(field,new IndirectElement
					                                (baseElement, field, this));
			                num++;
			            }
		        }
	        public FieldElement getElement(SootField field) {
		            return (FieldElement)all_fields.get(field);
		        }	
	        public AllocElement getElement(AJIGCFGNode node) {
		            return (AllocElement)all_allocs.get(node);
		        }
	        public StringElement getElement(StringConstant literal) {
		            return (StringElement) all_strings.get(literal);
		        }
	        public FormalElement getElement(IdentityRef formal) {
		            return (FormalElement)all_formals.get(formal);
		        }
	        public IndirectElement getElement
			                         (LatticeElement baseElement, SootField field) {
		            Map map=(Map)all_indirect.get(baseElement);
		            if(map==null) return null; else return
							               (IndirectElement)map.get(field);
		        }
	        
	        public Lattice(){
		        all_fields = new HashMap();
		        all_allocs = new HashMap();
		        all_strings = new HashMap();
		        all_formals = new HashMap();
		        all_indirect= new HashMap();
		        
		    }     
	        /**
	         * Starts at 2 to count TOP and BOTTOM; after registering one field and one string,
	         * numElements returns 4.
	         */
	        private int num=2;
	   }

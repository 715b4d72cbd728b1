/*
 * Writes parts of a security subject's configuration as dom4j elements, through inner dumpers that
 * each append one element, with its children, under a parent they are handed. FormalActivityDumper
 * writes an activity's id, name and description under an element whose name comes from
 * getElementName, so its two subclasses reuse that body and only rename the element or add
 * children. ConditionDumper and MatrixCellDumper read the enclosing Dumper's subject to ask its
 * security administrator for owner roles, enabled flags, strategies and roles, so they can only be
 * created through a Dumper instance.
 */
package com.ixnovia.security.xml;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.TransitionActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class Dumper {
    final SecuritySubject ssubj;
    final Set ignoredActivities;
    
    public Dumper(SecuritySubject ssubj, Set ignoredActivities) {
        this.ssubj = ssubj;
        // A null set is replaced by an empty HashSet, so this field is never null.
        this.ignoredActivities = ignoredActivities != null ? ignoredActivities : new HashSet();
    }
        
    public static final String ACTIVITIES = "activities";
    public static final String CONDITIONS = "conditions";
    public static final String MATRIX = "matrix";
    
    public static final String SUBEJCT = "subject";
    
    public Element dump(Document doc) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
        return null;
    }
    
    class FormalActivityDumper {
        final Activity act;

        public FormalActivityDumper(Activity act) {
            this.act = act;
        }
        
        public static final String FORMAL = "formal";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRITPION = "description";
        
        /**
         * Overridden by the subclasses, so dump below emits formal, executable or transition as
         * the element name without repeating its body.
         */
        String getElementName() {
            return FORMAL;
        }
        
        /**
         * Children always come in the order id, name, description; a subclass that calls this
         * first appends its own children after them.
         */
        public Element dump(Element parent) {
            Element actElem = parent.addElement(getElementName());
            Element idElem = actElem.addElement(ID);
            idElem.addText(act.getId());
            Element nameElem = actElem.addElement(NAME);
            nameElem.addText(act.getName());
            Element descrElem = actElem.addElement(DESCRITPION);
            descrElem.addText(act.getDescription());
            return actElem;
        }
    }
    
    class ExecutableActivityDumper extends FormalActivityDumper {
        public static final String EXECUTABLE = "executable";
        public static final String LINK = "link";
        
        public ExecutableActivityDumper(ExecutableActivity act) {
            super(act);
        }
        
        String getElementName() {
            return EXECUTABLE;
        }
        
        /**
         * Yields an executable element with id, name and description children followed by an empty
         * link child.
         */
        public Element dump(Element parent) {
            Element actElem = super.dump(parent);
            actElem.addElement(LINK);
                        
            return actElem;
        }
    }
    
    class TransitionActivityDumper extends FormalActivityDumper {
        public static final String TRANSITION = "transition";
        public static final String COND_REF = "cond-ref";
        
        public TransitionActivityDumper(TransitionActivity act) {
            super(act);
        }
        
        String getElementName() {
            return TRANSITION;
        }
        
        /**
         * An activity that is also executable is dumped through a fresh ExecutableActivityDumper,
         * so its element is named executable, not transition. For example, an executable
         * transition becomes executable with id, name, description, link and cond-ref children,
         * while a plain one becomes transition with id, name, description and cond-ref.
         */
        public Element dump(Element parent) {
            Element actElem;
            if (act instanceof ExecutableActivity) {
                actElem = new ExecutableActivityDumper((ExecutableActivity) act).dump(parent);
            } else {
                actElem = super.dump(parent);
            }
            
            actElem.addElement(COND_REF);
            
            return actElem;
        }
    }
    
    class ConditionDumper {
        final PriorityCondition cond;

        public ConditionDumper(PriorityCondition cond) {
            this.cond = cond;
        }
        
        public static final String CONDITION = "condition";
        public static final String ALIAS = "alias";
        public static final String EXPR = "expr";
        public static final String PRIORITY = "priority";
        public static final String OWNER = "owner";
        
        /**
         * Produces a condition element with alias, expr, priority and owner children in that
         * order; if the owner lookup throws, the condition element and its first three children
         * are already attached to parent.
         */
        public Element dump(Element parent) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
            Element condElem = parent.addElement(CONDITION);
            
            Element aliasElem = condElem.addElement(ALIAS);
            aliasElem.setText(cond.getAlias());
            
            Element exprElem = condElem.addElement(EXPR);
            exprElem.setText(cond.getExpression());
            
            Element priorElem = condElem.addElement(PRIORITY);
            // Concatenation with an empty string turns the int priority into text, so priority 5
            // is written as 5.
            priorElem.setText("" + cond.getPriority());
            
            Element ownerElem = condElem.addElement(OWNER);
            // The owner is the name of the role that the security administrator reports for this
            // condition's alias.
            ownerElem.setText(ssubj.getSecurityAdministrator().getOwnerRole(cond.getAlias()).getName());
            return condElem;
        }
    }
    
    class MatrixCellDumper {
        final PriorityCondition cond;
        final Activity activity;
        
        public MatrixCellDumper(Activity activity, PriorityCondition cond) {
            this.activity = activity;
            this.cond = cond;
        }
        
        public static final String CELL = "cell";
        public static final String ACTIVITY = "activity";
        public static final String CONDITION = "condition";
        public static final String ENABLED = "enabled";
        public static final String STRATEGY = "strategy";
        public static final String ROLE = "role";
        
        /**
         * The cell is keyed by attributes, not children: activity id and condition alias. Its
         * children are enabled, then strategy, then one role per role.
         */
        public void dump(Element parent) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
            try {
                Element cellElem = parent.addElement(CELL);
                cellElem.addAttribute(ACTIVITY, activity.getId());
                cellElem.addAttribute(CONDITION, cond.getAlias());
                
                Element enabledElem = cellElem.addElement(ENABLED);
                // The boolean is written as true or false by string concatenation.
                enabledElem.setText("" + ssubj.getSecurityAdministrator().isActivityEnabled(activity.getId(), cond.getAlias()));
                Element stratElem = cellElem.addElement(STRATEGY);
                stratElem.setText(ssubj.getSecurityAdministrator().getStrategy(activity.getId(), cond.getAlias()).toString());
                // An empty role set yields a cell with no role children; roles appear in the set's
                // iteration order.
                Set roles = ssubj.getSecurityAdministrator().getRoles(activity.getId(), cond.getAlias());
                for (Iterator iterator = roles.iterator(); iterator.hasNext();) {
                    Role role = (Role) iterator.next();
                    Element roleElem = cellElem.addElement(ROLE);
                    roleElem.setText(role.getName());
                }
            } catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            }
            
        }
    }
    
}

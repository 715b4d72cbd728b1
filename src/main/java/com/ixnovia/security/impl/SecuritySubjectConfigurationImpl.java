/*
 * Holds a state machine configuration extended with three maps keyed by condition alias: activity
 * to role names, owner role name, and activity to strategy. A null alias always stands for the
 * default condition's alias. updateCondition, onActivityRemoved and setModelId keep these maps in
 * step with changes made through the superclass. The static parse builds an instance from a
 * subject XML document, including an optional metastate map read with XStream. dump writes the
 * same element layout and leaves out matrix cells that hold only default values.
 */
package com.ixnovia.security.impl;

import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateConditionFactory;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.impl.StateMachineConfigurationImpl;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.Dom4JReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Implementation of the {@link com.ixnovia.security.SecuritySubjectConfiguration}.
 */
public class SecuritySubjectConfigurationImpl extends StateMachineConfigurationImpl implements
        SecuritySubjectConfiguration {


    /**
     * State condition to activities to roles mapping.
     */
    private Map associationMap;
    /**
     * Condition alias to owner role name as a string; a missing entry is treated by the
     * administrator as the default role.
     */
    private Map owners;

    /**
     * State condition to activities strategy mapping.
     */
    private Map strategies;

    /**
     * Constructor. Initializes all the fields with empty values.
     */
    public SecuritySubjectConfigurationImpl(Object id, String model) {
        // Points the inherited class fields at the security administrator, session link and
        // default guard implementations.
        super(id, model);
        this.adminClass = SecuritySubjectAdministratorImpl.class;
        this.linkClass = SecuritySessionLinkImpl.class;
        this.agc = DefaultActivityGuard.class;
        this.associationMap = new HashMap();
        this.owners = new HashMap();
        this.strategies = new HashMap();
    }

    /**
     * Constructs a configuration without meta state.
     *
     * @param smmid      state machine model id
     * @param conditions a map with key == alias and value == PriorityCondition
     * @param owners     a map with a key [state condition alias] == owner role name
     * @param activities set of activities ids
     * @param assocMap   state condition to activity to roles mapping
     * @param stratMap   state condition to activity strategy mapping
     * @param disabledMap state condition to disabled activities mapping
     */
    public SecuritySubjectConfigurationImpl(String smmid, Map conditions,
                                            Map owners, Set activities, Map assocMap,
                                            Map stratMap, Map disabledMap) {
        // Same as the full constructor with a null meta state.
        this(smmid, conditions, owners, activities, assocMap, stratMap, disabledMap, null);
    }

    /**
     * Constructs a configuration from the given mappings.
     *
     * @param smmid      state machine model id
     * @param conditions a map with key == alias and value == PriorityCondition
     * @param owners     a map with a key [state condition alias] == owner role name
     * @param activities set of activities ids
     * @param assocMap   state condition to activity to roles mapping
     * @param stratMap   state condition to activity strategy mapping
     * @param disabledMap state condition to disabled activities mapping
     * @param metastate  meta state map, may be null
     */
    public SecuritySubjectConfigurationImpl(String smmid, Map conditions,
                                            Map owners, Set activities, Map assocMap,
                                            Map stratMap, Map disabledMap, Map metastate) {
        // The superclass receives only the PriorityCondition values; the alias keys of
        // `conditions` are not passed on.
        super(smmid, conditions.values(), activities, disabledMap, metastate);
        this.adminClass = SecuritySubjectAdministratorImpl.class;
        this.linkClass = SecuritySessionLinkImpl.class;
        this.agc = DefaultActivityGuard.class;
        this.associationMap = new HashMap();
        this.owners = new HashMap();
        this.strategies = new HashMap();
        // The given maps replace the empty ones just made and are kept by reference. Later changes
        // through this object therefore show up in the caller's maps, and the reverse is also
        // true.
        this.associationMap = assocMap;
        this.owners = owners;
        this.strategies = stratMap;
    }


    /**
     * Creates the inner map and role set on first use. The LinkedHashSet drops duplicate names and
     * keeps insertion order, which dump writes out.
     */
    public void associateRole(String role, String actId, String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        Map acts2roles = (Map) this.associationMap.get(scAlias);
        if (acts2roles == null) {
            acts2roles = new HashMap();
            this.associationMap.put(scAlias, acts2roles);
        }
        Set assocRoles = (Set) acts2roles.get(actId);
        if (assocRoles == null) {
            assocRoles = new LinkedHashSet();
            acts2roles.put(actId, assocRoles);
        }
        assocRoles.add(role);
    }

    /**
     * Removes empty levels as it goes. Example: dropping the only role of activity "a" under "c"
     * removes "a", and then "c" if it was its last activity, so getRoles returns null again and
     * the administrator falls back to the default role.
     */
    public void dissociateRole(String role, String actId, String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        Map acts2roles = (Map) this.associationMap.get(scAlias);
        if (acts2roles == null) {
            return;
        }
        Set assocRoles = (Set) acts2roles.get(actId);
        if (assocRoles == null) {
            return;
        }
        assocRoles.remove(role);
        if (assocRoles.isEmpty()) {
            acts2roles.remove(actId);
        }

        if (acts2roles.isEmpty()) {
            this.associationMap.remove(scAlias);
        }
    }

    /**
     * Returns the live stored set rather than a copy, or null when the alias or the activity has
     * no entry.
     */
    public Set getRoles(String actId, String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        Map acts2roles = (Map) this.associationMap.get(scAlias);
        if (acts2roles == null) {
            return null;
        }
        Set assocRoles = (Set) acts2roles.get(actId);
        if (assocRoles == null) {
            return null;
        } else {
            return assocRoles;
        }
    }

    /**
     * Overwrites any earlier owner for the alias.
     */
    public void setOwnerRole(String role, String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        this.owners.put(scAlias, role);
    }

    public String getOwnerRole(String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        return (String) this.owners.get(scAlias);
    }

    /**
     * Creates the per-condition strategy map on first use; a later call for the same activity
     * replaces the stored strategy.
     */
    public void setStrategy(String actId, StateConditionStrategy strategy, String scAlias) {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        Map strats = (Map) this.strategies.get(scAlias);
        if (strats == null) {
            strats = new HashMap();
            strategies.put(scAlias, strats);
        }
        strats.put(actId, strategy);
    }

    /**
     * The superclass update runs first, so if it throws, the three maps keep their old keys.
     * Otherwise each map's entry moves from the old alias to the new one. Example: renaming "c1"
     * to "c2" moves its roles, owner and strategies to "c2". When the alias is unchanged, the
     * remove and put leave the same key.
     */
    public void updateCondition(String alias, PriorityCondition pc)
            throws StateMachineAdministratorException,
            NoSuchStateCondition, StateConditionException {
        super.updateCondition(alias, pc);

        Object val = this.associationMap.get(alias);
        if (val != null) {
            this.associationMap.remove(alias);
            this.associationMap.put(pc.getAlias(), val);
        }

        val = this.owners.get(alias);
        if (val != null) {
            this.owners.remove(alias);
            this.owners.put(pc.getAlias(), val);
        }

        val = this.strategies.get(alias);
        if (val != null) {
            this.strategies.remove(alias);
            this.strategies.put(pc.getAlias(), val);
        }
    }

    /**
     * Returns null when nothing is stored; the administrator's getStrategy turns that into
     * INDEPENDENT.
     */
    public StateConditionStrategy getStrategy(String actId, String scAlias)
            throws NoSuchStateCondition {
        if (scAlias == null) {
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        }
        Map strats = (Map) this.strategies.get(scAlias);
        if (strats == null) {
            return null;
        } else {
            return (StateConditionStrategy) strats.get(actId);
        }
    }

    /**
     * Removes the activity from every condition's strategy and role map before the superclass
     * drops it. Inner maps left empty stay in place, unlike in dissociateRole.
     */
    protected void onActivityRemoved(String aid) {
        for (Iterator iterator = this.strategies.values().iterator(); iterator.hasNext();) {
            Map strats = (Map) iterator.next();
            strats.remove(aid);
        }

        for (Iterator iterator = this.associationMap.values().iterator(); iterator.hasNext();) {
            Map assocRoles = (Map) iterator.next();
            assocRoles.remove(aid);
        }

        super.onActivityRemoved(aid);
    }

    /**
     * Only a null model id prunes anything. All associations and owners are then dropped except
     * those of the default condition, and every strategy is cleared, including the default
     * condition's. A non-null id leaves the three maps as they are.
     */
    public void setModelId(String modelId) {
        super.setModelId(modelId);
        
        if (modelId == null) {
              for (Iterator iterator = this.associationMap
                  .entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!entry.getKey().equals(PriorityConditionImpl.DEFAULT_CONDITION.getAlias())) {
                    iterator.remove();
                }
            }
              
            for (Iterator iterator = this.owners
                  .entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!entry.getKey().equals(PriorityConditionImpl.DEFAULT_CONDITION.getAlias())) {
                    iterator.remove();
                }
            }

            this.strategies.clear();
          }
    }

    /**
     * Reads the document in a fixed order: conditions, then activities, then the model attribute,
     * then matrix cells, then the optional metastate. Missing matrix, conditions or activities
     * sections raise IllegalStateException, and only the first matching element of each is used.
     */
    public static SecuritySubjectConfigurationImpl parse(Reader rd) throws StateConditionException, DocumentException {
        SAXReader reader = new SAXReader();
        // external entities and DTDs are never resolved
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Wrapping the SAX error keeps DocumentException and StateConditionException as the
            // only checked exceptions.
            throw new DocumentException(e);
        }

        Document parsed = reader.read(rd);

        Map conditions = new LinkedHashMap();


        Set activities = new LinkedHashSet();
        Map assocMap = new LinkedHashMap();
        Map stratMap = new LinkedHashMap();
        Map disabledMap = new LinkedHashMap();
        Map ownersMap = new LinkedHashMap();
        Map metastate = new HashMap();
        
        // The matrix is looked up first so that a document without one fails early, but its cells
        // are read only after conditions and activities.
        XPath xp = DocumentHelper.createXPath("/subject/matrix");
        List nodes = xp.selectNodes(parsed);
        if (nodes.isEmpty()) {
            throw new IllegalStateException("'matrix' element missing");
        } else {
            Element matrix = (Element) nodes.get(0);

            xp = DocumentHelper.createXPath("/subject/conditions");
            nodes = xp.selectNodes(parsed);
            if (nodes.isEmpty()) {
                throw new IllegalStateException("'conditions' element missing");
            } else {
                Element conditionsElement = (Element) nodes.get(0);

                for (Iterator iter = conditionsElement.elementIterator("condition"); iter.hasNext();) {
                    Element condElem = (Element) iter.next();
                    // priority, alias, expr and owner are all required. A missing child makes
                    // element() return null and the getText call fail, and a non-numeric priority
                    // throws NumberFormatException.
                    int priority = Integer.parseInt(condElem.element("priority").getText());
                    String alias = condElem.element("alias").getText();

                    String expr = condElem.element("expr").getText();
                    String owner = condElem.element("owner").getText();
                    // The owner is stored as read, so a condition repeated under the same alias
                    // keeps the last owner and condition.
                    ownersMap.put(alias, owner);

                    StateCondition cond = StateConditionFactory.newInstance().parse(alias, expr);
                    PriorityConditionImpl ci = new PriorityConditionImpl(cond, priority);
                    conditions.put(alias, ci);
                }
            }

            xp = DocumentHelper.createXPath("/subject/activities");
            nodes = xp.selectNodes(parsed);
            if (nodes.isEmpty()) {
                throw new IllegalStateException("'activities' element missing in security document");
            } else {
                Element activitiesElement = (Element) nodes.get(0);

                // Every child element counts as an activity whatever its name, and each one must
                // contain an id element.
                for (Iterator iter = activitiesElement.elementIterator(); iter.hasNext();) {
                    Element actElem = (Element) iter.next();
                    String aid = actElem.element("id").getText();
                    activities.add(aid);
                }
            }

            // Null when the root has no model attribute.
            String smmid = parsed.getRootElement().attributeValue("model");

            // Each matrix child is a cell keyed by its condition and activity attributes. A later
            // cell with the same pair replaces the earlier roles and strategy. The role set can be
            // empty when a cell lists no role elements.
            for (Iterator iter = matrix.elementIterator(); iter.hasNext();) {
                Element cellElem = (Element) iter.next();
                String cond = cellElem.attributeValue("condition");
                String act = cellElem.attributeValue("activity");

                Map act2roles = (Map) assocMap.get(cond);
                if (act2roles == null) {
                    act2roles = new LinkedHashMap();
                    assocMap.put(cond, act2roles);
                }
                Iterator rolesIter = cellElem.elementIterator("role");
                Set roles = new LinkedHashSet();
                while (rolesIter.hasNext()) {
                    Element roleElem = (Element) rolesIter.next();
                    String role = roleElem.getText();
                    roles.add(role);
                }
                act2roles.put(act, roles);

                StateConditionStrategy strat;
                // A cell without a strategy element gets INDEPENDENT explicitly, so every parsed
                // cell has a stored strategy.
                if (cellElem.element("strategy") != null) {
                    strat = StateConditionStrategy.getStrategy(cellElem.element("strategy").getText());
                } else {
                    strat = StateConditionStrategy.INDEPENDENT;
                }
                
                Map strats = (Map) stratMap.get(cond);
                if (strats == null) {
                    strats = new LinkedHashMap();
                    stratMap.put(cond, strats);
                }
                strats.put(act, strat);

                // enabled is required. Boolean.valueOf yields true only for "true" in any letter
                // case, so a value such as "yes" or "1" marks the activity as disabled for that
                // condition.
                boolean enabled = Boolean.valueOf(cellElem.element("enabled").getText()).booleanValue();
                if (!enabled) {
                    Set disabled = (Set) disabledMap.get(cond);
                    if (disabled == null) {
                        disabled = new LinkedHashSet();
                        disabledMap.put(cond, disabled);
                    }
                    disabled.add(act);
                }
            }

            xp = DocumentHelper.createXPath("/subject/metastate");
            nodes = xp.selectNodes(parsed);
            // Metastate is optional. When present, only its first child element is unmarshalled,
            // and the result must be a Map or the cast fails. Otherwise the empty HashMap from
            // above is passed on.
            if (!nodes.isEmpty()) {
                Element ms = (Element) nodes.get(0);
                if (!ms.elements().isEmpty()) {
                    Element msroot = (Element) ms.elements().get(0);

                    Dom4JReader msrd = new Dom4JReader(msroot);
                    XStream xs = new XStream(new PureJavaReflectionProvider());

                    metastate = (Map) xs.unmarshal(msrd);
                }
            }

            return new SecuritySubjectConfigurationImpl(smmid, conditions,
                    ownersMap, activities, assocMap, stratMap, disabledMap, metastate);
        }
    }

    /**
     * Writes the XML as one line with tab characters between elements. A null model id is written
     * as an empty attribute. A missing owner is written as "Default". The metastate element is
     * always written, even when empty.
     */
    public void dump(Writer wr) throws IOException {
        try {
            String model = (getModelId() == null) ? "" : getModelId();

            wr.write("<subject model=\"" + escape(model) + "\" >");

            wr.write("\t<conditions>");
            // prepareConditions appends the default condition, so it is always dumped along with
            // its owner.
            for (Iterator it = prepareConditions().iterator(); it.hasNext();) {
                PriorityCondition condition = (PriorityCondition) it.next();

                wr.write("\t\t<condition>");
                wr.write("\t\t\t<alias>" + escape(condition.getAlias()) + "</alias>");
                wr.write("\t\t\t<expr>" + escape(condition.getExpression()) + "</expr>");
                wr.write("\t\t\t<priority>" + condition.getPriority() + "</priority>");
                String owner = getOwnerRole(condition.getAlias());
                if (owner == null) {
                    owner = "Default";
                }
                wr.write("\t\t\t<owner>" + escape(owner) + "</owner>");
                wr.write("\t\t</condition>");
            }
            wr.write("\t</conditions>");


            wr.write("\t<activities>");
            for (Iterator it = getActivities().iterator(); it.hasNext();) {
                String aid = (String) it.next();

                wr.write("\t\t<activity>");
                wr.write("\t\t\t<id>" + escape(aid) + "</id>");
                wr.write("\t\t</activity>");
            }
            wr.write("\t</activities>");


            // The matrix covers every condition crossed with every activity that prepareActivities
            // finds in any map, so stray entries are written too.
            Set conditions = prepareConditions();

            wr.write("\t<matrix>");
            for (Iterator it = conditions.iterator(); it.hasNext(); ) {
                PriorityCondition cond = (PriorityCondition) it.next();

                Iterator acts = prepareActivities().iterator();
                while (acts.hasNext()) {
                    String act = (String) acts.next();
                    boolean enabled = isActivityEnabled(act, cond.getAlias());

                    StateConditionStrategy strat = getStrategy(act, cond.getAlias());
                    if (strat == null) {
                        strat = StateConditionStrategy.INDEPENDENT;
                    }

                    Set assocRoles = getRoles(act, cond.getAlias());

                    // A cell that is enabled, INDEPENDENT and has no roles is skipped, since those
                    // are the values the getters report for an absent cell anyway.
                    if (enabled && StateConditionStrategy.INDEPENDENT.equals(strat)
                            && (assocRoles == null || assocRoles.isEmpty())) {
                        continue;
                    }

                    wr.write("\t\t<cell condition=\"" + escape(cond.getAlias()) + "\" activity=\"" + escape(act) + "\">");
                    wr.write("\t\t\t<enabled>" + enabled + "</enabled>");
                    wr.write("\t\t\t<strategy>" + strat.toString() + "</strategy>");
                    if (assocRoles != null) {
                        for (Iterator iterator = assocRoles.iterator(); iterator.hasNext();) {
                            String r = (String) iterator.next();
                            wr.write("\t\t\t<role>" + escape(r) + "</role>");
                        }
                    }
                    wr.write("\t\t</cell>");
                }
            }
            wr.write("\t</matrix>");
            
            wr.write("\t<metastate>");
            XStream xs = new XStream(new PureJavaReflectionProvider());
            // The inherited mstates map is serialized by XStream straight into the metastate
            // element that parse reads back.
            xs.toXML(mstates, wr);
            wr.write("\t</metastate>");

            wr.write("</subject>");

        } catch (NoSuchStateCondition noSuchStateCondition) {
            // NoSuchStateCondition, declared by getStrategy, is rethrown unchecked so that dump
            // declares only IOException.
            throw new RuntimeException(noSuchStateCondition);
        }
    }

    /**
     * Escapes XML special characters; null is written as "null".
     */
    private static String escape(Object value) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c". Single quotes stay as they are, since the
        // attributes written use double quotes.
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A new ordered set made of the inherited conditions followed by the default condition; if the
     * default condition is already present, the set keeps its earlier position.
     */
    private Set prepareConditions() {
        Set allConds = new LinkedHashSet();
        allConds.addAll(conditions);
        allConds.add(PriorityConditionImpl.DEFAULT_CONDITION);

        return allConds;
    }

    /**
     * Starts with the declared activities in their order, then adds any ids that appear only in
     * the association, disabled or strategy maps. This lets dump write cells for activities that
     * are no longer declared.
     */
    private Set prepareActivities() {
        LinkedHashSet all = new LinkedHashSet();
        all.addAll(acts);

        this.associationMap.values();
        for (Iterator iterator = this.associationMap.values().iterator(); iterator.hasNext();) {
            Map act2roles = (Map) iterator.next();

            Set acts = act2roles.keySet();
            all.addAll(acts);
        }

        for (Iterator iterator = this.disabled.values().iterator(); iterator.hasNext();) {
            Set disSet = (Set) iterator.next();

            for (Iterator iterator1 = disSet.iterator(); iterator1.hasNext();) {
                String aid = (String) iterator1.next();
                all.add(aid);
            }

        }

        for (Iterator iterator = this.strategies.values().iterator(); iterator.hasNext();) {
            Map strats = (Map) iterator.next();

            for (Iterator iterator1 = strats.keySet().iterator(); iterator1.hasNext();) {
                String aid = (String) iterator1.next();
                all.add(aid);
            }
        }

        return all;
    }

}

/*
 * Applies one cell of the security grid from XML. The opening tag names an activity and a
 * condition, child elements give the enabled flag, a strategy and roles, and the closing tag
 * writes all of it to the subject's security administrator. endElement resolves the activity and
 * condition, sets the enabled flag, sets the strategy and then replaces the role associations, in
 * that order. A failure at any step throws after the earlier steps have already been written.
 */
package com.ixnovia.security.xml;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.util.xmlbuilders.Builder;
import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;
import com.ixnovia.util.xmlbuilders.SimpleBuilder;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public class CellBuilder extends AbstractSubjectBuilder {
    /**
     * Attribute values captured in startElement and used only when the element ends.
     */
    String activity;
    String condition;
    public static final String ENABLED = "enabled";
    public static final String STRATEGY = "strategy";
    public static final String ROLE = "role";
    public static final String ACTIVITY_ATTR = "activity";
    public static final String CONDITION_ATTR = "condition";
    public static final String DEFAULT_ROLE = "Default";


    public CellBuilder(String element, DefaultCompositeBuilder.BuilderSet source) {
        super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[]{
                new SimpleBuilder(ENABLED),
                new SimpleBuilder(STRATEGY),
                new SimpleBuilder(ROLE)}, source));
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        activity = attributes.getValue(ACTIVITY_ATTR);
        condition = attributes.getValue(CONDITION_ATTR);
    }


    public boolean isEnabled() {
        // Boolean.valueOf is true only for true in any letter case; yes or 1 give false.
        return Boolean.valueOf(get(ENABLED, 0).getResult().toString()).booleanValue();
    }

    /**
     * Returns null when no strategy component exists.
     */
    public String getStrategy() {
        Builder sb = get(STRATEGY, 0);

        if (sb == null)
            return null;

        return sb.getResult().toString();
    }

    /**
     * Duplicate names collapse and document order is kept; roles Admin, Admin, Default give
     * {Admin, Default}.
     */
    public Set getRoles() {
        Object[] roles = get(ROLE);
        Set rolesSet = new LinkedHashSet();

        for (int i = 0; i < roles.length; i++) {
            Object role = roles[i];

            rolesSet.add(role.toString());
        }

        return rolesSet;
    }

    public String getRole(int i) {
        return get(ROLE, i).toString();
    }


    public String getActivityId() {
        return activity;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {

            // A null activity becomes an error that names the subject.
            Activity act = getSubject().getActivity(getActivityId());

            if (act == null)
                throw new RuntimeException("Activity " + getActivityId() +
                        " is not defined on the subject " + getSubject().toString());


            PriorityCondition sc = getSubject().getSecurityAdministrator().getCondition(getCondition());

            if (sc == null)
                throw new RuntimeException("State condition " + getCondition() +
                        " is not defined in the model " + getModel());


            // The enabled flag is stored before the strategy is checked, so an invalid strategy
            // still leaves this flag written.
            getSubject().getSecurityAdministrator().enableActivity(act.getId(), sc.getAlias(), isEnabled());

            // define state condition strategy
            StateConditionStrategy strategy = StateConditionStrategy.getStrategy(getStrategy());

            if (strategy == null)
                throw new RuntimeException("Invalid state condition strategy " + getStrategy()
                        + " at " + getActivityId() +
                        " activity and " + getCondition() +
                        " state condition on the subject " +
                        getSubject().toString());


            getSubject().getSecurityAdministrator().setStrategy(act.getId(), strategy, sc.getAlias());


            // If the only listed role is Default and the current associations are exactly the
            // default role, nothing changes. Listed {Default} with existing {default role} returns
            // here; listed {Admin, Default} falls through and rebuilds.
            if (getRoles().size() == 1 && DEFAULT_ROLE.equals(getRole(0))) {
                Set assoc = getSubject().getSecurityAdministrator().getRoles(act.getId(), sc.getAlias());

                Role defRole = getSubject().getSecuritySession().getRoleFactory().getDefaultRole();

                // only the default role is associated already; leave as is
                if (assoc.size() == 1 && assoc.contains(defRole))
                    return;
            }


            // clear all the associations
            Set roles = getSubject().getSecurityAdministrator().getRoles(act.getId(), sc.getAlias());

            for (Iterator iterator = roles.iterator(); iterator.hasNext(); ) {
                Role role = (Role) iterator.next();

                getSubject().getSecurityAdministrator().dissociateRole(role, act.getId(), sc.getAlias());
            }


            // Every listed name must resolve through the role factory; an unknown name throws
            // after the old associations are already removed, leaving only the roles associated
            // before it.
            for (Iterator iterator = getRoles().iterator(); iterator.hasNext(); ) {
                String roleName = (String) iterator.next();
                Role role = getSubject().getSecuritySession().getRoleFactory().getRole(roleName);

                if (role == null)
                    throw new RuntimeException("Role " + roleName + " does not exist");

                getSubject().getSecurityAdministrator().associateRole(role, act.getId(), sc.getAlias());
            }

        } catch (SecuritySubjectAdministratorException e) {
            // Checked lookup failures are wrapped because endElement declares no checked
            // exceptions.
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchStateCondition e) {
            throw new RuntimeException(e);
        }
    }
}

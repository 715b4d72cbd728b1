/*
 * Turns one condition element into a priority condition registered on the subject's security
 * administrator, together with its owner role. Child elements supply the alias, expression,
 * priority, public flag and owner. endElement parses the expression, adds the condition and then
 * assigns the owner.
 */
package com.ixnovia.security.xml;

import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateConditionFactory;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;
import com.ixnovia.util.xmlbuilders.SimpleBuilder;

public class ConditionBuilder extends AbstractSubjectBuilder {
    public static final String ALIAS = "alias";
    public static final String EXPR = "expr";
    public static final String PRIORITY = "priority";
    public static final String PUBLIC = "public";
    public static final String OWNER = "owner";
    /**
     * Alias for which endElement adds nothing.
     */
    public static final String DEFAULT_SCOND = "Default";

    public ConditionBuilder(String element, com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder.BuilderSet source) {
        super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[]{
                new SimpleBuilder(ALIAS),
                new SimpleBuilder(EXPR),
                new SimpleBuilder(PRIORITY),
                new SimpleBuilder(PUBLIC),
                new SimpleBuilder(OWNER)}, source));
    }


    public String getAlias() {
        return get(ALIAS, 0).getResult().toString();
    }

    public String getExpr() {
        return get(EXPR, 0).getResult().toString();
    }

    public int getPriority() {
        // Non-numeric text throws NumberFormatException, which none of endElement's catches
        // handles, so it propagates unchanged.
        return Integer.parseInt(get(PRIORITY, 0).getResult().toString());
    }

    public boolean isPublic() {
        // True only for true in any letter case.
        return Boolean.valueOf(get(PUBLIC, 0).getResult().toString()).booleanValue();
    }

    public String getOwner() {
        return get(OWNER, 0).getResult().toString();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {

            // An element whose alias equals DEFAULT_SCOND ends here, so no condition is parsed or
            // added for it.
            if (getAlias() == null || DEFAULT_SCOND.equals(getAlias()))
                return;

            StateCondition sc = StateConditionFactory.newInstance().parse(getAlias(), getExpr());

            // Added before the owner is checked, so an unknown owner throws after the condition is
            // already registered.
            getSubject().getSecurityAdministrator().addCondition(new PriorityConditionImpl(sc, getPriority()));


            Role owner = getSubject().getSecuritySession().getRoleFactory().getRole(getOwner());

            if (owner == null)
                throw new RuntimeException("Role " + getOwner() + " does not exist");

            // The owner is keyed by the parsed condition's alias.
            getSubject().getSecurityAdministrator().setOwnerRole(owner, sc.getAlias());

        } catch (StateConditionException e) {
            // Checked failures are wrapped because endElement declares no checked exceptions.
            throw new RuntimeException(e);
        } catch (SecuritySubjectAdministratorException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchStateCondition e) {
            throw new RuntimeException(e);
        }
    }
}

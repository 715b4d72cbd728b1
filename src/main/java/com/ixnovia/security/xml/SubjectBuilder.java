/*
 * Builds a subject element. On its start tag it switches the subject's security administrator to
 * the state machine model named in the model attribute, and it delegates conditions, formal,
 * activity and matrix children to a shared set of prototype builders.
 */
package com.ixnovia.security.xml;

import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;

import org.xml.sax.Attributes;

public class SubjectBuilder extends AbstractSubjectBuilder {

    SecuritySubject subject;
    
    String model;
    
    public static final String MODEL_ATTR = "model";
    
    public static final String FORMAL = "formal";
    public static final String ACTIVITY = "activity";
    public static final String CONDITIONS = "conditions";
    public static final String MATRIX = "matrix";
    
    /**
     * Shared by every SubjectBuilder instance; each prototype is built with one of the
     * element-name constants and no additional builders.
     */
    static final DefaultCompositeBuilder.BuilderSet prototypes = new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[] {
            new ConditionsBuilder(CONDITIONS, null),
            new ActivityBuilder(FORMAL, null),
            new ActivityBuilder(ACTIVITY, null),
            new MatrixBuilder(MATRIX, null),
    });
    
    public SubjectBuilder(SecuritySubject subject) {
        super(prototypes);
        this.subject = subject;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The field is overwritten on every call, so an element without the attribute leaves it
        // null and getModel then returns null.
        model = attributes.getValue(MODEL_ATTR);
        if (model != null) {
            try {
                subject.getSecurityAdministrator().setMachineModel(model);
            } catch (SecuritySubjectAdministratorException e) {
                throw new RuntimeException(e);
            } catch (StateMachineException e) {
                throw new RuntimeException(e);
            } catch (NoSuchModelExeption noSuchModelExeption) {
                throw new RuntimeException(noSuchModelExeption);
            }
        }
    }
    
    String getModel() {
        return model;
    }
}

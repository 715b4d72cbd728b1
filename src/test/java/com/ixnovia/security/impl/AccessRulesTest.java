/*
 * Checks, in a local repository with force_security on, that a document's owner role and
 * role-to-activity associations decide what each user may do, for whichever state condition
 * matches the document's current state. Boss, who is logged in when the session is created, makes
 * the roles editor and reader and the identities ann and bob. Boss then registers the two-state
 * machine from the XMI written into the repository and sets it on doc.txt with one condition per
 * state. The test then switches users with login and watches the guard, reads and the publish
 * transition change as the state moves from draft to published. Conditions must be added before
 * owners and associations name their aliases.
 */
package com.ixnovia.security.impl;

import static org.junit.Assert.*;

import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NotAllowedActivity;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.SecuritySubjectContainerAdministrator;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.statemachine.impl.UMLModelRegistry;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DefaultActivityGuard of a document in a repository with force-security on: the document's owner
 * role and its role-to-activity associations per state condition decide what each user may do,
 * and the answer follows the document's state machine.
 */
public class AccessRulesTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so every run starts
     * from an empty repository.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** draft --publish--> published. */
    private static final String XMI = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<XMI xmi.version='1.1' xmlns:UML='omg.org/UML/1.4'><XMI.content>\n"
            + "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>\n"
            + "<UML:Package xmi.id='p' name='wf'><UML:Namespace.ownedElement>\n"
            + "<UML:Signal xmi.id='sig' name='publish'/>\n"
            + "<UML:SignalEvent xmi.id='ev' name='publish'><UML:SignalEvent.signal><UML:Signal xmi.idref='sig'/>"
            + "</UML:SignalEvent.signal></UML:SignalEvent>\n"
            + "<UML:StateMachine xmi.id='sm' name='Doc'><UML:StateMachine.top>\n"
            + "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex>\n"
            + "<UML:Pseudostate xmi.id='i0' kind='initial'/>\n"
            + "<UML:SimpleState xmi.id='draft' name='draft'/>\n"
            + "<UML:SimpleState xmi.id='published' name='published'/>\n"
            + "</UML:CompositeState.subvertex></UML:CompositeState>\n"
            + "</UML:StateMachine.top><UML:StateMachine.transitions>\n"
            + "<UML:Transition xmi.id='t1'><UML:Transition.source><UML:StateVertex xmi.idref='i0'/></UML:Transition.source>"
            + "<UML:Transition.target><UML:StateVertex xmi.idref='draft'/></UML:Transition.target></UML:Transition>\n"
            + "<UML:Transition xmi.id='t2'><UML:Transition.source><UML:StateVertex xmi.idref='draft'/></UML:Transition.source>"
            + "<UML:Transition.target><UML:StateVertex xmi.idref='published'/></UML:Transition.target>"
            + "<UML:Transition.trigger><UML:SignalEvent xmi.idref='ev'/></UML:Transition.trigger></UML:Transition>\n"
            + "</UML:StateMachine.transitions></UML:StateMachine>\n"
            + "</UML:Namespace.ownedElement></UML:Package>\n"
            + "</UML:Namespace.ownedElement></UML:Model>\n"
            + "</XMI.content></XMI>\n";

    /**
     * Creates the document and writes the text as UTF-8; the stream is closed before the document
     * is returned, so callers register or read it only after the write has ended.
     */
    private static RepositoryDocument write(RepositoryHandler s, String path, String text) throws Exception {
        RepositoryDocument doc = s.createDocument(path, true);
        OutputStream out = doc.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return doc;
    }

    /** True when reading the document as the logged user succeeds, false when it is refused. */
    private static boolean reads(RepositoryHandler s, String path) throws Exception {
        try {
            // Only content equal to "text" counts as a successful read, so this helper suits
            // doc.txt alone.
            return "text".equals(RepositoryUtils.readString(s.getDocument(path)));
        } catch (com.ixnovia.security.SecurityException e) {
            // Only the repository's own SecurityException means a refusal; any other exception
            // propagates and fails the test.
            return false;
        }
    }

    @Test
    public void ownerAndAssociationsPerStateDecide() throws Exception {
        File root = tmp.newFolder("repo");
        Properties p = new Properties();
        p.setProperty("com.ixnovia.repository.classname", "com.ixnovia.repository.impl.local.LocalRepositoryHandler");
        p.setProperty("com.ixnovia.repository.local.root", root.getPath());
        // With force_security set, every document access by the session is checked against the
        // logged identity.
        p.setProperty("com.ixnovia.repository.local.force_security", "true");
        // These credentials log boss in when the session is created, and boss does all the setup
        // that follows.
        p.setProperty("com.ixnovia.repository.user", "boss");
        p.setProperty("com.ixnovia.repository.password", "secret");
        RepositoryHandler s = new PropertiesLinkHandler(p).createSession("sec", null);
        SecuritySubjectContainerAdministrator admin = s.getSecurityAdministrator();
        admin.createRole("editor", false);
        admin.createRole("reader", false);
        admin.createIdentity("ann", "pw", "editor");
        admin.createIdentity("bob", "pw", "reader");

        // The model is written through the repository first, because the registry below reads it
        // by its absolute path under root.
        write(s, "/wf.xmi", XMI);
        ((UMLModelRegistry) admin.getModelRegistry(UMLModelRegistry.ID))
                .register(new File(root, "wf.xmi").getAbsolutePath(), null, "wf.Doc", null);
        RepositoryDocument doc = write(s, "/doc.txt", "text");
        SecuritySubjectAdministrator sa = doc.getSecurityAdministrator();
        // Setting the model runs the initial transition, so the document starts in draft, as the
        // assertion on the stamp confirms.
        sa.setMachineModel("wf.Doc");
        // Each condition pairs an alias with a state expression and priority 1; owners and
        // associations below refer to these aliases.
        sa.addCondition(new PriorityConditionImpl("inDraft", "draft", 1));
        sa.addCondition(new PriorityConditionImpl("isPublished", "published", 1));
        String read = RepositoryDocumentActivity.READ.getId();
        // the editors own the document in both states; the readers may read it once it is published
        sa.setOwnerRole(s.getRoleFactory().getRole("editor"), "inDraft");
        sa.setOwnerRole(s.getRoleFactory().getRole("editor"), "isPublished");
        // The reader gets READ and GET_NAME only under isPublished and nothing under inDraft.
        sa.associateRole(s.getRoleFactory().getRole("reader"), read, "isPublished");
        sa.associateRole(s.getRoleFactory().getRole("reader"), RepositoryDocumentActivity.GET_NAME.getId(), "isPublished");
        assertEquals("draft", doc.getStamp().getExpression());

        // the reader may not read the draft; the owner may
        s.login(new UserCredentials("bob", "pw"));
        // The document is fetched again after login so that its guard judges bob rather than boss.
        ActivityGuard guard = s.getDocument("/doc.txt").getActivityGuard();
        assertTrue(guard instanceof DefaultActivityGuard);
        // Refused because the stamp is draft, and under inDraft bob's role reader has no
        // association and is not the owner.
        assertFalse(guard.allowed(RepositoryDocumentActivity.READ));
        assertFalse(reads(s, "/doc.txt"));
        RepositoryDocument bobDoc = s.getDocument("/doc.txt");
        try {
            // Running a transition is itself a guarded activity; the refusal reaches the caller as
            // a RuntimeException whose cause is NotAllowedActivity.
            bobDoc.getTransition("publish").run(bobDoc, null);
            fail("the reader published");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.getCause() instanceof NotAllowedActivity);
        }
        s.login(new UserCredentials("ann", "pw"));
        // Ann holds editor, the owner role of inDraft, so she reads the draft with no association
        // at all.
        assertTrue(reads(s, "/doc.txt"));
        // the owner publishes: the document moves into the state where the reader is associated
        RepositoryDocument annDoc = s.getDocument("/doc.txt");
        annDoc.getTransition("publish").run(annDoc, null);
        assertEquals("published", annDoc.getStamp().getExpression());
        s.login(new UserCredentials("bob", "pw"));
        // The stamp is now published, so the isPublished association of reader lets bob read.
        assertTrue(s.getDocument("/doc.txt").getActivityGuard().allowed(RepositoryDocumentActivity.READ));
        assertTrue(reads(s, "/doc.txt"));
        // the reader, who does not own it, may not change its rules
        try {
            // Changing associations requires owning the document under the condition, which bob
            // does not, so a SecurityException is expected.
            s.getDocument("/doc.txt").getSecurityAdministrator().associateRole(
                    s.getRoleFactory().getRole("reader"), RepositoryDocumentActivity.WRITE.getId(), "isPublished");
            fail("the reader changed the associations");
        } catch (com.ixnovia.security.SecurityException expected) {
        }
        // with the AND strategy the reader also needs the default condition's association
        s.login(new UserCredentials("boss", "secret"));
        // Only boss may change the strategy here; it affects only read under isPublished.
        s.getDocument("/doc.txt").getSecurityAdministrator().setStrategy(read, StateConditionStrategy.AND, "isPublished");
        s.login(new UserCredentials("bob", "pw"));
        // Bob has no association under the default condition, so with AND the isPublished
        // association alone no longer suffices.
        assertFalse(reads(s, "/doc.txt"));
    }
}

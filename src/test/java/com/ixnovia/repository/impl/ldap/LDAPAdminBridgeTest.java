/*
 * Checks LDAPAdminBridge, which keeps a repository's users and roles in an LDAP directory. An
 * in-memory UnboundID directory server is started on loopback for each test, with the bundled
 * schema merged into the standard one. It is filled with three roles and three users. The open
 * helper builds version 2.0 properties for a local repository with force-security on and an LDAP
 * service, and logs in with the given user. The tests check logins, refusals and that changes made
 * through the administrator are written to the directory entries and read back by later sessions.
 */
package com.ixnovia.repository.impl.ldap;

import static org.junit.Assert.*;

import com.ixnovia.ldap.LdapApi;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.DefaultLocalRepositoryConfiguration;
import com.ixnovia.security.SecuritySubjectContainerAdministrator;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchUserException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The users and roles of a repository kept in an LDAP directory by LDAPAdminBridge, configured
 * the 2.0 way (services[ldap]=@LDAPAdminBridgeConfig), against UnboundID's in-memory directory
 * server on loopback, loaded with the shipped schema and with schema checking on.
 */
public class LDAPAdminBridgeTest {
    /**
     * Base DN of the directory. Users are kept under PEOPLE and roles under ROLES, and the bridge
     * is given both of these paths.
     */
    private static final String BASE = "dc=vendor,dc=example";
    private static final String PEOPLE = "ou=People," + BASE;
    private static final String ROLES = "ou=PlaantRoles," + BASE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The directory server of the current test, started in setUp and shut down in tearDown.
     */
    private InMemoryDirectoryServer ds;

    /** The shipped cn=config schema entry as a subschema entry (olcAttributeTypes are attributeTypes). */
    private static Schema plaantSchema() throws Exception {
        // The schema resource is loaded relative to the LdapApi class, and try-with-resources
        // closes the reader.
        try (LDIFReader r = new LDIFReader(LdapApi.class.getResourceAsStream("plaant-schema.ldif"))) {
            Entry olc = r.readEntry();
            Entry e = new Entry("cn=schema");
            // The attribute and object class definitions are copied into the attribute names of a
            // subschema entry, the form the Schema constructor reads.
            e.addAttribute("attributeTypes", olc.getAttributeValues("olcAttributeTypes"));
            e.addAttribute("objectClasses", olc.getAttributeValues("olcObjectClasses"));
            return new Schema(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials("cn=manager", "secret");
        // Port 0 lets the system pick a free port; open() reads the actual port back with
        // getListenPort.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Merging with the standard schema keeps the usual classes such as domain,
        // organizationalUnit and inetOrgPerson valid, because schema checking is on.
        cfg.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), plaantSchema()));
        ds = new InMemoryDirectoryServer(cfg);
        ds.startListening();
        // Entries are added parent first, because the directory rejects an entry whose parent does
        // not exist yet.
        ds.add("dn: " + BASE, "objectClass: domain", "dc: vendor");
        ds.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: People");
        ds.add("dn: " + ROLES, "objectClass: organizationalUnit", "objectClass: plaantRolesRoot", "ou: PlaantRoles");
        // Only role admin gets plaantIsAdmin TRUE, so it is the only administrator role at the
        // start.
        for (String role : new String[] {"admin", "editor", "viewer"}) {
            ds.add("dn: cn=" + role + "," + ROLES, "objectClass: plaantRole", "cn: " + role,
                "plaantIsAdmin: " + ("admin".equals(role) ? "TRUE" : "FALSE"));
        }
        // The arguments are uid, password, enabled flag, default role and then the roles held. Ann
        // holds editor and viewer with editor as default, and bob's enabled flag is FALSE.
        user("boss", "secret", "TRUE", "admin", "admin");
        user("ann", "pw", "TRUE", "editor", "editor", "viewer");
        user("bob", "pw", "FALSE", "viewer", "viewer");
    }

    private void user(String uid, String pw, String enabled, String defaultRole, String... roles) throws Exception {
        // Users are named by uid directly under PEOPLE, which matches the userRN and usersRoot
        // settings in open().
        Entry e = new Entry("uid=" + uid + "," + PEOPLE);
        e.addAttribute("objectClass", "inetOrgPerson", "plaantUser");
        e.addAttribute("uid", uid);
        e.addAttribute("cn", uid + " Smith");
        e.addAttribute("sn", "Smith");
        e.addAttribute("userPassword", pw);
        e.addAttribute("plaantEnabled", enabled);
        e.addAttribute("plaantDefaultRole", defaultRole);
        // The varargs array becomes a multi-valued plaantRoles attribute.
        e.addAttribute("plaantRoles", roles);
        ds.add(e);
    }

    @After
    public void tearDown() {
        // Passing true also closes the connections still open to the server.
        ds.shutDown(true);
    }

    /** A local repository with force-security on whose users and roles come from the directory. */
    private RepositoryHandler open(String user, String pw) throws Exception {
        String r = "com.ixnovia.repository";
        // Indexed key under which the ldap service is configured. Its value and sub-keys below
        // describe the bridge.
        String l = r + ".services[ldap]";
        Properties p = new Properties();
        // A value starting with @ followed by a class name selects the configuration class, both
        // for the repository here and for the service on the next key.
        p.setProperty(r, "@" + DefaultLocalRepositoryConfiguration.class.getName());
        p.setProperty(r + ".configVersion", "2.0");
        p.setProperty(r + ".mountingPoint", tmp.getRoot().getPath());
        p.setProperty(r + ".forceSecurity", "true");
        p.setProperty(r + ".user", user);
        p.setProperty(r + ".password", pw);
        p.setProperty(l, "@" + LDAPAdminBridgeConfig.class.getName());
        // The URL points at the port the in-memory server is actually listening on.
        p.setProperty(l + ".url", "ldap://127.0.0.1:" + ds.getListenPort());
        p.setProperty(l + ".user", "cn=manager");
        p.setProperty(l + ".password", "secret");
        p.setProperty(l + ".rolesRoot", ROLES);
        // The bracketed names label a users root and a naming attribute. Users are looked up under
        // PEOPLE by their uid attribute.
        p.setProperty(l + ".usersRoot[people]", PEOPLE);
        p.setProperty(l + ".userRN[uid]", "uid");
        return new PropertiesLinkHandler(p).createSession("ldap", null);
    }

    private static void refused(RepositoryHandler s, UserCredentials uc, Class<? extends Exception> expected) throws Exception {
        try {
            s.login(uc);
            fail("login of " + uc.getName() + " accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }

    @Test
    public void ldapUserLogsInWithRolesAndDefaultRole() throws Exception {
        // Ann logs in without a role, so she gets her directory default role editor and also holds
        // viewer.
        RepositoryHandler s = open("ann", "pw");
        assertEquals("ann", s.getIdentity().getName());
        assertEquals("editor", s.getIdentity().getRole().getName());
        assertFalse(s.getIdentity().getRole().isAdministrator());
        assertTrue(s.getIdentity().hasRole("viewer"));
        s.login(new UserCredentials("ann", "pw", "viewer"));
        assertEquals("viewer", s.getIdentity().getRole().getName());
        s.login(new UserCredentials("boss", "secret"));
        assertTrue(s.getIdentity().getRole().isAdministrator());
        // The role list is exactly the three role entries under ROLES.
        assertEquals(new HashSet<>(Arrays.asList("admin", "editor", "viewer")), s.getSecurityAdministrator().getAllRoles());
    }

    @Test
    public void disabledUserAndWrongPasswordAreRefused() throws Exception {
        RepositoryHandler s = open("boss", "secret");
        refused(s, new UserCredentials("ann", "wrong"), com.ixnovia.security.SecurityException.class);
        // Bob's password is right, but his entry has plaantEnabled FALSE.
        refused(s, new UserCredentials("bob", "pw"), com.ixnovia.security.SecurityException.class);
        // A uid with no entry under PEOPLE gives NoSuchUserException rather than a plain security
        // refusal.
        refused(s, new UserCredentials("nobody", "pw"), NoSuchUserException.class);
        assertEquals("boss", s.getIdentity().getName());
        // a password that was accepted once does not open the door to any other
        s.login(new UserCredentials("ann", "pw"));
        refused(s, new UserCredentials("ann", "wrong"), com.ixnovia.security.SecurityException.class);
    }

    @Test
    public void roleAndPropertyChangesReachTheDirectory() throws Exception {
        RepositoryHandler s = open("boss", "secret");
        SecuritySubjectContainerAdministrator admin = s.getSecurityAdministrator();
        // Creating a role through the administrator adds a role entry to the directory. It is
        // created as an administrator role, which is stored as plaantIsAdmin TRUE.
        admin.createRole("chief", true);
        admin.addRoleToIdentity("ann", "chief");
        // After these two calls ann holds viewer and chief, and her default role is then set to
        // chief.
        admin.removeRoleFromIdentity("ann", "editor");
        s.getIdentity("ann").setDefaultRole("chief");
        admin.setIdentityProperty("ann", LDAPAdminBridge.ARBITRARY_PROPERTIES_NS, "colour", "blue");
        s.getIdentity("bob").setEnabled(true);

        // The entries are read straight from the server, proving that every change above was
        // written to the directory.
        Entry chief = ds.getEntry("cn=chief," + ROLES);
        assertEquals("TRUE", chief.getAttributeValue("plaantIsAdmin"));
        Entry ann = ds.getEntry("uid=ann," + PEOPLE);
        // Multi-valued attributes are compared as sets, since the order of values is not checked.
        assertEquals(new HashSet<>(Arrays.asList("viewer", "chief")), new HashSet<>(Arrays.asList(ann.getAttributeValues("plaantRoles"))));
        assertEquals("chief", ann.getAttributeValue("plaantDefaultRole"));
        assertTrue(ann.getAttributeValue("plaantArbitraryProperties"), ann.getAttributeValue("plaantArbitraryProperties").contains("blue"));
        assertEquals("TRUE", ds.getEntry("uid=bob," + PEOPLE).getAttributeValue("plaantEnabled"));

        // a new session (a new bridge, nothing cached) reads them back
        RepositoryHandler s2 = open("ann", "pw");
        // Ann's new default role chief is read back, and its administrator flag makes her an
        // administrator.
        assertEquals("chief", s2.getIdentity().getRole().getName());
        assertTrue(s2.getIdentity().getRole().isAdministrator());
        assertFalse(s2.getIdentity().hasRole("editor"));
        assertEquals("blue", s2.getSecurityAdministrator().getIdentityProperty("ann", LDAPAdminBridge.ARBITRARY_PROPERTIES_NS, "colour"));
        // The login succeeds only because bob was enabled through the first session.
        s2.login(new UserCredentials("bob", "pw"));

        // Removing the role deletes its entry, and getEntry returns null for a DN that does not
        // exist.
        admin.removeRole("chief");
        assertNull(ds.getEntry("cn=chief," + ROLES));
    }
}

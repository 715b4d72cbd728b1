package com.ixnovia.security;

import com.ixnovia.repository.impl.PrivilegedModeSwitcher;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineContainerAdministrator;

import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;

/**
 * Interfejs administratora kontejnera u kome se cuvaju podaci o sigurnosti.
 */
public interface SecuritySubjectContainerAdministrator extends StateMachineContainerAdministrator {
    /**
     * Namespace za configuracione properties tipa java.util.Properties.
     */
    public static final String SECURITY_CONFIG_NAMESPACE = "com.ixnovia.security.config";

    /**
     * Ime properties za poziciju koja oznava da li je uloga administraciona.
     */
    public static final String IS_ADMIN_PROP = "com.ixnovia.security.IsAdmin";
    /**
     * Ime properties za poziciju koja oznava da li je uloga podrazumevana uloga za idtentitet.
     */
    public static final String DEFAULT_ROLE_PROP = "com.ixnovia.security.DefaultRole";

    /**
     * Ime properties za properties korisnika.
     */
    public static final String USER_PROPERTIES_PROP = "com.ixnovia.security.Properties";

    /**
     * Ime properties za lozinku korisnika.
     */
    public static final String PASSWORD_PROP = "com.ixnovia.security.Password";

    /**
     * Ime properties za poziciju koja oznava da li je uloga ili korisnik enabled.
     */
    public static final String IS_ENABLED_PROP = "com.ixnovia.security.IsEnabled";

    /**
     * Da li je uloga administraciona.
     *
     * @param name uloga.
     * @return <code>true</code> ako je uloga administraciona ili <code>false</code> u suprotnom.
     * @throws NoSuchRoleException ako ne postoji takva uloga.
     */
    boolean isAdminRole(String name) throws NoSuchRoleException;

    /**
     * Postavi da li je uloga administraciona.
     *
     * @param name uloga.
     * @param adm <code>true</code> ako je uloga administraciona ili <code>false</code> u suprotnom.
     */
    void setAdminRole(String name, boolean adm);

    /**
     * Vraja skup svih uloga.
     * Skup ne sme da omoguava modifikaciju u celosti.
     *
     * @return skup uloga.
     */
    Set getAllRoles();

    /**
     * Vraja uloge koje uloga <code>name</code> nadgleda.
     * Skup ne sme da omoguava modifikaciju u celosti.
     *
     * @param name ime uloge.
     * @return uloge koje uloga <code>name</code> nadgleda.
     * @throws NoSuchRoleException ako ne postoji uloga <code>name</code>
     */
    Set getSupervisedRoles(String name) throws NoSuchRoleException;

    /**
     * Obavi login preko imena identiteta bez zadavanja lozinke.
     *
     * @param identity identitet.
     * @return <code>true</code> ako je login uspena.
     */
    boolean login(String identity) throws NoSuchUserException;

    /**
     * Obavi login preko imena identiteta <code>identity</code> i passworda <code>password</code>.
     *
     * @param identity identitet.
     * @param password password.
     * @return <code>true</code> ako je login uspena.
     */
    boolean login(String identity, String password) throws NoSuchUserException;

    /**
     * Vraa sve identitete iz svih rola.
     *
     * @return svi identiteti iz svih rola.
     */
    Set getAllIdentities();

    /**
     * Da li identitet <code>name</code> postoji u kontejneru.
     *
     * @param name identitet.
     * @return <code>true</code> ako identitet postoji ili <code>false</code> u suprotnom.
     */
    boolean identityExists(String name);

    /**
     * Vraa podrazumevanu ulogu identiteta <code>identity</code>
     *
     * @return podrazumevana uloga za <code>identity</code>.
     * @throws NoSuchUserException ako identitet <code>identity</code> ne postoji.
     */
    String getDefaultRole(String identity) throws NoSuchUserException;

    /**
     * Vraa uloge identiteta <code>name</code>
     *
     * @param name identitet.
     * @return uloge identiteta <code>name</code>.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    Set getIdentityRoles(String name) throws NoSuchUserException;

    /**
     * Postavi password identiteta <code>name</code> na <code>pass</code>.
     *
     * @param name identitet.
     * @param pass lozinka.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    void setPassword(String name, String pass) throws NoSuchUserException;

    /**
     * Vraa properties identiteta <code>name</code>.
     *
     * @param name identitet.
     * @return properties identiteta <code>name</code>.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    Properties getIdentityProperties(String name) throws NoSuchUserException;

    /**
     * Postavi properties identiteta <code>name</code> na <code>properties</code>.
     *
     * @param name identitet.
     * @param properties properties identiteta.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    void setIdentityProperties(String name, Properties properties) throws NoSuchUserException;

    /**
     * Inicijalizuje administratora sesijom, credentials-ima i switcher-om privilegovanog moda.
     *
     * @param session sesija.
     * @param credentials credentials.
     * @param psw switcher.
     * @throws com.ixnovia.security.SecuritySessionContainerAdministratorException ako inicijalizacija ne uspe.
     */
    void initialize(SecuritySession session, UserCredentials credentials, PrivilegedModeSwitcher psw)
            throws SecuritySessionContainerAdministratorException, SecuritySessionContainerAdministratorException;

    /**
     * Da li je <code>name</code> enablido.
     *
     * @param name identitet.
     * @return <code>true</code> ako je <code>name</code> enablido.
     */
    boolean isIdentityEnabled(String name) throws NoSuchUserException;

    /**
     * Postavi na enablido ili disabled identitet <code>name</code>
     *
     * @param name identitet.
     * @param en <code>true</code> ako je enablido, ili <code>false</code> u suprotnom
     * @throws com.ixnovia.security.impl.NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    void setIdentityEnabled(String name, boolean en) throws NoSuchUserException;

    /**
     * Da li je uloga enablido.
     *
     * @param name uloga.
     * @return <code>true</code> ako je uloga enablido.
     * @throws com.ixnovia.security.impl.NoSuchRoleException ako uloga <code>name</code> ne postoji.
     */
    public boolean isRoleEnabled(String name) throws NoSuchRoleException;

    /**
     * Postavi na enablido ili disabled ulogu <code>name</code>.
     *
     * @param name uloga.
     * @param en <code>true</code> ako je enablido, ili <code>false</code> u suprotnom
     */
    void setRoleEnabled(String name, boolean en);

    /**
     * Ukini ulozi <code>name</code> identitet <code>identity</code>.
     *
     * @param name uloga.
     * @param identity identitet.
     * @throws NoSuchUserException ako ne postoji identitet identity.
     * @throws NoSuchRoleException ako ne postoji uloga name.
     */
    void removeRoleFromIdentity(String identity, String name) throws NoSuchRoleException, NoSuchUserException;

    /**
     * Dodeli ulozi <code>name</code> identitet <code>identity</code>.
     *
     * @param name uloga.
     * @param identity identitet.
     * @throws NoSuchUserException ako ne postoji identitet identity.
     * @throws NoSuchRoleException ako ne postoji uloga name.
     */
    void addRoleToIdentity(String identity, String name) throws NoSuchRoleException, NoSuchUserException;

    /**
     * Postavi podrazumevanu ulogu za identitet <code>name</code>
     *
     * @param name identitet.
     * @param role podrazumevana uloga.
     * @throws NoSuchUserException ako <code>name</code> nije identitet.
     * @throws NoSuchRoleException ako <code>role</code> nije uloga identiteta <code>name</code>.
     */
    void setDefaultRole(String name, String role) throws NoSuchUserException, NoSuchRoleException;

    /**
     * Formira se novi identitet <code>name</code> sa passwordom <code>pass</code>.
     * Novom identitetu se dodeljuje default role <code>defroleName</code>.
     *
     * @param name identitet.
     * @param pass lozinka.
     * @param defroleName default role za novi identitet.
     * @throws NoSuchRoleException ako uloga <code>defroleName</code> ne postoji.
     */
    void createIdentity(String name, String pass, String defroleName) throws NoSuchRoleException;

    /**
     * Obrie identitet <code>name</code> iz kontejnera.
     *
     * @param name identitet.
     */
    void removeIdentity(String name);

    /**
     * Kreiraj novu ulogu <code>name</code>.
     *
     * @param name uloga.
     * @param isAdmin da li je administraciona ili ne.
     */
    void createRole(String name, boolean isAdmin);

    /**
     * Obrie ulogu <code>name</code> iz kontejnera.
     *
     * @param name uloga.
     * @throws NoSuchRoleException ako uloga <code>name</code> ne postoji.
     */
    void removeRole(String name) throws NoSuchRoleException;

    /**
     * Dodaje se uloga <code>supervisedRole</code> u skup uloga koje uloga <code>role</code> nadgleda.
     *
     * @param role uloga.
     * @param supervisedRole nadgledana uloga.
     * @throws NoSuchRoleException ako ne postoji uloga <code>role</code> ili ne postoji uloga <code>supervisedRole</code>.
     */
    void addSupervisedRole(String role, String supervisedRole) throws NoSuchRoleException;

    /**
     * Uklanja se uloga <code>supervisedRole</code> iz skupa uloga koje uloga <code>role</code> nadgleda.
     *
     * @param role uloga.
     * @param supervisedRole nadgledana uloga.
     * @throws NoSuchRoleException ako ne postoji uloga <code>role</code> ili ne postoji uloga <code>supervisedRole</code>.
     */
    void removeSupervisedRole(String role, String supervisedRole) throws NoSuchRoleException;

    /**
     * Vraa default default role za ceo kontejner.
     * Drugim reima, koristi se za identitet bez definisane podrazumevane uloge.
     *
     * @return uloga (default default role).
     */
    String getDefaultDefaultRole();

    /**
     * Postavlja default default role za ceo sistem.
     * Drugim reima, koristi se za sve identitete bez definisane podrazumevane uloge.
     *
     * @param defDefRoleName uloga.
     */
    void setDefaultDefaultRole(String defDefRoleName);

    /**
     * Dohvata anotaciju identiteta <code>name</code>.
     *
     * @param name identitet.
     * @param namespace namespace.
     * @return dokument u namespace <code>namespace</code> identiteta <code>name</code>
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    Object getIdentityAnnotation(String name, String namespace) throws NoSuchUserException;

    /**
     * Postavlja anotaciju identiteta <code>name</code>.
     *
     * @param name identitet.
     * @param namespace namespace.
     * @param statement anotacija.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    void setIdentityAnnotation(String name, String namespace, Object statement) throws NoSuchUserException;

    /**
     * Vraa imena svih namespace registrovanih za identitet <code>name</code>.
     *
     * @param name identitet.
     * @return imena svih namespace registrovanih za identitet.
     * @throws NoSuchUserException ako identitet <code>name</code> ne postoji.
     */
    String[] getIdentityAnnotationNamespaces(String name) throws NoSuchUserException;

    /**
     * Dohvata anotaciju uloge <code>name</code> za namespace <code>namespace</code>.
     *
     * @param name uloga.
     * @param namespace namespace.
     * @return dokument.
     * @throws NoSuchRoleException ako uloga <code>name</code> ne postoji.
     */
    Object getRoleAnnotation(String name, String namespace) throws NoSuchRoleException;

    /**
     * Postavlja dokument za ulogu <code>name</code> za namespace <code>namespace</code>.
     *
     * @param name uloga.
     * @param namespace namespace.
     * @param statement anotacija.
     * @throws NoSuchRoleException ako uloga <code>name</code> ne postoji.
     */
    void setRoleAnnotation(String name, String namespace, Object statement) throws NoSuchRoleException;

    /**
     * Vraa imena svih namespace-ova u kojima postoje anotacije za ulogu <code>name</code>.
     *
     * @param name uloga.
     * @return niz imena svih namespace-ova u kojima postoje za ulogu <code>name</code>.
     * @throws NoSuchRoleException ako uloga <code>name</code> ne postoji.
     */
    String[] getRoleAnnotationNamespaces(String name) throws NoSuchRoleException;

    /**
     * Obaviti logout.
     */
    void logoutIdentity();

    /**
     * Dohvatiti identitet koji je logovan.
     *
     * @return identitet.
     */
    Identity getLoggedIdentity();

    /**
     * Postavi logovan identitet.
     *
     * @param id identitet.
     */
    void setLoggedIdentity(Identity id);

    /**
     * Postavlja ili uklanja concurrent mode.
     *
     * @param cmode concurrent mode.
     */
    void setConcurrentMode(boolean cmode);

    /**
     * Vraa concurrent mode.
     *
     * @return concurrent mode.
     */
    boolean getConcurrentMode();

    /**
     * Da li je bezbednost forsirana.
     *
     * @return da li je bezbednost forsirana.
     */
    boolean isSecurityForced();

    /**
     * Postavlja property uloge u datom namespace na vrednost.
     *
     * @param role uloga.
     * @param namespace namespace.
     * @param key kljuè.
     * @param value vrednost.
     */
    void setRoleProperty(String role, String namespace, String key, String value);

    /**
     * Vraa vrednost odgovarajueg namespace za dati key.
     *
     * @param role uloga.
     * @param namespace namespace.
     * @param key key koji je zadat.
     * @return vrednost odgovarajueg namespace za dati key.
     */
    String getRoleProperty(String role, String namespace, String key);

    /**
     * Vraa vrednost property-ja identiteta u datom namespace.
     *
     * @param identity identitet.
     * @param namespace namespace.
     * @param key key koji je zadat.
     * @return vrednost property-ja.
     * @throws NoSuchUserException ako ne postoji identitet <code>identity</code>.
     */
    String getIdentityProperty(String identity, String namespace, String key) throws NoSuchUserException;

    /**
     * Postavlja property identiteta u datom namespace na vrednost.
     *
     * @param identity identitet.
     * @param namespace namespace.
     * @param key key.
     * @param value vrednost.
     * @throws NoSuchUserException ako ne postoji identitet <code>identity</code>.
     */
    void setIdentityProperty(String identity, String namespace, String key, String value) throws NoSuchUserException;

    /**
     * Reader za namespace iz identiteta <code>identity</code>.
     *
     * @param identity identitet.
     * @param namespace namespace.
     * @return configuracija.
     * @throws NoSuchUserException ako ne postoji identitet.
     */
    Reader getIdentityPropsReader(String identity, String namespace) throws NoSuchUserException;

    /**
     * Writer za namespace iz identiteta <code>identity</code>.
     *
     * @param identity identitet.
     * @param namespace namespace.
     * @return configuracija.
     * @throws NoSuchUserException ako ne postoji identitet.
     */
    Writer getIdentityPropsWriter(String identity, String namespace) throws NoSuchUserException;

    /**
     * Vraa reader za namespace uloge.
     *
     * @param roleName rolename.
     * @param namespace namespace.
     * @return configuracija.
     * @throws NoSuchRoleException ako ne postoji uloga.
     */
    Reader getRolePropsReader(String roleName, String namespace) throws NoSuchRoleException;

    /**
     * Vraa writer za namespace uloge.
     *
     * @param roleName rolename.
     * @param namespace namespace.
     * @return configuracija.
     * @throws NoSuchRoleException ako ne postoji uloga.
     */
    Writer getRolePropsWriter(String roleName, String namespace) throws NoSuchRoleException;
}

/*
 * Turns the properties of a repository URL configuration into a local repository configuration,
 * and the nested Factory creates one builder per URL configuration. build reads the keys mp,
 * force, user, psw and role. mp defaults to the working directory, force defaults to false, and
 * credentials are attached only when at least one of the three user keys is present.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.url.RepositoryURLConfig;
import com.ixnovia.repository.factories.url.URLLinkBuilderFactory;
import com.ixnovia.security.UserCredentials;

/**
 * Builds local repository configurations from URL settings.
 * 
 */
public class URLLinkBuilder implements com.ixnovia.repository.factories.url.URLLinkBuilder {

    private final RepositoryURLConfig urlConfig;
    
    public static class Factory implements URLLinkBuilderFactory {

        public com.ixnovia.repository.factories.url.URLLinkBuilder createBuilder(
                RepositoryURLConfig urlConfig) {
                return new URLLinkBuilder(urlConfig);
        }
        
    }
    
    
    /**
     * Constructor. Creates an URLLinkBuilder for the given URL configuration.
     */
    public URLLinkBuilder(RepositoryURLConfig urlConfig) {
        this.urlConfig = urlConfig;
    }
    
    
    public RepositoryConfiguration build(RepositoryConfiguration lastBuilt) {
        
        // mounting point
        String mp = urlConfig.getProperties().getProperty("mp");
        // Without an mp key, the JVM working directory becomes the mounting point.
        if (mp == null){
            mp = System.getProperty("user.dir");
        }
        
        // force security flag
        String forceS = urlConfig.getProperties().getProperty("force"); 
        boolean force;
        // Boolean.valueOf gives true only for a case-insensitive "true", so values like "yes" or
        // "1" leave security off.
        if (forceS == null)
            force = false;
        else
            force = Boolean.valueOf(forceS).booleanValue();

        // contruct a repository configuration
        DefaultLocalRepositoryConfiguration conf = 
            new DefaultLocalRepositoryConfiguration(force, mp);

        // retrieve user cred.
        String user = urlConfig.getProperties().getProperty("user");
        String psw = urlConfig.getProperties().getProperty("psw");
        String role = urlConfig.getProperties().getProperty("role");
        // Credentials are built if any one key is present, and absent keys reach UserCredentials
        // as null; for example, user alone gives (user, null, null).
        if (!(user == null && psw == null && role == null)) {
            UserCredentials cred = new UserCredentials(user, psw, role);
            conf.setCredentials(cred);
        }
        
        // done
        return conf;        
    }
    

}

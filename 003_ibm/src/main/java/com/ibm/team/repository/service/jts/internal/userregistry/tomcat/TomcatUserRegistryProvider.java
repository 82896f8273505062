/*
 * Finds the Tomcat user database that the container publishes in JNDI and exposes it as a user
 * registry. initUserDb fetches the JNDI service and looks up java:comp/env/GlobalUserDatabase. It
 * then wraps the raw Catalina object in a UserDatabaseProxy through an InvocationHandlerFactory
 * built from two mirrored maps of proxy interfaces and Catalina class names. isRegistryDetected
 * runs that lookup as a probe that swallows every error, while createRegistry runs it for real and
 * hands the proxy and this provider to TomcatUserRegistry. disableAdminUser adds a
 * group-membership removal on top of the inherited behaviour.
 */
package com.ibm.team.repository.service.jts.internal.userregistry.tomcat;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.internal.invoke.InvocationHandlerFactory;
import com.ibm.team.repository.service.jts.internal.userregistry.nls.Messages;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistryProvider;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class TomcatUserRegistryProvider extends AbstractUserRegistryProvider {
    
    //Message Keys
    private static final String UNABLE_TO_LOOKUP_TOMCAT_USER_DATABASE            = "TomcatUserRegistryProvider.UnableToLookupTomcatUserDatabase" ; //$NON-NLS-1$
    private static final String UNABLE_TO_OBTAIN_JNDI_SERVICE = "TomcatUserRegistryProvider.UnableToObtainJndiService";
    
    /**
     * Builds a new factory on each call. The two maps are exact inverses over the same four pairs
     * of proxy interface and Catalina class name, so adding a type means putting it into both.
     */
    private InvocationHandlerFactory createInvocationHandlerFactory() {
        Map<Class, String> proxyClassToInstanceClassName = new HashMap<Class, String>(10);
        proxyClassToInstanceClassName.put(UserDatabaseProxy.class, "org.apache.catalina.UserDatabase");
        proxyClassToInstanceClassName.put(UserProxy.class, "org.apache.catalina.User");
        proxyClassToInstanceClassName.put(GroupProxy.class, "org.apache.catalina.Group");
        proxyClassToInstanceClassName.put(RoleProxy.class, "org.apache.catalina.Role");

      
        Map<String, Class> instanceClassNameToProxyClass = new HashMap<String, Class>(10);
        instanceClassNameToProxyClass.put("org.apache.catalina.UserDatabase", UserDatabaseProxy.class);
        instanceClassNameToProxyClass.put("org.apache.catalina.User", UserProxy.class);
        instanceClassNameToProxyClass.put("org.apache.catalina.Group", GroupProxy.class);
        instanceClassNameToProxyClass.put("org.apache.catalina.Role", RoleProxy.class);
      
        InvocationHandlerFactory factory = new InvocationHandlerFactory(proxyClassToInstanceClassName, instanceClassNameToProxyClass);
        
        return factory;
    }
    
   /**
    * Returns null when there is no initial context or when the lookup yields null. Throws
    * TeamRepositoryException when the JNDI service is absent or the lookup raises NamingException.
    * The exception for a missing service is thrown inside the try but is not a NamingException, so
    * it leaves the method unchanged.
    */
   private UserDatabaseProxy initUserDb()  throws TeamRepositoryException {
        InvocationHandlerFactory factory = createInvocationHandlerFactory();
        
        //GlobalUserDatabase is hardcoded because this is the only user store Tomcat supports. The XML file name is configurable via the 
        //Tomcat server.xml (e.g. <Resource name="GlobalUserDatabase" ... pathname="myusers.xml"/>), but the name of the resource must always be "GlobalUserDatabase".
        Object userDatabase = null;
        try {
            IJNDIService jndiService = getService(IJNDIService.class);
            if(jndiService == null){
                throw new TeamRepositoryException(Messages.getServerString(UNABLE_TO_OBTAIN_JNDI_SERVICE)) ;
            }
            Context initCtx = jndiService.getInitialContext();

            if (initCtx == null) {
                return null;
            }
            userDatabase = initCtx.lookup("java:comp/env/GlobalUserDatabase"); //$NON-NLS-1$
            if (userDatabase == null) {
                return null;
            }

            // The cast assumes wrap returns a UserDatabaseProxy for the object found above; any
            // other result ends in ClassCastException.
            return (UserDatabaseProxy) factory
                    .wrap(userDatabase);
        } catch (NamingException e) {
           throw new TeamRepositoryException(
                Messages.getServerString(UNABLE_TO_LOOKUP_TOMCAT_USER_DATABASE), e) ;
        }

    }
    
    /**
     * Answers false without any lookup when OIDC mode is on. Otherwise it reports true only when
     * initUserDb returns a proxy. A null result, a TeamRepositoryException or any other Throwable
     * all give false, and failures are logged at debug level only.
     */
    public boolean isRegistryDetected() {
        try {
            if (AppModeUtil.isOidcEnabled()) {
                return false;
            }
            UserDatabaseProxy userDatabaseProxy = initUserDb();
            if(userDatabaseProxy != null) {
                return true;
            }
              } catch (Throwable e) {
            getLog().debug("Failed to detect the registry", e); //$NON-NLS-1$
        }
        return false;
    }
    
    /**
     * Unlike detection, errors from initUserDb propagate to the caller, and a null result is
     * passed to TomcatUserRegistry as is.
     */
    public IUserRegistry createRegistry() throws TeamRepositoryException {   
        UserDatabaseProxy initUserDb = initUserDb();
        return  new TomcatUserRegistry(initUserDb, this);
    }

    /**
     * Package-visible bridge to the inherited getBooleanConfigProperty for other classes in this
     * package.
     */
    Boolean getBooleanProperty(String property) {
        return getBooleanConfigProperty(property);
    }
    
    @Override
    public void disableAdminUser() throws TeamRepositoryException {
        // The inherited disabling runs first. Only if it returns normally is removeFromGroup
        // called on the registry with "ADMIN" and "manager".
        super.disableAdminUser();
        getRegistry().removeFromGroup("ADMIN", "manager"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
}

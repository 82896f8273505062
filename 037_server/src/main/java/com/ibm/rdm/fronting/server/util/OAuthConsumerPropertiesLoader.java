package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.bootstrap.IAppStaticContextInfo;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OAuthConsumerPropertiesLoader - This class loads the consumer key
 * and secret from the friends configuration file
 * based on the JFS base url.
 */
public class OAuthConsumerPropertiesLoader {

    /**
     * Shared logger; error() routes every failure through it, and subclasses can override error()
     * to change reporting.
     */
    private static final Log logger = LogFactory.getLog(OAuthConsumerPropertiesLoader.class.getName());
    /**
     * Eager singleton; the constructor is protected so tests or subclasses can still create their
     * own instance.
     */
    private static OAuthConsumerPropertiesLoader instance = new OAuthConsumerPropertiesLoader();

    protected OAuthConsumerPropertiesLoader() {
    }

    public static OAuthConsumerPropertiesLoader getInstance() {
        return instance;
    }

    /**
     * Loads OAuthConsumerProperties, retrieved from the given friendsConfigFile based on the given
     * jfsBaseUrl.
     *
     * @param staticContextInfo
     * @param friendsConfigFileName
     * @param jfsBaseUrl
     * @return the load result; its consumer is null if the friend could not be found or the
     * friends config could not be loaded.
     */
    public LoadResult load(IAppStaticContextInfo staticContextInfo, String friendsConfigFileName, String jfsBaseUrl) {

    	// Every path sets this, so the method never returns null.
    	LoadResult loadResult = null;
        // retrieve friendsConfigFile
        File friendConfigFile = staticContextInfo.getAppContextConfigFile(friendsConfigFileName);
        // A missing config file is reported as friend not found rather than as a load error.
        if (friendConfigFile != null) {
            try {
                // load friends config
                FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig(new FileInputStream(friendConfigFile));
                loadResult = load(friendsConfig, jfsBaseUrl);
                // Success is logged only when a consumer was actually built.
                if (!loadResult.isErrorLoading() && !loadResult.isFriendNotFound()) {
                    logger.info(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Info_FriendsConfigLoaded, friendConfigFile.getAbsolutePath()));
                }
            } catch(Throwable th) {
            	// Any Throwable, including an unreadable file or a parse failure, becomes
            	// errorLoading instead of propagating.
            	error(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_ErrorLoadingFriendsConfigFile, friendConfigFile.getAbsolutePath()), th);
            	loadResult = new LoadResult();
            	loadResult.setErrorLoading(true);
            }
        } else {
        	error(ServerMessages.Startup_RRSAppInitializer_Error_NoFriendsConfigFound);
        	loadResult = new LoadResult();
        	loadResult.setFriendNotFound(true);
        }
        return loadResult;
    }
    
    /**
     * Loads OAuthConsumerProperties, retrieved from the given friendsConfig based on the given
     * jfsBaseUrl.
     * 
     * @param friendsConfig
     * @param jfsBaseUrl
     * @return the load result holding the consumer which matches the given jfsBaseUrl
     */
    public LoadResult load(FriendsConfig friendsConfig, String jfsBaseUrl) {
        OAuthConsumerProperties consumer = null;
        boolean notFound = false;
        boolean errorLoading = false;
        
        // A null config counts as friend not found, matching the missing file case above.
        if (friendsConfig == null) {
			error(ServerMessages.Startup_RRSAppInitializer_Error_NoFriendsConfigFound);
			notFound = true;
        } else {
	        // first, find the friend matching the base url
	        IFriend friend = friendsConfig.getFriendMatchForOauthDomain(jfsBaseUrl);
	        if (friend == null) {
	            logger.warn(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_NoFriendFound, jfsBaseUrl));
	            notFound = true;
	        } else {
		        String consumerKey = friend.getOauthConsumerKey();
	
		        // try to load the consumer key and secret
		        String consumerSecret = friend.getOauthConsumerSecret();
		        // An empty key or secret is treated like a missing one; either marks errorLoading
		        // and leaves the consumer null.
		        if (consumerKey != null && consumerKey.length() != 0) {
		            if (consumerSecret != null && consumerSecret.length() != 0) {
		                consumer = new OAuthConsumerProperties(consumerKey, consumerSecret);
		            } else {
		                error(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_NoConsumerSecretFound, jfsBaseUrl));
		                errorLoading = true;
		            }
		        } else {
		            error(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_NoConsumerKeyFound, jfsBaseUrl));
		            errorLoading = true;
		        }
	        }
        }
        // Exactly one of three outcomes holds: a consumer is set, notFound is true, or
        // errorLoading is true.
        LoadResult loadResult = new LoadResult();
        loadResult.setConsumer(consumer);
        loadResult.setErrorLoading(errorLoading);
        loadResult.setFriendNotFound(notFound);
        return loadResult;
    }
    

    protected void error(String msg) {
    	error(msg, null);
    }
    
    protected void error(String msg, Throwable th) {
    	logger.error(msg, th);
    }
    
    /**
     * Inner class that carries the outcome of a load: the consumer, or the flag that explains why
     * there is none.
     */
    class LoadResult {
    	private boolean errorLoading;
    	private boolean notFound;
    	private OAuthConsumerProperties consumer;
		public boolean isErrorLoading() {
			return errorLoading;
		}
		public void setErrorLoading(boolean errorLoading) {
			this.errorLoading = errorLoading;
		}
		public boolean isFriendNotFound() {
			return notFound;
		}
		public void setFriendNotFound(boolean notFound) {
			this.notFound = notFound;
		}
		public OAuthConsumerProperties getConsumer() {
			return consumer;
		}
		public void setConsumer(OAuthConsumerProperties consumer) {
			this.consumer = consumer;
		}
    }
}

/*
 * Prepares the JVM for Kerberos logins and keeps the client's chosen realm, KDC and krb5.conf path
 * in JVM system properties. When the class loads, the static initializer picks a JAAS login
 * configuration template from java.vendor, looks for a ticket cache file, and writes the JAAS
 * configuration file. It then records whether the realm, KDC and config path were already set
 * before any client code ran. The public setters write the standard java.security.krb5.*
 * properties and mirror each value into an internal.* property. Once restartRequired has been
 * called, a standard property that already has a value is left alone and only the mirror changes.
 * transferInternalPropertiesToProperties and transferInternalPropertiesFromProperties copy the
 * mirrors to and from a Properties object so that choices can be saved and applied again.
 */
package com.ibm.team.repository.client.internal.login;

import com.ibm.team.repository.client.internal.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds no instance state; apart from KERBEROS_POSSIBLE, all state lives in system properties, so
 * anything running in the same JVM sees it.
 */
public class KerberosLoginUtils {

	// The system property which controls the IBM JRE debug info for Kerberos
	private static final String IBM_JRE_JGSSAPI_DEBUG = "com.ibm.security.jgss.debug";
	
	private static final String IBM_JRE_KRB5_DEBUG = "com.ibm.security.krb5.Krb5Debug";
	
	private static final String SUN_JRE_JGSSAPI_DEBUG = "sun.security.jgss.debug";

	private static final String SUN_JRE_KRB5_DEBUG = "sun.security.krb5.debug";

	/**
	 * True when the client debug flag is "true", the IBM JGSS debug property has any value, or the
	 * Sun JGSS debug property is "true". It is evaluated once at class load, so later changes to
	 * these properties have no effect.
	 */
	private static final boolean KERBEROS_DEBUG_ENABLED = Boolean.getBoolean("com.ibm.team.client.kerberos.debug") || System.getProperty(IBM_JRE_JGSSAPI_DEBUG) != null || Boolean.getBoolean(SUN_JRE_JGSSAPI_DEBUG);
	
	private static final String KERBEROS_CACHE_FILE_PROP = "KRB5CCNAME"; //$NON-NLS-1$
	
	/**
	 * Set to "false" only when unset, so that JGSS may obtain credentials through the JAAS login
	 * configuration instead of requiring them in the current Subject.
	 */
	private static final String SUBJECT_CREDS_ONLY_PROP = "javax.security.auth.useSubjectCredsOnly";
	
	private static final String JAAS_LOGIN_MODULE_PROP = "java.security.auth.login.config";
	
	private static final String KERBEROS_REALM_PROP = "java.security.krb5.realm";

	private static final String KERBEROS_KDC_PROP = "java.security.krb5.kdc";
	
	private static final String KERBEROS_CONFIG_PROP = "java.security.krb5.conf";

	/**
	 * The internal.* mirrors hold the value the client last chose, even when the standard property
	 * could not be changed because a restart is pending.
	 */
	private static final String INTERNAL_KERBEROS_REALM_PROP = "internal.java.security.krb5.realm";

	private static final String INTERNAL_KERBEROS_KDC_PROP = "internal.java.security.krb5.kdc";
	
	private static final String INTERNAL_KERBEROS_CONFIG_PROP = "internal.java.security.krb5.conf";

	// Contains whether or not the Kerberos Realm was set on the system already
	private static final String INTERNAL_KERBEROS_REALM_SET_PROP = "internal.java.security.krb5.realm.set";

	// Contains whether or not the Kerberos Kdc was set on the system already
	private static final String INTERNAL_KERBEROS_KDC_SET_PROP = "internal.java.security.krb5.kdc.set";
	
	// Contains whether or not the Kerberos Config Path was set on the system already
	private static final String INTERNAL_KERBEROS_CONFIG_SET_PROP = "internal.java.security.krb5.conf.set";

	/**
	 * Set by restartRequired; nothing in this class clears it, so it stays true for the life of
	 * the JVM.
	 */
	private static final String INTERNAL_KERBEROS_RESTART_REQUIRED_PROP = "internal.com.ibm.team.repository.client.kerberos.restartRequired";
	
	private static final String INTERNAL_KERBEROS_SUCCESSFUL_LOGIN_PROP = "internal.com.ibm.team.repository.client.kerberos.successfulLogin";
	
	/**
	 * Assigned one of the two templates below by executeJREVersionSpecificActions, and written to
	 * disk by initializeKerberos.
	 */
	private static String SPNEGO_CONFIG_FILE_CONTENT = null;
	
	private static final String SUN_JRE = "sun";
	private static final String ORACLE_JRE = "oracle";
	private static final String IBM_JRE = "ibm";
	
	private static final String LS = System.getProperty("line.separator");
	
	/**
	 * JAAS entries for the login, initiate and accept contexts, all using the Sun Krb5LoginModule
	 * to read the existing ticket cache without prompting.
	 */
	private static final String SPNEGO_CONFIG_FILE_SUN = "com.sun.security.jgss.login {"+LS+"\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true useTicketCache=true doNotPrompt=true;"+LS+"};"+LS+LS+
			"com.sun.security.jgss.initiate {"+LS+"\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true useTicketCache=true doNotPrompt=true;"+LS+"};"+LS+LS+
			"com.sun.security.jgss.accept {"+LS+"\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true useTicketCache=true doNotPrompt=true;"+LS+"};";
	
	/**
	 * IBM equivalent of the template above, reading the default credential cache.
	 */
	private static final String SPNEGO_CONFIG_FILE_IBM = "com.ibm.security.jgss.login {"+LS+"\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true useDefaultCcache=true;"+LS+"};"+LS+LS+
			"com.ibm.security.jgss.initiate {"+LS+"\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true useDefaultCcache=true;"+LS+"};"+LS+LS+
			"com.ibm.security.jgss.accept {"+LS+"\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true useDefaultCcache=true;"+LS+"};";
	
	/**
	 * Lowercased with Locale.ENGLISH, so the contains checks ignore case and don't depend on the
	 * default locale.
	 */
	private static final String JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase(Locale.ENGLISH);

	/**
	 * Starts true; set to false for an unsupported vendor or when writing or closing the JAAS file
	 * fails.
	 */
	private static boolean KERBEROS_POSSIBLE = true;
	
	static {
		// Runs first because it chooses SPNEGO_CONFIG_FILE_CONTENT, which initializeKerberos
		// writes.
		executeJREVersionSpecificActions();
		if (KERBEROS_POSSIBLE) {
			// Determine the Kerberos ticket cache file
			setCacheFile();
			// Write the JAAS login configuration
			initializeKerberos();
			
			// Checked again because initializeKerberos clears the flag when its I/O fails.
			if (KERBEROS_POSSIBLE) {
				debug("Kerberos is possible on the current system");
			
				// Records presence before any setter can run. The *.set flags let the
				// isKerberos*Preset methods tell values given at JVM start from values set later
				// by the client.
				String value = System.getProperty(KERBEROS_REALM_PROP);
				System.setProperty(INTERNAL_KERBEROS_REALM_SET_PROP, Boolean.toString(value != null));
				if (value != null) {
					System.setProperty(INTERNAL_KERBEROS_REALM_PROP, value);
					debug("System property "+KERBEROS_REALM_PROP+" is set to "+value);
				}
				
				value = System.getProperty(KERBEROS_KDC_PROP);
				System.setProperty(INTERNAL_KERBEROS_KDC_SET_PROP, Boolean.toString(value != null));
				if (value != null) {
					System.setProperty(INTERNAL_KERBEROS_KDC_PROP, value);
					debug("System property "+INTERNAL_KERBEROS_KDC_PROP+" is set to "+value);
				}

				value = System.getProperty(KERBEROS_CONFIG_PROP);
				System.setProperty(INTERNAL_KERBEROS_CONFIG_SET_PROP, Boolean.toString(value != null));
				if (value != null) {
					System.setProperty(INTERNAL_KERBEROS_CONFIG_PROP, value);
					debug("System property "+INTERNAL_KERBEROS_CONFIG_PROP+" is set to "+value);
				}
			}

		}
		if (!KERBEROS_POSSIBLE) {
			debug("Kerberos is not possible on the current system");
		}
	}
	
	private final static void executeJREVersionSpecificActions() {
		// Matches by substring; for example "Oracle Corporation" becomes "oracle corporation" and
		// matches "oracle".
		if(JAVA_VENDOR.contains(SUN_JRE) || JAVA_VENDOR.contains(ORACLE_JRE)) {
			debug("Running with Oracle JRE");
			SPNEGO_CONFIG_FILE_CONTENT = SPNEGO_CONFIG_FILE_SUN;
			// Turns on Krb5 debugging only when it is unset, so a value the user gave explicitly
			// wins.
			if (KERBEROS_DEBUG_ENABLED && System.getProperty(SUN_JRE_KRB5_DEBUG) == null) {
				System.setProperty(SUN_JRE_KRB5_DEBUG, "true");
			}
		}
		else {
			if(JAVA_VENDOR.contains(IBM_JRE)){
				debug("Running with IBM JRE");
				SPNEGO_CONFIG_FILE_CONTENT = SPNEGO_CONFIG_FILE_IBM;
				if (KERBEROS_DEBUG_ENABLED && System.getProperty(IBM_JRE_KRB5_DEBUG) == null) {
					System.setProperty(IBM_JRE_KRB5_DEBUG, "all");
				}
			}
			else{
				debug("Running with "+ JAVA_VENDOR + " JRE. This JRE is not supported. Kerberos support will be disabled");
				KERBEROS_POSSIBLE = false; 
				// Unsupported vendor: no JAAS configuration path is left set for later logins.
				System.clearProperty(JAAS_LOGIN_MODULE_PROP);
				return ;
			}
		}
	}
	
	/**
	 * Looks for the cache in this order: KRB5CCNAME from the environment, then KRB5CCNAME as a
	 * system property, then (not on Windows) the home-directory cache, then /tmp/krb5cc_<uid>.
	 * Only the explicit case and the /tmp case set the property. When the home-directory file
	 * exists, the method returns without setting anything, so the JRE's own default applies.
	 */
	private final static void setCacheFile() {
		// Answer from runtime environment
		String kerberosCacheFilePath = System.getenv(KERBEROS_CACHE_FILE_PROP);
		if (kerberosCacheFilePath == null || kerberosCacheFilePath.isEmpty()) {
			// Answer from System Properties
			kerberosCacheFilePath = System.getProperty(KERBEROS_CACHE_FILE_PROP);
		}
		
		if (kerberosCacheFilePath != null && !kerberosCacheFilePath.isEmpty()) {
			// The kerberos cache file path was explicitly given so we don't check
			// any default location.
			debug("Variable KRB5CCNAME is set, so don't pre-calculate");
			// Copies an environment value into the system property so both sources end up in one
			// place.
			System.setProperty(KERBEROS_CACHE_FILE_PROP, kerberosCacheFilePath);
			return;
		}
		
		if (isWindows()) {
			debug("Running on Windows, so no unix cache file");
			// The cache for the Ticket Granting Ticket is of no relevance on Windows platform.
			return;
		}


		// Now we approach trial & error :(
    	String userHome = System.getProperty("user.home");
    	String userName = System.getProperty("user.name");
    	String jreDefaultCacheFile;
   		if (userHome != null) {
   			if (userName != null) {
   				// For example, user.home "/home/u1" and user.name "u1" give "/home/u1/krb5cc_u1".
   				jreDefaultCacheFile = userHome + "/krb5cc_"+ userName;
   			}
   			else 
   	   	    	jreDefaultCacheFile = userHome + "/krb5cc";
   			debug("Searching for JRE default cache path " + jreDefaultCacheFile);
   			File jreDefaultCacheFileAsFile = new File(jreDefaultCacheFile);
   	   		jreDefaultCacheFile = jreDefaultCacheFileAsFile.getAbsolutePath();
	    	if (jreDefaultCacheFileAsFile.exists()) {
	    		debug("The cache file " + jreDefaultCacheFile + " appears to exist, so we give it preference");
	    		return;
	    	}
	    	else {
	    		debug("No JRE default cache found at " + jreDefaultCacheFile);
	    	}
   		}

    	if (userName != null) {
    		debug("Searching default Unix cache path for user " + userName);
            try {
				// Runs "id -u" to get the numeric uid. The output ends with a newline, which the
				// trim below removes: output "1000\n" gives "/tmp/krb5cc_1000".
				String command = "id -u "+ userName;
	            Process child = Runtime.getRuntime().exec(command);
	            InputStream in = null;
	            try{
	            	in = child.getInputStream();
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            // Reads the command's standard output one byte at a time until end of stream.
		            int c = in.read();
		            while (c != -1) {
		               baos.write(c);
		               c = in.read();
		            }
	            
		            String uid = baos.toString("UTF-8");
			    	String pathToCacheFile = "/tmp/krb5cc_" + uid;
			    	// The trim must come after concatenation because the newline from the id
			    	// output is at the very end of the string.
			    	pathToCacheFile = pathToCacheFile.trim();
		   			File pathToCacheFileAsFile = new File(pathToCacheFile);
		   	   		pathToCacheFile = pathToCacheFileAsFile.getAbsolutePath();
		    		debug("Running on a Unix system where the cache file should be " + pathToCacheFile);
		   			if (pathToCacheFileAsFile.exists()) {
		   				debug("The cache file " + pathToCacheFile + " also appears to exist, so we set system property "+KERBEROS_CACHE_FILE_PROP);
		   				System.setProperty(KERBEROS_CACHE_FILE_PROP, pathToCacheFile);
		   				return;
		   			}
		   			else { 
		   				debug("No cache file " + pathToCacheFile + " found.");
		   			} 
	            }
	            finally {
	            	// Any Throwable, such as a missing id command, is only logged, and KRB5CCNAME
	            	// stays unset.
	            	if (in != null)
	            		in.close();
	            }
			}
			catch (Throwable e) {
	    		// Don't care. It was not to be.
				debug("Failed trying to determine whether /tmp/krb5cc_uid exists", e);
	    	}
    	}
	}
	
	private static boolean isWindows() {
		// Windows is detected when os.name contains "win" once lowercased, for example "Windows".
		if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("win") >= 0) // This is how to calculate whether a system is Windows or not. 
		    return true;
		return false;
	}
	
	/**
	 * Sets the kerberos realm. The system property is only overwritten if it is
	 * not set yet or no restart is required; the internal value is always updated.
	 * A null or blank value clears the internal value and, unless preset, the system property.
	 * 
	 * @param kerberosRealm
	 */
	public static void setKerberosRealm(String kerberosRealm) {
    	// trim makes whitespace-only input count as empty.
    	if (kerberosRealm == null || kerberosRealm.trim().isEmpty()) {
    		System.clearProperty(INTERNAL_KERBEROS_REALM_PROP);
    		// A value present at JVM start is never cleared here; only the mirror is.
    		if (!isKerberosRealmPreset()) {
    			System.clearProperty(KERBEROS_REALM_PROP);
    		}
    		return;
    	}
    	// Realms are stored in uppercase: "example.com" becomes "EXAMPLE.COM".
    	kerberosRealm = kerberosRealm.toUpperCase(Locale.ENGLISH);
		String currentRealmValue = System.getProperty(KERBEROS_REALM_PROP);
		// Boolean.valueOf(null) is false, so a missing flag means no restart is pending.
		boolean restartRequired = Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP));
		// With a restart pending and a value already in place, the standard property stays as it
		// is. The mirror below still records the new choice, so getKerberosRealm returns the
		// pending value.
		if (currentRealmValue == null || !restartRequired) {
			System.setProperty(KERBEROS_REALM_PROP, kerberosRealm);
		}
		System.setProperty(INTERNAL_KERBEROS_REALM_PROP, kerberosRealm);
    }
    
	/**
	 * Sets the Kerberos Kdc. The system property is only overwritten if it is
	 * not set yet or no restart is required; the internal value is always updated.
	 * A null or blank value clears the internal value and, unless preset, the system property.
	 * 
	 * @param kerberosKdc
	 */
    public static void setKerberosKdc(String kerberosKdc) {
    	if (kerberosKdc == null || kerberosKdc.trim().isEmpty()) {
    		System.clearProperty(INTERNAL_KERBEROS_KDC_PROP);
    		if (!isKerberosKdcPreset()) {
    			System.clearProperty(KERBEROS_KDC_PROP);
    		}
    		return;
    	}
    	// KDC names are stored in lowercase, unlike realms.
    	kerberosKdc = kerberosKdc.toLowerCase(Locale.ENGLISH);
		String currentKdcValue = System.getProperty(KERBEROS_KDC_PROP);
		boolean restartRequired = Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP));
		if (currentKdcValue == null || !restartRequired) {
			System.setProperty(KERBEROS_KDC_PROP, kerberosKdc);
		}
		System.setProperty(INTERNAL_KERBEROS_KDC_PROP, kerberosKdc);
    }
    
	/**
	 * Sets the Kerberos krb5.conf path. The system property is only overwritten if it is
	 * not set yet or no restart is required; the internal value is always updated.
	 * A null or blank value clears the internal value and, unless preset, the system property.
	 * 
	 * @param kerberosConfigPath
	 */
    public static void setKerberosConfigPath(String kerberosConfigPath) {
    	if (kerberosConfigPath == null || kerberosConfigPath.trim().isEmpty()) {
    		System.clearProperty(INTERNAL_KERBEROS_CONFIG_PROP);
    		if (!isKerberosConfigPathPreset()) {
        		System.clearProperty(KERBEROS_CONFIG_PROP);
    		}
    		return;
    	} 
    	// The path is stored without any case change.
    	String currentRealmValue = System.getProperty(KERBEROS_CONFIG_PROP);
		boolean restartRequired = Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP));
		if (currentRealmValue == null || !restartRequired) {
			System.setProperty(KERBEROS_CONFIG_PROP, kerberosConfigPath);
		}
		System.setProperty(INTERNAL_KERBEROS_CONFIG_PROP, kerberosConfigPath);

    }
	
    /**
     * True only when the realm property held a value when the class loaded.
     */
    public static boolean isKerberosRealmPreset() {
    	return Boolean.getBoolean(INTERNAL_KERBEROS_REALM_SET_PROP);
    }
    
    public static boolean isKerberosKdcPreset() {
    	return Boolean.getBoolean(INTERNAL_KERBEROS_KDC_SET_PROP);
    }
    
    public static boolean isKerberosConfigPathPreset() {
    	return Boolean.getBoolean(INTERNAL_KERBEROS_CONFIG_SET_PROP);
    }
    
    public static String getKerberosRealm() {
    	return System.getProperty(INTERNAL_KERBEROS_REALM_PROP);
    }
    
    public static String getKerberosKdc() {
    	return System.getProperty(INTERNAL_KERBEROS_KDC_PROP);
    }
    
    public static String getKerberosConfigPath() {
    	return System.getProperty(INTERNAL_KERBEROS_CONFIG_PROP);
    }
    
    /**
     * Reports the flag set by restartRequired; false when it was never set.
     */
    public static boolean isRestartRequired() {
    	return Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP));
    }
    
    public static void restartRequired() {
    	System.setProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP, "true");

    }
    
    /**
     * Copies only non-null mirrors of values that were not preset, because preset values come back
     * from the JVM start-up settings anyway.
     */
    public static void transferInternalPropertiesToProperties(Properties properties) {
    	if (!KerberosLoginUtils.isKerberosRealmPreset()) {
    		String kerberosRealm = KerberosLoginUtils.getKerberosRealm();
    		if (kerberosRealm != null)
    			properties.setProperty(INTERNAL_KERBEROS_REALM_PROP, kerberosRealm);
    	}
    	if (!KerberosLoginUtils.isKerberosConfigPathPreset()) {
	    	String kerberosConfigPath = KerberosLoginUtils.getKerberosConfigPath();
	    	if (kerberosConfigPath != null)
	    		properties.setProperty(INTERNAL_KERBEROS_CONFIG_PROP, kerberosConfigPath);
    	}
    	if (!KerberosLoginUtils.isKerberosKdcPreset()) {
        	String kerberosKdc = KerberosLoginUtils.getKerberosKdc();
        	if (kerberosKdc != null)
        		properties.setProperty(INTERNAL_KERBEROS_KDC_PROP, kerberosKdc);
    	}
    }
    
	/**
	 * For each of realm, KDC and config path: when the standard property is unset, the saved value
	 * is read from properties and passed to the setter, where null or blank clears it. When the
	 * standard property is set, it is applied again only if no restart is pending, which refreshes
	 * the mirror and normalises case. With properties null and the standard property unset,
	 * nothing changes.
	 */
	public static void transferInternalPropertiesFromProperties(Properties properties) {
		boolean restartRequired = Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_RESTART_REQUIRED_PROP));
        String kerberosRealm = System.getProperty(KERBEROS_REALM_PROP);
        if (kerberosRealm == null) {
        	if (properties != null) {
	        	kerberosRealm = properties.getProperty(INTERNAL_KERBEROS_REALM_PROP);
	        	KerberosLoginUtils.setKerberosRealm(kerberosRealm);
        	}
        }
        else {
        	// A realm is already set; only re-apply it when no restart is required
        	if (!restartRequired) {
        		KerberosLoginUtils.setKerberosRealm(kerberosRealm);
        	}
        }
        
        String kerberosKdc = System.getProperty(KERBEROS_KDC_PROP);
        if (kerberosKdc == null) {
        	if (properties != null) {
	        	kerberosKdc = properties.getProperty(INTERNAL_KERBEROS_KDC_PROP);
	        	KerberosLoginUtils.setKerberosKdc(kerberosKdc);
        	}
        }
        else {
        	// A KDC is already set; only re-apply it when no restart is required
        	if (!restartRequired) {
        		KerberosLoginUtils.setKerberosKdc(kerberosKdc);
        	}
        }

        String kerberosConfigPath = System.getProperty(KERBEROS_CONFIG_PROP);
        if (kerberosConfigPath == null) {
        	if (properties != null) {
	        	kerberosConfigPath = properties.getProperty(INTERNAL_KERBEROS_CONFIG_PROP);
	        	KerberosLoginUtils.setKerberosConfigPath(kerberosConfigPath);
        	}
        }
        else {
        	// A config path is already set; only re-apply it when no restart is required
        	if (!restartRequired) {
        		KerberosLoginUtils.setKerberosConfigPath(kerberosConfigPath);
        	}
        }
	}

    /**
     * The flag is only ever set here; nothing in this class resets it.
     */
    public static void successfulLogin() {
   		// Marks that a Kerberos login was successful
    	System.setProperty(INTERNAL_KERBEROS_SUCCESSFUL_LOGIN_PROP, "true");
    }
    
    public static boolean isSuccessfullyLoggedIn() {
        return Boolean.valueOf(System.getProperty(INTERNAL_KERBEROS_SUCCESSFUL_LOGIN_PROP));
    }
    
    /**
     * Leaves an existing file at an explicitly configured JAAS path untouched and returns early.
     * If that file is missing, it is created and filled with the template. With no path
     * configured, a temporary file is created and deleted on JVM exit. The property is set to the
     * absolute path only after a successful write and close.
     */
    public static void initializeKerberos() {
    	
        if (System.getProperty(SUBJECT_CREDS_ONLY_PROP) == null)
        	System.setProperty(SUBJECT_CREDS_ONLY_PROP, "false");

		FileOutputStream faosLoginConfig = null;
		String loginConfigPath = System.getProperty(JAAS_LOGIN_MODULE_PROP);
		File loginConfig;
		try {
			if (loginConfigPath != null) {
				debug(JAAS_LOGIN_MODULE_PROP+" explicitly set to "+loginConfigPath);
				loginConfig = new File(loginConfigPath);
				// createNewFile returns false when the file already exists, so checking and
				// creating happen in one step.
				if (!loginConfig.createNewFile()) {
					debug(loginConfig.getAbsolutePath()+" exists and won't be touched");
					return;
				}
				else {
					debug(loginConfig.getAbsolutePath()+" does not exists and will be written default content");
				}
			}
			else {
				// JAAS_LOGIN_MODULE_PROP is not set, so a temporary login
				// configuration file is created and used.
				loginConfig = File.createTempFile("login", ".conf");
				debug(JAAS_LOGIN_MODULE_PROP + " is not set, so creating "
						+ loginConfig.getAbsolutePath());
				loginConfig.deleteOnExit();
			}
			loginConfigPath = loginConfig.getAbsolutePath();
			faosLoginConfig = new FileOutputStream(loginConfig);
			if (KERBEROS_DEBUG_ENABLED) {
				debug("Writing the following content to"+loginConfig.getAbsolutePath());
				debug(SPNEGO_CONFIG_FILE_CONTENT);
			}
			// The template is written as UTF-8 bytes.
			faosLoginConfig.write(SPNEGO_CONFIG_FILE_CONTENT.getBytes("UTF-8"));
			
		} catch (UnsupportedEncodingException e) {
			// SPNEGO_CONFIG_FILE_CONTENT will never be a problem for UTF-8, so disregard at this point
			return;
		} catch (IOException e) {
			// A failure to create or write the file disables Kerberos and clears the JAAS
			// property, so no partial file is used.
			KERBEROS_POSSIBLE = false;
			// Report exception and return
			System.err.println(
					Messages.getClientString("AbstractLoginInfo.UnableToActivateKerberos")); //$NON-NLS-1$
			e.printStackTrace(System.err);
			System.clearProperty(JAAS_LOGIN_MODULE_PROP);
			return;

		} finally {
			if (faosLoginConfig != null) {
				try {
					faosLoginConfig.close();
				} catch (IOException e) {
					// A failure on close is treated the same as a failed write.
					KERBEROS_POSSIBLE = false;
					System.err.println(
							Messages.getClientString("AbstractLoginInfo.UnableToActivateKerberos")); //$NON-NLS-1$
					e.printStackTrace(System.err);
					System.clearProperty(JAAS_LOGIN_MODULE_PROP);
					return;
				}
			}
		}

		// Stores the absolute path even when a relative one was given.
		System.setProperty(JAAS_LOGIN_MODULE_PROP, loginConfigPath);

    }
    
    /**
     * Reflects the vendor check and JAAS file setup from class load, or from a later call to
     * initializeKerberos.
     */
    public static boolean isKerberosPossible() {
    	return KERBEROS_POSSIBLE;
    }
    
	/**
	 * Prints to standard output only when KERBEROS_DEBUG_ENABLED is true.
	 */
	private static void debug(String msg) {
		if (KERBEROS_DEBUG_ENABLED) {
			System.out.println(msg);
		}
	}
	
	/**
	 * Same as above, and also prints the stack trace to standard error.
	 */
	private static void debug(String msg, Throwable e) {
		if (KERBEROS_DEBUG_ENABLED) {
			System.out.println(msg);
			e.printStackTrace();
		}
	}
}

/*
 * Keeps CALM credentials per pair of repository URL and link type in an in-memory map and mirrors
 * the map to Eclipse secure storage. getInstance creates the singleton on first use and loads it
 * from storage then. get and put resolve the given URI through CalmRepositoryRegistry and key on
 * the repository's URL, so every URI mapped to the same repository shares one entry. Changes made
 * with put stay in memory until saveCredentials clears the storage node and writes the whole map
 * back. In storage there is one node per URL with its slashes encoded, and under it one child per
 * base64-encoded link type name.
 */
package com.ibm.rdm.integration.calm.ui.preferences;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.URLLinkTypePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class CalmCredentialStorage {

	/**
	 * Name of the enclosing secure-storage node; changing it leaves credentials stored under the
	 * old name unread.
	 */
	private static final String SECURE_PREF_NODE = "com.ibm.rdm.integration.calm.ui.preferences.ServiceProvidersPreferecePage"; //$NON-NLS-1$
	private static final String SECURE_KEY_USERNAME = "username"; //$NON-NLS-1$
	private static final String SECURE_KEY_PASSWORD = "password"; //$NON-NLS-1$
	private static final String SECURE_KEY_LINK_TYPE = "linkType"; //$NON-NLS-1$
	private static final String SECURE_KEY_DISCONNECTED= "linkType"; //$NON-NLS-1$
	
	private static CalmCredentialStorage instance = null;
	
	/**
	 * At most one entry per URL and link type pair; a later put for the same pair replaces the
	 * earlier one.
	 */
	private Map<URLLinkTypePair, CalmCredentials> credentialMap;
	
	private CalmCredentialStorage() {
		credentialMap = new HashMap<URLLinkTypePair, CalmCredentials>();
	}
	
	public static CalmCredentialStorage getInstance() {
		if (instance == null) {
			instance = new CalmCredentialStorage();
			instance.loadCredentials();
		}
		return instance;
	}
	
	public void loadCredentials() {
		// The map is cleared first so that after a reload it holds only what storage contains.
		credentialMap.clear();

		ISecurePreferences rootNode = SecurePreferencesFactory.getDefault();
		ISecurePreferences enclosingNode = rootNode.node(SECURE_PREF_NODE);
		for (String uriStr : enclosingNode.childrenNames()) {
			ISecurePreferences uriNode = enclosingNode.node(uriStr);
			// decodeSlashes reverses the encodeSlashes applied to node names in saveCredentials.
			URI uri = URI.create(EncodingUtils.decodeSlashes(uriStr));

			for(String linkTypeStr : uriNode.childrenNames()) {
				ISecurePreferences linkTypeNode = uriNode.node(linkTypeStr);

				String username = null;
				String password = null;
				OSLCLinkType linkType = null;
				boolean disconnected = false;
				// Any failure here, such as a missing key or an unknown enum name, is logged, and
				// the fields decoded before it keep their values. If username and password decode
				// but the link type name is unknown, the entry is still kept, with a null link
				// type and disconnected false.
				try {
					username = new String(EncodingUtils.decodeBase64(linkTypeNode.get(SECURE_KEY_USERNAME, null)), "UTF-8"); //$NON-NLS-1$
					password = new String(EncodingUtils.decodeBase64(linkTypeNode.get(SECURE_KEY_PASSWORD, null)), "UTF-8"); //$NON-NLS-1$
					linkType = OSLCLinkType.valueOf(new String(EncodingUtils.decodeBase64(linkTypeStr), "UTF-8")); //$NON-NLS-1$
					// The disconnected flag is parsed from the value stored under
					// SECURE_KEY_LINK_TYPE, the last value saveCredentials writes under that key.
					disconnected = Boolean.parseBoolean(new String(EncodingUtils.decodeBase64(linkTypeNode.get(SECURE_KEY_LINK_TYPE, null)), "UTF-8")); //$NON-NLS-1$
				} catch (Exception e) {
					RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				}

				// An entry is dropped only when neither the username nor the password could be
				// decoded.
				if (username != null || password != null) {
					CalmCredentials creds = new CalmCredentials(username, password, linkType);
					creds.setDisconnected(disconnected);
					
					// Going through putCalmCredentials means an entry whose URI no longer resolves
					// to a registered repository is dropped.
					putCalmCredentials(uri, creds);
				}
			}
		}
	}

	/**
	 * Clears the enclosing node, so stored entries missing from the map are deleted, then writes
	 * each map entry. A StorageException or encoding error for one entry is logged and the loop
	 * goes on; an IOException from flush reaches the caller.
	 */
	public void saveCredentials() throws IOException {
		// Clear the enclosing node before writing the current credentials
		ISecurePreferences rootNode = SecurePreferencesFactory.getDefault();
		ISecurePreferences enclosingNode = rootNode.node(SECURE_PREF_NODE);
		enclosingNode.clear();
		
		for(URLLinkTypePair pair : credentialMap.keySet()) {
			// Slashes are encoded because a slash in a node name would be read as a path
			// separator.
			ISecurePreferences uriNode = enclosingNode.node(EncodingUtils.encodeSlashes(pair.getUrl().toString()));
			CalmCredentials creds = credentialMap.get(pair);
			ISecurePreferences linkTypeNode = uriNode.node(EncodingUtils.encodeBase64(creds.getLinkType().toString().getBytes("UTF-8"))); //$NON-NLS-1$
			
			try {
				// The true argument asks secure storage to encrypt the value.
				linkTypeNode.put(SECURE_KEY_USERNAME, EncodingUtils.encodeBase64(creds.getUsername().getBytes("UTF-8")), true); //$NON-NLS-1$
				linkTypeNode.put(SECURE_KEY_PASSWORD, EncodingUtils.encodeBase64(creds.getPassword().getBytes("UTF-8")), true); //$NON-NLS-1$
				linkTypeNode.put(SECURE_KEY_LINK_TYPE, EncodingUtils.encodeBase64(creds.getLinkType().toString().getBytes("UTF-8")), true); //$NON-NLS-1$
				linkTypeNode.put(SECURE_KEY_LINK_TYPE, EncodingUtils.encodeBase64(Boolean.toString(creds.isDisconnected()).getBytes("UTF-8")), true); //$NON-NLS-1$
			} catch (StorageException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			}
		}
		
		// Nothing written above is persisted until this flush succeeds.
		enclosingNode.flush();
	}
	
	/**
	 * Find the calm credentials using the known calm repositories. The repository registry
	 * relates the given URI and link type to a repository, and the credentials are looked up
	 * by that repository's URL and the link type.
	 */
	public CalmCredentials getCalmCredentials(URI url, OSLCLinkType type) {
		// Never returns null. With no matching repository, a malformed URL or no stored entry, the
		// result is EMPTY_CREDENTIALS.
		CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(url, type);
		CalmCredentials ret = CalmCredentials.EMPTY_CREDENTIALS;
		if (repo != null) {
			try {
				URLLinkTypePair urlLinkType = new URLLinkTypePair(repo.getUri().toURL(), type);
				if (credentialMap.containsKey(urlLinkType)) {
					ret = credentialMap.get(urlLinkType);
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			}
		}
		return ret;
	}

	public void putCalmCredentials(URI url, CalmCredentials creds) {
		// When the registry finds no repository, the credentials are not stored.
		CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(url, creds.getLinkType());
		if (repo != null) {
			try {
				URLLinkTypePair urlLinkType = new URLLinkTypePair(repo.getUri().toURL(), creds.getLinkType());
				credentialMap.put(urlLinkType, creds);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			}
		}
	}
}

/*
 * Checks an LDAP registry configuration, held as a map from property keys to values, against a
 * live directory and records each finding in a status map keyed by the property at fault or by a
 * fixed key such as "usernotadmin". The entry points either open a directory context themselves,
 * through a JNDI service found in the OSGi bundle context, or use one the caller passes in.
 * validateAll first searches the user base for an entry that has the mapped id, name and mail
 * attributes, then searches the group base for the LDAP groups mapped to each Jazz group.
 * validateUser looks up one user's DN and checks membership of the group mapped to JazzAdmins,
 * first by DN and then by raw id. Every finding is a put into the shared status map, so a later
 * finding under the same key replaces an earlier one, and a failed connection ends validation
 * before any search.
 */
package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A utility class to do validation work for LDAP server and configuration
 *
 */
public class LDAPServerValidator {
	private static final JazzLog log = JazzLog.getLog(LDAPServerValidator.class);
	/**
	 * The message bundle is obtained for LDAPUserRegistry, so every NLS key below is resolved
	 * through that class's messages, always with the arguments passed to addError or addWarning.
	 */
	private static Messages messages = Messages.getMessages(LDAPUserRegistry.class);
	/**
	 * The ldap.* keys are read from the config map and are also used as status map keys, so a
	 * finding points at the property that caused it.
	 */
	private static final String TSP_registryLocation = "ldap.registryLocation";
	private static final String TSP_registryUserName = "ldap.registryUserName";
	private static final String TSP_registryPassword = "ldap.registryPassword";
	private static final String TSP_baseUserDN = "ldap.baseUserDN";
	private static final String TSP_baseGroupDN = "ldap.baseGroupDN";
	private static final String TSP_groupNameAttribute = "ldap.groupNameAttribute";
	private static final String TSP_userAttributesMapping = "ldap.userAttributesMapping";
	private static final String TSP_groupMapping = "ldap.groupMapping";
	private static final String TSP_membersOfGroup = "ldap.membersOfGroup";
	/**
	 * This key is never read from config; validateUser embeds it in the text of an OK status.
	 */
	private static final String TSP_hint_findGroupsForUserQuery = "hint.findGroupsForUserQuery";
	private static final String NLS_unableToValidateUserInfo = "LDAPServerValidator.unableToValidateUserInfo";
	private static final String NLS_unableToValidateGroupInfo = "LDAPServerValidator.unableToValidateGroupInfo";
	private static final String NLS_userDoesNotExist = "LDAPServerValidator.userDoesNotExist";
	private static final String NLS_userIsNotAdmin = "LDAPServerValidator.userIsNotAdmin";
	private static final String NLS_cannotAuthenticateToLDAPRegistry = "LDAPServerValidator.cannotAuthenticateToLDAPRegistry";
	private static final String NLS_cannotConnectToLDAPRegistry = "LDAPServerValidator.cannotConnectToLDAPRegistry";
	private static final String NLS_errorOccurredValidatingLDAPConfigInfo = "LDAPServerValidator.errorOccurredValidatingLDAPConfigInfo";
	private static final String NLS_groupPropertyNotPresentInLDAPRegistry = "LDAPServerValidator.groupPropertyNotPresentInLDAPRegistry";
	private static final String NLS_groupMemberProperty = "LDAPServerValidator.groupMemberProperty";
	private static final String NLS_groupNameProperty = "LDAPServerValidator.groupNameProperty";
	private static final String NLS_baseUserDNNotReachable = "LDAPServerValidator.baseUserDNNotReachable";
	private static final String NLS_baseGroupDNNotReachable = "LDAPServerValidator.baseGroupDNNotReachable";
	private static final String NLS_invalidGroupNameProperty = "LDAPServerValidator.invalidGroupNameProperty";
	private static final String NLS_invalidUserAttributesProperty = "LDAPServerValidator.invalidUserAttributesProperty";
	private static final String NLS_caseIsNotMatch = "LDAPServerValidator.caseIsNotMatch";
	
	/**
	 * AuthenticationException is a subclass of NamingException, so its catch must come first for a
	 * bad-credentials failure to get its own message; either way one warning goes under the
	 * registry location key and no search runs.
	 */
	static void validateAll(final Map<String, IStatus> status, final Map<String, Object> config) {
		// get LDAP connection
		final String registryLocation = (String) config.get(TSP_registryLocation);
		DirContext ctx = null;
		try {
			ctx = getLDAPDirContext(registryLocation, config);
		} catch (AuthenticationException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			addWarning(status, TSP_registryLocation, NLS_cannotAuthenticateToLDAPRegistry, registryLocation);
			return;
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			addWarning(status, TSP_registryLocation, NLS_cannotConnectToLDAPRegistry, registryLocation);
			return;
		}
		
		validateAll(status, config, ctx);
	}

	/**
	 * The context is used as given and not closed here. Only an exception from the user check
	 * stops the group check; a warning recorded inside validateUserInformation still lets the
	 * group validation run.
	 */
	public static void validateAll(final Map<String, IStatus> status, final Map<String, Object> config, final DirContext ctx) {
		
		final String ldapRegistryLocation = (String) config.get(TSP_registryLocation);
		
		try {
			validateUserInformation(ctx, ldapRegistryLocation, config, status);
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			// Exceptions other than a missing base DN land here, keyed on the user attribute
			// mapping.
			addWarning(status, TSP_userAttributesMapping, NLS_unableToValidateUserInfo, ldapRegistryLocation);
			return;
		}
		
		try {
			validateGroupInformation(ctx, ldapRegistryLocation, config, status);
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			addWarning(status, TSP_groupMapping, NLS_unableToValidateGroupInfo, ldapRegistryLocation);
			return;
		}
	}
	
	/**
	 * Connection failures are reported exactly as in validateAll, under the registry location key.
	 */
	static void validateUser(final String userId, final String password, final boolean caseInsensitiveUserId, final Map<String, IStatus> status, final Map<String, Object> config) {
		// get LDAP connection
		final String registryLocation = (String) config.get(TSP_registryLocation);
		DirContext ctx = null;
		try {
			ctx = getLDAPDirContext(registryLocation, config);
		} catch (AuthenticationException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			addWarning(status, TSP_registryLocation, NLS_cannotAuthenticateToLDAPRegistry, registryLocation);
			return;
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			addWarning(status, TSP_registryLocation, NLS_cannotConnectToLDAPRegistry, registryLocation);
			return;
		}
		validateUser(userId, password, caseInsensitiveUserId, status, config, ctx);
	}
	
	/**
	 * Example trace: if the user's DN is found and a group mapped to JazzAdmins lists that DN as a
	 * member, the status "groupsquery" gets the hint {USER-DN}. Otherwise membership is retried
	 * with the raw user id, giving {USER-ID} on success or a "usernotadmin" warning on failure.
	 */
	static void validateUser(final String userId, final String password, final boolean caseInsensitiveUserId, final Map<String, IStatus> status, final Map<String, Object> config, final DirContext ctx) {
		String userDN = getUserInformation(ctx, config, userId, caseInsensitiveUserId, status);
		if (userDN != null) {
			Set<String> jazzGroups = getGroupsForUser(ctx, config, userDN);
			if (!jazzGroups.contains("JazzAdmins")) {
				jazzGroups = getGroupsForUser(ctx, config, userId);
				if (!jazzGroups.contains("JazzAdmins")) {
					addWarning(status, "usernotadmin", NLS_userIsNotAdmin, userId);			
				}
				else {
					// The OK message carries the query form that matched, e.g.
					// {'hint.findGroupsForUserQuery':'{USER-ID}'}.
					String gq = "{'" + TSP_hint_findGroupsForUserQuery + "':'{USER-ID}'}";
					status.put("groupsquery", createOK(gq));
				}
			}
			else {
				String gq = "{'" + TSP_hint_findGroupsForUserQuery + "':'{USER-DN}'}";
				status.put("groupsquery", createOK(gq));
			}
		}
		else {
			// A null DN also covers a case mismatch, in which case getUserInformation has already
			// put a warning under the user mapping key.
			addWarning(status, "usernotfound", NLS_userDoesNotExist, userId);			
		}
	}
	
	
	private static DirContext getLDAPDirContext(String ldapRegistryLocation, Map<String, Object> config) throws NamingException {
		String ldapUser = (String) config.get(TSP_registryUserName);
		String ldapPassword = (String) config.get(TSP_registryPassword);
		boolean isEmptyPassword = StringUtils.isEmpty(ldapPassword);
		boolean hasUser = !StringUtils.isEmpty(ldapUser);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapRegistryLocation);
		if (hasUser && !isEmptyPassword) {
			env.put(Context.SECURITY_PRINCIPAL, ldapUser);
			env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
		}
		IJNDIService jndiService = null;
		Bundle b = Platform.getBundle("com.ibm.team.repository.service");
		BundleContext bundleContext = b.getBundleContext();
		ServiceReference reference = bundleContext.getServiceReference(IJNDIService.class.getName());
		// IllegalStateException is unchecked and not a NamingException, so it passes through the
		// catches in validateAll and validateUser to their callers.
		if (reference == null) {
			throw new IllegalStateException("Could not resolve " + IJNDIService.class.getName());
		}
		jndiService = (IJNDIService) bundleContext.getService(reference);
		return jndiService.getLDAPDirContext(ldapRegistryLocation, ldapUser, ldapPassword);
	}

	
	/**
	 * Proves the user mapping by asking for any one entry that has all three mapped attributes.
	 * With uid, cn and mail mapped to the id, name and e-mail properties, the filter is
	 * (&(uid=*)(cn=*)(mail=*)). A property absent from the mapping is formatted by String.format
	 * as the text null, so the filter asks for an attribute of that name.
	 */
	private static void validateUserInformation(DirContext ctx, String ldapRegistryLocation, Map<String, Object> config, 
			Map<String, IStatus> status) throws NamingException {
		String baseUserDN = getBaseUserDN(config);
		String userAttributeMapping = (String) config.get(TSP_userAttributesMapping);
		
		Map<String, String> contributorNameToLDAPAttributeMapping = StringUtils.toMap(userAttributeMapping);
		Collection<String> externalUserAttributes = contributorNameToLDAPAttributeMapping.values();
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(externalUserAttributes.toArray(new String[externalUserAttributes.size()]));
		// A single matching entry is enough to show the attributes exist.
		sc.setCountLimit(1);
		String userIdProperty = contributorNameToLDAPAttributeMapping.get(IContributor.USERID_PROPERTY);
		String nameProperty = contributorNameToLDAPAttributeMapping.get(IContributor.NAME_PROPERTY);
		String mailProperty = contributorNameToLDAPAttributeMapping.get(IContributor.EMAIL_ADDRESS_PROPERTY);

		String userQuery = String.format("(&(%s=*)(%s=*)(%s=*))", userIdProperty, nameProperty, mailProperty);
		try {
			LDAPUserRegistry.logLDAPQuery("Query to validate LDAP user attributes", ldapRegistryLocation, baseUserDN, userQuery);
			NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, userQuery, sc);
			// No entry with all three attributes gives a warning keyed on the mapping property,
			// naming that property.
			if (!results.hasMoreElements()) {
				addWarning(status, TSP_userAttributesMapping, NLS_invalidUserAttributesProperty, TSP_userAttributesMapping);
				return;
			}
		} catch (NameNotFoundException e) {
			// the given base user DN is not present in LDAP
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo);
			addError(status, TSP_baseUserDN, NLS_baseUserDNNotReachable, baseUserDN);
			return;
		}
	}

	/**
	 * A missing base DN becomes the empty name, which makes the search start at the context
	 * itself.
	 */
	private static String getBaseUserDN(Map<String, Object> config) {
		String baseUserDN = (String) config.get(TSP_baseUserDN);
		return baseUserDN == null ? "" : baseUserDN;
	}
	
	/**
	 * With no group mapping nothing is checked and nothing is recorded. The loop stops at the
	 * first Jazz group after which the status map holds a group-name or base-group-DN entry,
	 * including one put there before this call.
	 */
	private static void validateGroupInformation(DirContext ctx, String ldapRegistryLocation, Map<String, Object> config, 
			Map<String, IStatus> status) throws NamingException {
		String groupMapping = (String) config.get(TSP_groupMapping);
		Map<String, Set<String>> jazzToLDAPGroupMapping = getJazzToLDAPGroupMapping(groupMapping);
		if (jazzToLDAPGroupMapping.size() == 0) {
			return;
		}
		
		Set<Entry<String, Set<String>>> jazzGroupEntries = jazzToLDAPGroupMapping.entrySet();
		boolean groupMemberAttributePresent = false;
		for (Entry<String, Set<String>> jazzGroupEntry : jazzGroupEntries) {
			String jazzGroupName = jazzGroupEntry.getKey();
			Set<String> ldapGroupNames = jazzGroupEntry.getValue();
			boolean tempGroupMemberExists = doValidateGroupInformation(ctx, ldapRegistryLocation, jazzGroupName, ldapGroupNames, config, status);
			if (status.containsKey(TSP_groupNameAttribute) || status.containsKey(TSP_baseGroupDN)){
				return;
			}
			// One Jazz group whose LDAP groups carry the member attribute is enough to suppress
			// the warning below.
			groupMemberAttributePresent |= tempGroupMemberExists;
		}
		
		if (!groupMemberAttributePresent) {
			String groupMemberProperty = (String) config.get(TSP_membersOfGroup);
			// The warning names the localised label of the member property together with its
			// configured attribute name.
			addWarning(status, TSP_membersOfGroup, NLS_groupPropertyNotPresentInLDAPRegistry, messages.getClientString(NLS_groupMemberProperty), groupMemberProperty);
			return;
		}
	}

	/**
	 * Parses "jazz=ldap1;ldap2,jazz2=ldap3" into a map from Jazz group to its LDAP group names.
	 * Example: "JazzAdmins=admins;ops, JazzUsers=users" gives JazzAdmins→{admins, ops} and
	 * JazzUsers→{users}, after the Jazz names are trimmed. A token without '=' is skipped, and in
	 * "a=b=c" only b is kept. A null mapping yields an empty map.
	 */
	private static Map<String, Set<String>> getJazzToLDAPGroupMapping(String groupMapping) {
		Map<String, Set<String>> jazzToLDAPGroupMapping = new HashMap<String, Set<String>>(10);
		if (groupMapping == null){
			return jazzToLDAPGroupMapping;
		}
		String groupMappingAttributeValue = groupMapping.trim();
		String[] jazzGroupMappingTokens =  groupMappingAttributeValue.split(",");
		for (String token : jazzGroupMappingTokens) {
			String[] pair = token.split("=");
			if (pair.length < 2) {
				continue;
			}
			String jazzGroupName = pair[0].trim();
			Collection<String> ldapGroupNames = StringUtils.split(pair[1], ";");
			for (String ldapGroupName : ldapGroupNames) {
				addJazzToLdapGroup(jazzToLDAPGroupMapping, jazzGroupName, ldapGroupName);
			}
		}
		return jazzToLDAPGroupMapping;
	}

	/**
	 * Creates the set the first time a Jazz group is seen, so repeated Jazz names merge and
	 * repeated LDAP names collapse into one entry.
	 */
	private static void addJazzToLdapGroup(Map<String, Set<String>> jazzToLDAPGroupMapping, String jazzGroupName, String ldapGroupName) {
		boolean containsJazzGroup = jazzToLDAPGroupMapping.containsKey(jazzGroupName);
		if (!containsJazzGroup){
			Set<String> ldapGroups = new HashSet<String>(3);
			jazzToLDAPGroupMapping.put(jazzGroupName, ldapGroups);	
		}
		Set<String> ldapGroups = jazzToLDAPGroupMapping.get(jazzGroupName);
		ldapGroups.add(ldapGroupName);
	}

	/**
	 * Returns whether the member attribute was found on the groups mapped to one Jazz group. It
	 * also returns true when no group matched, with a warning, or when the base group DN is
	 * missing, with an error; in both cases the caller stops because of the status key just set.
	 */
	private static boolean doValidateGroupInformation(DirContext ctx, String ldapRegistryLocation, String jazzGroupName,
			Set<String> ldapGroupNames, Map<String, Object> config, Map<String, IStatus> status)
			throws NamingException {
		
		String baseGroupDN = getBaseGroupDN(config);
		String groupNameProperty = (String) config.get(TSP_groupNameAttribute);
		String groupMember = (String) config.get(TSP_membersOfGroup);

		// Only these two attributes are requested, so attributeExists below sees nothing else on
		// each entry.
		String[] returnAttrs = new String[]{ groupNameProperty, groupMember };
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(returnAttrs);
		// At most five matching group entries are examined.
		sc.setCountLimit(5);
		// construct the query
		String groupNameQuery = constructLDAPGroupSearch(groupNameProperty, ldapGroupNames);
		try {
			LDAPUserRegistry.logLDAPQuery("Query to validate LDAP group attributes", ldapRegistryLocation, baseGroupDN, groupNameQuery);
			NamingEnumeration<SearchResult> results = ctx.search(baseGroupDN, groupNameQuery, sc);
			if (!results.hasMoreElements()) {
				addWarning(status, TSP_groupNameAttribute, NLS_invalidGroupNameProperty, groupNameProperty, jazzGroupName);	
				return true;
			}
			boolean groupNameExists = true;
			boolean groupMemberExists = true;
			// Both flags are overwritten for each entry, so after the loop they describe the first
			// entry that has both attributes, or else the last entry read; a name seen only on an
			// earlier entry does not count.
			while ( results.hasMoreElements()) {
				SearchResult result = results.next();
				Attributes attributes = result.getAttributes();
				groupNameExists = attributeExists(attributes, groupNameProperty);
				groupMemberExists = attributeExists(attributes, groupMember);
				if (groupNameExists && groupMemberExists){
					break;
				}
			}
			// This error is keyed on the group name attribute, which also makes
			// validateGroupInformation return after this Jazz group.
			if (!groupNameExists) {
				addError(status, TSP_groupNameAttribute, NLS_groupPropertyNotPresentInLDAPRegistry, messages.getClientString(NLS_groupNameProperty), groupNameProperty);
			}
			// This is the only path that returns false.
			if (!groupMemberExists) {
				return false;
			}
		} catch (NameNotFoundException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			// the given base group DN is not present in LDAP
			addError(status, TSP_baseGroupDN, NLS_baseGroupDNNotReachable, baseGroupDN);
		}
		return true;
	}
	
	/**
	 * Static method to construct the query
	 * @param groupName
	 * @param ldapGroupNames
	 */
	private static String constructLDAPGroupSearch(String groupName,
			Set<String> ldapGroupNames) {
		// Builds an OR filter over the names in set iteration order. Example: cn with {admins,
		// ops} gives "(| (cn=admins)(cn=ops))", and an empty set gives "(| )". Names are inserted
		// as they are, unlike the {0} argument used for user ids.
		StringBuilder sb = new StringBuilder(120);
		sb.append("(| ");
		for (final Iterator<String> iterator = ldapGroupNames.iterator(); iterator.hasNext();) {
			final String ldapGroupName = iterator.next();
			sb.append('(').append(groupName).append('=').append(ldapGroupName).append(')');
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * As for the user base, a missing value means the search starts at the context itself.
	 */
	private static String getBaseGroupDN(Map<String, Object> config) {
		String baseGroupDN = (String) config.get(TSP_baseGroupDN);
		return baseGroupDN == null ? "" : baseGroupDN;
	}
	
	/**
	 * Returns the full DN of the first entry whose mapped id attribute matches userId. It returns
	 * null when nothing matches, when the entry lacks the attribute, when case differs and case
	 * matters, or when a NamingException occurs.
	 */
	private static String getUserInformation(DirContext ctx, Map<String, Object> config, String userId, final boolean caseInsensitiveUserId, final Map<String, IStatus> status) {
		String baseUserDN = getBaseUserDN(config);
		String userAttributeMapping = (String) config.get(TSP_userAttributesMapping);
		
		Map<String, String> contributorNameToLDAPAttributeMapping = StringUtils.toMap(userAttributeMapping);
		String userIdProperty = contributorNameToLDAPAttributeMapping.get(IContributor.USERID_PROPERTY);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(new String[] {userIdProperty});
		sc.setCountLimit(1);
		// the user id is passed as a filter argument so that it gets escaped
		String userIdQuery = userIdProperty + "={0}";

		try {
			NamingEnumeration<SearchResult> results = ctx.search(baseUserDN, userIdQuery, new Object[]{userId}, sc);
			if (!results.hasMoreElements()) {
				return null;
			}
			SearchResult result = results.next();
			// Only the id attribute was requested, so its absence means the entry has no id value.
			Attribute attr = result.getAttributes().get(userIdProperty);
			if (attr == null) {
				return null;
			}
			// One of the attribute's values is compared with the given id.
			Object userIdInLDAP = attr.get();
			// Example: a search for "Alice" can match an entry with the value "alice". When case
			// matters, the strings differ, a warning naming both is recorded, and null is
			// returned.
			if (!caseInsensitiveUserId && !userId.equals(userIdInLDAP)){
				addWarning(status, TSP_userAttributesMapping, NLS_caseIsNotMatch, userId, userIdInLDAP);		
				return null;
			}
			// The full DN is what validateUser passes on as the member value in the group
			// searches.
			return result.getNameInNamespace();
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
		}
		return null;
	}
	
	/**
	 * Returns the Jazz group names for which isUserInGroup finds a member match, running one
	 * search per Jazz group. An absent or empty mapping gives an empty set, so validateUser then
	 * reports the user as not an admin.
	 */
	private static Set<String> getGroupsForUser(DirContext ctx, Map<String, Object> config, String userId) {
		Set<String> resp = new HashSet<String>();
		String groupMapping = (String) config.get(TSP_groupMapping);
		Map<String,Set<String>> jazzToLDAPGroupMapping = getJazzToLDAPGroupMapping(groupMapping);
		if (jazzToLDAPGroupMapping.size() == 0){
			return resp;
		}
		Set<Entry<String,Set<String>>> jazzGroupEntries = jazzToLDAPGroupMapping.entrySet();
		for (Entry<String, Set<String>> jazzGroupEntry : jazzGroupEntries) {
			String jazzGroupName = jazzGroupEntry.getKey();
			Set<String> ldapGroupNames = jazzGroupEntry.getValue();
			boolean isUserInGroup = isUserInGroup(ctx, config, userId, ldapGroupNames);
			if (isUserInGroup) {
				resp.add(jazzGroupName);
			}		
		}
		return resp;
	}

	/**
	 * Combines the OR of group names with a member test on the given value. One matching entry is
	 * enough, and a NamingException counts as not a member.
	 */
	private static boolean isUserInGroup(DirContext ctx, Map<String, Object> config, String userId, Set<String> ldapGroupNames) {
		String baseGroupDN = getBaseGroupDN(config);
		String groupNameProperty = (String) config.get(TSP_groupNameAttribute);	
		String groupMemberProperty = (String) config.get(TSP_membersOfGroup);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setCountLimit(5);
		String groupNameQuery = constructLDAPGroupSearch(groupNameProperty, ldapGroupNames);
		// Example: with name property cn, group {adm} and member property member, this gives
		// "(&(| (cn=adm))(member={0}))". The member value is supplied as the {0} argument.
		groupNameQuery = new StringBuilder("(&").append(groupNameQuery).append("(").append(groupMemberProperty.trim()).append("={0}))").toString();
		try {
			NamingEnumeration<SearchResult> results = ctx.search(baseGroupDN, groupNameQuery, new Object[]{userId}, sc);
			if (!results.hasMoreElements()) {
				return false;
			}
		} catch (NamingException e) {
			log.warnMsg(NLS_errorOccurredValidatingLDAPConfigInfo, e);
			return false;
		}
		return true;
	}

	/**
	 * True when the attribute is present in the returned set, whatever values it holds.
	 */
	private static boolean attributeExists(Attributes attributes, final String attributeName) {
		if (attributes.get(attributeName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Each status carries the repository service bundle's symbolic name as its plugin id, with the
	 * severity chosen by the helper.
	 */
	private static IStatus createError(String message) {
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	private static IStatus createWarning(String message) {
		return new Status(IStatus.WARNING, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	private static IStatus createOK(String message) {
		return new Status(IStatus.OK, RepoServiceBundleActivator.getBundleSymbolicName(), message);
	}

	/**
	 * put replaces any earlier status under the same key, so the last finding for a property wins;
	 * validateGroupInformation relies on this key's presence to stop.
	 */
	private static void addError(final Map<String, IStatus> status, String propertyName, String msgKey, final Object... args) {
		status.put(propertyName, createError(messages.getClientString(msgKey, args)));
	}

	/**
	 * Formats the message from its key and arguments, then records it with warning severity under
	 * the given key.
	 */
	private static void addWarning(final Map<String, IStatus> status, String propertyName, String msgKey, final Object... args) {
		status.put(propertyName, createWarning(messages.getClientString(msgKey, args)));
	}
}

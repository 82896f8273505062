/*
 * Fronts a pluggable user registry: configuration picks a provider from the user.registry.type
 * property, or by asking each known provider whether it detects its registry, and that provider's
 * registry object is built lazily on first use and then cached. Most public operations follow one
 * pattern: a writability check, a permission check (the caller themself, or membership in
 * JazzAdmins recorded through the permission service's audit call), guards around the ADMIN and
 * GUEST ids, and then delegation to the registry. Configuration DTOs combine registry capabilities
 * with four fixed Jazz application groups and the registry's group-to-role mapping. Password reset
 * has the registry generate a password and mails it out, and user synchronization runs on its own
 * thread as ADMIN. activate and configurationChanged must run before any registry call, because
 * the lazy lookup reads the provider they set.
 */
package com.ibm.team.repository.service.jts.internal.userregistry;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnmodifiableUserRegistryException;
import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.ExternalGroupToRoleMapping;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.internal.IExternalUserRegistryInternalService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.jts.internal.userregistry.nls.Messages;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

/**
 *
 * Main service that handles external user related calls.
 * 
 */
@Visibility("public")
@ServiceName("External User Registry Internal Service")
@Comment("Main service that handles external user related calls.")
@ServiceDescription("This service runs on JTS only. Calls made to service implementations on the applications' side are delegated here.  This service delegates most of the calls to the configured user registry provider; the configuration is part of server setup.  Different user registry providers (and related user registry classes) encapsulate concrete, user registry specific operations. ")
@ServiceMotivation("Provides unified way of working with different user registries. ")
public class ExternalUserRegistryInternalService extends AbstractService implements IExternalUserRegistryInternalService {

    /**
     * Message keys, not resolved text: each is resolved through Messages only when an error or
     * debug line is built. Some are read with getServerString and others with getClientString,
     * depending on whether the text goes to the log or back to the caller.
     */
    private static final String NLS_AUTO_DETECTING_REGISTRY_TYPE = "ExternalUserRegistryService.AutoDetectingRegistryType";

    private static final String NLS_CANNOT_MODIFY_OTHER_USERS_PASSWORD = "ExternalUserRegistryService.CannotModifyOtherUsersPassword";

    private static final String NLS_CANNOT_UPDATE_GLOBAL_USER = "ExternalUserRegistryService.CannotUpdateGlobalUser";

    private static final String NLS_FAILED_TO_GET_REGISTRY_PROVIDER = "ExternalUserRegistryService.FailedToGetRegistryProvider";

    private static final String NLS_GENERATED_PASSWORD = "ExternalUserRegistryService.GeneratedPassword";

    private static final String NLS_REGISTRY_ACCESS_DENIED = "ExternalUserRegistryService.RegistryAccessDenied2";

    private static final String NLS_REGISTRY_COULD_NOT_BE_DETECTED = "ExternalUserRegistryService.RegistryCouldNotBeDetected";

    private static final String NLS_REGISTRY_DOES_NOT_SUPPORT_WRITE_OPERATIONS = "ExternalUserRegistryService.RegistryDoesNotSupportWriteOperations";

    private static final String NLS_REGISTRY_PROVIDER_FAILED_DURING_DETECTION = "ExternalUserRegistryService.RegistryProviderFailedDuringDetection";
    
    private static final String NLS_ERROR_DURING_SYNC = "ExternalUserRegistryService.errorRunningSync";

    /**
     * Audit texts are resolved once, when the class loads. Each is handed to auditJazzAdmins
     * together with the arguments of the call being checked, so the audit record names the
     * affected user, group or search string.
     */
    private static final String AUDIT_QUERY_USER = Messages.getServerString("ExternalUserRegistryService.auditQueryUser"); //$NON-NLS-1$

    private static final String AUDIT_FIND_USER = Messages.getServerString("ExternalUserRegistryService.auditFindUser"); //$NON-NLS-1$

    private static final String AUDIT_ADD_EXTERNAL_USER = Messages.getServerString("ExternalUserRegistryService.auditAddExternalUser"); //$NON-NLS-1$

    private static final String AUDIT_ADD_USER_GROUP = Messages.getServerString("ExternalUserRegistryService.auditAddUserToGroup"); //$NON-NLS-1$

    private static final String AUDIT_REMOVE_EXTERNAL_USER = Messages.getServerString("ExternalUserRegistryService.auditRemoveExternalUser"); //$NON-NLS-1$

    private static final String AUDIT_REMOVE_EXTERNAL_USER_FROM_GROUP = Messages.getServerString("ExternalUserRegistryService.auditRemoveExternalUserFromGroup"); //$NON-NLS-1$

    private static final String AUDIT_UPDATE_EXTERNAL_USER = Messages.getServerString("ExternalUserRegistryService.auditUpdateExternalUser"); //$NON-NLS-1$

    private static final String AUDIT_CHANGE_PASSWORD = Messages.getServerString("ExternalUserRegistryService.auditChangePassword"); //$NON-NLS-1$

    private static final String AUDIT_RESET_PASSWORD = Messages.getServerString("ExternalUserRegistryService.auditResetPassword"); //$NON-NLS-1$

    private static final String AUDIT_SYNCHRONIZATION = Messages.getServerString("ExternalUserRegistryService.auditSynchronization"); //$NON-NLS-1$

    private static final String AUDIT_SYNCHRONIZATION_PROGRESS = Messages.getServerString("ExternalUserRegistryService.auditSynchronizationProgress"); //$NON-NLS-1$

    private static final String AUDIT_FETCH_ROLE = Messages.getServerString("ExternalUserRegistryService.auditFetchRole"); //$NON-NLS-1$

    /**
     * Compared case-insensitively in configurationChanged. A value such as "detect" starts
     * auto-detection, just as a missing property does.
     */
    private static final String REGISTRY_TYPE_DETECT = "DETECT"; //$NON-NLS-1$

    /**
     * Fallback descriptor handed to the provider registry when auto-detection finds no provider
     * whose registry is detected.
     */
    private static final String REGISTRY_TYPE_UNSUPPORTED = "UNSUPPORTED"; //$NON-NLS-1$

    /**
     * Read in configurationChanged to choose the provider. checkWriteable reads it again only to
     * put the configured value into its error text; that value can differ from the resolved type.
     */
    public static final String PROPERTY_REGISTRY_TYPE = "user.registry.type"; //$NON-NLS-1$

    /**
     * A separate logger name ending in ".resetPasswords", so debug output about password resets
     * can be switched on without enabling debug for the whole class.
     */
    private static final Log RESET_PW_LOG = LogFactory.getLog(ExternalUserRegistryInternalService.class.getName() + ".resetPasswords"); //$NON-NLS-1$

    /**
     * These three fields are written by configurationChanged and deactivate and read by request
     * threads without a lock, so they are volatile. userRegistry belongs to the current provider
     * and is cleared whenever the provider changes.
     */
    private volatile IUserRegistryProvider provider;
    private volatile IUserRegistry userRegistry;
    private volatile String userRegistryType;
    /**
     * Looks up providers by descriptor. It is created on the first configuration, kept across
     * reconfigurations, and stopped and dropped in deactivate.
     */
    private UserRegistryProviderRegistry registry;
    /**
     * Obtained in activate. Every JazzAdmins check in this class goes through its auditJazzAdmins
     * call.
     */
    private IPermissionService permissionService;

    private static final JazzLog LOGGER = JazzLog.getLog(ExternalUserRegistryInternalService.class);

    /** Builds the built-in Jazz application groups. */
    private List<ExternalGroup> createExternalGroups() {
        // Builds a new list and new group objects on every call, so each DTO or array built from
        // it holds its own instances. The capacity of 4 matches the four fixed groups.
        List<ExternalGroup> groups = new ArrayList<ExternalGroup>(4);
        // The group names are fixed identifiers. Only the descriptions are localized, and they
        // come from client-side messages because they are shown to callers.
        groups.add(createExternalGroup("JazzAdmins", Messages.getClientString("_NoId.ExternalUserRegistryService.JazzAdmins"))); //$NON-NLS-1$ //$NON-NLS-2$
        groups.add(createExternalGroup("JazzGuests", Messages.getClientString("_NoId.ExternalUserRegistryService.JazzGuests"))); //$NON-NLS-1$ //$NON-NLS-2$
        groups.add(createExternalGroup("JazzUsers", Messages.getClientString("_NoId.ExternalUserRegistryService.JazzUsers"))); //$NON-NLS-1$ //$NON-NLS-2$
        groups.add(createExternalGroup("JazzProjectAdmins", Messages.getClientString("_NoId.ExternalUserRegistryService.JazzProjectAdmins"))); //$NON-NLS-1$ //$NON-NLS-2$
        return groups;
    }

    private static ExternalGroup createExternalGroup(String groupName, String groupDescription) {
        ExternalGroup externalGroup = RepositoryFactory.eINSTANCE.createExternalGroup();
        externalGroup.setName(groupName);
        externalGroup.setDescription(groupDescription);
        return externalGroup;
    }

    /**
     * Shared zero-length array that findUsersByName and findUsersByAnyName return instead of a
     * null registry result. It is safe to share because an empty array holds no elements that
     * could be changed.
     */
    private final static IExternalUser[] EMPTY_USERS = new IExternalUser[0];

    @Override
    protected void activate() {
        super.activate();
        this.permissionService = (IPermissionService) getService(IPermissionService.class);
        // Configures only when no type is set yet. After deactivate clears userRegistryType, a
        // later activate runs detection again; if configurationChanged has already set a type, it
        // is not repeated here.
        if (this.userRegistryType == null) {
            configurationChanged();
        }
    }

    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // The provider registry is created only once per activation cycle, so reconfiguring reuses
        // the providers it already loaded.
        if (this.registry == null) {
            this.registry = new UserRegistryProviderRegistry();
        }

        String registryType = getStringConfigProperty(PROPERTY_REGISTRY_TYPE);
        // Auto-detection runs when the property is missing or equals DETECT in any letter case.
        // Any other value, such as a provider descriptor, is used as given.
        if (registryType == null || registryType.equalsIgnoreCase(REGISTRY_TYPE_DETECT)) {
            Log log = getLog();
            log.debug(Messages.getServerString(NLS_AUTO_DETECTING_REGISTRY_TYPE));

            // Providers are probed in the order the registry lists their descriptors. The first
            // one whose isRegistryDetected returns true wins, so that order decides the result
            // when several providers match.
            List<String> descriptors = this.registry.getDescriptors();
            for (String descriptor : descriptors) {
                try {
                    IUserRegistryProvider locProvider = this.registry.getProvider(descriptor);
                    if (locProvider.isRegistryDetected()) {
                        registryType = descriptor;
                        break;
                    }
                } catch (Throwable e) {
                    String pattern = Messages.getServerString(NLS_REGISTRY_PROVIDER_FAILED_DURING_DETECTION);
                    String error = NLS.bind(pattern, descriptor);

                    log.debug(error, e);
                }
            }

            // Still null or DETECT means no provider matched. Example: the property is "DETECT"
            // and no provider detects its registry, so registryType becomes UNSUPPORTED and that
            // descriptor is looked up below.
            if (registryType == null || registryType.equalsIgnoreCase(REGISTRY_TYPE_DETECT)) {
                registryType = REGISTRY_TYPE_UNSUPPORTED;
                String pattern = Messages.getServerString(NLS_REGISTRY_COULD_NOT_BE_DETECTED);
                String message = NLS.bind(pattern, registryType);

                log.debug(message);
            }
        }

        try {
            this.userRegistryType = registryType;
            this.provider = this.registry.getProvider(registryType);
            // Clearing the cached registry makes the next internalGetUserRegistry call build a
            // registry from the newly chosen provider rather than reuse one from the previous
            // provider.
            this.userRegistry = null;
        } catch (Throwable e) {
            String pattern = Messages.getServerString(NLS_FAILED_TO_GET_REGISTRY_PROVIDER);
            String message = NLS.bind(pattern, PROPERTY_REGISTRY_TYPE);

            throw new RuntimeException(message, e);
        }
        LOGGER.debug("Using user registry of type \"{0}\"", this.userRegistryType); //$NON-NLS-1$
    }

    @Override
    protected void deactivate() {
        // Stopping the provider registry and clearing the three volatile fields returns the
        // service to its state before activation, so the next activate runs configurationChanged
        // again.
        if (this.registry != null) {
            this.registry.stop();
            this.registry = null;
        }
        this.provider = null;
        this.userRegistry = null;
        this.userRegistryType = null;
        super.deactivate();
    }

    private IUserRegistry internalGetUserRegistry() throws TeamRepositoryException {
        // Creation happens under the instance lock, so concurrent first calls share a single
        // registry from provider.getRegistry(). Later calls still take the lock but find the field
        // already set.
        synchronized (this) {
            if (this.userRegistry == null) {
                this.userRegistry = this.provider.getRegistry();
                LOGGER.debug("Using user registry implementation {0}", this.userRegistry.getClass().getName()); //$NON-NLS-1$
            }
        }
        return this.userRegistry;
    }

    /**
     * When the registry is not queryable, this returns a minimal DTO: not writable, a search limit
     * of -1, only the four built-in groups, and no read-only attributes or role mapping. No
     * further registry calls are made on that path.
     */
    public ExternalRegistryConfigurationDTO fetchExternalRegistryConfiguration() throws TeamRepositoryException {
        boolean isQueryable = isExternalRegistryQueryable();
        if (!isQueryable) {
            ExternalRegistryConfigurationDTO externalRegistryConfigurationDTO = RepositoryFactory.eINSTANCE.createExternalRegistryConfigurationDTO();
            externalRegistryConfigurationDTO.setQueryable(false);
            externalRegistryConfigurationDTO.setWritable(false);
            externalRegistryConfigurationDTO.setMaxLimitForUserSearchQuery(-1);
            externalRegistryConfigurationDTO.getGroups().addAll(createExternalGroups());
            return externalRegistryConfigurationDTO;
        }

        // The queryable path asks the registry for its writable flag, its read-only attribute
        // names and its search limit, then fills a DTO in the same shape as the minimal one.
        boolean isWritable = isExternalRegistryWriteable();

        String[] readOnlyAttributesArray = listAllReadOnlyAttributes();
        List<String> readOnlyAttributes = null;

        // A null attribute array from the registry is treated the same as an empty one, so the
        // DTO's list receives nothing.
        if (readOnlyAttributesArray != null) {
            readOnlyAttributes = new ArrayList<String>(readOnlyAttributesArray.length);
            for (String value : readOnlyAttributesArray) {
                readOnlyAttributes.add(value);
            }
        } else {
            readOnlyAttributes = Collections.emptyList();
        }

        int maxLimitForUserSearchQuery = getMaxLimitForUserSearchQuery();
        List<ExternalGroup> externalGroups = createExternalGroups();

        ExternalRegistryConfigurationDTO externalRegistryConfigurationDTO = RepositoryFactory.eINSTANCE.createExternalRegistryConfigurationDTO();
        externalRegistryConfigurationDTO.setQueryable(isQueryable);
        externalRegistryConfigurationDTO.setWritable(isWritable);
        externalRegistryConfigurationDTO.setMaxLimitForUserSearchQuery(maxLimitForUserSearchQuery);
        externalRegistryConfigurationDTO.getReadOnlyUserAttributes().addAll(readOnlyAttributes);
        externalRegistryConfigurationDTO.getGroups().addAll(externalGroups);

        // A null or empty mapping returns the DTO without mappings. Example: {"Devs" -> {"r1",
        // "r2"}} adds one ExternalGroupToRoleMapping with group name Devs and roles r1 and r2.
        Map<String, Set<String>> registryRoleMapping = internalGetUserRegistry().getFullGroupNameToRoleMapping();

        if (registryRoleMapping == null || registryRoleMapping.size() == 0) {
            return externalRegistryConfigurationDTO;
        }

        // Each map entry becomes one mapping object, with the role set copied into the mapping's
        // role list.
        for (Map.Entry<String, Set<String>> entry : registryRoleMapping.entrySet()) {
            ExternalGroupToRoleMapping mapping = RepositoryFactory.eINSTANCE.createExternalGroupToRoleMapping();
            mapping.setGroupName(entry.getKey());
            mapping.getRoles().addAll(entry.getValue());
            externalRegistryConfigurationDTO.getGroupToRoleMapping().add(mapping);
        }
        return externalRegistryConfigurationDTO;
    }

    public String[] listAllReadOnlyAttributes() throws TeamRepositoryException {
        return internalGetUserRegistry().listAllReadOnlyAttributes();
    }

    /**
     * Asks the permission service to audit and verify JazzAdmins membership, passing the class's
     * simple name, the audit text and the arguments. A denial is rethrown as a new
     * PermissionDeniedException whose localized text binds the caller id, the group JazzAdmins and
     * the original message; the original exception is not attached as the cause.
     */
    private void assertJazzAdmins(String auditMessage, Object... args) throws PermissionDeniedException {
        try {
            this.permissionService.auditJazzAdmins(getClass().getSimpleName(), auditMessage, args);
        } catch (PermissionDeniedException e) {
            String pattern = Messages.getClientString(NLS_REGISTRY_ACCESS_DENIED);
            String userId = TeamServiceContext.getCurrent().getUserid();
            String message = NLS.bind(pattern, userId, "JazzAdmins", e.getMessage()); //$NON-NLS-1$

            throw new PermissionDeniedException(message);
        }
    }

    /**
     * Compares the target id with the caller's id from the current service context. A null userId
     * fails with a NullPointerException before any audit takes place.
     */
    private void assertAuthorizedToQueryUser(String userId) throws PermissionDeniedException {
        // Everyone is allowed to query themselves
        String authenticatedContributorId = TeamServiceContext.getCurrent().getUserid();
        if (!userId.equals(authenticatedContributorId)) {
            assertJazzAdmins(AUDIT_QUERY_USER, userId);
        }
    }

    public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
        assertAuthorizedToQueryUser(userId);
        return internalGetUserRegistry().fetchGroupsForUser(userId);
    }

    public IExternalUser fetchUser(String userId) throws TeamRepositoryException {
        assertAuthorizedToQueryUser(userId);
        return internalGetUserRegistry().fetchUser(userId);
    }

    /**
     * Uses the same permission rule as fetchUser, but also returns the registry's read-only
     * attribute names, so a client can tell which user fields it may edit.
     */
    public FetchUserDTO fetchUser2(String userId) throws TeamRepositoryException {
        assertAuthorizedToQueryUser(userId);
        IExternalUser user = internalGetUserRegistry().fetchUser(userId);
        String[] readOnlyAttributes = listAllReadOnlyAttributes();
        return constructFetchUserDTO(user, readOnlyAttributes);
    }

    /**
     * A null or empty attribute array leaves the DTO's read-only property list empty. The user
     * object is stored as received from the registry.
     */
    private FetchUserDTO constructFetchUserDTO(IExternalUser user, String[] readOnlyAttributes) {
        FetchUserDTO fetchUserDTO = RepositoryFactory.eINSTANCE.createFetchUserDTO();
        fetchUserDTO.setExternaluser(user);
        if (readOnlyAttributes != null) {
            if (readOnlyAttributes.length != 0) {
                for (String readOnlyAttribute : readOnlyAttributes) {
                    fetchUserDTO.getReadOnlyProperties().add(readOnlyAttribute);
                }
            }
        }
        return fetchUserDTO;
    }

    /**
     * A registry reference that comes back null counts as not queryable rather than failing.
     */
    public boolean isExternalRegistryQueryable() throws TeamRepositoryException {
        IUserRegistry locUserRegistry = internalGetUserRegistry();
        if (locUserRegistry != null && locUserRegistry.isQueryable()) {
            return true;
        }
        return false;
    }

    public boolean isMember(String userId, String groupName) throws TeamRepositoryException {
        assertAuthorizedToQueryUser(userId);
        return internalGetUserRegistry().isMember(userId, groupName);
    }

    /**
     * Needs no permission check. It returns the permission service's group-name constant, while
     * listApplicationGroups2 returns the four group objects with their localized descriptions.
     */
    public String[] listApplicationGroups() throws TeamRepositoryException {
        return IPermissionService.ALL_GROUPS;
    }

    public IExternalGroup[] listApplicationGroups2() throws TeamRepositoryException {
        List<ExternalGroup> groups = createExternalGroups();
        return groups.toArray(new IExternalGroup[groups.size()]);
    }

    /**
     * Needs JazzAdmins even when a caller searches for themself, and turns a null registry result
     * into the shared empty array.
     */
    public IExternalUser[] findUsersByName(String name) throws TeamRepositoryException {

        assertJazzAdmins(AUDIT_FIND_USER, name);

        IExternalUser[] result = internalGetUserRegistry().findUsersByName(name);

        return (result == null) ? EMPTY_USERS : result;
    }

    public IExternalUser[] findUsersByAnyName(String name) throws TeamRepositoryException {

        assertJazzAdmins(AUDIT_FIND_USER, name);

        IExternalUser[] result = internalGetUserRegistry().findUsersByAnyName(name);

        return (result == null) ? EMPTY_USERS : result;
    }

    /**
     * The DTO variants do not substitute EMPTY_USERS, because createExternalUsersDTO already
     * leaves the user list empty for a null or empty result.
     */
    public ExternalUsersDTO findUsersByName2(String name) throws TeamRepositoryException {
        assertJazzAdmins(AUDIT_FIND_USER, name);

        IExternalUser[] result = internalGetUserRegistry().findUsersByName(name);

        return createExternalUsersDTO(result);
    }

    public ExternalUsersDTO findUsersByAnyName2(String name) throws TeamRepositoryException {
        assertJazzAdmins(AUDIT_FIND_USER, name);

        IExternalUser[] result = internalGetUserRegistry().findUsersByAnyName(name);
        ExternalUsersDTO usersDTO = createExternalUsersDTO(result);

        return usersDTO;

    }

    /**
     * Fetches the registry's search limit on every call and puts it into the DTO next to the
     * matched users.
     */
    private ExternalUsersDTO createExternalUsersDTO(IExternalUser[] externalUsers) throws TeamRepositoryException {
        int maxLimitForUserSearchQuery = getMaxLimitForUserSearchQuery();
        ExternalUsersDTO externalUsersDTO = RepositoryFactory.eINSTANCE.createExternalUsersDTO();
        externalUsersDTO.setMaxLimitOfReturnedUsers(maxLimitForUserSearchQuery);

        if (externalUsers != null) {
            if (externalUsers.length != 0) {
                for (IExternalUser user : externalUsers) {
                    externalUsersDTO.getExternalUsers().add(user);
                }
            }
        }
        return externalUsersDTO;
    }

    public int getMaxLimitForUserSearchQuery() throws TeamRepositoryException {
        return internalGetUserRegistry().getMaxLimitForUserSearchQuery();
    }

    /**
     * Runs first in every write operation, so a read-only registry rejects the call with
     * UnmodifiableUserRegistryException before any permission audit happens.
     */
    private void checkWriteable() throws TeamRepositoryException {
        if (!isExternalRegistryWriteable()) {
            String pattern = Messages.getServerString(NLS_REGISTRY_DOES_NOT_SUPPORT_WRITE_OPERATIONS);
            String value = getStringConfigProperty(PROPERTY_REGISTRY_TYPE);
            String message = NLS.bind(pattern, value);
            throw new UnmodifiableUserRegistryException(message);
        }
    }

    /**
     * The two public add methods differ only in the digested flag they pass on to the shared
     * private method, which forwards it to the registry.
     */
    public void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
        addExternalUser(userId, password, name, emailAddress, groups, false);
    }

    public void addExternalUserWithDigestedPassword(String userId, String password, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
        addExternalUser(userId, password, name, emailAddress, groups, true);
    }

    /**
     * The order is writable, then JazzAdmins, then delegation. The audit record includes the id,
     * the name and the group array, but not the password or the email address.
     */
    private void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups, boolean passwordIsDigested) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_ADD_EXTERNAL_USER, userId, name, groups);
        internalGetUserRegistry().addExternalUser(userId, password, name, emailAddress, groups, passwordIsDigested);
    }

    /**
     * A JazzAdmins member may change the groups of ADMIN or GUEST, unless the caller is signed in
     * as that same account.
     */
    public void addToGroup(String userId, String groupName) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_ADD_USER_GROUP, userId, groupName);
        checkRequestByNonGlobalUser(userId);
        internalGetUserRegistry().addToGroup(userId, groupName);
    }

    public boolean isExternalRegistryWriteable() throws TeamRepositoryException {
        return internalGetUserRegistry().isWriteable();
    }

    /**
     * ADMIN and GUEST can never be removed through this method, whoever the caller is.
     */
    public void removeExternalUser(String userId) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_REMOVE_EXTERNAL_USER, userId);
        checkNotAdminOrGuestSentinel(userId);
        internalGetUserRegistry().removeExternalUser(userId);
    }

    public void removeFromGroup(String userId, String groupName) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_REMOVE_EXTERNAL_USER_FROM_GROUP, userId, groupName);
        checkRequestByNonGlobalUser(userId);
        internalGetUserRegistry().removeFromGroup(userId, groupName);
    }

    /**
     * The comparison is exact and case-sensitive: "ADMIN" and "GUEST" throw, while "admin" or
     * "Guest" pass through to the registry.
     */
    private void checkNotAdminOrGuestSentinel(String userId) throws TeamRepositoryException {
        if (!("ADMIN".equals(userId)) && !("GUEST".equals(userId))) { //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        String message = NLS.bind(Messages.getServerString(NLS_CANNOT_UPDATE_GLOBAL_USER), userId);
        throw new TeamRepositoryException(message);
    }

    /**
     * Throws only when the target is ADMIN or GUEST and the caller is that same account. Example:
     * a caller signed in as ADMIN changing ADMIN's groups fails, while a JazzAdmins member alice
     * doing the same passes.
     */
    private void checkRequestByNonGlobalUser(String userId) throws TeamRepositoryException {
        if (("ADMIN".equals(userId)) || ("GUEST".equals(userId))) { //$NON-NLS-1$ //$NON-NLS-2$
            String authenticatedContributorId = TeamServiceContext.getCurrent().getUserid();
            if (userId.equals(authenticatedContributorId)) {
                String message = NLS.bind(Messages.getServerString(NLS_CANNOT_UPDATE_GLOBAL_USER), userId);
                throw new TeamRepositoryException(message);
            }
        }
    }

    /**
     * Requires JazzAdmins and can replace the user's groups. The audit record includes the email
     * address and the group array.
     */
    public void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_UPDATE_EXTERNAL_USER, userId, name, emailAddress, groups);
        checkNotAdminOrGuestSentinel(userId);
        internalGetUserRegistry().updateExternalUser(userId, name, emailAddress, groups);
    }

    /**
     * The caller themself or a JazzAdmins member may use this, and it changes only the name and
     * email address, never the groups. ADMIN and GUEST are still refused.
     */
    public void updateExternalUser2(String userId, String name, String emailAddress) throws TeamRepositoryException {
        checkWriteable();
        assertAuthorizedToQueryUser(userId);
        checkNotAdminOrGuestSentinel(userId);
        internalGetUserRegistry().updateExternalUser2(userId, name, emailAddress);
    }

    public void changePassword(String userId, String oldPassword, String newPassword) throws TeamRepositoryException {
        changePassword(userId, oldPassword, newPassword, false, false);
    }

    /**
     * A null id throws IllegalArgumentException before the writability check. Changing another
     * user's password works only when canBeAdmin is true and the caller is in JazzAdmins. Example:
     * public changePassword passes false, so even an administrator changing bob's password gets
     * CannotModifyOtherUsersPassword.
     */
    private void changePassword(String userId, String oldPassword, String newPassword, boolean canBeAdmin, boolean passwordsAreDigested) throws TeamRepositoryException {
        if (userId == null) {
            throw new IllegalArgumentException(Messages.getClientString("ExternalUserRegistryService.UserIdMustNotBeNull")); //$NON-NLS-1$
        }
        checkWriteable();

        // Make sure that a user only changes their own password, unless they're a Jazz administrator.
        String authenticatedContributorId = TeamServiceContext.getCurrent().getUserid();
        if (!userId.equals(authenticatedContributorId)) {
            boolean isAdmin = false;
            if (canBeAdmin) {
                // A PermissionDeniedException from the admin check is swallowed here. The caller
                // still receives the CannotModifyOtherUsersPassword denial below.
                try {
                    assertJazzAdmins(AUDIT_CHANGE_PASSWORD, userId);
                    isAdmin = true;
                } catch (PermissionDeniedException e) {
                    // Not an administrator - ignore
                }
            }
            if (!isAdmin) { // If allowed to be admin but not an admin, then still fail
                String message = Messages.getClientString(NLS_CANNOT_MODIFY_OTHER_USERS_PASSWORD);
                throw new PermissionDeniedException(message);
            }
        }

        internalGetUserRegistry().changePassword(userId, oldPassword, newPassword, passwordsAreDigested);
    }

    /**
     * Passes true for both flags: administrators may change another user's password, and the
     * passwords are forwarded to the registry as already digested.
     */
    public void changePasswordAsAdminOrUser(String userId, String oldPassword, String newPassword) throws TeamRepositoryException {
        changePassword(userId, oldPassword, newPassword, true, true);
    }

    /**
     * Writability, JazzAdmins, the ADMIN/GUEST guard and mail availability are all checked before
     * the registry resets anything, so a failed precondition leaves the stored password unchanged.
     * fetchUser2 repeats the query check, which an administrator passes.
     */
    public void resetPassword(String userId, String[] emailAddresses) throws TeamRepositoryException {
        checkWriteable();
        assertJazzAdmins(AUDIT_RESET_PASSWORD, userId);
        checkNotAdminOrGuestSentinel(userId);
        checkIsMailEnabled();

        FetchUserDTO fetchUserDTO = fetchUser2(userId);

        IExternalUser user = fetchUserDTO.getExternaluser();

        // Only an ERROR severity from isValidUser aborts, with the status message as the exception
        // text. Warnings and any other severity go on to the reset.
        IStatus status = user.isValidUser();

        if (status.getSeverity() == IStatus.ERROR) {
            throw new TeamRepositoryException(status.getMessage());
        } else {
            // The registry generates the new password and returns it as plain text. That text is
            // used only to build the mail sent below.
            String password = internalGetUserRegistry().resetPassword(userId);
            // The generated password is masked in the log; it is only delivered by mail
            String logMessage = NLS.bind(Messages.getServerString(NLS_GENERATED_PASSWORD), userId, "********"); //$NON-NLS-1$
            RESET_PW_LOG.debug(logMessage);

            sendMail(userId, emailAddresses, password);
        }
    }

    /**
     * A missing mailer service and a mailer with mail disabled both fail with the same
     * MailNotificationNotEnabled error.
     */
    private void checkIsMailEnabled() throws TeamRepositoryException {
        IMailerService mailerService = getMailerService();
        if (mailerService != null && mailerService.isMailEnabled()) {
            return;
        }
        String message = Messages.getClientString("ExternalUserRegistryService.MailNotificationNotEnabled"); //$NON-NLS-1$
        throw new TeamRepositoryException(message);
    }

    /**
     * Does nothing when the mailer service cannot be obtained. Addresses are mailed in order, and
     * sending stops at the first MessagingException, so the addresses before it have already
     * received the new password.
     */
    private void sendMail(String userId, String[] emailAddresses, String password) throws TeamRepositoryException {
        IMailerService mailerService = getMailerService();
        if (mailerService != null) {
            String subject = Messages.getServerString("_NoId.ExternalUserRegistryService.PasswordSuccessfullyReset"); //$NON-NLS-1$
            MailSender sender = mailerService.getDefaultSender();
            String message = getMessage(userId, password);
            String email = null;

            try {
                // The current address is remembered so the catch block can name the address that
                // failed.
                for (String emailAddress : emailAddresses) {
                    email = emailAddress;
                    mailerService.sendMail(sender, emailAddress, subject, message, null);
                }
            } catch (MessagingException e) {
                String pattern = Messages.getClientString("ExternalUserRegistryService.UnableToSendMailToUser"); //$NON-NLS-1$
                String exceptionMessage = NLS.bind(pattern, userId, email);
                throw new TeamRepositoryException(exceptionMessage, e);
            }
        }

    }

    /**
     * Builds the body as line one (bound with the user id), a newline, line two (bound with the
     * password), a blank line, and then line three. Example: for user bob, the body holds bob's
     * sentence, the password sentence, an empty line and the closing text.
     */
    private String getMessage(String userId, String password) {
        StringBuffer message = new StringBuffer(100);
        String pattern1 = Messages.getServerString("_NoId.ExternalUserRegistryService.ResetPasswordMessage1"); //$NON-NLS-1$
        String pattern2 = Messages.getServerString("_NoId.ExternalUserRegistryService.ResetPasswordMessage2"); //$NON-NLS-1$
        String message1 = NLS.bind(pattern1, userId);
        String message2 = NLS.bind(pattern2, password);
        String message3 = Messages.getServerString("_NoId.ExternalUserRegistryService.ResetPasswordMessage3"); //$NON-NLS-1$

        message.append(message1);
        message.append('\n');
        message.append(message2);
        message.append('\n');
        message.append('\n');
        message.append(message3);

        return message.toString();
    }

    /**
     * getService throws IllegalArgumentException when the mailer is unavailable. That case is
     * logged at debug level and reported to callers as null.
     */
    private IMailerService getMailerService() {
        try {
            return (IMailerService) getService(IMailerService.class);
        } catch (IllegalArgumentException ex) {
            LOGGER.debug("The optional dependency IMailerService is missing.  It may not have started due to a dependency issue or it is misconfigured", ex); //$NON-NLS-1$
        }
        return null; // Assume there is no mailer service when the service cannot be obtained
    }

    /**
     * Returns the resolved type (a provider descriptor or UNSUPPORTED), not the raw property
     * value. It is null before configuration and after deactivate.
     */
    public String getExternalRegistryType() {
        return userRegistryType;
    }

    public IUserRegistry getUserRegistry() throws TeamRepositoryException {
        return internalGetUserRegistry();
    }

    /**
     * Both arguments are checked for null before the registry is used, so a missing value never
     * reaches the registry's validation.
     */
    public boolean validateUserCredentials(String userId, String password) throws TeamRepositoryException {

        if (userId == null)
            throw new IllegalArgumentException("userId must not be null"); //$NON-NLS-1$

        if (password == null)
            throw new IllegalArgumentException("password must not be null"); //$NON-NLS-1$

        return internalGetUserRegistry().validateUserCredentials(userId, password);
    }

    /**
     * Two checks in order. A JazzAdmins denial is replaced with a NotAnAdminUser message naming
     * the caller. After that, the server must be the Jazz Team Server or standalone, otherwise the
     * error names the server's jts.url property.
     */
    private void assertJazzAdminsAndJTS(String auditMessage, Object... args) throws TeamRepositoryException {
        try {
            assertJazzAdmins(auditMessage, args);
        } catch (PermissionDeniedException e) {
            String pattern = Messages.getServerString("ExternalUserRegistryService.NotAnAdminUser"); //$NON-NLS-1$
            String message = NLS.bind(pattern, TeamServiceContext.getCurrent().getUserid());

            throw new PermissionDeniedException(message);
        }

        // Check whether the server is running on JTS or standalone
        if (!this.isThisJazzTeamServer() && !(this.isStandalone())) {
            String serverJtsURLProperty = "com.ibm.team.repository.server.jts.url"; //$NON-NLS-1$
            String pattern = Messages.getClientString("ExternalUserRegistryService.CanRunRepotoolsCommandOnlyOnJTS"); //$NON-NLS-1$
            String message = NLS.bind(pattern, serverJtsURLProperty);

            throw new TeamRepositoryException(message);
        }
    }

    /**
     * Also acts as the gate for synchronizeUsers. A null provider, before configuration or after
     * deactivate, throws instead of answering.
     */
    public boolean canSynchronizeUsers() throws TeamRepositoryException {
        assertJazzAdminsAndJTS(AUDIT_SYNCHRONIZATION);
        if (provider == null) {
            throw new TeamRepositoryException("No user registry provider registered"); //$NON-NLS-1$
        }
        return provider.canSynchronizeUsers();
    }

    private boolean canGetSynchronizationProgress() throws TeamRepositoryException {
        assertJazzAdminsAndJTS(AUDIT_SYNCHRONIZATION_PROGRESS);
        if (provider == null) {
            throw new TeamRepositoryException("No user registry provider registered"); //$NON-NLS-1$
        }
        return provider.canGetSynchronizationProgress();
    }

    /**
     * Returns as soon as the worker thread has started. Errors during synchronization are only
     * logged, with the stack trace attached only when debug logging is on, and they never reach
     * the caller.
     */
    public void synchronizeUsers() throws TeamRepositoryException {
        boolean canSyncUsers = canSynchronizeUsers();
        if (!canSyncUsers) {
            throw new UnsupportedOperationException("Synchronize users is not supported by the registered user directory"); //$NON-NLS-1$
        }
        // Run the synchronization on a separate thread as the ADMIN user.
        Thread syncUsers = ThreadHelper.createThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sets the user id on the service context of the worker thread to ADMIN before
                    // the provider runs, so the synchronization does not run under the requesting
                    // user's id.
                    TeamServiceContext.getCurrent().setUserid("ADMIN"); //$NON-NLS-1$
                    provider.synchronizeUsers();
                } catch (Exception e) {
                    LOGGER.errorMsg(NLS_ERROR_DURING_SYNC,  LOGGER.isDebugEnabled() ? e : null, e.getMessage());
                }
            }
        }, "Synchronize users with the user registry", (IBaseServerDescriptionService) getService(IServerDescriptionService.class)); //$NON-NLS-1$
        syncUsers.start();

    }

    /**
     * Uses the same admin and server-mode gate as synchronizeUsers. The provider's progress value
     * is returned unchanged.
     */
    public int getSynchronizationProgress() throws TeamRepositoryException {
        boolean canGetProgress = canGetSynchronizationProgress();
        if (!canGetProgress) {
            throw new UnsupportedOperationException("Querying for synchronization progress is not supported by the registered user directory"); //$NON-NLS-1$
        }
        int progress = provider.getSynchronizationProgress();
        if (progress == -1) {
            progress = -1;
        }

        return progress;
    }

    public String getUserPassword(String userId) throws TeamRepositoryException {
        return internalGetUserRegistry().getPassword(userId);

    }

    /**
     * Both server-mode helpers look up the server mode service on every call instead of caching
     * it.
     */
    private final boolean isThisJazzTeamServer() {
        IServerModeService serverModeService = (IServerModeService) getService(IServerModeService.class);
        return serverModeService.isThisJazzTeamServer();
    }

    private final boolean isStandalone() {
        IServerModeService serverModeService = (IServerModeService) getService(IServerModeService.class);
        return serverModeService.isThisStandalone();
    }

    /**
     * Calls the provider directly rather than the lazily created registry object.
     */
    public void disableAdminUser() throws TeamRepositoryException {
        provider.disableAdminUser();
    }

    /**
     * Requires JazzAdmins, with no arguments recorded in the audit. start and pageSize go
     * unchanged to the registry for paging.
     */
    public IExternalUser[] fetchUsersInRole(String roleName, int start, int pageSize) throws TeamRepositoryException {

        assertJazzAdmins(AUDIT_FETCH_ROLE);

        return internalGetUserRegistry().fetchUsersInRole(roleName, start, pageSize);
    }
}

/*
 * Declares the contract for a parsed service request address. A path, optionally with a parameter
 * map, goes to parse; getters then expose its parts, request kind, parameters and flags. The
 * resolve family derives another IIntegrationServiceURI from a link, an href, a type and id, a URL
 * or a URI, and toURI turns one back into java.net.URI. Both of these report failure with
 * IntegrationServiceURIException. Project area state is read or set by handle or alias, and a
 * prefetch cache maps item types to ItemInfo keyed by UUID.
 */
package com.ibm.rqm.integration.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.net.URL;
import java.util.Map;

public interface IIntegrationServiceURI {
	
	/**
	 * Nine request kinds, one of which getRequestType returns.
	 */
	public static enum RequestType {
        PROJECT,
        PROJECTS,
        RESOURCES,
        HISTORY,
        SCHEMA,
        /**
         * This constant sits in the enum's field namespace, so it does not hide the imported UUID
         * type used by the methods below.
         */
        UUID,
        ATTACHMENT,
        PROCESS_INFO,
        REDIRECT
    }

    public void parse(String uriPath) throws IntegrationServiceURIException;

    /**
     * Each name maps to a String array, so a repeated parameter can keep several values;
     * getParameters returns that array form, while getParameter returns a single String.
     */
    public void parse(String uriPath, Map<String, String[]> parameters) throws IntegrationServiceURIException;

    /**
     * Redeclared as public with a covariant return type and no checked CloneNotSupportedException,
     * so callers need neither a cast nor a try block.
     */
    public IIntegrationServiceURI clone();

    public String getResourceType();

    public String getId();

    public void setId(String id);

    public String getInternalId();

    public RequestType getRequestType();

    public void setParameter(String name, String value);

    public String getPath();

    public String getSection();

    public boolean hasInternalId();

    public boolean hasArtifactType();

    public boolean hasId();

    public boolean hasSection();

    public IIntegrationServiceURI resolve(IArtifactLink link) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolve(String href) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolve(String type, String uid) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolveWithConfiguration(String type, String uid, UUID configuration) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolve(URL path) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolve(URI path) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolveHref(String href) throws IntegrationServiceURIException;

    public IIntegrationServiceURI resolveHrefWithPath(String href, String path) throws IntegrationServiceURIException;

    public IProjectAreaHandle getProjectArea() throws TeamRepositoryException;

    public IProjectAreaHandle getProjectAreaHandle();

    /**
     * Unlike getProjectAreaHandle, this setter and setProjectAlias declare
     * TeamRepositoryException.
     */
    public void setProjectAreaHandle(IProjectAreaHandle handle) throws TeamRepositoryException;

    public String getProjectAlias();

    public void setProjectAlias(String alias) throws TeamRepositoryException;

    /**
     * Returns nothing, so its outcome is signalled only by whether it throws.
     */
    public void sameProjectArea(IIntegrationServiceURI other) throws IntegrationServiceURIException;

    public String getParameter(String name);

    public String[] getParameters(String name);

    public boolean isJsonRequest();

    public boolean isDraft();

    public String getRevision();

    public void setRevision(String revision);

    public boolean isCalmLinksRequest();

    public boolean isOslcLinksRequest();

    public boolean isIncludeArchived();

    public boolean isDeleteArchived();

    public boolean isSortDescending();

    public boolean isNoSteps();

    public boolean isRichText();

    /**
     * The boxed Long permits null, and unboxing a null directly would throw NullPointerException.
     */
    public Long getRichtextMaxLength();

    public boolean isStripRichTextTags();

    public boolean isWebUpload();

    public boolean isStylesheet();

    public boolean isEtlMode();

    public boolean isAbbreviate();

    @Deprecated
    public boolean isIncludeTestPlanPhases();

    public boolean isStrictFields();

    public String getFields();

    public String getWildcard();

    public String getMetadata();

    public String toString(boolean stripParameters);

    public URI toURI() throws IntegrationServiceURIException;

    public URI toURI(Map<String, String[]> parameters) throws IntegrationServiceURIException;

    public boolean needsRedirection();

    public String getRedirection();

    public boolean isDefectLinkedSteps();

    public boolean isRequirementLinkedSteps();

    /**
     * Outer keys are item types and inner keys are item UUIDs.
     */
    public Map<IItemType, Map<UUID, ItemInfo>> getPrefetchCache();

    public ItemInfo getCachedItem(IItemHandle itemHandle);

    public boolean isPdfMode();

    public void setResolveLinkLabelMode(boolean resolveLinkLabels);

    public boolean isResolveLinkLabelMode();

    public boolean isNamespaceCleanMode();

    /**
     * No explicit public modifier is needed here, since interface methods are implicitly public.
     */
    String getGlobalConfigurationContext();

    void setGlobalConfigurationContext(String globalConfigurationContext);
}

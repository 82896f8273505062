/*
 * Typed accessors over the generic parameter map of ServiceParams for the values that core storage
 * requests carry: owning project context, configuration URIs, versioning switches,
 * configuration-control flags and batching sizes. Each setter writes one named parameter, and most
 * return this so that calls can be chained. init and initOauth copy some of these values onto
 * another params object, so that a derived request keeps the caller's context. internalHeaderNames
 * adds CORE_HEADERS to the inherited names, and internalSetParameters folds the alternative
 * owning-context key into X-Jazz-Owning-Context. The global configuration URI is checked through
 * IGlobalConfigurationService and cached, and the cache is reset when that URI or the parameters
 * as a whole are set.
 */
package com.ibm.rdm.fronting.server.core;

import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.spi.ReflectionUtil;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.util.Iterator;
import java.util.Map;

public class CoreParams extends ServiceParams {

	private static final long serialVersionUID = 1L;

	protected static String OAUTH_KEY = "oauth";

	/**
	 * Appended by internalHeaderNames after the superclass's names. Both owning-context keys are
	 * listed, although internalSetParameters keeps only X-Jazz-Owning-Context.
	 */
	private static final String[] CORE_HEADERS = {
			"net.galbenia.jfs.owning-context",
			"X-Jazz-Owning-Context",
			"Content-Type", "X-com-ibm-rdm-request-correlation-id",
			"vvc.configuration",
			"vvc.concept.uri",
			"vvc.dontversion",
			"Configuration-Context",
			"vvc.notmapped",
			"vvc.mapping.changeset",
			"vvc.mapping.changeset.description",
			"JfsQueryScopeConfiguration",
			"configurationControl",
			"versionLocation" };


	public CoreParams() {
		super();
	}

	protected CoreParams(ServiceParams rhs) {
		super(rhs);
	}

	/**
	 * The preauthorized flag is carried over only when other is a CoreParams. The remaining values
	 * are copied through ReflectionUtil by property name, and other is returned so the call can be
	 * chained.
	 */
	public <T extends ServiceParams> T init(T other) {
		if (isPreauthorizedUser() && other instanceof CoreParams) {
			((CoreParams) other).setPreauthorizedUser();
		}
		// These are property names such as "projectContext", not the parameter keys such as
		// "X-Jazz-Owning-Context" that the getters read.
		ReflectionUtil.copyProperty(other, "projectContext", getProjectContext());
		ReflectionUtil.copyProperty(other, "configurationUri", getConfigurationUri());
		ReflectionUtil.copyProperty(other, "globalConfigurationUri", getGlobalConfigurationUri());
		ReflectionUtil.copyProperty(other, "shouldApplyImplicitGc", isApplyImplicitGc());
		ReflectionUtil.copyProperty(other, "conceptUri", getConceptUri());
		ReflectionUtil.copyProperty(other, "mappingChangeSet", getMappingChangeSet());
		ReflectionUtil.copyProperty(other, "mappingChangeSetDescription", getMappingChangeSetDescription());
		ReflectionUtil.copyProperty(other, "notMapped", isNotMapped());
		ReflectionUtil.copyProperty(other, "configurationControl", getConfigurationControl());
		ReflectionUtil.copyProperty(other, "versionLocation", getVersionLocation());
		return other;
	}

	/**
	 * Copies only the preauthorized flag and no other value.
	 */
	public <T extends CoreParams> T initOauth(T other) {
		if (isPreauthorizedUser()) {
			other.setPreauthorizedUser();
		}
		return other;
	}

	public CoreParams setPreauthorizedUser() {
		// Stored under "functionalUser", which isPreauthorizedUser reads with a default of false.
		setParameter("functionalUser", true);
		return this;
	}

	public boolean isPreauthorizedUser() {
		return getBoolean("functionalUser", false);
	}

	public String getContentType() {
		return (String) getParameter("Content-Type");
	}

	public CoreParams setContentType(String contentType) {
		setParameter("Content-Type", contentType);
		return this;
	}

	public CoreParams setProjectContext(String projectContext) {
		setParameter("X-Jazz-Owning-Context", projectContext);
		return this;
	}

	public String getProjectContext() {
		return (String) getParameter("X-Jazz-Owning-Context");
	}

	public CoreParams setConfigurationUri(String uri) {
		setParameter("vvc.configuration", uri);
		return this;
	}

	public String getConfigurationUri() {
		return (String) getParameter("vvc.configuration");
	}

	public CoreParams setGlobalConfigurationUri(String uri) {
		setParameter("Configuration-Context", uri);

		// clear the cached value
		this.gcURI = null;
		return this;
	}

	/**
	 * Has three states: null means not yet worked out, present holds a URI that passed the check,
	 * and absent means the value is known not to be a global configuration.
	 */
	private Optional<String> gcURI = null;
	public String getGlobalConfigurationUri() {
		// try local cached of the parsed global config uri
		if (this.gcURI != null) {
			if (this.gcURI.isPresent()) {
				return this.gcURI.get();
			}
			return null;
		}

		String cc = (String) getParameter("Configuration-Context");
		// A missing or blank value returns null without being cached, since checking it again
		// costs nothing.
		if (CharUtil.isNullOrBlank(cc)) {
			return null;
		}
		// quick check for the default GC
		if ("http://DEFAULT.GC".equals(cc)) {
			this.gcURI = Optional.of(cc);
			return cc;
		}

		IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
		// An absent answer is treated like false and cached as absent, so the service is not asked
		// again until the URI or the parameters are reset.
		Optional<Boolean> isGC = gcService.isGlobalConfigationUri(cc);
		if (isGC.isPresent() && isGC.get()) {
			// valid GC
			this.gcURI = Optional.of(cc);
			return cc;
		}

		// this is not a valid global configuration
		this.gcURI = Optional.absent();
		return null;
	}

	public boolean getDontVersion() {
		Object parameter = getParameter("vvc.dontversion");
		// Accepts both strings and the Boolean stored by setDontVersion. A Boolean equals neither
		// "false" nor "true", so it reaches getBoolean below, and so does any other string.
		if (parameter == null || parameter.equals("false")) {
			return false;
		}
		if (parameter.equals("true")) {
			return true;
		}
		return getBoolean("vvc.dontversion", false);
	}

	public CoreParams setDontVersion(boolean dontversion) {
		setParameter("vvc.dontversion", dontversion);
		return this;
	}

	public boolean isNotMapped() {
		Object parameter = getParameter("vvc.notmapped");
		// Same decoding as getDontVersion: null or "false" gives false, "true" gives true, and any
		// other value is left to getBoolean.
		if (parameter == null || parameter.equals("false")) {
			return false;
		}
		if (parameter.equals("true")) {
			return true;
		}
		return getBoolean("vvc.notmapped", false);
	}

	public CoreParams setNotMapped(boolean notmapped) {
		setParameter("vvc.notmapped", notmapped);
		return this;
	}
	
	public CoreParams setConceptUri(String uri) {
		setParameter("vvc.concept.uri", uri);
		return this;
	}

	public String getConceptUri() {
		return (String) getParameter("vvc.concept.uri");
	}

	public void setMappingChangeSet(String changeset) {
		setParameter("vvc.mapping.changeset", changeset);
	}

	public String getMappingChangeSet() {
		return (String) getParameter("vvc.mapping.changeset");
	}

	public void setMappingChangeSetDescription(String description) {
		setParameter("vvc.mapping.changeset.description", description);
	}

	public String getMappingChangeSetDescription() {
		return (String) getParameter("vvc.mapping.changeset.description");
	}

	public boolean getIsVvcVersion() {
		Object parameter = getParameter("vvc.version");
		// There is no shortcut for the string "true" here, so getBoolean alone decides that case.
		if (parameter == null || parameter.equals("false")) {
			return false;
		}
		return getBoolean("vvc.version", false);
	}

	public void setIsVvcVersion(boolean isVvcVersion) {
		setParameter("vvc.version", isVvcVersion);
	}

	@Override
	public void internalSetParameters(ServiceParams src,
			Map<String, Object> params, boolean sharing) {
		super.internalSetParameters(src, params, sharing);
		// If only the alternative key is present, its value moves to X-Jazz-Owning-Context. If
		// both are present, the X-Jazz value wins. In either case the alternative key is removed
		// from params.
		if (params.get("net.galbenia.jfs.owning-context") != null) {
			if (params.get("X-Jazz-Owning-Context") == null) {
				params.put("X-Jazz-Owning-Context", params.get("net.galbenia.jfs.owning-context"));
			}
			params.remove("net.galbenia.jfs.owning-context");
		}
		// Setting parameters in bulk may change Configuration-Context, so the cached check result
		// is reset.
		this.gcURI=null;
	}


	@Override
	public Iterator<String> internalHeaderNames() {
		return Iterators.concat(super.internalHeaderNames(), Iterators.forArray(CORE_HEADERS));
	}

	@Override
	public CoreParams setExceptionStrategy(ExecutionExceptionStrategy strategy) {
		super.setExceptionStrategy(strategy);
		return this;
	}

	@Override
	@Deprecated
	protected void transferToNew(ServiceParams p) {
		super.transferToNew(p);

		if (p instanceof CoreParams && isPreauthorizedUser()) {
			((CoreParams) p).setPreauthorizedUser();
		}
	}

	@Override
	protected Map<String, Object> transformToStringParams(
			Map<String, Object> params) {
		return super.transformToStringParams(params);
	}

	/**
	 * For example, " a/b/c/ " is trimmed to "a/b/c/", loses its trailing slash to become "a/b/c",
	 * and returns "c". Only one trailing slash is removed, so "a/b//" returns the empty string. A
	 * string with no slash is returned whole after trimming, and null, empty or all-blank input
	 * gives null.
	 */
	protected String extractLastSegment(String configurationUri) {
		if (configurationUri == null || configurationUri.length() == 0) {
			return null;
		}
		configurationUri = configurationUri.trim();
		if (configurationUri.length() == 0) {
			return null;
		}
		int lastChar = configurationUri.charAt(configurationUri.length() - 1);
		if (lastChar == '/') {
			configurationUri = configurationUri.substring(0, configurationUri.length() - 1);
		}

		int lastSegmentIndex = configurationUri.lastIndexOf('/');

		if (lastSegmentIndex != -1) {
			configurationUri = configurationUri.substring(lastSegmentIndex + 1, configurationUri.length());
		}

		return configurationUri;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Batching parameters

	public CoreParams setBatchSize(int size) {
		setParameter("batchsize", size);
		return this;
	}

	public int getBatchSize() {
		// Returns -1 when unset. getPartitionSize does the same, and isPartitionSizeSet tells an
		// unset value apart from one set explicitly.
		return getInt("batchsize", -1);
	}

	public CoreParams setPartitionSize(int size) {
		setParameter("partitionsize", size);
		return this;
	}

	public int getPartitionSize() {
		return getInt("partitionsize", -1);
	}

	/**
	 * Returns true if the partition size was manually set,
	 * otherwise false
	 */
	public boolean isPartitionSizeSet() {
		// Any stored value counts as set, even an explicit -1.
		if (getParameter("partitionsize") != null) {
			return true;
		}
		return false;
	}


	public boolean getNoMappingUpdate() {
		Object parameter = getParameter("configurationControl");
		if (parameter == null) {
			return false;
		}

		// A substring test, so a configurationControl value that holds several tokens still
		// matches.
		if (parameter.toString().contains("noMappingUpdate")) {
			return true;
		}
		return false;
	}

	public CoreParams setNoMappingUpdate(boolean noMappingUpdate) {
		// Overwrites the whole configurationControl value, so setting this flag clears
		// updateVersion, and passing false clears both flags.
		if (noMappingUpdate) {
			setParameter("configurationControl", "noMappingUpdate");
		} else {
			setParameter("configurationControl", null);
		}
		return this;
	}

	public boolean getUpdateVersion() {
		Object parameter = getParameter("configurationControl");
		if (parameter == null) {
			return false;
		}

		if (parameter.toString().contains("updateVersion")) {
			return true;
		}
		return false;
	}

	public CoreParams setUpdateVersion(boolean updateVersion) {
		// Also overwrites configurationControl, which clears noMappingUpdate in the same way.
		if (updateVersion) {
			setParameter("configurationControl", "updateVersion");
		} else {
			setParameter("configurationControl", null);
		}
		return this;
	}

	public String getVersionLocation() {
		return (String) getParameter("versionLocation");
	}

	public CoreParams setVersionLocation(String versionLocationUrl) {
		setParameter("versionLocation", versionLocationUrl);
		return this;
	}

	public String getConfigurationControl() {
		return (String) getParameter("configurationControl");
	}

	public CoreParams setConfigurationControl(String configurationControlValue) {
		setParameter("configurationControl", configurationControlValue);
		return this;
	}

	public boolean isApplyImplicitGc() {
		// Read from "shouldApplyImplicitGc", the same name that init copies.
		return getBoolean("shouldApplyImplicitGc", false);
	}

	public CoreParams setShouldApplyImplicitGc(boolean shouldApplyImplicitGc) {
		setParameter("shouldApplyImplicitGc", shouldApplyImplicitGc);
		return this;
	}

}

package com.ibm.rdm.repotools.internal.migration.m06.handlers.reqif;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.WellKnownTypeUriHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upgrades a mapped URI ensuring handling of well-known types as well as normal correlation.
 */
public class ReqIfMappingUriUpgrader {

	/**
	 * The logger is named after ReqIfMappingsMigrationHandler, so messages from both classes share
	 * one log category and level setting.
	 */
	public static final Log logger = LogFactory.getLog(ReqIfMappingsMigrationHandler.class);
	
	private final ICorrelator<String, String> uriCorrelator;
	
	private final ITypeInformationProvider projectTypeInfo;

	/**
	 * Constructor
	 * 
	 * @param correlator
	 *            IN - correlator for accessing URIs that have already been migrated
	 * @param typeInfoProvider
	 *            IN - provides access to model type information
	 */
	public ReqIfMappingUriUpgrader(ICorrelator<String, String> correlator, ITypeInformationProvider typeInfoProvider) {
		uriCorrelator = correlator;
		projectTypeInfo = typeInfoProvider;
	}
	
	/**
	 * Upgrades a mapped URI.
	 * 
	 * Conditions that may cause the mapping to not be set are if the target resource has not yet been migrated.
	 * The conditions are not considered an error.
	 * 
	 * @param uriToUpgrade
	 *            IN - mapped URI to upgrade
	 * @return the new value for the mapped URI or {@link com.google.common.base.Optional#absent() absent}
	 *         if the URI cannot yet be upgraded
	 */
	public Optional<String> upgrade(String uriToUpgrade) {
		Preconditions.checkArgument(uriToUpgrade != null);
		Preconditions.checkArgument(!uriToUpgrade.isEmpty());
		String upgradedUri = null;
		try {
			// A mapping already recorded by the correlator wins over the well-known type lookup;
			// that lookup runs only when the correlator has no entry.
			Optional<String> optionalNewUri = uriCorrelator.get(uriToUpgrade);
			if (optionalNewUri.isPresent()) {
				String newUri = optionalNewUri.get();
				if (newUri != null) {
					upgradedUri = newUri;
				}
			} else {
				// upgradeWellKnownUri returns the original for a URI it cannot upgrade. A well-known
				// URI is kept as it is, but an unchanged URI of the model itself has not been
				// migrated yet, so the result stays absent.
				String newTypeUri = upgradeWellKnownUri(uriToUpgrade);
				if (newTypeUri != null && !(newTypeUri.equals(uriToUpgrade) && uriToUpgrade.startsWith(Config.getInstance().getRDMFrontSideURL()))) {
					upgradedUri = newTypeUri;
				}
			}
		} catch (IllegalStateException|IllegalArgumentException e) {
			logger.debug("Unable to upgrade mapped URI " + uriToUpgrade, e);
		}
		return Optional.fromNullable(upgradedUri);
	}

	/**
	 * Upgrades a well-known URI.
	 * 
	 * @param uri
	 *            IN - URI to check
	 * @return new URI or the original URI if it cannot be upgraded
	 */
	private String upgradeWellKnownUri(String uri) {
		return upgradeWellKnownUri(uri, true);
	}
	
	/**
	 * Upgrades a well-known URI.
	 * 
	 * @param uri
	 *            IN - URI to check
	 * @return new URI or the original URI if it cannot be upgraded
	 */
	private String upgradeWellKnownUri(String uri, boolean recursive) {
		String wellknownTypeUri = uri;
		// getSameAs yields null for URIs with a fragment, so enum value URIs always take the
		// fragment branch below.
		String sameAs = getSameAs(uri);
		if (sameAs != null) {
			// A sameAs value that is not a well-known type or link type URI is ignored and the
			// input is returned unchanged.
			if (WellKnownTypeUriHelper.isWellKnownTypeOrLinkTypeUri(sameAs)) {
				wellknownTypeUri = sameAs;
			}
		} else if (recursive && uri.contains("#")) {
			// Recursively collapse a legacy enumerated value URI to its current well-known attribute type URI
			// +/[projects|components]/<PROJECT_ID>[/<COMPONENT_ID>/]types/string/enum/#<ENUM_ID>
			URIUtil.ParsedURI legcyParsedUri = URIUtil.parse(uri);
			String legacyBaseUri = legcyParsedUri.getBaseUri().toString();
			Optional<String> legacyEnumId = ConverterUtils.getFragmentFromUri(uri);			
			if (legacyEnumId.isPresent()) {
				// Recursion is limited to one level by passing false, so the base URI is looked up
				// only through sameAs and never split again.
				String currentBaseUri = upgradeWellKnownUri(legacyBaseUri, false);
				// The value is rebuilt only when the base changed, so an unchanged base keeps the
				// whole original URI, fragment included.
				if (!currentBaseUri.contentEquals(legacyBaseUri)) {
					// For example, a base of ".../types/string/enum/" with fragment "X" whose
					// sameAs is well-known W becomes "W#X".
					wellknownTypeUri = currentBaseUri + "#" + legacyEnumId.get();
				}
			}
		}
		return wellknownTypeUri;
	}
	
	/**
	 * Gets the {@link com.ibm.rdm.fronting.server.common.types.BaseType#getSameAs() sameAs} value for a type.
	 * 
	 * This will return a non-null value only if the type is defined in the project.
	 * 
	 * @param typeUri
	 *            IN - potential type to check
	 * @return the value of the sameAs property for the type, or <code>null</code> if the type
	 *         is not defined in the project
	 */
	private String getSameAs(String typeUri) {
		// Only fronting type URLs without a fragment that are not workflow URLs are looked up;
		// anything else returns null without touching the type provider.
		if (RRCConstants.Service.Types.isFrontingUrl(typeUri) 
				&& !WorkflowTypeCache.isWorkflowUrl(typeUri)
				&& !typeUri.contains("#")) {
			try {
				BaseType type = projectTypeInfo.getType(typeUri);
				return (type == null) ? null : type.getSameAs();
			} catch (NotFoundException e) {
				// not defined in project
			}
		}
		return null;
	}
	
}

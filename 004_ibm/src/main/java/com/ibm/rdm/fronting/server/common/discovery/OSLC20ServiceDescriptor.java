/*
 * Builds an OSLC 2.0 service provider description for requirements management as a Jena RDF model.
 * Callers first register components, object types, ReqIF creation factories and extra query
 * capabilities through the add methods, which store them in per-component maps. getRdf then reads
 * those maps, together with inherited URLs and size hints, and emits four things: a provider, one
 * RM service with dialogs, creation factories, query capabilities and a filter, per-component
 * copies of the dialogs, and one ReqIF service per component returned by
 * getComponentReqIfFactoriesMap. Subclasses can add content to the RM service through the
 * addNonOSLCContent hook. The maps are plain HashMaps with no synchronization in this class.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.CALMModel;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMDeliverySession;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTypeImportSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OSLC20ServiceDescriptor extends ServiceDescriptor{

	/**
	 * Defaults to false. In getRdf it selects between "yes" with TRUE and "no" with FALSE for the
	 * three global-configuration and link-index provider properties.
	 */
	private boolean GlobalConfigurationAware = false;

	/**
	 * Maps a component URI to its object types in registration order, and duplicates are kept. The
	 * key set alone decides which components get the per-component requirement and collection
	 * creation factories in getRdf.
	 */
	protected Map<String, ArrayList<ObjectTypeEntry>> objectTypesForComponent = Maps
			.newHashMap();
	/**
	 * Maps a component URI to its ReqIF factory entries. The entry class defines no equals or
	 * hashCode, so every add call keeps its own entry even when the values match. Iteration order,
	 * and therefore emission order, is unspecified.
	 */
	protected Map<String, Set<ReqIFCreationFactoryTypeEntry>> reqIFCreationFactoryForComponent = Maps.newHashMap();
	/**
	 * Same shape as the ReqIF factory map. These entries become query capabilities inside the same
	 * per-component ReqIF service.
	 */
	protected Map<String, Set<AdditionalQueryCapabilitiesTypeEntry>> additionalQueryCapabilitiesForComponent = Maps.newHashMap();
	/**
	 * Maps a component URI to its display name and is filled only by addComponentInfo. Only
	 * addComponentSpecificPickers reads it, and entries with a null name produce no dialogs.
	 */
	private Map<String, String> componentDetails = Maps.newHashMap();
	/**
	 * Appended to each base dialog URL ahead of the encoded component URI. Because it starts with
	 * '&', it extends a query string that the base URL must already contain.
	 */
	private String componentParam="&componentURI=";
	

	public boolean isGlobalConfigurationAware() {
		return GlobalConfigurationAware;
	}

	public void setGlobalConfigurationAware(boolean isGlobalConfigurationAware) {
		GlobalConfigurationAware = isGlobalConfigurationAware;
	}

	@Override
	public String getContentType() {
		return HttpContentTypes.RdfXml.getMimeType();
	}

	/**
	 * Get-or-create: returns the live list stored in the map, first inserting an empty one if the
	 * URI is absent, so callers can add to it directly. Creating a key here counts as registering
	 * the component for the per-component factories in getRdf.
	 */
	private ArrayList<ObjectTypeEntry> getObjectTypesForComponent(
			String componentURI) {
		ArrayList<ObjectTypeEntry> ot = objectTypesForComponent
				.get(componentURI);
		if (ot == null) {
			ot = new ArrayList<ObjectTypeEntry>();
			objectTypesForComponent.put(componentURI, ot);
		}
		return ot;
	}

	/**
	 * Get-or-create, like the object type lookup. addReqIFServiceContent also calls it, so
	 * building RDF for a component with no ReqIF factories leaves an empty set stored under that
	 * URI.
	 */
	private Set<ReqIFCreationFactoryTypeEntry> getReqIFFactoriesForComponent(
			String componentURI) {
		Set<ReqIFCreationFactoryTypeEntry> ot = reqIFCreationFactoryForComponent
				.get(componentURI);
		if (ot == null) {
			ot = new HashSet<ReqIFCreationFactoryTypeEntry>();
			reqIFCreationFactoryForComponent.put(componentURI, ot);
		}
		return ot;
	}
	
	/**
	 * Get-or-create for query capability entries. It has the same side effect of storing an empty
	 * set when called from addReqIFServiceContent.
	 */
	private Set<AdditionalQueryCapabilitiesTypeEntry> getAdditionalQueryCapabilitiesForComponent(
			String componentURI) {
		Set<AdditionalQueryCapabilitiesTypeEntry> ot = additionalQueryCapabilitiesForComponent
				.get(componentURI);
		if (ot == null) {
			ot = new HashSet<AdditionalQueryCapabilitiesTypeEntry>();
			additionalQueryCapabilitiesForComponent.put(componentURI, ot);
		}
		return ot;
	}

	/**
	 * A later call with the same URI replaces the name. A null name keeps the entry but suppresses
	 * its component dialogs.
	 */
	public void addComponentInfo(String componentUri, String componentName) {
		componentDetails.put(componentUri, componentName);
	}

	/**
	 * format must be non-null, because getRdf calls equals on it. Collection and Module formats
	 * put rmType into the collection factory's shapes, and every other format puts it into the
	 * requirement factory's shapes. A null sameAs adds no extra resource type.
	 */
	public void addObjectType(String componentURI, String title,
			String reqFactoryUrl, String rmType, RRMType.ArtifactFormats format,
							  String sameAs) {
		ArrayList<ObjectTypeEntry> ot = getObjectTypesForComponent(componentURI);
		ot.add(new ObjectTypeEntry(componentURI, title, reqFactoryUrl, rmType,
				format, sameAs));
	}

	/**
	 * Each call adds a new entry, even when the values match an earlier one, because entries
	 * compare by identity.
	 */
	public void addReqIFCreationFactory(String componentURI, String title,
			String creationFactoryURL, String resourceTypeURL) {
		Set<ReqIFCreationFactoryTypeEntry> reqIFFactoryEntries = getReqIFFactoriesForComponent(componentURI);
		reqIFFactoryEntries.add(new ReqIFCreationFactoryTypeEntry(title,
				creationFactoryURL, resourceTypeURL, componentURI));
	}
	
	/**
	 * Each call adds a new entry, since entries compare by identity. The capability is emitted in
	 * that component's ReqIF service, not in the main RM service.
	 */
	public void addAdditionalQueryCapability(String componentURI, String title,
			String queryCapabilityURL, String resourceTypeURL) {
		Set<AdditionalQueryCapabilitiesTypeEntry> queryCapabilitiesEntries = getAdditionalQueryCapabilitiesForComponent(componentURI);
		queryCapabilitiesEntries.add(new AdditionalQueryCapabilitiesTypeEntry(title,
				queryCapabilityURL, resourceTypeURL, componentURI));
	}

	/**
	 * Creates a service separate from the RM one and attaches it to the provider under the ReqIF
	 * domain. It then adds one creation factory per ReqIF entry and one query capability per query
	 * entry, each tagged with the component. A component with no entries still gets a service that
	 * carries only its domain.
	 */
	private void addReqIFServiceContent(Resource provider, Model model,
			String componentURI) {
		Resource service = model.createResource(OSLCModel.Service);
		provider.addProperty(OSLCModel.service, service);
		service.addProperty(OSLCModel.domain,
				model.createResource(XmlNamespaces.DNGReqIF.getURL()));
		Set<ReqIFCreationFactoryTypeEntry> creationFactories = getReqIFFactoriesForComponent(componentURI);
		for (ReqIFCreationFactoryTypeEntry creationFactory : creationFactories) {
			Resource creationFactoryResource = model
					.createResource(OSLCModel.CreationFactory);
			addCreationFactory(model, service, creationFactoryResource,
					creationFactory.title, creationFactory.creationFactoryURL,
					creationFactory.resourceTypeURL, componentURI);
		}
		Set<AdditionalQueryCapabilitiesTypeEntry> additionalQueryCapabilities = getAdditionalQueryCapabilitiesForComponent(componentURI);
		for (AdditionalQueryCapabilitiesTypeEntry queryCapability : additionalQueryCapabilities) {
			Resource creationFactoryResource = model
					.createResource(OSLCModel.QueryCapability);
			addQueryCapability(model, service, creationFactoryResource,
					queryCapability.title, queryCapability.queryCapabilityURL,
					queryCapability.resourceTypeURL, componentURI);
		}
	}

	/**
	 * Links the factory to the service, then fills in a typed-literal title and the creation URL,
	 * resource type and component as resources. The resource passed in must already be typed as a
	 * creation factory by the caller.
	 */
	private void addCreationFactory(Model model, Resource service,
			Resource reqIFcreationFactory, String title,
			String creationFactoryURL, String resourceTypeURL,
			String componentURI) {
		service.addProperty(OSLCModel.creationFactory, reqIFcreationFactory);
		reqIFcreationFactory.addProperty(DCTerms.title,
				model.createTypedLiteral(title));
		reqIFcreationFactory.addProperty(OSLCModel.creation,
				model.createResource(creationFactoryURL));
		reqIFcreationFactory.addProperty(OSLCModel.resourceType,
				model.createResource(resourceTypeURL));
		reqIFcreationFactory.addProperty(OslcConfig.component,
				model.createResource(componentURI));
	}
	
	/**
	 * Mirrors addCreationFactory, but the URL goes under queryBase and the resource is linked as a
	 * query capability.
	 */
	private void addQueryCapability(Model model, Resource service,
			Resource queryCapability, String title,
			String queryCapabilityURL, String resourceTypeURL,
			String componentURI) {
		service.addProperty(OSLCModel.queryCapability, queryCapability);
		queryCapability.addProperty(DCTerms.title,
				model.createTypedLiteral(title));
		queryCapability.addProperty(OSLCModel.queryBase,
				model.createResource(queryCapabilityURL));
		queryCapability.addProperty(OSLCModel.resourceType,
				model.createResource(resourceTypeURL));
		queryCapability.addProperty(OslcConfig.component,
				model.createResource(componentURI));
	}

	/**
	 * Empty by default. getRdf calls it once with the main RM service, after the filter and before
	 * the ReqIF services, so overrides see all the standard RM content already attached.
	 */
	protected void addNonOSLCContent(Resource service) {
	}

	/**
	 * Builds a new model on each call, so results of separate calls share nothing. Order: provider
	 * properties, the RM service and its five base dialogs, per-component creation factories,
	 * component dialogs, session factories, query capabilities, the filter, the extension hook,
	 * and finally one ReqIF service per component. It has side effects on the ReqIF maps through
	 * the get-or-create lookups.
	 */
	@Override
	public Model getRdf() {
		Model model = RRMModel.initialiseRRMModel(XmlNamespaces.RRS30,
				XmlNamespaces.OSLC_Core, XmlNamespaces.CALM, XmlNamespaces.Rdf,
				XmlNamespaces.DcTerms, XmlNamespaces.JfsProcess10, XmlNamespaces.OSLC_Config);

		Resource provider = model.createResource(about,
				OSLCModel.serviceProviderResource);
		provider.addProperty(DCTerms.title,
				model.createTypedLiteral(this.dcTitle));
		provider.addProperty(DCTerms.description,
				model.createTypedLiteral(this.dcDescription));
		provider.addProperty(DCTerms.publisher,
				model.createResource(getPublisher()));
		// The "yes"/"no" value is a typed string literal, while the two link-index properties are
		// typed booleans.
		if (isGlobalConfigurationAware()) {
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "globalConfigurationAware"), model.createTypedLiteral("yes"));
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportLinkDiscoveryViaLinkIndexProvider"), model.createTypedLiteral(Boolean.TRUE));
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportContributionsToLinkIndexProvider"), model.createTypedLiteral(Boolean.TRUE));
		} else {
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "globalConfigurationAware"), model.createTypedLiteral("no"));
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportLinkDiscoveryViaLinkIndexProvider"), model.createTypedLiteral(Boolean.FALSE));
			provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportContributionsToLinkIndexProvider"), model.createTypedLiteral(Boolean.FALSE));
		}
		
		// These two properties are TRUE whatever the global configuration flag says.
		provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportOSLCSimpleQuery"), model.createTypedLiteral(Boolean.TRUE));
		provider.addProperty(model.createProperty(XmlNamespaces.JfsProcess10.getURL(), "supportLinkDiscoveryViaOSLCQueries"), model.createTypedLiteral(Boolean.TRUE));

		provider.addProperty(OSLCModel.details,
				model.createResource(getOslcDetailsUrl()));

		provider.addProperty(
				model.createProperty(XmlNamespaces.RRS30.getURL(), "home"),
				model.createResource(getHomeUrl()));

		// The main RM service. Every dialog, factory, query capability and filter built below,
		// except the ReqIF content, hangs off this one resource.
		Resource service = model.createResource(OSLCModel.Service);
		provider.addProperty(OSLCModel.service, service);
		service.addProperty(OSLCModel.domain,
				model.createResource(XmlNamespaces.OSLC_RM_20.getURL()));

		// Picker (Requirement)
		Resource dialog = model.createResource(OSLCModel.Dialog);
		service.addProperty(OSLCModel.selectionDialog, dialog);
		dialog.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_3));
		dialog.addProperty(
				OSLCModel.label,
				RRSNLS.getNLS(CommonMessages.class)
						.OSLC20ServiceDescriptor_11);
		dialog.addProperty(OSLCModel.dialog,
				model.createResource(webAppReqPickerUrl));
		dialog.addProperty(OSLCModel.hintWidth, webAppReqPickerWidthHint);
		dialog.addProperty(OSLCModel.hintHeight, webAppReqPickerHeightHint);
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementClass20);
		dialog.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// Picker (Requirement Collection)
		dialog = model.createResource(OSLCModel.Dialog);
		service.addProperty(OSLCModel.selectionDialog, dialog);
		dialog.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_5));
		dialog.addProperty(
				OSLCModel.label,
				RRSNLS.getNLS(CommonMessages.class)
						.OSLC20ServiceDescriptor_12);
		dialog.addProperty(OSLCModel.dialog,
				model.createResource(webAppCollectionPickerUrl));
		dialog.addProperty(OSLCModel.hintWidth,
				webAppCollectionPickerWidthHint);
		dialog.addProperty(OSLCModel.hintHeight,
				webAppCollectionPickerHeightHint);
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementCollectionClass20);
		dialog.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// Generic picker (Requirement and Collection)
		dialog = model.createResource(OSLCModel.Dialog);
		service.addProperty(OSLCModel.selectionDialog, dialog);
		dialog.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_22));
		dialog.addProperty(
				OSLCModel.label,
				RRSNLS.getNLS(CommonMessages.class)
						.OSLC20ServiceDescriptor_11);
		dialog.addProperty(OSLCModel.dialog,
				model.createResource(webAppGenericPickerUrl));
		dialog.addProperty(OSLCModel.hintWidth,
				webAppGenericPickerWidthHint);
		dialog.addProperty(OSLCModel.hintHeight,
				webAppGenericPickerHeightHint);
		// This picker declares both resource types and, unlike the two pickers above it, has no
		// usage property.
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementClass20);
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementCollectionClass20);


		// Requirement create dialog
		dialog = model.createResource(OSLCModel.Dialog);
		service.addProperty(OSLCModel.creationDialog, dialog);
		dialog.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_7));
		dialog.addProperty(
				OSLCModel.label,
				RRSNLS.getNLS(CommonMessages.class)
						.OSLC20ServiceDescriptor_11);
		dialog.addProperty(OSLCModel.dialog,
				model.createResource(webAppReqCreationUrl));
		dialog.addProperty(OSLCModel.hintWidth, webAppReqCreationWidthHint);
		dialog.addProperty(OSLCModel.hintHeight, webAppReqCreationHeightHint);
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementClass20);
		dialog.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// Collection create dialog
		dialog = model.createResource(OSLCModel.Dialog);
		service.addProperty(OSLCModel.creationDialog, dialog);
		dialog.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_9));
		dialog.addProperty(
				OSLCModel.label,
				RRSNLS.getNLS(CommonMessages.class)
						.OSLC20ServiceDescriptor_12);
		dialog.addProperty(OSLCModel.dialog,
				model.createResource(webAppColCreationURL));
		dialog.addProperty(OSLCModel.hintWidth, webAppColCreationWidthHint);
		dialog.addProperty(OSLCModel.hintHeight, webAppColCreationHeightHint);
		dialog.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementCollectionClass20);
		dialog.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// This is a live key view. Only components registered through addObjectType, or touched by
		// its get-or-create lookup, appear here; addComponentInfo alone adds none.
		Set<String> components = objectTypesForComponent.keySet();
		if (components.size() > 0) {
			// the factories of the smallest component URI get the default usage
			String smallestComponentURI = Collections.min(components);
			// Requirement creation factory
			for (String componentURI : components) {
				// Collections.min compares Strings character by character, not numerically. For
				// example, with components ".../c/2" and ".../c/10", the smallest is ".../c/10"
				// because '1' sorts before '2'. So exactly one requirement factory and one
				// collection factory get default usage.
				boolean isSmallest = componentURI.equals(smallestComponentURI);
				ArrayList<ObjectTypeEntry> objectTypes = objectTypesForComponent
						.get(componentURI);
				Resource factory = model
						.createResource(OSLCModel.CreationFactory);
				service.addProperty(OSLCModel.creationFactory, factory);
				factory.addProperty(
						DCTerms.title,
						model.createTypedLiteral(RRSNLS.getNLS(
								CommonMessages.class)
								.OSLC20ServiceDescriptor_14));
				factory.addProperty(OSLCModel.creation,
						model.createResource(requirementFactoryUrl));
				factory.addProperty(OSLCModel.resourceType,
						OSLCModel.requirementClass20);
				factory.addProperty(OslcConfig.component, model.createResource(componentURI));
				for (ObjectTypeEntry f : objectTypes) {
					// Only formats other than Collection and Module contribute shapes here. The
					// collection loop below takes exactly the complement, so each object type
					// appears in one factory. A component with types of only one kind still gets
					// both factories, one of them without shapes.
					if (!f.format.equals(RRMType.ArtifactFormats.Collection)
							&& !f.format.equals(RRMType.ArtifactFormats.Module)) {
						factory.addProperty(OSLCModel.resourceShape,
								model.createResource(f.rmType));
						// sameAs becomes an extra resourceType beside the requirement class, not a
						// replacement for it.
						if(f.sameAs != null) {
							factory.addProperty(OSLCModel.resourceType, model.createResource(f.sameAs));
						}
					}
				}
				// Every other component's requirement factory is emitted without a usage.
				if (isSmallest) {
					factory.addProperty(OSLCModel.usage,
							OSLCModel.defaultUsage);
				}
			}
			// Requirement collection creation factory
			for (String componentURI : components) {
				// Same iteration over the component keys, now emitting the collection factories.
				boolean isSmallest = componentURI.equals(smallestComponentURI);
				ArrayList<ObjectTypeEntry> objectTypes = objectTypesForComponent
						.get(componentURI);
				Resource factory = model
						.createResource(OSLCModel.CreationFactory);
				service.addProperty(OSLCModel.creationFactory, factory);
				factory.addProperty(
						DCTerms.title,
						model.createTypedLiteral(RRSNLS.getNLS(
								CommonMessages.class)
								.OSLC20ServiceDescriptor_19));
				// Both per-component factories use the same creation URL. They differ only in
				// declared resource type and shapes.
				factory.addProperty(OSLCModel.creation,
						model.createResource(requirementFactoryUrl));
				factory.addProperty(OSLCModel.resourceType,
						OSLCModel.requirementCollectionClass20);
				factory.addProperty(OslcConfig.component, model.createResource(componentURI));
				// Complement of the requirement filter: only Collection and Module formats
				// contribute shapes.
				for (ObjectTypeEntry f : objectTypes) {
					if (f.format.equals(RRMType.ArtifactFormats.Collection)
							|| f.format.equals(RRMType.ArtifactFormats.Module)) {
						factory.addProperty(OSLCModel.resourceShape,
								model.createResource(f.rmType));
						// As in the requirement loop, sameAs adds an extra resourceType.
						if(f.sameAs != null) {
							factory.addProperty(OSLCModel.resourceType, model.createResource(f.sameAs));
						}
					}

				}
				// Only the smallest component's collection factory carries the default usage.
				if (isSmallest) {
					factory.addProperty(OSLCModel.usage,
							OSLCModel.defaultUsage);
				}
			}
		}

		// Adds one picker and one creation dialog of each kind for each named component in
		// componentDetails, attached to the same service.
		addComponentSpecificPickers(service, model);

		// Delivery session creation factory
		Resource factory = model.createResource(OSLCModel.CreationFactory);
		service.addProperty(OSLCModel.creationFactory, factory);
		factory.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_20));
		factory.addProperty(OSLCModel.creation,
				model.createResource(deliverySessionFactoryCreationUrl));
		factory.addProperty(OSLCModel.resourceType,
				RRMDeliverySession.deliverySessionClass);
		// The delivery session factory always has default usage and no component, whatever
		// components are registered.
		factory.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// Type Import session creation factory
		factory = model.createResource(OSLCModel.CreationFactory);
		service.addProperty(OSLCModel.creationFactory, factory);
		factory.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_21));
		factory.addProperty(OSLCModel.creation,
				model.createResource(typeImportSessionFactoryCreationUrl));
		factory.addProperty(OSLCModel.resourceType,
				RRMTypeImportSession.typeImportSessionClass);
		// Like the delivery session factory, this one always has default usage and no component.
		factory.addProperty(OSLCModel.usage, OSLCModel.defaultUsage);

		// Query capability for all artifacts of type Requirement and Collection
		// under the project
		Resource query = model.createResource(OSLCModel.QueryCapability);
		service.addProperty(OSLCModel.queryCapability, query);
		query.addProperty(
				DCTerms.title,
				model.createTypedLiteral(RRSNLS
						.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_10));
		query.addProperty(OSLCModel.queryBase,
				model.createResource(getQueryBase()));
		// One capability covers both kinds, so it declares two resource types.
		query.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementClass20);
		query.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementCollectionClass20);

		// Folder Query capability, derived from the views query base
		String folderQueryCapability;
		try {
			// Derives the folder URL from the query base. Example: "base/rm/views?x=1" is cut at
			// '?' to "base/rm/views", then at the last "/views" to "base/rm", and becomes
			// "base/rm/folders?oslc.where=public_rm:parent=" followed by the encoded project URL.
			// "/views" is looked for only before the '?'.
			folderQueryCapability = getQueryBase();
			folderQueryCapability = folderQueryCapability.substring(0, folderQueryCapability.indexOf("?"));
			folderQueryCapability = folderQueryCapability.substring(0, folderQueryCapability.lastIndexOf("/views"));
			folderQueryCapability = folderQueryCapability + "/folders";
			folderQueryCapability = folderQueryCapability + "?oslc.where=public_rm:parent=" + encodedProjectUrl;
		} catch (Exception ignore) {
			// A missing '?' or "/views" makes substring receive -1 and throw, and a null query
			// base throws on indexOf. Any such exception leaves this null, and the folder
			// capability is then omitted.
			folderQueryCapability = null;
		}
		// Without a derivable folder URL, no folder query capability is added at all.
		if (folderQueryCapability != null) {
			query = model.createResource(OSLCModel.QueryCapability);
			service.addProperty(OSLCModel.queryCapability, query);
			query.addProperty(DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class).OSLC20ServiceDescriptor_15));
			query.addProperty(OSLCModel.queryBase,
					model.createResource(folderQueryCapability));
			query.addProperty(OSLCModel.resourceType,
					OSLCModel.folderClass);
		}

		// Filter for requirements changed since a given time
		Resource filter = model.createResource(CALMModel.Filter);
		service.addProperty(CALMModel.filter, filter);
		// The title here is a plain string literal, while most titles in this model are typed
		// literals.
		filter.addProperty(DCTerms.title, RRSNLS.getNLS(CommonMessages.class)
				.OSLC20ServiceDescriptor_18);
		filter.addProperty(OSLCModel.usage,
				CALMModel.requirementsChangedSince);
		filter.addProperty(OSLCModel.resourceType,
				OSLCModel.requirementClass20);
		filter.addProperty(CALMModel.filterBase,
				model.createResource(this.requirementsChangedSinceFilterUrl));

		// Allow extensions to add non-OSLC related content
		addNonOSLCContent(service);

		// ReqIF creation factories and query capabilities per component
		Map<String, ReqIFFactories> componentDetails = getComponentReqIfFactoriesMap();

		// The local map shadows the componentDetails field. Its keys come from
		// getComponentReqIfFactoriesMap, not from the ReqIF or query maps, and its values are not
		// read. Entries registered for a component missing from that map are never emitted.
		for (String component : componentDetails.keySet()) {
			addReqIFServiceContent(provider, model, component);
		}

		return model;
	}

	/**
	 * Emits five kinds of dialogs per component in componentDetails, one loop per kind, so all
	 * dialogs of one kind are added before the next. Each copies the title, label, size hints and
	 * resource type of its base counterpart and adds the component URI and name. None of them get
	 * a usage.
	 */
	private void addComponentSpecificPickers(Resource service, Model model) {
		// Created once and reused by all five loops for the component name literal.
		final Property rmComponentName = model
				.createProperty(XmlNamespaces.RRS30.getURL(), "componentName");

		Resource dialog;
		for (Map.Entry<String, String> componentEntry : componentDetails.entrySet()) {

			final String componentName = componentEntry.getValue();
			// A null name skips every dialog for that component, because all five loops apply this
			// same check.
			if (componentName == null) {
				continue;
			}

			dialog = model.createResource(OSLCModel.Dialog);
			service.addProperty(OSLCModel.selectionDialog, dialog);

			dialog.addProperty(
					DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_3));
			dialog.addProperty(
					OSLCModel.label,
					RRSNLS.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_11);
			// Example URL: for component "a b/c" the dialog URL is the picker URL plus
			// "&componentURI=a+b%2Fc", since URLEncoder turns a space into '+' and '/' into "%2F".
			dialog.addProperty(
					OSLCModel.dialog,
					model.createResource((webAppReqPickerUrl + componentParam + tryToEncodeString(componentEntry.getKey()))));
			dialog.addProperty(OSLCModel.hintWidth, webAppReqPickerWidthHint);
			dialog.addProperty(OSLCModel.hintHeight, webAppReqPickerHeightHint);
			dialog.addProperty(OSLCModel.resourceType,
					OSLCModel.requirementClass20);
			// Passing a String makes the component a plain literal here, whereas factories attach
			// it as a resource.
			dialog.addProperty(OslcConfig.component, componentEntry.getKey());
			dialog.addProperty(rmComponentName, model.createTypedLiteral(componentEntry.getValue()));
		}

		// Second pass: collection pickers, with the same null-name skip and URL construction.
		for (Map.Entry<String, String> componentEntry : componentDetails.entrySet()) {

			final String componentName = componentEntry.getValue();
			if (componentName == null) {
				continue;
			}

			dialog = model.createResource(OSLCModel.Dialog);
			service.addProperty(OSLCModel.selectionDialog, dialog);

			dialog.addProperty(
					DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_5));
			dialog.addProperty(
					OSLCModel.label,
					RRSNLS.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_12);
			dialog.addProperty(
					OSLCModel.dialog,
					model.createResource((webAppCollectionPickerUrl + componentParam + tryToEncodeString(componentEntry.getKey()))));
			dialog.addProperty(OSLCModel.hintWidth,
					webAppCollectionPickerWidthHint);
			dialog.addProperty(OSLCModel.hintHeight,
					webAppCollectionPickerHeightHint);
			dialog.addProperty(OSLCModel.resourceType,
					OSLCModel.requirementCollectionClass20);
			dialog.addProperty(OslcConfig.component, componentEntry.getKey());
			dialog.addProperty(rmComponentName, model.createTypedLiteral(componentEntry.getValue()));
		}

		// Third pass: the generic picker per component.
		for (Map.Entry<String, String> componentEntry : componentDetails.entrySet()) {

			final String componentName = componentEntry.getValue();
			if (componentName == null) {
				continue;
			}

			dialog = model.createResource(OSLCModel.Dialog);
			service.addProperty(OSLCModel.selectionDialog, dialog);
			dialog.addProperty(
					DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_22));
			dialog.addProperty(
					OSLCModel.label,
					RRSNLS.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_11);
			dialog.addProperty(
					OSLCModel.dialog,
					model.createResource((webAppGenericPickerUrl + componentParam + tryToEncodeString(componentEntry.getKey()))));
			dialog.addProperty(OSLCModel.hintWidth, webAppGenericPickerWidthHint);
			dialog.addProperty(OSLCModel.hintHeight, webAppGenericPickerHeightHint);
			// This per-component generic picker declares only the requirement class as its
			// resource type.
			dialog.addProperty(OSLCModel.resourceType,
					OSLCModel.requirementClass20);
			dialog.addProperty(OslcConfig.component, componentEntry.getKey());
			dialog.addProperty(rmComponentName, model.createTypedLiteral(componentEntry.getValue()));
		}

		// Fourth pass: requirement creation dialogs, attached as creationDialog rather than
		// selectionDialog.
		for (Map.Entry<String, String> componentEntry : componentDetails.entrySet()) {

			final String componentName = componentEntry.getValue();
			if (componentName == null) {
				continue;
			}

			dialog = model.createResource(OSLCModel.Dialog);
			service.addProperty(OSLCModel.creationDialog, dialog);
			dialog.addProperty(
					DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_7));
			dialog.addProperty(
					OSLCModel.label,
					RRSNLS.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_11);
			dialog.addProperty(
					OSLCModel.dialog,
					model.createResource((webAppReqCreationUrl + componentParam + tryToEncodeString(componentEntry.getKey()))));
			dialog.addProperty(OSLCModel.hintWidth,
					webAppReqCreationWidthHint);
			dialog.addProperty(OSLCModel.hintHeight,
					webAppReqCreationHeightHint);
			dialog.addProperty(OSLCModel.resourceType,
					OSLCModel.requirementClass20);
			dialog.addProperty(OslcConfig.component, componentEntry.getKey());
			dialog.addProperty(rmComponentName, model.createTypedLiteral(componentEntry.getValue()));
		}

		// Fifth pass: collection creation dialogs, also attached as creationDialog.
		for (Map.Entry<String, String> componentEntry : componentDetails.entrySet()) {

			final String componentName = componentEntry.getValue();
			if (componentName == null) {
				continue;
			}

			dialog = model.createResource(OSLCModel.Dialog);
			service.addProperty(OSLCModel.creationDialog, dialog);
			dialog.addProperty(
					DCTerms.title,
					model.createTypedLiteral(RRSNLS
							.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_9));
			dialog.addProperty(
					OSLCModel.label,
					RRSNLS.getNLS(CommonMessages.class)
							.OSLC20ServiceDescriptor_12);
			dialog.addProperty(
					OSLCModel.dialog,
					model.createResource((webAppColCreationURL + componentParam + tryToEncodeString(componentEntry.getKey()))));
			dialog.addProperty(OSLCModel.hintWidth,
					webAppColCreationWidthHint);
			dialog.addProperty(OSLCModel.hintHeight,
					webAppColCreationHeightHint);
			dialog.addProperty(OSLCModel.resourceType,
					OSLCModel.requirementCollectionClass20);
			dialog.addProperty(OslcConfig.component, componentEntry.getKey());
			dialog.addProperty(rmComponentName, model.createTypedLiteral(componentEntry.getValue()));
		}

	}

	/**
	 * Form-encodes the value with the charset named by CharSet.Utf8. If that charset is reported
	 * unsupported, it returns the input unchanged, so the URL then holds the raw component URI.
	 */
	private String tryToEncodeString(String toEncode){
		String encodedString = toEncode; 
		try {
			encodedString = URLEncoder.encode(encodedString, CharSet.Utf8
					.getJavaNioCanonicalForm());

		} catch (UnsupportedEncodingException e) {
			// keep the unencoded value
		}
		
		return encodedString;
	}
	
	/**
	 * An inner, non-static class, so each entry holds a reference to its descriptor. All fields
	 * are final and set only by the constructor. getRdf reads only format, rmType and sameAs.
	 */
	protected class ObjectTypeEntry {

		final String componentURI;
		final String title;
		final String factoryURL;
		final String rmType;
		final RRMType.ArtifactFormats format;
		final String sameAs;

		ObjectTypeEntry(String componentURI, String title, String factoryURL,
						String rmType, RRMType.ArtifactFormats format, String sameAs) {
			this.componentURI = componentURI;
			this.title = title;
			this.factoryURL = factoryURL;
			this.rmType = rmType;
			this.format = format;
			this.sameAs = sameAs;
		}
	}

	/**
	 * Immutable record of one ReqIF creation factory. It defines no equals or hashCode, so set
	 * membership compares by identity.
	 */
	protected class ReqIFCreationFactoryTypeEntry {
		final String title;
		final String creationFactoryURL;
		final String resourceTypeURL;
		final String componentURI;

		ReqIFCreationFactoryTypeEntry(String title, String creationFactoryURL,
				String resourceTypeURL, String componentURI) {
			this.title = title;
			this.creationFactoryURL = creationFactoryURL;
			this.resourceTypeURL = resourceTypeURL;
			this.componentURI = componentURI;
		}
	}
	
	/**
	 * Immutable record of one extra query capability. Like the ReqIF entry, it compares by
	 * identity inside its set.
	 */
	protected class AdditionalQueryCapabilitiesTypeEntry {
		final String title;
		final String queryCapabilityURL;
		final String resourceTypeURL;
		final String componentURI;

		AdditionalQueryCapabilitiesTypeEntry(String title, String queryCapabilityURL,
				String resourceTypeURL, String componentURI) {
			this.title = title;
			this.queryCapabilityURL = queryCapabilityURL;
			this.resourceTypeURL = resourceTypeURL;
			this.componentURI = componentURI;
		}
	}
}

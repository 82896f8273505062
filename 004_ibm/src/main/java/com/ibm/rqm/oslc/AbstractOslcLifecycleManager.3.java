package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.configmanagement.util.ConfigUtil;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.service.internal.integration.handler.util.CustomAttributeUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings({"nls"})
public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {
	protected final OslcNamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();

	// Builds the set of prefixed property names for the project area's non-archived custom
	// attributes in this resource's scope, each formed from the shape's namespace prefix and the
	// attribute UUID. The set is empty when the resource type has no scope or no attributes exist.
	protected Set<String> getCustomAttrPropsSet(IOslcServiceUri uri, Model model) throws OslcLifecycleOperationException {
		Set<String> propsSet = new HashSet<String>();
		ItemScope scope = getItemScope();
		if (scope != null) {
			ICustomAttributeRestService.ParamsGetCustomAttributes getParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			getParams.processAreaUUID = projectAreaHandle.getItemId();
			getParams.scope = scope.getName();
			getParams.includeArchived = false;
			ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
			try {
				ICustomAttribute[] attributes = attrRestSvc.getCustomAttributes(getParams);
				// The namespace prefix is only looked up when there is at least one attribute to
				// name.
				if (attributes.length > 0) {
					String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
					for (ICustomAttribute attribute : attributes) {
						propsSet.add(CustomAttributeUtil.getCustomAttributePropertyIdentifier(customAttributeNSPrefix, attribute.getItemId().getUuidValue()));
					}
				} else {
					return propsSet;
				}
			} catch (TeamRepositoryException e) {
				// The message includes the item type name and project area UUID so the failing
				// lookup can be identified from the error alone.
				String msg = Messages.getClientString("LifecycleManagerCustomAttributesGetError", new Object[]{uri.getItemType().getName(), projectAreaHandle.getItemId().getUuidValue()});
				throw new OslcLifecycleOperationException(msg, e);
			}
		}
		return propsSet;
	}

	protected ItemScope getItemScope() {
		String resourceName = UriUtils.getResourceName(getResourceType());
		if ("TestPlan".equals(resourceName)) {
			return ItemScope.TEST_PLAN_LITERAL;
		} else if ("TestCase".equals(resourceName)) {
			return ItemScope.TEST_CASE_LITERAL;
		} else if ("TestScript".equals(resourceName)) {
			return ItemScope.TEST_SCRIPT_LITERAL;
		} else if ("TestScriptStep".equals(resourceName) || "TestScriptStepResult".equals(resourceName)) {
			// TestScriptStepResult shares the MANUAL_STEP scope with TestScriptStep
			return ItemScope.MANUAL_STEP_LITERAL;
		} else if ("TestSuite".equals(resourceName)) {
			return ItemScope.TEST_SUITE_LITERAL;
		} else if ("TestExecutionRecord".equals(resourceName) || "AutomationPlan".equals(resourceName)) {
			return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
		} else if ("TestSuiteExecutionRecord".equals(resourceName)) {
			return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
		} else if ("TestResult".equals(resourceName) || "AutomationResult".equals(resourceName)) {
			return ItemScope.TESTCASE_RESULT_LITERAL;
		} else if ("TestSuiteResult".equals(resourceName)) {
			return ItemScope.TESTSUITE_RESULT_LITERAL;
		}

		// Any other resource name has no custom attribute scope; callers such as
		// getCustomAttrPropsSet then return an empty set.
		return null;
	}

	protected ITestcaseExecutionRecord getTestExecutionRecord(IOslcServiceUri uri) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
		ITestcaseExecutionRecord ter = null;
		try {
			// Without a state id the current item is fetched; with one, that specific historical
			// state is fetched instead.
			if (uri.getStateId() == null) {
				ter = (ITestcaseExecutionRecord) repositoryItemService.fetchItem(terHandle, IRepositoryItemService.COMPLETE);
			} else {
				ter = (ITestcaseExecutionRecord) repositoryItemService.fetchState(terHandle, IRepositoryItemService.COMPLETE);
			}
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		// A missing record is reported as not found rather than returned as null, so callers never
		// have to null-check the result.
		if (ter == null) {
			throw new ItemNotFoundException("TestExecutionRecord not found with id " + uri.getItemId());
		}
		// Archived records are refused unless they were cloned for a snapshot, so snapshot copies
		// stay readable even though they carry the archived flag.
		if (ter.isArchived() && !ter.isClonedForSnapshot()) {
			throw new ItemArchivedDeletedException("TestExecutionRecord is archived and cannot be retrieved from this request type.");
		}
		return ter;
	}

	protected boolean checkProperty(Model m, Property p, Set<String> customAttrPropsSet) {
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		// The mapper's preferred prefix wins over the model's own prefix, so a property is checked
		// under the mapper's prefix even when the incoming document declared a different one. If
		// neither source knows the namespace, the name is built with the text "null" as its prefix
		// and will not match a supported property.
		String prefix = prefixMapper.getPreferredPrefix(namespace, namespace, true);
		if (prefix == null)
			prefix = m.getNsURIPrefix(namespace);
		StringBuilder fullPropName = new StringBuilder();
		fullPropName.append(prefix);
		fullPropName.append(":");
		fullPropName.append(name);

		// Properties in the RDF namespace (such as rdf:type) are always accepted; any other
		// property must be either a supported prefixed name or one of the custom attribute
		// identifiers, otherwise it is logged and rejected.
		if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace) && !isSupportedProperty(fullPropName.toString()) && !customAttrPropsSet.contains(fullPropName.toString())) {
			getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{fullPropName.toString()}));
			return false;
		}
		return true;
	}

	protected void addLinkLabel(Statement linkStatement, String label, Model model) {
		// Blank or whitespace-only labels add nothing. A non-blank label is HTML-unescaped and
		// attached as dcterms:title on a reified copy of the link statement, so the title
		// describes the link rather than the linked resource.
		if (label != null && label.trim().length() >= 1) {
			Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
			ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
			reifiedStatement.addProperty(titleProperty, model.createTypedLiteral(StringEscapeUtils.unescapeHtml4(label)));
		}
	}

	// Reads the resource and returns the URIs of every object of the named qm property on it, in
	// the model's listing order; the array is empty when there are none.
	@SuppressWarnings("unchecked")
	protected String[] getCRLinks(IOslcServiceUri uri, String linkProperty) throws OslcLifecycleOperationException, TeamRepositoryException {
		Resource resource = (Resource) read(uri, false);
		Model model = resource.getModel();
		Property p = model.createProperty("http://open-services.net/ns/qm#", linkProperty);
		List<Statement> crStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		String[] wiRefs = new String[crStatements.size()];
		if (crStatements.size() > 0) {
			for (int i = 0; i < crStatements.size(); i++) {
				Statement stmt = crStatements.get(i);
				// getResource assumes each object is a resource; a literal value here would fail
				// instead of being skipped.
				wiRefs[i] = stmt.getResource().getURI();
			}
		}
		return wiRefs;
	}

	// Removes the given change request links through the CM integration service, then records one
	// audit event per removed URI. An empty array does nothing and makes no service calls.
	protected void deleteCmIntegrationCRLinks(IItemHandle itemHandle, String linkType, String linkProperty, String[] wiRefs) throws OslcLifecycleOperationException, TeamRepositoryException {
		if (wiRefs.length > 0) {
			ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
			IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			String itemUUID = itemHandle.getItemId().getUuidValue();
			ICmIntegrationRestService.ParamsPostDeleteLink deleteParms = new ICmIntegrationRestService.ParamsPostDeleteLink();
			deleteParms.itemIdOrURI = itemUUID;
			deleteParms.linkType = linkType;
			deleteParms.defectURIArray = wiRefs;
			try {
				// All links are deleted in one call before any audit event is written, so a failed
				// delete leaves no audit entries behind. A failure while writing audit events
				// after a successful delete is also reported as a lifecycle failure.
				cmIntSvc.postDeleteLink(deleteParms);
				for (String uri : wiRefs) {
					String eventS = Messages.getServerString("LifecycleManagerClearedLink", new Object[]{linkType, uri});
					auditSvc.createEvent(itemHandle, eventS);
				}
			} catch (Exception e) {
				getLog().debug("failed to delete " + linkProperty + " change request link");
				getLog().debug(itemHandle.getItemType().getName() + " UUID: " + itemUUID);
				for (String wiRef : wiRefs) {
					getLog().debug(linkProperty + " URI: " + wiRef);
				}

				throw new OslcLifecycleOperationException(e);
			}
		}
	}

	// A resource shape includes titles and descriptions for all locales; a creation shape omits
	// them.
	public Model getResourceShape(IOslcServiceUri resourceShapeUri) {
		return getResourceShape(resourceShapeUri, true);
	}

	public Model getCreationShape(IOslcServiceUri creationShapeUri) {
		return getResourceShape(creationShapeUri, false);
	}

	protected String createComponentResourceShapeUri() {
		return ConfigUtil.getInstanceShapePath(getPublicRepositoryURL(), "com.ibm.team.vvc.Component");
	}

	protected String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
		return getOslcService().createResourceShapeUri(projectAreaHandle, itemType);
	}

	protected String createResourceShapeUri(IOslcServiceUri uri) {
		return createResourceShapeUri(uri.getProjectAreaHandle(), uri.getItemType());
	}

	protected String createCustomAttributeResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType, String attributeId) {
		// The attribute shape URI is the item type's shape URI with the attribute id as fragment.
		// For example, shape ".../shape/testcase" and attribute "a1" give ".../shape/testcase#a1".
		return new StringBuilder(String.valueOf(createResourceShapeUri(projectAreaHandle, itemType))).append("#").append(attributeId).toString();
	}

	// Builds the top-level shape resource in a fresh default model. The unlocalized title and
	// description are added first, followed by one language-tagged literal per locale when
	// requested. Locale entries marked as missing are skipped.
	protected Resource createResourceShapeResource(IOslcServiceUri resourceShapeRequestUri, boolean includeMultiLanguage) {
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		Model model = RdfUtils.getDefaultModel();
		Resource resourceShapeResource = model.createResource(resourceShapeRequestUri.toString());

		resourceShapeResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		String resourceType = getResourceType();
		if (resourceType != null) {
			resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), model.createResource(resourceType));
		}

		// When the resource type is null, no describes triple is written, but the title and
		// description lookups still run with the null type's resource name.
		String title = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, "title");
		if (!Messages.isMissingResourceValue(title)) {
			resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}

		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "title", new Object[0]);
			for (Locale locale : localizedTitles.keySet()) {
				String localedTitle = localizedTitles.get(locale);
				if (!Messages.isMissingResourceValue(localedTitle)) {
					resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(localedTitle, locale.toLanguageTag()));
				}
			}
		}

		String description = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description");
		if (!Messages.isMissingResourceValue(description)) {
			resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedDescriptions = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description", new Object[0]);
			for (Locale locale : localizedDescriptions.keySet()) {
				String localedDescription = localizedDescriptions.get(locale);
				if (!Messages.isMissingResourceValue(localedDescription)) {
					resourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), model.createLiteral(localedDescription, locale.toLanguageTag()));
				}
			}
		}

		// The service provider link is optional; if it cannot be derived, the shape is still
		// returned without it.
		try {
			resourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "serviceProvider"), model.createResource(getOslcService().getServiceProviderUri(resourceShapeRequestUri).toString()));
		} catch (Exception e) {
			// Soft Error don't write service provider if we cannot derive it.
		}

		// The access context is also optional. A failure here only appears in the debug log and
		// never stops the shape from being built.
		try {
			addProjectAccessContextToResource(resourceShapeRequestUri, resourceShapeResource, processService);
		} catch (Exception e) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Failed to  add acc:accessContext " + e.getMessage(), e);
			}
		}

		return resourceShapeResource;
	}

	// Like createResourceShapeResource, but adds to a caller-supplied model and leaves out the
	// service provider and access context.
	protected Resource createLocalResourceShapeResource(String resourceShapeRequestUri, Model model, String resourceType, boolean includeMultiLanguage) {
		Resource localResourceShapeResource = model.createResource(resourceShapeRequestUri);
		localResourceShapeResource.addProperty(RDF.type, model.createResource("http://open-services.net/ns/core#ResourceShape"));
		if (resourceType != null) {
			localResourceShapeResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "describes"), model.createResource(resourceType));
		}

		String resourceName = UriUtils.getResourceName(resourceType);
		String title = Messages.getClientString("ResourceShape", resourceName, null, "title");
		if (!Messages.isMissingResourceValue(title)) {
			localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), title);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedTitles = Messages.getStringForAllLocales("ResourceShape", resourceName, null, null, "title", new Object[0]);
			for (Locale locale : localizedTitles.keySet()) {
				String localedTitle = localizedTitles.get(locale);
				if (!Messages.isMissingResourceValue(localedTitle)) {
					localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), model.createLiteral(localedTitle, locale.toLanguageTag()));
				}
			}
		}

		// The description lookup uses the four-argument form, while createResourceShapeResource
		// uses the five-argument form with an extra null.
		String description = Messages.getClientString("ResourceShape", UriUtils.getResourceName(resourceType), null, "description");
		if (!Messages.isMissingResourceValue(description)) {
			localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), description);
		}
		if (includeMultiLanguage) {
			HashMap<Locale, String> localizedDescriptions = Messages.getStringForAllLocales("ResourceShape", UriUtils.getResourceName(resourceType), null, null, "description", new Object[0]);
			for (Locale locale : localizedDescriptions.keySet()) {
				String localedDescription = localizedDescriptions.get(locale);
				if (!Messages.isMissingResourceValue(localedDescription)) {
					localResourceShapeResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), model.createLiteral(localedDescription, locale.toLanguageTag()));
				}
			}
		}

		return localResourceShapeResource;
	}

	// This chain of overloads fills the omitted arguments with defaults (null representation,
	// range, value shape, default value, allowed values and names; not hidden) and delegates to
	// the fullest form.
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri) {
		// Default representation to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri) {
		// Default range to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri) {
		// Default as visible
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, false);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden) {
		// Default value shape to null
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, String localResourceName) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (Object) null, (Object[]) null,
				localResourceName);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, String localResourceName, String resourceName) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, (Object) null, (Object[]) null,
				localResourceName, resourceName, (String) null);
	}

	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String occursUri, boolean isReadOnly, String valueTypeUri, String representationUri,
			String rangeUri, boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, defaultValue, allowedValues,
				(String) null);
	}

	// In this overload the predefined title comes right after prefixedName but is passed last to
	// the full form, with the local and resource names left null.
	protected void createResourceShapeProperty(boolean includeMultiLanguage, Resource resourceShapeResource, String prefixedName, String predefinedTitle, String occursUri, boolean isReadOnly, String valueTypeUri,
			String representationUri, String rangeUri, boolean isHidden, String valueShapeUri, Object defaultValue, Object[] allowedValues) {
		this.createResourceShapeProperty(includeMultiLanguage, resourceShapeResource, prefixedName, occursUri, isReadOnly, valueTypeUri, representationUri, rangeUri, isHidden, valueShapeUri, defaultValue, allowedValues,
				(String) null, (String) null, predefinedTitle);
	}

}

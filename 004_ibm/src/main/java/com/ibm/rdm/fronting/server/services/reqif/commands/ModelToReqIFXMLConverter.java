package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.reqif.classes.AttributeDefinitionAlias;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.NamedAttributeDefinitions;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIFExportMappingContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewResult;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewScope;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.linkfixup.ArtifactModelExportFixer;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.LogFactory;

/**
 * Converts the RM model (modules, their bindings and artifacts) into ReqIF XML.
 */
public class ModelToReqIFXMLConverter {

	public final static String XHTML_STRING_DUMMY_TYPE_NAME = "XHTMLString";

	public static final String REQ_IF_CHAPTER_NAME = "ReqIF.ChapterName"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_CREATED_BY = "ReqIF.ForeignCreatedBy"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_CREATED_ON = "ReqIF.ForeignCreatedOn"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_MODIFIED_BY = "ReqIF.ForeignModifiedBy"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_MODIFIED_ON = "ReqIF.ForeignModifiedOn"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_ID = "ReqIF.ForeignID"; //$NON-NLS-1$
	public static final String FOREIGN_CREATED_BY = "ForeignCreatedBy";
	public static final String FOREIGN_CREATED_ON = "ForeignCreatedOn";
	public static final String FOREIGN_MODIFIED_BY = "ForeignModifiedBy";
	public static final String FOREIGN_MODIFIED_ON = "ForeignModifiedOn";
	public static final String FOREIGN_ID = "ForeignID";

	private enum ArtifactType {
		ARTIFACT, MODULE, LINK
	}

	public static String[] REQIF_EXPORT_XHTML_ELEMENT_LIST = { "p", "table", "li", "div" };

	protected final static String[] REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST = { "id"}; //$NON-NLS-1$ 

	// any attributes listed here will be removed from all XHTML text attributes element
	protected final static String[] REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST = { "dir" }; //$NON-NLS-1$ 

	public static final Map<String, String> commonAttDefSameAsExportMap = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder().put(DCTerms.description.getURI(), "ReqIF.Description")
            .put(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI(), "ReqIF.Text")
            .put(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI, REQ_IF_CHAPTER_NAME)
            .put(DCTerms.title.getURI(), "ReqIF.Name")
            .put(DCTerms.creator.getURI(), REQ_IF_FOREIGN_CREATED_BY)
            .put(DCTerms.contributor.getURI(), REQ_IF_FOREIGN_MODIFIED_BY)
            .put(DCTerms.created.getURI(), REQ_IF_FOREIGN_CREATED_ON)
            .put(DCTerms.modified.getURI(), REQ_IF_FOREIGN_MODIFIED_ON)
            .put(DCTerms.identifier.getURI(), REQ_IF_FOREIGN_ID)
            .build());
	
	public static final Map<String, String> commonForeignAttributeNamesMap = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder()
			.put(REQ_IF_FOREIGN_CREATED_BY, FOREIGN_CREATED_BY)
			.put(REQ_IF_FOREIGN_MODIFIED_BY, FOREIGN_MODIFIED_BY)
			.put(REQ_IF_FOREIGN_CREATED_ON, FOREIGN_CREATED_ON)
			.put(REQ_IF_FOREIGN_MODIFIED_ON, FOREIGN_MODIFIED_ON)
			.put(REQ_IF_FOREIGN_ID, FOREIGN_ID)
			.build());
	
	public static final String MIGRATION_CREATED_BY = "Migration.CreatedBy";
	public static final String MIGRATION_CREATED_ON = "Migration.CreatedOn";
	public static final String MIGRATION_MODIFIED_BY = "Migration.ModifiedBy";
	public static final String MIGRATION_MODIFIED_ON = "Migration.ModifiedOn";
	public static final String MIGRATION_OBJECT_IDENTIFIER = "Migration.Object Identifier";
	public static final String MIGRATION_DOORS_URI = "Migration.DOORS URI";
	public static final List<String> commonMigrationNamesMap =
			new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
	{
		add(MIGRATION_CREATED_BY);
		add(MIGRATION_CREATED_ON);
		add(MIGRATION_MODIFIED_BY);
		add(MIGRATION_MODIFIED_ON);
		add(MIGRATION_OBJECT_IDENTIFIER);
		add(MIGRATION_DOORS_URI);
		add(REQ_IF_CHAPTER_NAME);
	}};

	public static final Map<String, String> commonForeignAttributeShortNamesMap = ReqIfImportUtilities.reverseMap(commonForeignAttributeNamesMap);

	public static final Map<String, String> viewFilterMandatoryAttributeSameAsMap = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder()
			.put(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat", "Artifact Format")
			.build());

	public static final List<String> commonForeignUserAttributes = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add(REQ_IF_FOREIGN_CREATED_BY);
			add(REQ_IF_FOREIGN_MODIFIED_BY);
			add(FOREIGN_CREATED_BY);
			add(FOREIGN_MODIFIED_BY);
		}};

	/**
	 * Values become keys. When two keys share a value, only one of them survives, and which one
	 * depends on HashMap iteration order.
	 */
	private Map<String, String> reverseMap(Map<String, String> inMap) {
		Map<String, String> outMap = new HashMap<String, String>();
		for (String k : inMap.keySet()) {
			String v = inMap.get(k);
			outMap.put(v, k);
		}
		return outMap;
	}

	public static final Map<String, String> commonAttDefForViewsExport = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder().put(RRMType.ofType.getURI(), "rm-reqif.ArtifactType")
			.put(RRMAggregate.reuseCount.getURI(), "rm-reqif.ReuseCount").build());
	public static final String RM_PREFIX = "rm:";

	public static final String DEFAULT_TIMESTAMP = "1970-01-01T00:00:00.000Z";

	private static final HashSet<String> dataTypeIgnoreCases = new HashSet<String>();

	private final IAlternateIDExportMapping idMappingForExport;

	private final List<String> importWarnings;
	private final String projectUri;
	private final InternalHttpExecutionContext httpContext; 
	private final IProjectTypeSystem projectTypeSystem;

	private final HashSet<String> referencedAttributeTypes  = new HashSet<String>();
	private final List<String> allAliasesList = new ArrayList<String>();
	private final List<AttributeDefinitionAlias> attributeDefinitionAliasingList = new ArrayList<AttributeDefinitionAlias>();
	private final HashMap<String, String> sharedAttributesMap = new HashMap<String, String>();
	private final HashMap<String, String> workFlowTypeofMap = new HashMap<String, String>();
	private final HashMap<String, String> dataTypeMap = new HashMap<String, String>();

	private final HashMap<String, WrappedResource> wrappedResourceMap;
	private final HashMap<String, String> wrapperResourceToWrappedIDMap;

	private final Map<String, String> externalSameAsMap;

	private final String descriptionAttDef;
	private final String primaryTextAttDef;
	private final String titleAttDef;

	private final RDMStatus globalStatus;
	
	private ReqIfModuleViewResult moduleViewResult;
	private ReqIfModuleViewContext moduleViewContext;
	private final List<Artifact> diagramArtifacts = new ArrayList<Artifact>();
	private List<String> nonEditableAttributes;
	private Boolean ddcModulePresent = false;
	private String modulePrimaryTextAttrDefUri = null;
	private final ReqIFExportMappingContext exportMappingContext;
	
	public ModelToReqIFXMLConverter(String projectUri, InternalHttpExecutionContext httpContext, 
			IAlternateIDExportMapping idMappingForExport,
			List<String> importWarnings,
			HashMap<String, WrappedResource> wrappedResourceMap,
			HashMap<String, String> linkedArtifactsToWrappedResources,
			NamedAttributeDefinitions namedAttributeDefinitions,
			RDMStatus globalStatus,
			List<String>nonEditableAttributes,
			ReqIFExportMappingContext exportMappingContext){
		this.projectUri = projectUri; 
		this.httpContext = httpContext;
		this.idMappingForExport = idMappingForExport;
		this.importWarnings = importWarnings;
		this.wrappedResourceMap = wrappedResourceMap;
		this.wrapperResourceToWrappedIDMap = linkedArtifactsToWrappedResources;
		this.primaryTextAttDef = namedAttributeDefinitions.primaryTextAttDef;
		this.titleAttDef = namedAttributeDefinitions.titleAttDef;
		this.descriptionAttDef = namedAttributeDefinitions.descriptionAttDef;
		this.globalStatus = globalStatus;
		this.projectTypeSystem = ((IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class)).getProjectTypesystem(projectUri, httpContext.getConfiguration());

		// we want the values from this map
		externalSameAsMap = reverseMap(ReqIfImportConstantMaps.externalSameAsMap);
		this.nonEditableAttributes = nonEditableAttributes;
		this.exportMappingContext = exportMappingContext;
	}
	private static final String DC_CONTRIBUTOR = DCTerms.getURI() + DC.contributor.getLocalName();
	private static final String DC_CREATOR = DCTerms.getURI() + DC.creator.getLocalName();

	private static final int REQIF_MAX_STRING_LENGTH_DEFAULT =1000;

	private static Set<String> WELL_KNOWN_JFS_INDEX_PROPERTIES_TO_OMIT = new HashSet<String>();
	
	static {
		WELL_KNOWN_JFS_INDEX_PROPERTIES_TO_OMIT.add(DC_CONTRIBUTOR);
		WELL_KNOWN_JFS_INDEX_PROPERTIES_TO_OMIT.add(DC_CREATOR);		
	}
	
	/**
	 * Tells whether the attribute is to be left out: true when its definition cannot be read, or when its title
	 * without the last word is a foreign or migration attribute name.
	 */
	private boolean isAttributeToOmit(String attributeUrl, IProjectTypeSystem typeSystem) throws Exception {
		AttributeDefinition attrDefResource = null;

		try {
			attrDefResource = typeSystem.getAttributeDefinition(attributeUrl);
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error("Error", e);
			return true;
		}
		boolean isAttributeToOmit = false;

		attrDefResource.getSameAs();
			
		if (!isAttributeToOmit ) {
			String titleVal = attrDefResource.getTitle();
			if (titleVal != null) {
				// drop the last word of the title
				int lastIndexOf = titleVal.lastIndexOf(' ');
				if (lastIndexOf > -1) {
					titleVal = titleVal.substring(0, lastIndexOf);
				}
				if (commonForeignAttributeShortNamesMap.containsKey(titleVal) || commonMigrationNamesMap.contains(titleVal)) {
					isAttributeToOmit = true;
				}
			}
		}
		return isAttributeToOmit;
	}
	
	/**
	 * Writes one SPECIFICATION element for the module, then its CHILDREN hierarchy. Returns the
	 * name found during attribute processing, or moduleName (possibly null) when none was found.
	 * The order matters: the fixer runs on the module before its attributes are written, and when
	 * a view applies, the binding tree is swapped for the view tree before the children are
	 * written.
	 */
	public String convertModuleToSpecification(Module module, Binding binding, String lastModified,
			String titleAttDef, String moduleName, XMLWriter xmlWriter, XMLWriter extendedMetadataWriter, Set<String> artifactsContainedInModule,
			List<String>enumTypes, String primaryTextAttDefUri, String dcTermsIdentifierAttrDef, ReqIfModuleViewContext viewContext, Set<String> ddcByAttributeModules) throws Exception {
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		if (module.getAttrValList() != null) {
			Iterator<Attribute> iter = module.getAttrValList().iterator();
			while (iter.hasNext())
				attributeList.add(iter.next());
		}
		String moduleUri = module.getUrl();
		
		Attribute attrDCtermsID = module.getAttributeIfExists(dcTermsIdentifierAttrDef);
		UID uuid = null;
		if (attrDCtermsID != null) {
			// The identifier attribute value must be a decimal integer string, or the BigInteger
			// constructor throws NumberFormatException and the whole conversion fails.
			uuid = new UID(new BigInteger(attrDCtermsID.getAttrValue()));
		}

		// The same module URI always maps to the same export ID, so references to it stay
		// consistent across the document.
		String identifier = this.idMappingForExport.getIDAndSetIfNotExist(moduleUri, null, uuid);

		String ofType = null;
		List<String> ofTypeList = module.getOfTypeList();
		// Only the first type is used when a module has several.
		if (!ofTypeList.isEmpty())
			ofType = ofTypeList.get(0);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
		// The timestamp is looked up only when the caller passes none. DEFAULT_TIMESTAMP is the
		// last fallback, so LAST-CHANGE is always present.
		if (lastModified == null) {
			lastModified = getLastModifiedTimestamp(moduleUri);
		}
		if (lastModified != null) {
			params.put("LAST-CHANGE", lastModified);
		} else {
			params.put("LAST-CHANGE", DEFAULT_TIMESTAMP);
		}
		if (moduleName != null) {
			params.put("LONG-NAME", moduleName);
		} else {
			Attribute attribute = module.getAttribute(titleAttDef);
			// An empty title leaves LONG-NAME unset instead of writing an empty value.
			if (attribute != null && attribute.getAttrValue().length() > 0) {
				String title = attribute.getAttrValue();
				params.put("LONG-NAME", title);
				moduleName = title;
			}
		}
		ArtifactModelExportFixer artifactModelFixer = new ArtifactModelExportFixer(this.projectUri, this.httpContext.getConfiguration(),
				this.httpContext , this.importWarnings, enumTypes, idMappingForExport,
				primaryTextAttDefUri, wrappedResourceMap, wrapperResourceToWrappedIDMap);

		artifactModelFixer.fixResource(moduleUri, module, null);

		xmlWriter.startTag("SPECIFICATION", params);

		// this does the bulk of type and attribute processing
		String name = updateTypeAndAttributeValues(module, xmlWriter, ArtifactType.MODULE, null,
				primaryTextAttDefUri, dcTermsIdentifierAttrDef, titleAttDef,
				ofType, false, attributeList, null, ddcByAttributeModules);

		if (viewContext != null) {
			ReqIfModuleViewResult viewResult = null;
			ReqIfModuleViewScope moduleViewScope = viewContext.getViewScope(moduleUri);

			if (moduleViewScope != null) {
				viewResult = moduleViewScope.getResult();

				// The view state is stored on the instance, so the helper methods below read
				// whichever module was converted most recently.
				if (viewResult != null && viewResult.hasView()) {

					// Set the module binding structure
					this.moduleViewResult = viewResult;
					moduleViewResult.setModuleRootBinding(binding);
					moduleViewResult.setViewRootBinding(binding);
					// The view root starts as the module root binding itself. Children in the view
					// are then added on top of it, and from here on binding points to that view
					// root.
					moduleViewResult.addViewBinding(binding.getUrl());
					createViewBindingStructureFromModuleViewResult(binding);
					binding = moduleViewResult.getViewRootBinding();
				}
			}
		}
		
		// now the module artifacts
		addChildBindings(binding, xmlWriter, artifactsContainedInModule, lastModified);

		xmlWriter.endTag("SPECIFICATION");

		if (name == null) {
			name = moduleName;
		}
		return name;

	}
	
	/**
	 * Walks up the parent chain of the full module tree until it reaches a parent that is in the
	 * view. Returns null only when a binding with no parent is reached. Needs moduleViewResult to
	 * be set, and every parent URL must resolve in the module root, or the find result is
	 * dereferenced as null.
	 */
	public Binding findNearestAncestorInView(Binding thisBinding) {
		Binding nearestAncestor = null;
		String parentBindingUrl = thisBinding.getParentBinding();
		if (parentBindingUrl != null) {
			Binding parentBinding = moduleViewResult.getModuleRootBinding().find(parentBindingUrl);
			// Parents that are not in the view are skipped, so a visible binding is attached under
			// its closest visible ancestor. For example, with root > A (hidden) > B (visible), B
			// is placed directly under the view root.
			if (!moduleViewResult.isInView(parentBinding.getUrl())) {
				return findNearestAncestorInView(parentBinding);
			} else {
				nearestAncestor = parentBinding;
			}
		}
		return nearestAncestor;
	}
	
	/**
	 * Rebuilds the view tree from the module tree by copying each binding that is in the view
	 * under its nearest visible ancestor in the view tree. The visitor has to see parents before
	 * children, because the ancestor must already be in the view tree when find is called on it.
	 */
	public void createViewBindingStructureFromModuleViewResult(Binding inBinding) {
			
		inBinding.accept(new Binding.IBindingTreeVisitor() {
			
			@Override
			public void visit(Binding binding, VisitorState state) {
				
				if (moduleViewResult.isInView(binding.getUrl())) {
					
					// The module root is skipped because it already serves as the view root.
					// Without this check it would be added as a child of itself.
					if (!binding.getUrl().equals(moduleViewResult.getModuleRootBinding().getUrl())) {
						Binding nearestAncestor = findNearestAncestorInView(binding);
						
						// Add binding to view binding with appropriate parent
						Binding newBinding = new Binding();
						newBinding.copyPropertiesFrom(binding);
						
						Binding viewAncestorBinding = moduleViewResult.getViewRootBinding().find(nearestAncestor.getUrl());
						viewAncestorBinding.addChild(newBinding);
					}
				}
			}
		});
	}
	
	/**
	 * Recurses depth-first so that SPEC-HIERARCHY nesting mirrors the binding tree. A binding with
	 * no children writes no CHILDREN element at all, which avoids an empty one.
	 */
	private void addChildBindings(Binding binding, XMLWriter xmlWriter, Set<String> artifactsContainedInModule, String lastModified) {
		List<Binding> children = binding.getChildren();
		
		if (children == null || children.isEmpty()) {
			return;
		}
		
		xmlWriter.startTag("CHILDREN", null);
		
		for (Binding child : children) {
			String moduleArtifactUri = child.getUrl();
			// Every child URI that is visited is recorded for the caller, including those at
			// nested levels.
			artifactsContainedInModule.add(moduleArtifactUri);
	
			// Add the specification hierarchy
			HashMap<String, String> childParms = new HashMap<String, String>();
	
			if (lastModified != null) {
				childParms.put("LAST-CHANGE", lastModified);
			} else {
				childParms.put("LAST-CHANGE", DEFAULT_TIMESTAMP);
			}
	
			// Each hierarchy entry gets a new ID on every call. Only the referenced object keeps a
			// stable ID.
			String identifier = idMappingForExport.generateAlternateID();
			childParms.put("IDENTIFIER", identifier);
	
			xmlWriter.startTag("SPEC-HIERARCHY", childParms);
			xmlWriter.startTag("OBJECT", null);
	
			// Whitespace is suppressed so the reference element holds only the bare ID text.
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false /* don't add whitespace */);
			String moduleArtifactId = idMappingForExport.getIDAndSetIfNotExist(moduleArtifactUri, null, child.getBoundIdentifier());
			// The bound artifact is registered under the same bound identifier, so it receives an
			// ID as well even though only the module artifact's ID is written here.
			idMappingForExport.getIDAndSetIfNotExist(child.getBoundArtifact(), null, child.getBoundIdentifier());
					
			xmlWriter.append(moduleArtifactId);
	
			xmlWriter.endTag("SPEC-OBJECT-REF", false /* don't add whitespace */);
			xmlWriter.endTag("OBJECT");
	
			addChildBindings(child,xmlWriter, artifactsContainedInModule  , lastModified);
			xmlWriter.endTag("SPEC-HIERARCHY");
		}
		xmlWriter.endTag("CHILDREN");
	}

}

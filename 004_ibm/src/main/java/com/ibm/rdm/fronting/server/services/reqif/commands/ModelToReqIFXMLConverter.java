/*
 * Converts the project's requirements model into ReqIF XML, writing two streams at once: core
 * ReqIF content goes to an XMLWriter, and tool-specific extension metadata goes to an
 * XMLNamespaceAwareWriter. A caller opens the document with generateStart. It then writes data
 * types, object and link types, specifications, spec objects, relations, views, folders and tags
 * through the public convert and generate methods, and closes with generateEndCoreContent and
 * generateEnd. Most element identifiers come from the shared idMappingForExport, so a reference
 * written by one method resolves against an identifier written by another. Instance state gathered
 * along the way is read by later calls, so call order matters: aliases, shared attribute IDs,
 * diagram artifacts, the module view result and the DDC flag all work this way.
 */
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
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeExportResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.uid.IdTypeEntry;
import com.ibm.rdm.fronting.server.services.uid.IdentifierEquivalenceList;
import com.ibm.rdm.fronting.server.util.Config;
import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ModuleLinkInfoStruct;
import com.ibm.rdm.fronting.server.services.reqif.internal.LinkEndModuleLocation;
import com.ibm.team.repository.common.util.NLS;
import com.google.common.base.Strings;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.CreateComponentTemplateTask;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import java.util.Date;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import java.io.UnsupportedEncodingException;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.services.types.internal.TypeResource;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.regex.Matcher;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFXHTMLAttributeProcessor;
import com.ibm.rdm.fronting.server.common.reqif.XHTMLToReqIFNodeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIfExportUtilities;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.util.Collection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.SAXException;
import com.ibm.rdm.fronting.server.common.reqif.service.HierarchyFolder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

/**
 * Converts the RM model (modules, their bindings and artifacts) into ReqIF XML.
 */
public class ModelToReqIFXMLConverter {

	/**
	 * Holds the same text as the LONG-NAME that createXHTMLStringDataTypeToReqIFFormat writes, but
	 * that method uses its own literal rather than this constant.
	 */
	public final static String XHTML_STRING_DUMMY_TYPE_NAME = "XHTMLString";

	/**
	 * These ReqIF common attribute names are the values of commonAttDefSameAsExportMap. When
	 * common-name export is configured, one of them replaces an attribute definition's title as
	 * its LONG-NAME.
	 */
	public static final String REQ_IF_CHAPTER_NAME = "ReqIF.ChapterName"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_CREATED_BY = "ReqIF.ForeignCreatedBy"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_CREATED_ON = "ReqIF.ForeignCreatedOn"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_MODIFIED_BY = "ReqIF.ForeignModifiedBy"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_MODIFIED_ON = "ReqIF.ForeignModifiedOn"; //$NON-NLS-1$
	public static final String REQ_IF_FOREIGN_ID = "ReqIF.ForeignID"; //$NON-NLS-1$
	/**
	 * These short forms are the values of commonForeignAttributeNamesMap. Once reversed, they
	 * become the keys that isAttributeToOmit matches against attribute titles.
	 */
	public static final String FOREIGN_CREATED_BY = "ForeignCreatedBy";
	public static final String FOREIGN_CREATED_ON = "ForeignCreatedOn";
	public static final String FOREIGN_MODIFIED_BY = "ForeignModifiedBy";
	public static final String FOREIGN_MODIFIED_ON = "ForeignModifiedOn";
	public static final String FOREIGN_ID = "ForeignID";

	/**
	 * Selects how updateTypeAndAttributeValues writes an object. MODULE produces a
	 * SPECIFICATION-TYPE-REF. Any other value produces a SPEC-OBJECT-TYPE-REF. Only ARTIFACT turns
	 * on the per-artifact module view filter lookup.
	 */
	private enum ArtifactType {
		ARTIFACT, MODULE, LINK
	}

	/**
	 * Passed together with REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST and
	 * REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST to XMLUtil.removeXmlAttributes when XHTML values
	 * are cleaned. The field is public and not final, so other code can replace the array that
	 * every later export uses.
	 */
	public static String[] REQIF_EXPORT_XHTML_ELEMENT_LIST = { "p", "table", "li", "div" };

	protected final static String[] REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST = { "id"}; //$NON-NLS-1$ 

	// any attributes listed here will be removed from all XHTML text attributes element
	protected final static String[] REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST = { "dir" }; //$NON-NLS-1$ 

	/**
	 * Keys are sameAs URIs of attribute definitions: Dublin Core terms plus the primary text and
	 * heading definitions. Values are ReqIF common names. convertAttributeDefinitonToReqIFFormat
	 * looks a definition's sameAs up here only when Config.isReqIFExportCommonNames() holds. A
	 * ReqIF.ForeignID hit also switches the definition to a STRING type. The immutable builder
	 * result is copied into a mutable HashMap through a raw-type cast.
	 */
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
	
	/**
	 * Maps each ReqIF.Foreign* name to its short form. commonForeignAttributeShortNamesMap is
	 * built from this map further down. Static fields initialise in textual order, so this
	 * declaration must stay above that one.
	 */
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
	/**
	 * Despite the Map in its name, this is a List built as an anonymous ArrayList subclass with an
	 * instance initialiser, which is why it declares a serialVersionUID. isAttributeToOmit checks
	 * trimmed titles against it with contains. It includes ReqIF.ChapterName, so a definition
	 * titled like the heading name is also omitted.
	 */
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

	/**
	 * Maps short names back to ReqIF names, for example ForeignID to ReqIF.ForeignID. Only the
	 * keys are consulted, by isAttributeToOmit.
	 */
	public static final Map<String, String> commonForeignAttributeShortNamesMap = ReqIfImportUtilities.reverseMap(commonForeignAttributeNamesMap);

	/**
	 * The single key is the RRS30 types namespace followed by ArtifactFormat.
	 * isViewMandatoryAttributeDefinition returns true for that sameAs. Such definitions, and their
	 * values, escape module view filtering.
	 */
	public static final Map<String, String> viewFilterMandatoryAttributeSameAsMap = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder()
			.put(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat", "Artifact Format")
			.build());

	/**
	 * Groups the created-by and modified-by foreign attribute names in both their ReqIF.-prefixed
	 * and short forms.
	 */
	public static final List<String> commonForeignUserAttributes = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add(REQ_IF_FOREIGN_CREATED_BY);
			add(REQ_IF_FOREIGN_MODIFIED_BY);
			add(FOREIGN_CREATED_BY);
			add(FOREIGN_MODIFIED_BY);
		}};

	/**
	 * Swaps keys and values. If two keys share a value, whichever key HashMap iteration reaches
	 * last wins, and that order is unspecified. The constructor uses this to build
	 * externalSameAsMap.
	 */
	private Map<String, String> reverseMap(Map<String, String> inMap) {
		Map<String, String> outMap = new HashMap<String, String>();
		for (String k : inMap.keySet()) {
			String v = inMap.get(k);
			outMap.put(v, k);
		}
		return outMap;
	}

	/**
	 * Maps the type column and reuse-count column URIs to rm-reqif common names.
	 * getAttributeCommonName reads this map, so a view column on one of these properties can still
	 * be written with an ATTRIBUTE-COMMON-NAME even when it has no attribute definition ID.
	 */
	public static final Map<String, String> commonAttDefForViewsExport = Maps.newHashMap((Map<String, String>) new ImmutableMap.Builder().put(RRMType.ofType.getURI(), "rm-reqif.ArtifactType")
			.put(RRMAggregate.reuseCount.getURI(), "rm-reqif.ReuseCount").build());
	/**
	 * Matches the rm prefix that generateStart declares. The diagram reference tags in
	 * convertArtifactToReqIFFormat spell this prefix out inline.
	 */
	public static final String RM_PREFIX = "rm:";

	/**
	 * Fallback LAST-CHANGE value, because every element written here carries one. Several methods
	 * repeat the same literal instead of this constant, so changing the default means changing
	 * every copy.
	 */
	public static final String DEFAULT_TIMESTAMP = "1970-01-01T00:00:00.000Z";

	/**
	 * Static, so it is shared by every converter instance and every export in the JVM.
	 * addDataTypeIgnoreCase fills it with definition URIs whose date or time values were skipped.
	 * Nothing in this class clears it.
	 */
	private static final HashSet<String> dataTypeIgnoreCases = new HashSet<String>();

	/**
	 * Shared URI-to-identifier mapping. It is also passed to each ArtifactModelExportFixer, so the
	 * fixer and this converter work against one mapping.
	 */
	private final IAlternateIDExportMapping idMappingForExport;

	private final List<String> importWarnings;
	private final String projectUri;
	private final InternalHttpExecutionContext httpContext; 
	private final IProjectTypeSystem projectTypeSystem;

	/**
	 * Collects range URIs of attribute types used by exported definitions. Entries are added in
	 * getAttributeTypeFromRange and in convertAttributeDefinitonToReqIFFormat, and the set is
	 * exposed live through getReferencedAttributeTypes.
	 */
	private final HashSet<String> referencedAttributeTypes  = new HashSet<String>();
	/**
	 * Holds the identifiers already written inside an ATTRIBUTE-DEFINITION-ALIAS-LIST.
	 * alreadyAliased checks it so a group of equivalent definitions is written once.
	 */
	private final List<String> allAliasesList = new ArrayList<String>();
	/**
	 * Gets one entry per attribute definition actually written by
	 * convertAttributeDefinitonToReqIFFormat. populateAttributeDefinitionAliases reads it, so
	 * aliases are complete only if that method runs after every type has been converted.
	 */
	private final List<AttributeDefinitionAlias> attributeDefinitionAliasingList = new ArrayList<AttributeDefinitionAlias>();
	/**
	 * Maps an attribute definition URI to the first ReqIF identifier written for it. Later writes
	 * of the same URI under other object types do not replace it. getReferenceStringForView uses
	 * it to point view columns at a definition.
	 */
	private final HashMap<String, String> sharedAttributesMap = new HashMap<String, String>();
	/**
	 * Maps an attribute type URI to the object type whose definition used a type titled Default.
	 * The last object type converted wins.
	 */
	private final HashMap<String, String> workFlowTypeofMap = new HashMap<String, String>();
	/**
	 * Records the data type identifiers that definitions reference through
	 * DATATYPE-DEFINITION-XHTML-REF.
	 */
	private final HashMap<String, String> dataTypeMap = new HashMap<String, String>();

	/**
	 * Keyed by the wrapped resource's ReqIF identifier. convertWrappedResources writes the key as
	 * IDENTIFIER, and updateTypeAndAttributeValues looks entries up by the ID mapped from the
	 * wrapped resource URL. The caller owns the map, and setLongName mutates its entries.
	 */
	private final HashMap<String, WrappedResource> wrappedResourceMap;
	/**
	 * Handed unchanged to every ArtifactModelExportFixer created here.
	 */
	private final HashMap<String, String> wrapperResourceToWrappedIDMap;

	/**
	 * The reverse of ReqIfImportConstantMaps.externalSameAsMap. transformToPublicSameAs looks up a
	 * sameAs found among that map's values and gets back the key it came from.
	 */
	private final Map<String, String> externalSameAsMap;

	/**
	 * Definition URIs from NamedAttributeDefinitions. Their per-type IDs force an XHTML type and
	 * XHTML value tags.
	 */
	private final String descriptionAttDef;
	private final String primaryTextAttDef;
	private final String titleAttDef;

	private final RDMStatus globalStatus;
	
	/**
	 * Set only by convertModuleToSpecification, when a module has a view.
	 * findNearestAncestorInView and createViewBindingStructureFromModuleViewResult dereference it,
	 * so they may only run after that assignment.
	 */
	private ReqIfModuleViewResult moduleViewResult;
	/**
	 * Injected through setModuleViewContext. While it is null, neither definitions nor values are
	 * filtered by module views.
	 */
	private ReqIfModuleViewContext moduleViewContext;
	/**
	 * Filled by convertArtifactToReqIFFormat for artifacts that have a diagram or diagram image.
	 * convertDiagramAssets writes them, so it must run after the artifacts have been converted.
	 */
	private final List<Artifact> diagramArtifacts = new ArrayList<Artifact>();
	/**
	 * When this list is non-empty and ddcModulePresent is true, definitions in it are written
	 * without IS-EDITABLE. generateStart also declares an extra namespace when the list is
	 * non-empty.
	 */
	private List<String> nonEditableAttributes;
	/**
	 * Set to true in updateTypeAndAttributeValues once a listed non-editable attribute is valid
	 * for an exported artifact's type. Nothing here resets it, so it changes IS-EDITABLE for every
	 * definition converted afterwards.
	 */
	private Boolean ddcModulePresent = false;
	/**
	 * The primary text definition that convertObjectTypeToReqIFFormat skipped on a module type.
	 * populateAttributeDefinitionAliases writes only the own entry for that definition, not its
	 * other aliases.
	 */
	private String modulePrimaryTextAttrDefUri = null;
	private final ReqIFExportMappingContext exportMappingContext;
	
	/**
	 * Copies the three named definition URIs and resolves the project type system once, for the
	 * request's configuration. Every type and definition lookup in this converter goes through
	 * that one instance.
	 */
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
	/**
	 * Built from the DCTerms namespace plus the DC local names, giving the dcterms contributor and
	 * creator URIs.
	 */
	private static final String DC_CONTRIBUTOR = DCTerms.getURI() + DC.contributor.getLocalName();
	private static final String DC_CREATOR = DCTerms.getURI() + DC.creator.getLocalName();

	/**
	 * MAX-LENGTH used for string data types when the ID mapping holds no positive original string
	 * size.
	 */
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

		// A lookup that throws omits the attribute: the error is logged and true is returned
		// instead of failing the export.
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
				// For example, a title of ForeignModifiedOn (Imported) is cut to ForeignModifiedOn
				// and matches. A one-word title such as ForeignID has no space, is kept whole, and
				// also matches.
				if (commonForeignAttributeShortNamesMap.containsKey(titleVal) || commonMigrationNamesMap.contains(titleVal)) {
					isAttributeToOmit = true;
				}
			}
		}
		return isAttributeToOmit;
	}
	
	/**
	 * Writes one SPECIFICATION element for the module. Its identifier comes from the mapping,
	 * seeded with a UID parsed from the module's dcterms identifier value. LAST-CHANGE falls back
	 * from the argument to storage to the epoch. LONG-NAME comes from moduleName, or else from a
	 * non-empty title attribute. Returns the name produced by updateTypeAndAttributeValues, or the
	 * module name when that is null.
	 */
	public String convertModuleToSpecification(Module module, Binding binding, String lastModified,
			String titleAttDef, String moduleName, XMLWriter xmlWriter, XMLWriter extendedMetadataWriter, Set<String> artifactsContainedInModule,
			List<String>enumTypes, String primaryTextAttDefUri, String dcTermsIdentifierAttrDef, ReqIfModuleViewContext viewContext, Set<String> ddcByAttributeModules) throws Exception {
		
		// The copy is taken before the fixer runs and before updateTypeAndAttributeValues appends
		// its identifier, creator and contributor attributes to the module's own list. The foreign
		// attribute scan therefore sees only the original values.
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
			// The identifier value must parse as a decimal integer. A non-numeric value throws
			// NumberFormatException out of this method.
			uuid = new UID(new BigInteger(attrDCtermsID.getAttrValue()));
		}

		String identifier = this.idMappingForExport.getIDAndSetIfNotExist(moduleUri, null, uuid);

		String ofType = null;
		List<String> ofTypeList = module.getOfTypeList();
		// Only the first type in the list is used, both for the fixer and for the attribute
		// definition IDs.
		if (!ofTypeList.isEmpty())
			ofType = ofTypeList.get(0);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
		// An explicit timestamp wins. Otherwise storage is asked. If neither gives a value, the
		// epoch default is written.
		if (lastModified == null) {
			lastModified = getLastModifiedTimestamp(moduleUri);
		}
		if (lastModified != null) {
			params.put("LAST-CHANGE", lastModified);
		} else {
			params.put("LAST-CHANGE", DEFAULT_TIMESTAMP);
		}
		// A supplied moduleName takes precedence. The title attribute is used only when it has a
		// non-empty value, and it then also becomes the fallback return name.
		if (moduleName != null) {
			params.put("LONG-NAME", moduleName);
		} else {
			Attribute attribute = module.getAttribute(titleAttDef);
			if (attribute != null && attribute.getAttrValue().length() > 0) {
				String title = attribute.getAttrValue();
				params.put("LONG-NAME", title);
				moduleName = title;
			}
		}
		ArtifactModelExportFixer artifactModelFixer = new ArtifactModelExportFixer(this.projectUri, this.httpContext.getConfiguration(),
				this.httpContext , this.importWarnings, enumTypes, idMappingForExport,
				primaryTextAttDefUri, wrappedResourceMap, wrapperResourceToWrappedIDMap);

		// The fixer mutates the module in place, so the values written below are the fixed ones.
		artifactModelFixer.fixResource(moduleUri, module, null);

		xmlWriter.startTag("SPECIFICATION", params);

		// this does the bulk of type and attribute processing
		String name = updateTypeAndAttributeValues(module, xmlWriter, ArtifactType.MODULE, null,
				primaryTextAttDefUri, dcTermsIdentifierAttrDef, titleAttDef,
				ofType, false, attributeList, null, ddcByAttributeModules);

		// When the module has a view, the result is kept in moduleViewResult and both roots start
		// as the module binding. createViewBindingStructureFromModuleViewResult then attaches
		// in-view copies, and the children written below are taken from getViewRootBinding(),
		// which limits the hierarchy to bindings in the view.
		if (viewContext != null) {
			ReqIfModuleViewResult viewResult = null;
			ReqIfModuleViewScope moduleViewScope = viewContext.getViewScope(moduleUri);

			if (moduleViewScope != null) {
				viewResult = moduleViewScope.getResult();

				if (viewResult != null && viewResult.hasView()) {

					// Set the module binding structure
					this.moduleViewResult = viewResult;
					moduleViewResult.setModuleRootBinding(binding);
					moduleViewResult.setViewRootBinding(binding);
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
	 * Walks up parent URLs, resolving each through the module root tree, and returns the first
	 * ancestor that is in the view, or null at the top. For a chain root, A, B, C where A and B
	 * are outside the view, the call for C recurses through B and A and returns root. The root was
	 * added with addViewBinding, so it counts as in view.
	 */
	public Binding findNearestAncestorInView(Binding thisBinding) {
		Binding nearestAncestor = null;
		String parentBindingUrl = thisBinding.getParentBinding();
		if (parentBindingUrl != null) {
			Binding parentBinding = moduleViewResult.getModuleRootBinding().find(parentBindingUrl);
			if (!moduleViewResult.isInView(parentBinding.getUrl())) {
				return findNearestAncestorInView(parentBinding);
			} else {
				nearestAncestor = parentBinding;
			}
		}
		return nearestAncestor;
	}
	
	/**
	 * Visits the whole module tree. The module root is skipped because it already is the view
	 * root. Each other in-view binding is copied with copyPropertiesFrom and attached under its
	 * nearest in-view ancestor found in the view tree. That find succeeds only if the ancestor was
	 * added earlier, so this relies on the visitor reaching parents before their children.
	 */
	public void createViewBindingStructureFromModuleViewResult(Binding inBinding) {
			
		inBinding.accept(new Binding.IBindingTreeVisitor() {
			
			@Override
			public void visit(Binding binding, VisitorState state) {
				
				if (moduleViewResult.isInView(binding.getUrl())) {
					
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
	 * Recursive. A binding with no children returns without opening a CHILDREN tag. Each child
	 * gets a SPEC-HIERARCHY with a freshly generated alternate identifier, so hierarchy IDs are
	 * not tied to any URI. Its OBJECT reference is the ID mapped for the child URL, seeded with
	 * the bound identifier.
	 */
	private void addChildBindings(Binding binding, XMLWriter xmlWriter, Set<String> artifactsContainedInModule, String lastModified) {
		List<Binding> children = binding.getChildren();
		
		if (children == null || children.isEmpty()) {
			return;
		}
		
		xmlWriter.startTag("CHILDREN", null);
		
		for (Binding child : children) {
			String moduleArtifactUri = child.getUrl();
			// Every descendant is added, because the recursion below repeats this for each level.
			artifactsContainedInModule.add(moduleArtifactUri);
	
			// Add the specification hierarchy
			HashMap<String, String> childParms = new HashMap<String, String>();
	
			if (lastModified != null) {
				childParms.put("LAST-CHANGE", lastModified);
			} else {
				childParms.put("LAST-CHANGE", DEFAULT_TIMESTAMP);
			}
	
			String identifier = idMappingForExport.generateAlternateID();
			childParms.put("IDENTIFIER", identifier);
	
			xmlWriter.startTag("SPEC-HIERARCHY", childParms);
			xmlWriter.startTag("OBJECT", null);
	
			// The false argument suppresses whitespace, so the reference text is the bare
			// identifier.
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false /* don't add whitespace */);
			String moduleArtifactId = idMappingForExport.getIDAndSetIfNotExist(moduleArtifactUri, null, child.getBoundIdentifier());
			// Registers the bound artifact URI with the same bound identifier seed. The ID
			// returned is not written here.
			idMappingForExport.getIDAndSetIfNotExist(child.getBoundArtifact(), null, child.getBoundIdentifier());
					
			xmlWriter.append(moduleArtifactId);
	
			xmlWriter.endTag("SPEC-OBJECT-REF", false /* don't add whitespace */);
			xmlWriter.endTag("OBJECT");
	
			addChildBindings(child,xmlWriter, artifactsContainedInModule  , lastModified);
			xmlWriter.endTag("SPEC-HIERARCHY");
		}
		xmlWriter.endTag("CHILDREN");
	}


	/**
	 * Writes one object type as SPEC-OBJECT-TYPE, or as SPECIFICATION-TYPE when its default format
	 * is the module format. System attributes are written first, then regular ones, then the
	 * optional heading definition. Each written definition is appended as an AttDefInfo to the
	 * caller's exportedAttDefs, which later drives ATTRIBUTE-ORDERING. The extension element then
	 * carries sameAs, creation menu, roles, default format, icon, link preferences and ordering.
	 * Returns the type title, or null.
	 */
	public String convertObjectTypeToReqIFFormat(String lastModified, String ofType, XMLWriter xmlWriter, XMLNamespaceAwareWriter rrmExtensionWriter, List<AttDefInfo> exportedAttDefs, 
			boolean addHeadingAttDef, String primaryTextAttDefUri, LinkPreferences linkPreferences) throws Exception {

		Resource typeResource = projectTypeSystem.getTypeResource(ofType);

		Model typeModel = RRMModel.initialiseRRMModel();

		String longName = null;
		String desc=null;
		boolean artifactTypeIsForModules=false;

		if (typeResource.hasProperty(DCTerms.title)){				
			Statement property = typeResource.getProperty(DCTerms.title);
			longName=property.getString();				
		}

		if (typeResource.hasProperty(DCTerms.description)){				
			Statement property = typeResource.getProperty(DCTerms.description);
			desc=property.getString();				
		}

		//Create object for fixing up resources
		ObjectTypeExportResourceFixer modelFixer = new ObjectTypeExportResourceFixer(projectUri, httpContext.getConfiguration(), httpContext, importWarnings);

		HashMap<String,String> map=new HashMap<String,String>();

		Model fixedModel = modelFixer.fixResource(ofType, typeModel, typeResource, map);

		Resource fixedResource = fixedModel.getResource(ofType);
		fixedResource=typeResource;  // the fixed-up resource is not used; the original type resource is exported


		// The same identifier is reused as the SPEC-TYPE-REF text in the extension, tying the
		// extension to this type.
		String identifier = idMappingForExport.getIDAndSetIfNotExist(ofType);

		HashMap<String,String> params=new HashMap<String,String>();
		params.put("IDENTIFIER",identifier);

		if (lastModified == null)
			lastModified=getLastModifiedTimestamp(ofType);	

			if (lastModified != null)
			params.put("LAST-CHANGE",lastModified);					
			else			// default timestamp when none is known
				params.put("LAST-CHANGE","1970-01-01T00:00:00.000Z");
			if (longName != null)
				params.put("LONG-NAME",longName);
			if (desc != null)
				params.put("DESC",desc);	

			String SPEC_TYPE="SPEC-OBJECT-TYPE";

			// A URI default format containing the module format's name switches both the tag name
			// and the primary text handling below.
			if (fixedResource.hasProperty(RRMType.defaultFormat) ) {
				Statement property = fixedResource.getProperty(RRMType.defaultFormat);
				if (property.getObject().isURIResource()){
					String defaultFormatEnumUri = property.getResource().getURI();              
					if(defaultFormatEnumUri!=null && defaultFormatEnumUri.contains(RRMType.ArtifactFormats.Module.getName())){
						SPEC_TYPE="SPECIFICATION-TYPE";
						artifactTypeIsForModules=true;
					}
				}
			}

			xmlWriter.startTag(SPEC_TYPE,params);
			xmlWriter.startTag("SPEC-ATTRIBUTES", null);

			//Write out system attribute definitions first (do not interleave)

			StmtIterator listProperties = fixedResource.listProperties(RRMType.hasSystemAttribute);

			while (listProperties.hasNext()) {
				Statement next = listProperties.next();
				String attDefUri = next.getResource().getURI();
				// Returns null when the definition is omitted, filtered by the view, unknown or
				// untyped. In that case no AttDefInfo is recorded.
				String attDefName = convertAttributeDefinitonToReqIFFormat(ofType,attDefUri, xmlWriter, rrmExtensionWriter);
				if (attDefName != null) {
					String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri,ofType);
					AttDefInfo info = new AttDefInfo(attDefName, attDefIdentifier, attDefUri);
					exportedAttDefs.add(info);
				}
			}

			listProperties = fixedResource.listProperties(RRMType.hasAttribute);

			while (listProperties.hasNext()) {

				Statement next = (Statement) listProperties.next();            	
				String attDefUri = next.getResource().getURI();
				// On a module type, the primary text definition is not written. Its URI is
				// remembered so alias output can treat it specially.
				if (attDefUri.equals(primaryTextAttDefUri) && artifactTypeIsForModules) {
					modulePrimaryTextAttrDefUri = attDefUri;
				} else {
					String attDefName=convertAttributeDefinitonToReqIFFormat(ofType,attDefUri, xmlWriter, rrmExtensionWriter);
					if (attDefName != null) {
						String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri,ofType);
						AttDefInfo info = new AttDefInfo(attDefName, attDefIdentifier, attDefUri);
						exportedAttDefs.add(info);
					}
				}

			}

			//Add attribute definition for hidden artifact heading attribute

			if(addHeadingAttDef){
				addHeadingAttributeDefinition(ofType, primaryTextAttDefUri, xmlWriter, rrmExtensionWriter);
				String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
				AttDefInfo info = new AttDefInfo("ReqIF.ChapterName", attDefIdentifier, RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI);
				exportedAttDefs.add(info);

			}

			xmlWriter.endTag("SPEC-ATTRIBUTES");
			xmlWriter.endTag(SPEC_TYPE);		


			//Write extension

			rrmExtensionWriter.startTag("SPEC-OBJECT-TYPE-EXTENSION", null);		
			rrmExtensionWriter.startTag("SPEC-TYPE-REF",null,false);
			rrmExtensionWriter.append(identifier);
			rrmExtensionWriter.endTag("SPEC-TYPE-REF",false);

			// The sameAs URI is escaped and written as stored. Unlike attribute definitions, it is
			// not passed through transformToPublicSameAs.
			if (fixedResource.hasProperty(OWL.sameAs) ) {

				Statement property = fixedResource.getProperty(OWL.sameAs);
				rrmExtensionWriter.startTag("SAME-AS",null,false);
				rrmExtensionWriter.append(XMLUtil.escapeStringForXML(property.getResource().getURI()));
				rrmExtensionWriter.endTag("SAME-AS",false);
			}

			if (fixedResource.hasProperty(RRMType.inCreationMenu) ) {
				Statement property = fixedResource.getProperty(RRMType.inCreationMenu);
				rrmExtensionWriter.startTag("IN-CREATION-MENU",null,false);
				rrmExtensionWriter.append(String.valueOf(property.getBoolean()));
				rrmExtensionWriter.endTag("IN-CREATION-MENU",false);
			}

			// Each role statement becomes its own OBJECT-TYPE-ROLE element holding the role URI.
			StmtIterator stmtIterator = fixedResource.listProperties(RRMType.objectTypeRole);
			while (stmtIterator.hasNext()) {
				Statement property = stmtIterator.next();
				String uri = property.getResource().getURI();
				rrmExtensionWriter.startTag("OBJECT-TYPE-ROLE",null,false);
				rrmExtensionWriter.append(String.valueOf(uri));
				rrmExtensionWriter.endTag("OBJECT-TYPE-ROLE",false);
			}

			if (fixedResource.hasProperty(RRMType.defaultFormat) ) {
				Statement property = fixedResource.getProperty(RRMType.defaultFormat);
				String defaultFormat=null;

				// A URI value is exported as the enum value ID that the mapping assigns within the
				// artifact format attribute's data type. A literal value is written as its
				// toString().
				if (property.getObject().isURIResource()){
					String defaultFormatEnumUri = property.getResource().getURI();              
					AttributeDefinition artifactFormat = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
					String artifactFormatDataType =  projectTypeSystem.getAttributeType(artifactFormat.getRange()).getUrl();
					defaultFormat=this.idMappingForExport.getEnumValueId(defaultFormatEnumUri, artifactFormatDataType);
				}
				else{
					defaultFormat=property.getObject().toString();	
				}

				rrmExtensionWriter.startTag("DEFAULT-FORMAT",null,false);
				rrmExtensionWriter.append(defaultFormat);
				rrmExtensionWriter.endTag("DEFAULT-FORMAT",false);

			}

			if (fixedResource.hasProperty(RRMType.iconReference) ) {
				Statement property = fixedResource.getProperty(RRMType.iconReference);
				String iconReference = property.getResource().getURI();
				rrmExtensionWriter.startTag("ICON-REFERENCE",null,false);
				rrmExtensionWriter.append(iconReference);
				rrmExtensionWriter.endTag("ICON-REFERENCE",false);
			}

			// Link type IDs come from the same getIDAndSetIfNotExist call that
			// convertLinkTypeToReqIFFormat uses for SPEC-RELATION-TYPE identifiers.
			if (linkPreferences != null) {
				List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
				for (String objectLinkType : canBeObjectOfLinkTypes) {
					rrmExtensionWriter.startTag("CAN-BE-OBJECT-OF", null, true);
					rrmExtensionWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
					String linkTypeId = this.idMappingForExport.getIDAndSetIfNotExist(objectLinkType);
					rrmExtensionWriter.append(linkTypeId);
					rrmExtensionWriter.endTag("SPEC-RELATION-TYPE-REF", false);
					rrmExtensionWriter.endTag("CAN-BE-OBJECT-OF", true);
				}
				
				List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
				for (String subjectLinkType : canBeSubjectOfLinkTypes) {
					rrmExtensionWriter.startTag("CAN-BE-SUBJECT-OF", null, true);
					rrmExtensionWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
					String linkTypeId = this.idMappingForExport.getIDAndSetIfNotExist(subjectLinkType);
					rrmExtensionWriter.append(linkTypeId);
					rrmExtensionWriter.endTag("SPEC-RELATION-TYPE-REF", false);
					rrmExtensionWriter.endTag("CAN-BE-SUBJECT-OF", true);
				}
			}

			// Attribute ordering: a comma separated list of attribute definition URIs,
			// mapped to the attribute definition IDs in the export

			if (fixedResource.hasProperty(RRMType.attributeOrdering)) {
				Statement statement = fixedResource.getProperty(RRMType.attributeOrdering);
				if (statement.getObject().isLiteral()) {					
					// Only definitions already written into exportedAttDefs can appear in the
					// ordering.
					Map<String,String> exportedAttDefIds = new HashMap<String,String>();
					for (AttDefInfo info : exportedAttDefs) {
						exportedAttDefIds.put(info.getUrl(),info.getReqIFID());
					}
					String orderingValue = statement.getString();
					String [] split = orderingValue.split(",");
					StringBuffer newOrderingValue = new StringBuffer();
					// Relative entries are prefixed with the front-side types URL. For example, an
					// ordering of a,b where only a was exported yields just the ID of a. Entries
					// that were not exported are dropped, and an empty result writes no
					// ATTRIBUTE-ORDERING element.
					for (String attrUri : split) {
						String typesFrontSideURL = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Types.getFrontingName();
						if (!attrUri.startsWith(typesFrontSideURL)) {
							attrUri = typesFrontSideURL+"/"+attrUri;
						}
						if (exportedAttDefIds.containsKey(attrUri)) {
							if (newOrderingValue.length() > 0) {
								newOrderingValue.append(",");
							}
							String id = exportedAttDefIds.get(attrUri);
							newOrderingValue.append(id);	
						}
					}					
					if (newOrderingValue.length() > 0) {
						rrmExtensionWriter.startTag("ATTRIBUTE-ORDERING", null, false);
						rrmExtensionWriter.append(newOrderingValue);
						rrmExtensionWriter.endTag("ATTRIBUTE-ORDERING",false);
					}					
				}
			}

			rrmExtensionWriter.endTag("SPEC-OBJECT-TYPE-EXTENSION");

			return longName;
	}

	/**
	 * Returns true when any alias identifier is already in allAliasesList, meaning an earlier
	 * definition's alias group has already been written.
	 */
	public boolean alreadyAliased(String identifier,List<IdTypeEntry> aliases){
		boolean alreadyOutput=false;

		if (allAliasesList.contains(identifier)){
			alreadyOutput=false;
		}

		for (IdTypeEntry alias:aliases){
			if (allAliasesList.contains(alias.identifier)){
				alreadyOutput=true;
				break;
			}          
		}    
		return alreadyOutput;      
	}

	/**
	 * Builds an equivalence list from the URI-to-ID map. For each queued definition with aliases,
	 * it writes one list: its own ID paired with its type ID, then every other alias paired with
	 * that alias's type ID. Groups already written are skipped, as are groups whose only alias is
	 * the definition itself. For example, if D1 has aliases D1 and D2, the list holds D1 and D2. A
	 * later D2 entry then finds D1 in allAliasesList and is skipped.
	 */
	public void populateAttributeDefinitionAliases(XMLNamespaceAwareWriter extendedMetadataWriter){

		IdentifierEquivalenceList equivalenceList = new IdentifierEquivalenceList();
		equivalenceList.populate(idMappingForExport.getUriToIdMap());

		for (AttributeDefinitionAlias attrDefAlias : attributeDefinitionAliasingList ) {

			List<IdTypeEntry> aliases=equivalenceList.getAliases(attrDefAlias.getUrl());

			if (aliases!=null && aliases.size()>0 && !alreadyAliased(attrDefAlias.getIdentifier(), aliases) && (aliases.size()!=1 || !(aliases.get(0).identifier.equals(attrDefAlias.getIdentifier())))  ){

				extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS-LIST", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);

				String typeIdentifier = idMappingForExport.getIDForUri(attrDefAlias.getTypeUrl());
				extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS",null,false);
				extendedMetadataWriter.append(attrDefAlias.getIdentifier()+","+typeIdentifier);

				allAliasesList.add(attrDefAlias.getIdentifier());
				extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS",false);

				for (IdTypeEntry alias : aliases  ) {

					// The definition's own entry was written above. For the module primary text
					// definition, no other aliases are written.
					if (!alias.identifier.equals(attrDefAlias.getIdentifier())  && !attrDefAlias.getUrl().equals(modulePrimaryTextAttrDefUri)) {
						typeIdentifier = idMappingForExport.getIDForUri(alias.typeUri);
						extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS",null,false);

						extendedMetadataWriter.append(alias.identifier+","+typeIdentifier);
						extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS",false);   
						allAliasesList.add(alias.identifier);
					}
				}

				extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS-LIST", XmlNamespaces.IBMPublicReqIF.getPrefix());
			}
		}      
	}


	/**
	 * Writes the ATTRIBUTE-DEFINITION-XHTML for the heading. Its identifier is mapped from the
	 * well-known heading URI per object type, and its type is the well-known XHTML string data
	 * type. LAST-CHANGE comes from the primary text definition's storage timestamp, and the
	 * extension records the heading URI as its sameAs.
	 */
	private void addHeadingAttributeDefinition(String ofType, String primaryTextAttDefUri, XMLWriter xmlWriter, XMLNamespaceAwareWriter rrmExtensionWriter) throws Exception {
		String title = "ReqIF.ChapterName";
		String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
		AttributeDefinition attributeDefinition  = projectTypeSystem.getAttributeDefinition(primaryTextAttDefUri);
		String lastModifiedTime = getLastModifiedTimestamp(primaryTextAttDefUri);
		String attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
		String attributeTypeFromRange = "XHTML";
		String attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
		String attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
		String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

		//We use description from primary text attribute def.
		String desc=attributeDefinition.getDescription();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", attDefIdentifier);
		if(lastModifiedTime!=null)
			params.put("LAST-CHANGE", lastModifiedTime);
		else					// default timestamp when none is known
			params.put("LAST-CHANGE","1970-01-01T00:00:00.000Z");
		// With a non-empty non-editable list and a DDC module present, IS-EDITABLE is written only
		// for definitions not in the list. Otherwise it is always true. ddcModulePresent is set
		// during value export, so definitions converted before the first matching artifact are
		// editable.
		if(nonEditableAttributes!=null && nonEditableAttributes.size()>0 && ddcModulePresent)
		{				
			
			if(!nonEditableAttributes.contains(attributeDefinition.getUrl()))
				params.put("IS-EDITABLE", "true");
			
			
		}
		else{
			params.put("IS-EDITABLE", "true");
		}
			
		if (title != null)
			params.put("LONG-NAME", title);
		if (desc != null)
			params.put("DESC",desc);

		xmlWriter.startTag(attributeDefinitionTypeString, params);
		xmlWriter.startTag("TYPE", null);
		xmlWriter.startTag(dataTypeRefString, null, false);
		xmlWriter.append(attTypeIdentifier);
		xmlWriter.endTag(dataTypeRefString, false);
		xmlWriter.endTag("TYPE");
		xmlWriter.endTag(attributeDefinitionTypeString);

		writeExtendedAttDefMetadata(rrmExtensionWriter, attDefIdentifier, attributeDefinition, attributeDefinitionTypeRefString,
		RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI);
	}


	/**
	 * Opens the extension for one definition and references it through a type-specific ref tag
	 * written without prefix. It records the first ID seen per URI in sharedAttributesMap. SAME-AS
	 * holds the heading URI whenever headingSameAsUri is non-null; otherwise it holds the
	 * definition's sameAs mapped to its public form. MANDATORY is always written.
	 */
	private void writeExtendedAttDefMetadata(XMLNamespaceAwareWriter rrmExtensionWriter, String attDefIdentifier, AttributeDefinition attributeDefinition,
			String attributeDefinitionTypeRefString, String attDefUri,String headingSameAsUri) {

		rrmExtensionWriter.startTag("ATTRIBUTE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix(),  null);
		rrmExtensionWriter.startTagIgnorePrefix(attributeDefinitionTypeRefString, null, false);
		rrmExtensionWriter.append(attDefIdentifier);
		rrmExtensionWriter.endTagIgnorePrefix(attributeDefinitionTypeRefString,false);

		if(sharedAttributesMap.get(attDefUri)==null)
			sharedAttributesMap.put(attDefUri, attDefIdentifier);


		if (headingSameAsUri!=null){
			rrmExtensionWriter.startTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),null, false);
			rrmExtensionWriter.append(XMLUtil.escapeStringForXML(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI));
			rrmExtensionWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		}
		else  
			if (attributeDefinition.getSameAs()!=null) {
				rrmExtensionWriter.startTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),null, false);
				String sameAs = XMLUtil.escapeStringForXML(transformToPublicSameAs(attributeDefinition.getSameAs()));
				rrmExtensionWriter.append(sameAs);
				rrmExtensionWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
			}

		boolean mandatory = attributeDefinition.isMandatory();

		rrmExtensionWriter.startTag("MANDATORY", null, false);
		rrmExtensionWriter.append(String.valueOf(mandatory));
		rrmExtensionWriter.endTag("MANDATORY",false);		 	

		rrmExtensionWriter.endTag("ATTRIBUTE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());	                
	}

	/**
	 * Null stays null, and a sameAs with no entry in externalSameAsMap is returned unchanged.
	 */
	private String transformToPublicSameAs(String sameAs) {
		if (sameAs != null){
			String transformedSameAs = externalSameAsMap.get(sameAs);
			if (transformedSameAs != null) {
				sameAs = transformedSameAs;
			}
		}
		return sameAs;
	}

	
	/**
	 * Retrieve lastModifiedTimestamp for ofType artifact using the storage service
	 * @param ofType
	 * @return last modified date
	 */
	private String getLastModifiedTimestamp (String ofType)
	{
		String lastModified = null;
		if (ofType != null)
		{
			StorageParams storageParams = null;
		
			// There are two storage paths. In the 06-aware path, a failure while building the
			// parameters is rethrown. In both paths, a failure while retrieving is swallowed and
			// leaves null, which callers replace with the epoch default.
			if (RepositoryVersion.is06Aware())
			{
				RestParams restParams = httpContext.getRestParams();
				try {
					storageParams = Storage06Params.builder()
							.configurationUri(Storage06Params.makeConfigSpecForUri(restParams.getConfigurationUri()))
							.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.precondition(restParams.getPrecondition())
							.uri(ofType)
							.item(Storage06Params.CHECK_RETRIEVE_ITEM)
						.build();
				} catch (Exception e1) {
					throw RMThrowables.propagate(e1);
				}
				try 
				{
					IServiceResponse response = ((IStorageService) Activator.getInstance().getService(IStorageService.class)).retrieveResource(storageParams);
					lastModified = response.getLastModifiedTime();				
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// Sets the URI on the storage parameters object returned by the HTTP context
				// before checking the resource.
				storageParams = httpContext.getStorageParams();
				try 
				{
					IServiceResponse response = ((IStorageService) Activator.getInstance().getService(IStorageService.class)).checkForResource(storageParams.setURI(ofType));
					lastModified = response.getLastModifiedTime();
				}
				catch (Exception e){}
			}
		}
		return lastModified;
	}

	
	/**
	 * for each of the attribute definitions used in the link type, write out a Spec-Attribute (SpecAttributeDefinition) element.
	 */
	public void convertLinkTypeToReqIFFormat (String lastModified, String linkType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List<String> enumTypes) throws Exception
	{
		// An unknown link type logs a warning and returns without writing anything to either
		// writer.
		Resource typeResource = projectTypeSystem.getTypeResource(linkType);
	
		if (null == typeResource)
		{
			LogFactory.getLog(getClass()).warn(NLS.bind("No type resource found for link type {0}", linkType));
			return;
		}
	
		Model typeModel = RRMModel.initialiseRRMModel();
	
		String longName = null;
		String desc = null;
	
		if (typeResource.hasProperty(DCTerms.title))
		{
			Statement property = typeResource.getProperty(DCTerms.title);
			longName = property.getString();
		}
	
		if (typeResource.hasProperty(DCTerms.description))
		{
			Statement property = typeResource.getProperty(DCTerms.description);
			desc = property.getString();
		}
	
		ObjectTypeExportResourceFixer modelFixer = new ObjectTypeExportResourceFixer(projectUri, httpContext.getConfiguration(), httpContext, importWarnings);
	
		HashMap<String, String> map = new HashMap<String, String>();
		Model fixedModel = modelFixer.fixResource(linkType, typeModel, typeResource, map);
		Resource fixedResource = fixedModel.getResource(linkType);
		fixedResource= typeResource;
	
		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkType);
	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
	
		if (lastModified == null) 
			{ 
				lastModified = getLastModifiedTimestamp(linkType);
			}
		if (lastModified != null) 
		{ 
			params.put("LAST-CHANGE", lastModified ); 
		}
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}
	
		if (longName != null) { params.put("LONG-NAME", longName); }
		if (desc != null) { params.put("DESC", desc); }
	
		xmlWriter.startTag("SPEC-RELATION-TYPE", params); //$NON-NLS-1$
	
		// write out the list of spec attributes
		StmtIterator hasSystemAttributeProperties = fixedResource.listProperties(RRMType.hasSystemAttribute);
		StmtIterator hasAttributeProperties = fixedResource.listProperties(RRMType.hasAttribute);

		boolean hasAttributes = false;
		
		// The SPEC-ATTRIBUTES wrapper is opened only when at least one system or regular attribute
		// exists, so a link type without attributes writes no empty wrapper.
		if ( (hasSystemAttributeProperties.hasNext()) || (hasAttributeProperties.hasNext()) ) {
			hasAttributes = true;
		}
		
		if (hasAttributes) {
			xmlWriter.startTag("SPEC-ATTRIBUTES",null);
		}
		
		while (hasSystemAttributeProperties.hasNext())
		{
			Statement next = (Statement) hasSystemAttributeProperties.next();
			String attDefUri = next.getResource().getURI();
	
			// The returned name is discarded, so link type attributes are not collected as
			// AttDefInfo the way object type attributes are.
			convertAttributeDefinitonToReqIFFormat(linkType,attDefUri, xmlWriter, extendedMetadataWriter);
		}
	
		while (hasAttributeProperties.hasNext())
		{
			Statement next = (Statement) hasAttributeProperties.next();
			String attDefUri = next.getResource().getURI();
	
			convertAttributeDefinitonToReqIFFormat(linkType,attDefUri, xmlWriter, extendedMetadataWriter);
		}
	
		//complete tag
	
		if (hasAttributes)
		{
			xmlWriter.endTag("SPEC-ATTRIBUTES");
		}
	
		xmlWriter.endTag("SPEC-RELATION-TYPE");
	
	
		// extended metadata
		extendedMetadataWriter.startTag("SPEC-RELATION-TYPE-EXTENSION", null);
		extendedMetadataWriter.startTag("SPEC-TYPE-REF", null, false);
		extendedMetadataWriter.append(identifier);
	
		extendedMetadataWriter.endTag("SPEC-TYPE-REF", false);
	
	
		// since we are on the link type, just get the resource ID itself
	
		if(fixedResource.hasProperty(OWL.sameAs))
	    {
	        Statement property = fixedResource.getProperty(OWL.sameAs);
	        extendedMetadataWriter.startTag("SAME-AS", null, false);
	        extendedMetadataWriter.append(XMLUtil.escapeStringForXML(property.getResource().getURI()));
	        extendedMetadataWriter.endTag("SAME-AS", false);
	    }	
		
		if (fixedResource.hasProperty(RRMType.actionId))
		{
			Statement property = fixedResource.getProperty(RRMType.actionId);
			extendedMetadataWriter.startTag("ACTION-ID", null, false); //$NON-NLS-1$
			extendedMetadataWriter.append(property.getString());
			extendedMetadataWriter.endTag("ACTION-ID", false); //$NON-NLS-1$
		}
	
		// Both labels are escaped for XML before being appended, unlike the action ID.
		if (fixedResource.hasProperty(RRS30.subjectToObjectLabel))
		{
			Statement property = fixedResource.getProperty(RRS30.subjectToObjectLabel);
			extendedMetadataWriter.startTag("SUBJECT-TO-OBJECT-LABEL", null, false); //$NON-NLS-1$
			String escapedPropValue = null;
			if(property.getString() != null) {
				escapedPropValue = XMLUtil.escapeStringForXML(property.getString());
			}
			extendedMetadataWriter.append(escapedPropValue);
			extendedMetadataWriter.endTag("SUBJECT-TO-OBJECT-LABEL", false); //$NON-NLS-1$
		}
	
		if (fixedResource.hasProperty(RRS30.objectToSubjectLabel))
		{
			Statement property = fixedResource.getProperty(RRS30.objectToSubjectLabel);
			extendedMetadataWriter.startTag("OBJECT-TO-SUBJECT-LABEL", null, false); //$NON-NLS-1$
			String escapedPropValue = null;
			if(property.getString() != null) {
				escapedPropValue = XMLUtil.escapeStringForXML(property.getString());
			}
			extendedMetadataWriter.append(escapedPropValue);
			extendedMetadataWriter.endTag("OBJECT-TO-SUBJECT-LABEL", false); //$NON-NLS-1$
		}
		extendedMetadataWriter.endTag("SPEC-RELATION-TYPE-EXTENSION");
	}


	/**
	 * Writes a module-level SPEC-RELATION into the extension stream. Its endpoints use
	 * SPEC-RELATION-ENDPOINT rather than SPEC-OBJECT-REF. Relation, endpoint and type IDs come
	 * from the mapping, so they match identifiers written elsewhere for the same URIs.
	 */
	public void writeModuleSpecRelation(ModuleLinkInfoStruct linkInfo, XMLNamespaceAwareWriter extendedMetadataWriter)
	{

		HashMap<String, String> params = new HashMap<String, String>();

		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkInfo.linkUri);
		String sourceID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.subject);
		String targetID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.object);
		String linkTypeID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.linkType);

		params.put("IDENTIFIER", identifier);

		if (linkInfo.lastModified != null) { params.put("LAST-CHANGE", linkInfo.lastModified ); }
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		extendedMetadataWriter.startTag("SPEC-RELATION", params);

		extendedMetadataWriter.startTag("SOURCE", null);
		//don't need to write the spec object type, as we will also export this
		extendedMetadataWriter.startTag("SPEC-RELATION-ENDPOINT", null, false);
		extendedMetadataWriter.append(sourceID);
		extendedMetadataWriter.endTag("SPEC-RELATION-ENDPOINT", false);
		extendedMetadataWriter.endTag("SOURCE");

		extendedMetadataWriter.startTag("TARGET", null);
		extendedMetadataWriter.startTag("SPEC-RELATION-ENDPOINT", null, false);
		extendedMetadataWriter.append(targetID);
		extendedMetadataWriter.endTag("SPEC-RELATION-ENDPOINT", false);
		extendedMetadataWriter.endTag("TARGET");

		extendedMetadataWriter.startTag("TYPE", null);
		extendedMetadataWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
		extendedMetadataWriter.append(linkTypeID);
		extendedMetadataWriter.endTag("SPEC-RELATION-TYPE-REF", false);
		extendedMetadataWriter.endTag("TYPE");

		extendedMetadataWriter.endTag("SPEC-RELATION");

	}

	/**
	 * A non-module link is written as a core SPEC-RELATION. For a module link only the extension
	 * may be written. A SPEC-RELATION-EXTENSION follows whenever any element ID or label is
	 * non-empty, and it references the relation identifier. Labels are escaped for XML. Element
	 * IDs are appended as given.
	 */
	public void convertLinkToReqIF(String linkUri, String subject, String object, String linkType, String objectElementId, String objectElementLabel, String subjectElementId, String subjectElementLabel, String lastModified, boolean isModuleLink, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter)
	{
		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkUri);
		String sourceID = idMappingForExport.getIDAndSetIfNotExist(subject);
		String targetID = idMappingForExport.getIDAndSetIfNotExist(object);
		String linkTypeID = idMappingForExport.getIDAndSetIfNotExist(linkType);

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("IDENTIFIER", identifier);

		if (lastModified != null) { params.put("LAST-CHANGE", lastModified ); }
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		if (!isModuleLink) {
			xmlWriter.startTag("SPEC-RELATION", params);

			xmlWriter.startTag("SOURCE", null);
			//don't need to write the spec object type, as we will also export this
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false);
			xmlWriter.append(sourceID);
			xmlWriter.endTag("SPEC-OBJECT-REF", false);
			xmlWriter.endTag("SOURCE");

			xmlWriter.startTag("TARGET", null);
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false);
			xmlWriter.append(targetID);
			xmlWriter.endTag("SPEC-OBJECT-REF", false);
			xmlWriter.endTag("TARGET");

			xmlWriter.startTag("TYPE", null);
			xmlWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
			xmlWriter.append(linkTypeID);
			xmlWriter.endTag("SPEC-RELATION-TYPE-REF", false);
			xmlWriter.endTag("TYPE");

			xmlWriter.endTag("SPEC-RELATION");

		}
		// additional link info needs to go into extended metadata file
		if (objectElementLabel != null && objectElementLabel.length() > 0 ||
				objectElementId != null && objectElementId.length() > 0 ||
				subjectElementLabel != null && subjectElementLabel.length() > 0 ||
				subjectElementId != null && subjectElementId.length() > 0 ) {

			extendedMetadataWriter.startTag("SPEC-RELATION-EXTENSION", null);
			extendedMetadataWriter.startTag("SPEC-RELATION-REF", null, false);
			extendedMetadataWriter.append(identifier);
			extendedMetadataWriter.endTag("SPEC-RELATION-REF", false);

			if (objectElementId != null && objectElementId.length() > 0)
			{
				extendedMetadataWriter.startTag("OBJECT-ELEMENT-ID", null, false);
				extendedMetadataWriter.append(objectElementId);
				extendedMetadataWriter.endTag("OBJECT-ELEMENT-ID", false);
			}

			if (objectElementLabel != null && objectElementLabel.length() > 0)
			{

				extendedMetadataWriter.startTag("OBJECT-ELEMENT-LABEL", null, false);
				extendedMetadataWriter.append(XMLUtil.escapeStringForXML(objectElementLabel));
				extendedMetadataWriter.endTag("OBJECT-ELEMENT-LABEL", false);

			}

			if (subjectElementId != null && subjectElementId.length() > 0)
			{

				extendedMetadataWriter.startTag("SUBJECT-ELEMENT-ID", null, false);
				extendedMetadataWriter.append(subjectElementId) ;
				extendedMetadataWriter.endTag("SUBJECT-ELEMENT-ID", false);

			}

			if (subjectElementLabel != null && subjectElementLabel.length() > 0)
			{

				extendedMetadataWriter.startTag("SUBJECT-ELEMENT-LABEL", null, false);
				extendedMetadataWriter.append(XMLUtil.escapeStringForXML(subjectElementLabel));
				extendedMetadataWriter.endTag("SUBJECT-ELEMENT-LABEL", false);

			}

			extendedMetadataWriter.endTag("SPEC-RELATION-EXTENSION");

		}
	}


	/**
	 * A null location writes nothing. Otherwise it writes the endpoint's unprefixed
	 * SPEC-OBJECT-REF and its escaped container path. The caller supplies the surrounding
	 * SPEC-OBJECT-EXTENSION.
	 */
	private void writeLocation(XMLNamespaceAwareWriter extendedMetadataWriter, LinkEndModuleLocation subjectLocation,String uri)
	{
		if (subjectLocation != null) {

			extendedMetadataWriter.startTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.append(idMappingForExport.getIDAndSetIfNotExist(uri));
			extendedMetadataWriter.endTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.startTag("CONTAINER-NAME",null, false);
			extendedMetadataWriter.append(XMLUtil.escapeStringForXML(subjectLocation.getPath()));
			extendedMetadataWriter.endTag("CONTAINER-NAME",false);

		}

	}

	/**
	 * A value shaped like YYYY-MM-DD gains T00:00:00. A value already containing T followed by a
	 * digit is left as it is, and so are null and empty values.
	 */
	private String updateDateReferenceWithZeroTime(String attrVal)
	{
		if(attrVal != null && attrVal.length() > 0 && !attrVal.matches(".*T\\d.*")){
			attrVal += "T00:00:00";
		}
		return attrVal;
	}

	/**
	 * Writes the data type, then one more copy for each data type mapped to it.
	 */
	public String convertDataTypeToReqIFFormat (String lastModified, String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List<String> enumTypes, String workflowattributeTypeUri) throws Exception
	{
		// Each write passes null for lastModified, so every copy resolves its own LAST-CHANGE. The
		// mapped copies reuse the same data type under identifiers supplied by
		// exportMappingContext, so one type can appear under several IDs.
		String longName = convertDataTypeToReqIFFormat(null, dataType, xmlWriter, extendedMetadataWriter, enumTypes, workflowattributeTypeUri, null);
		String identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);
		Optional<List<String>> mappedDataTypes = exportMappingContext.getMappedDataTypesForPrimeDataType( identifier );
		if( mappedDataTypes.isPresent() )
		{
			for( String mappedIdentifier : mappedDataTypes.get() )
			{
				convertDataTypeToReqIFFormat(null, dataType, xmlWriter, extendedMetadataWriter, enumTypes, workflowattributeTypeUri, mappedIdentifier );
			}
		}
		return longName;
	}


   /**
    * Writes one DATATYPE-DEFINITION-* for the type. The category comes from the range resource, or
    * ENUMERATION for list types. Numeric bounds, string length, integer range and real accuracy
    * are filled as the category needs, and an enumeration's values are written as
    * SPECIFIED-VALUES. sameAs and date details go into a DATATYPE-DEFINITION-EXTENSION, and each
    * enum item with a sameAs gets its own extension. A null identifier argument means the mapped
    * ID for dataType. Returns the type title.
    */
   public String convertDataTypeToReqIFFormat(String lastModified,
      String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter,
      List<String> enumTypes, String workflowattributeTypeUri,
      String identifier
      ) throws Exception
   {
	  BaseType typeResource = projectTypeSystem.getType(dataType);
      String longName = null;
      String desc = null;
  
      
      if (typeResource.getTitle()!= null)
      {
         longName = typeResource.getTitle();
      }
      if (typeResource.getDescription() != null)
      {
         desc = typeResource.getDescription();
      }
      BaseType fixedResource = typeResource;
      if(identifier == null)
      {
    	  identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);
      }


      HashMap<String, String> params = new HashMap<String, String>();
      params.put("IDENTIFIER", identifier);

      if (lastModified == null)
      {
         // look up the time stamp of the data type itself
         lastModified = getLastModifiedTimestamp(dataType);
      }
      
      // When the type itself has no stored timestamp, the workflow attribute type's timestamp is
      // tried next. After that comes the type's own modified value, then the epoch default.
      if (lastModified == null && workflowattributeTypeUri != null) 
      {
    	  // fall back to the time stamp of the workflow attribute type
    	  lastModified = getLastModifiedTimestamp(workflowattributeTypeUri);
      }
      if (lastModified != null)
      {
         params.put("LAST-CHANGE", lastModified);
      }
      else if (!Strings.isNullOrEmpty(typeResource.getModified()))
      {
         params.put("LAST-CHANGE", typeResource.getModified());
      }
      else  // no time stamp known
      {
         params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
      }

      if (longName != null)
      {
         params.put("LONG-NAME", longName);
      }

      if (desc != null)
      {
         params.put("DESC", desc);
      }

      AttributeType attributeType = null;
      // get the Attribute Type resource for attribute types only
      if (fixedResource instanceof AttributeType)
         attributeType = (AttributeType) fixedResource;

      String attributeTypeFromRange = getAttributeTypeFromRangeResource(attributeType, dataType);
      // The DATE category covers xsd:date, xsd:dateTime and xsd:time alike.
      boolean isDateType = "DATE".equals(attributeTypeFromRange);
      String dataTypeDef = getDatatypeDefinitionTypeString(attributeTypeFromRange);
   
      // Bounds of a date type are not written here. They go into the extension instead, with a
      // zero time appended.
      if (!isDateType && attributeType != null)
      {
         if (attributeType.getMinValue() != null)
         {
            params.put("MIN", attributeType.getMinValue());
         }
         if (attributeType.getMaxValue() != null)
         {
            params.put("MAX", attributeType.getMaxValue());
         }
      }
      
      if (attributeType != null && attributeType.isEnumeration() )
      {
         dataTypeDef = getDatatypeDefinitionTypeString("ENUMERATION");
      }
      
      // For example, a mapping that recorded an original size of 255 gives MAX-LENGTH 255. No
      // mapping, or a size of 0, gives the default 1000.
      if ("DATATYPE-DEFINITION-STRING".equals(dataTypeDef)) 
      {
    	  
    	  int stringMaxLenght = REQIF_MAX_STRING_LENGTH_DEFAULT;
    	  
			MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(
					dataType, null);
			if (mappingValueForUri != null
					&& mappingValueForUri.getOriginalStringSize() > 0) {
				stringMaxLenght = mappingValueForUri.getOriginalStringSize();
			}
			params.put("MAX-LENGTH", String.valueOf(stringMaxLenght));

      }
      // Missing bounds default to the full int range. A type with only MIN 0 therefore gets MAX
      // 2147483647.
      if("DATATYPE-DEFINITION-INTEGER".equals(dataTypeDef))
      {
    	  if(params.containsKey("MAX") == false)
    		  params.put("MAX", Integer.toString(Integer.MAX_VALUE));
    	  if(params.containsKey("MIN") == false)
    		  params.put("MIN", Integer.toString(Integer.MIN_VALUE));
      }
      if("DATATYPE-DEFINITION-REAL".equals(dataTypeDef))
      {
    	  if(params.containsKey("ACCURACY") == false)
    		  params.put("ACCURACY",Integer.toString(10));
      }
      xmlWriter.startTag(dataTypeDef, params);
      
      if (attributeType != null && attributeType.isEnumeration())
      {
         List<ListItem> enumEntries = attributeType.getListItems();

         if (enumEntries != null)
         {
            xmlWriter.startTag("SPECIFIED-VALUES", null);
            for (ListItem enumItem : enumEntries)
            {
				String uri = enumItem.getUrl();
				// Re-bases the item URL on the data type URL before looking up its enum value ID.
				uri = fixupEnumEntryUrl(uri, dataType);			
				
            	String enumidentifier = idMappingForExport.getEnumValueId(uri, dataType);
               params = new HashMap<String, String>();
               params.put("IDENTIFIER", enumidentifier);

               // Enum values reuse the timestamp resolved above. When that timestamp is null, they
               // get the epoch default, even if the type's modified value was used for the type
               // itself.
               if (lastModified != null)
               {
                  params.put("LAST-CHANGE", lastModified);
               }
               else  // no time stamp known
               {
                   params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
               }
               if (enumItem.getTitle() != null)
                  params.put("LONG-NAME", enumItem.getTitle());

               xmlWriter.startTag("ENUM-VALUE", params);

               xmlWriter.startTag("PROPERTIES", null);

               params = new HashMap<String, String>();
            
	            if (enumItem.getValue() != null)
	            {
	            	// Artifact formats use their integer value as key, other enums their value,
	            	// and workflow enums their zero-based sequence.
                    RRMType.ArtifactFormats findArtifactFormat = RRMType.ArtifactFormats.findArtifactFormat(enumItem.getValue());

					if (findArtifactFormat != null) 
					{
						params.put("KEY", String.valueOf(findArtifactFormat.getIntValue()));
						params.put("OTHER-CONTENT", enumItem.getValue());
					} 
					else if (!attributeType.isWorkflow()) 
					{
						params.put("KEY", enumItem.getValue());
						params.put("OTHER-CONTENT", "");
					} 
					else /*workflow*/
					{
						// Workflow keys are zero-based: sequence 3 gives KEY 2. A sequence of 0 or
						// below throws IndexOutOfBoundsException and stops this type's export
						// partway through its elements.
						int enumItemKey = 0;
						if(enumItem.getSequence() > 0) {
							enumItemKey = enumItem.getSequence() - 1;
						}
						else {
							throw new IndexOutOfBoundsException("ENUM sequence value was out of bounds");
						}
                        params.put("KEY", String.valueOf(enumItemKey));
                        params.put("OTHER-CONTENT", enumItem.getValue());
	                 }
	            }
	            // EMBEDDED-VALUE is always written. When the item has no value, it carries no KEY
	            // or OTHER-CONTENT.
	            xmlWriter.startTag("EMBEDDED-VALUE", params, false);
				xmlWriter.endTag("EMBEDDED-VALUE",false);
	            xmlWriter.endTag("PROPERTIES");
	            xmlWriter.endTag("ENUM-VALUE");
            }
            xmlWriter.endTag("SPECIFIED-VALUES");
           
         }
         
      }

      xmlWriter.endTag(dataTypeDef);
      
      // add "same as" info and date metadata as extended metadata
      if(attributeType.getSameAs() != null || isDateType )
      {
        extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
        String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);
        // The ref tag follows the category, for example DATATYPE-DEFINITION-DATE-REF for a date
        // type.
        extendedMetadataWriter.startTagIgnorePrefix(dataTypeRefString, null, false);
        extendedMetadataWriter.append(identifier);           
        extendedMetadataWriter.endTagIgnorePrefix(dataTypeRefString, false);
        if(attributeType.getSameAs() != null)
        {
           extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           String sameAs = XMLUtil.escapeStringForXML(transformToPublicSameAs( attributeType.getSameAs()));
           extendedMetadataWriter.append(sameAs);
           extendedMetadataWriter.endTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }
       if (isDateType)
       {
        String dataTypeUri = getDataTypeUriFromRangeResource(attributeType, dataType);
        // DATETIMETYPE is written for xsd:date and xsd:time only
        if(((XSDDatatype)XSDDatatype.XSDdate).getURI().equals(dataTypeUri) || ((XSDDatatype)XSDDatatype.XSDtime).getURI().equals(dataTypeUri))
        {
         extendedMetadataWriter.startTag("DATETIMETYPE",
         XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
         extendedMetadataWriter
         .append(dataTypeUri);
         extendedMetadataWriter.endTag("DATETIMETYPE",
         XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        
        }
      
        if (attributeType.getMinValue() != null)
        {
           String attrVal = attributeType.getMinValue();
           attrVal = updateDateReferenceWithZeroTime(attrVal);
           extendedMetadataWriter.startTag("MIN",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           extendedMetadataWriter.append(attrVal);
           extendedMetadataWriter.endTag("MIN",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }

        if (attributeType.getMaxValue() != null)
        {
           String attrVal = attributeType.getMaxValue();
           attrVal = updateDateReferenceWithZeroTime(attrVal);
           extendedMetadataWriter.startTag("MAX",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           extendedMetadataWriter.append(attrVal);
           extendedMetadataWriter.endTag("MAX",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }

       }
       
        extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
        
       }
    
      // Each enum item with a sameAs gets a separate extension block that references the item's
      // enum value ID.
      if (attributeType.isEnumeration())
      {
    	  List<ListItem> enumEntries = attributeType.getListItems();
    	  
       if(enumEntries != null)
       {
      	for (ListItem enumItem : enumEntries )
      	{
  			String uri = enumItem.getUrl();
  			String sameAs = enumItem.getSameAs();
  			if(sameAs != null)
  			{
			        extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
			        
			        String enumidentifier = idMappingForExport.getEnumValueId(uri, attributeType.getUrl());
			        extendedMetadataWriter.startTagIgnorePrefix("DATATYPE-DEFINITION-ENUMERATION-REF", null, false);
			        extendedMetadataWriter.append(enumidentifier);           
			        extendedMetadataWriter.endTagIgnorePrefix("DATATYPE-DEFINITION-ENUMERATION-REF", false);
			        extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
			        extendedMetadataWriter.append(XMLUtil.escapeStringForXML(sameAs));
			        extendedMetadataWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),  false);
			        extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
  			}	
      	}
       }
    }
      return longName;
   }
   
    
	/**
	 * Replaces everything before the fragment of an enum entry URL with the given concept URL.
	 * URLs without a fragment are returned unchanged.
	 */
	private String fixupEnumEntryUrl(String enumEntryUrl, String conceptUrl)
	{

		String ret = enumEntryUrl;

		if (enumEntryUrl != null)
		{
			int i = enumEntryUrl.indexOf("#");
			// The index must be greater than zero, so a URL that starts with # is also returned
			// unchanged. For example, base#v1 with concept type becomes type#v1.
			if(i > 0)
				ret = conceptUrl + enumEntryUrl.substring(i);
			
		}
		return ret;

	}


   /**
    * Generate the XHTML data type definition and its extended metadata.
    */
   public void createXHTMLStringDataTypeToReqIFFormat(String lastModified,
         String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter) throws Exception {
            // Writes a childless DATATYPE-DEFINITION-XHTML with the fixed name XHTMLString.
            // LAST-CHANGE is borrowed from the well-known String attribute type when no timestamp
            // is passed. The extension declares the XSD string type as its sameAs.
            String longName = "XHTMLString";
      
      String identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);


      HashMap<String, String> params = new HashMap<String, String> ();
      params.put("IDENTIFIER", identifier);

      if (lastModified == null)
      {
    	  // use the time stamp of the well-known string data type
    	  AttributeType stringAttType = projectTypeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String);
    	  
    	  if(stringAttType != null)
    	  {
    		  String stringTypeUri = stringAttType.getUrl();
    		  if(stringTypeUri != null)
    		  {
    			  lastModified = getLastModifiedTimestamp(stringTypeUri);
    		  }
    	  }
    	  
      }
      if (lastModified != null)
      {
         params.put("LAST-CHANGE", lastModified);
      }
      else  
      {
           params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");

      }

      if (longName != null)
      {
         params.put("LONG-NAME", longName);
      }

      String dataTypeDef = "DATATYPE-DEFINITION-XHTML";

      xmlWriter.startTag(dataTypeDef, params);
      
      xmlWriter.endTag(dataTypeDef);
      
      // add "same as" info for the xhtml datatype as extended metadata
        {
           extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
           String dataTypeRefString = "DATATYPE-DEFINITION-XHTML-REF";
           extendedMetadataWriter.startTagIgnorePrefix(dataTypeRefString, null, false);
           extendedMetadataWriter.append(identifier);           
           extendedMetadataWriter.endTagIgnorePrefix(dataTypeRefString, false);

           extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           extendedMetadataWriter.append(XMLUtil.escapeStringForXML( XSDDatatype.XSDstring.getURI()));
           extendedMetadataWriter.endTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
           extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
       }
           
      return;
      }

   

   /**
    * generate the REQ-IF tag and content metadata into the output writer. This should be called once.
    */
   public void generateStart(XMLWriter xmlWriter)
   {
      HashMap<String, String> map = new HashMap<String, String>();

      map.put("xmlns", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
      map.put("xmlns:reqif", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
      map.put("xmlns:xhtml", "http://www.w3.org/1999/xhtml");
      map.put("xmlns:rm", "http://www.ibm.com/rm");

      map.put("xmlns:"+XmlNamespaces.IBMPublicReqIF.getPrefix(), XmlNamespaces.IBMPublicReqIF.getURL());
      map.put("xmlns:reqif-common" , "http://www.prostep.org/reqif");
      map.put("xsi:schemaLocation", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd reqif.xsd");
      map.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

      // The extra namespace is declared only when non-editable attributes were supplied.
      if(nonEditableAttributes != null && nonEditableAttributes.size() > 0) {
          map.put("xmlns:doors", "http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0");
      }

      xmlWriter.startTag("REQ-IF", map);
      
      xmlWriter.startTag("THE-HEADER", null);
      map.clear();

      // A fresh alternate ID is generated on each call, so header identifiers differ between
      // exports.
      String headerIdentifier = idMappingForExport.generateAlternateID();

      map.put("IDENTIFIER", headerIdentifier);
      xmlWriter.startTag("REQ-IF-HEADER", map);

      xmlWriter.startTag("CREATION-TIME", null, false);
      // The trailing Z is a literal in the pattern.
      xmlWriter.append((DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date())));
      xmlWriter.endTag("CREATION-TIME", false);

      xmlWriter.startTag("REPOSITORY-ID", null, false);
      // REPOSITORY-ID is written as an empty element.
      xmlWriter.endTag("REPOSITORY-ID", false);

      xmlWriter.startTag("REQ-IF-TOOL-ID", null, false);
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      xmlWriter.append(CreateComponentTemplateTask.getBuildVersion());

      xmlWriter.endTag("REQ-IF-TOOL-ID", false);

      xmlWriter.startTag("REQ-IF-VERSION", null, false);
      xmlWriter.append("1.0");
      xmlWriter.endTag("REQ-IF-VERSION", false);

      xmlWriter.startTag("SOURCE-TOOL-ID", null, false);
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      xmlWriter.append(CreateComponentTemplateTask.getBuildVersion());
      
      xmlWriter.endTag("SOURCE-TOOL-ID", false);

      xmlWriter.startTag("TITLE", null, false);
     
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      // The title uses Date.toString(), which follows the JVM default time zone.
      xmlWriter.append(new Date().toString());
      xmlWriter.endTag("TITLE", false);
      
      xmlWriter.endTag("REQ-IF-HEADER");
      xmlWriter.endTag("THE-HEADER");

      // REQ-IF, CORE-CONTENT and REQ-IF-CONTENT stay open. generateEndCoreContent and generateEnd
      // close them, so everything written in between must close its own tags.
      xmlWriter.startTag("CORE-CONTENT", null);
      xmlWriter.startTag("REQ-IF-CONTENT", null);
   }
   
   /**
    * generate SPEC-RELATION-GROUPS tag
    */
   public void generateSpecRelationGroups(XMLWriter xmlWriter) 
   {
      // Writes an empty SPEC-RELATION-GROUPS element.
      xmlWriter.startTag("SPEC-RELATION-GROUPS", null);
      xmlWriter.endTag("SPEC-RELATION-GROUPS", true);
   }
   
   /**
    * generate the ending CORE-CONTENT and content metadata into the output writer. This should be called once.
    */
   public void generateEndCoreContent(XMLWriter xmlWriter)
   {
      // Closes the two content tags that generateStart opened, innermost first.
      xmlWriter.endTag("REQ-IF-CONTENT", true);
      xmlWriter.endTag("CORE-CONTENT", true);
   }

   /**
    * write the end tag for the REQ-IF content
    */
   public void generateEnd(XMLWriter xmlWriter)
   {
      xmlWriter.endTag("REQ-IF",true);
      return;
   }

   /**
    * Check whether the attribute definition is filter mandatory from the View perspective
    * @param attributeDefinitionSameAs the "same as" value of the attribute definition
    * @return true if the attribute definition is mandatory for view filters
    */
   public boolean isViewMandatoryAttributeDefinition(String attributeDefinitionSameAs){
	   boolean mandatoryAttrDef = false;
	   // A null sameAs is an ordinary HashMap miss and returns false.
	   if(viewFilterMandatoryAttributeSameAsMap.get(attributeDefinitionSameAs)!=null){
			   mandatoryAttrDef = true;
		   }
	   return mandatoryAttrDef;	   
   }
   
 //get the same as value for the attribute definition
   public  String getSameAsValueForAttributeDefinition(String attrDefElement)
   {
	   
	   // An unknown definition yields an empty string rather than null. Callers test the result
	   // with Strings.isNullOrEmpty.
	   AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefElement);
	   if(attributeDefinition!=null)
	     return attributeDefinition.getSameAs();
	   else return "";
   }

/**
 * Writes one ATTRIBUTE-DEFINITION-* for attDefUri under ofType, plus its extension, and queues the
 * definition for alias output. It returns null without output when the definition is unknown or
 * its type category cannot be resolved. Definitions that are omitted or filtered by the view write
 * nothing and return null. Otherwise it returns the title that was written, which may be a ReqIF
 * common name.
 */
private String convertAttributeDefinitonToReqIFFormat(String ofType, String attDefUri, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter)throws Exception
	{
		// Attributes to omit for RRC, or filtered out by the module view, are not printed.
		String title = null;
		// The ID is requested before any check, so even definitions that end up not written are
		// registered in the mapping.
		String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri, ofType);

		String attTypeIdentifier = null;
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attDefUri);
		if(attributeDefinition == null) 
		{
			return null;
		}
		
		boolean attributeToOmit = isAttributeToOmit (attDefUri, projectTypeSystem);
		boolean attributeFilteredByView = false;

		// View filtering applies only while a module view context exists and the definition is not
		// view-mandatory by sameAs.
		if (moduleViewContext != null && !isViewMandatoryAttributeDefinition(attributeDefinition.getSameAs())) 
		{
			attributeFilteredByView = moduleViewContext.shouldFilterOutAttribute(ofType, attDefUri);
		}
		
		if (!attributeToOmit && !attributeFilteredByView)
		{
			final String lastModifiedTime = getLastModifiedTimestamp(attDefUri );
			String attTypeUri = null;
			AttributeType attributeType = null;

			attTypeUri = attributeDefinition.getRange();
			if (attTypeUri != null)
			{
				attributeType = projectTypeSystem.getAttributeType(attTypeUri);
			}
			
			if (attTypeUri != null){
				attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(attTypeUri);
			}
			String attributeTypeFromRange = null;

			MappingValue mappingValueForUri = null;
			String originalAttDefType = null;
			String originalAttTypeID = null;
			String originalAttributeTypeReference = null; 
			
			//finds out if this an object that was changed from ReqIF to RRC. if it is then the identifier is the old ReqIf Id
			mappingValueForUri = idMappingForExport.getMappingValueForUri (attDefUri, ofType);
			if (mappingValueForUri != null)
			{
				originalAttDefType = mappingValueForUri.getOriginalAttDefType();
				// A definition originally typed as XSD ENTITY stays XHTML, whatever its current
				// range says.
				if (originalAttDefType != null && XSDDatatype.XSDENTITY.getURI().equals(originalAttDefType))
				{
					attributeTypeFromRange = "XHTML";
					if (attTypeUri != null)
					{
						referencedAttributeTypes.add(attTypeUri);
					}
				}
				
				originalAttributeTypeReference = mappingValueForUri.getOriginalDataTypeReference();
				// The original data type reference replaces the type identifier only when the
				// mapping already holds an ID for it. getIDForUri is the check.
				if (originalAttributeTypeReference != null)
				{
					String identifier = idMappingForExport.getIDForUri(originalAttributeTypeReference);
					if (identifier != null){
						originalAttTypeID = idMappingForExport.getIDAndSetIfNotExist(originalAttributeTypeReference);
						attTypeIdentifier = originalAttTypeID;
						referencedAttributeTypes.add(originalAttributeTypeReference);
					}
				}
				
			}

			//put additional processing for the well known attributes
			//If we have title, description, primary text or heading change their types to XHTML datatype
			final String titleValueAddDefId = idMappingForExport.getIDAndSetIfNotExist(titleAttDef, ofType);
			final String descriptionAttDefId = idMappingForExport.getIDAndSetIfNotExist(descriptionAttDef, ofType);
			final String ptAttDefId = idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDef, ofType);
		
			
			final String headingAttDefId = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI, ofType);
        
			if (attributeTypeFromRange == null)
			{
				attributeTypeFromRange = getAttributeTypeFromRange(attributeType,attTypeUri);

				// getAttributeType returns null when the range is null or unknown, so the type
				// is checked before its title is read.
				if (attributeType != null && "Default".equalsIgnoreCase(attributeType.getTitle()))
				{
					workFlowTypeofMap.put(attTypeUri,ofType);
				}
			}			


			// Title, description, primary text and heading definitions are always written as
			// XHTML. They reference the well-known XHTML string data type unless the original data
			// type already maps to XHTML.
			if (attDefIdentifier.equals(titleValueAddDefId) ||
					attDefIdentifier.equals(descriptionAttDefId) ||
					attDefIdentifier.equals(ptAttDefId) ||attDefIdentifier.equals(headingAttDefId)){
				attributeTypeFromRange = "XHTML";
				//keep the original data type identifier if that type already maps to XHTML,
				//otherwise use the well known XHTML string data type
				boolean ignore = false;
				if (originalAttTypeID != null && originalAttributeTypeReference != null){
					AttributeType attributeType2 = projectTypeSystem.getAttributeType(originalAttributeTypeReference);
					if (attributeType2 != null){
						String attributeTypeFromRange2 = getAttributeTypeFromRange(attributeType2,originalAttributeTypeReference);
						if ("XHTML".equals(attributeTypeFromRange2)){
							ignore = true;
						}
					}
				}
				if (!ignore){
					attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
				}
			}

			// No category means no output, although the definition's ID was already registered
			// above.
			if (attributeTypeFromRange == null)
			{
				return null;
			}
			String attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
			String attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
			String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

			// attributeType can still be null here when the range was missing and XHTML was
			// forced, so it is checked before hasSameAs.
			if (dataTypeRefString.equals("DATATYPE-DEFINITION-XHTML-REF") && attributeType != null && attributeType.hasSameAs())
			{
				String string_sameAs = attributeType.getSameAs();
				if (string_sameAs.equals("http://www.w3.org/2001/XMLSchema#string"))
				{
					// change identifier to one associated to the Well known Attribute ID for a string
					attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
				}
			}


			String desc = null;
			title = attributeDefinition.getTitle();
			// With common names configured, a sameAs found in commonAttDefSameAsExportMap replaces
			// the title. For example, a definition with dcterms title as its sameAs is written as
			// ReqIF.Name.
			if (Config.getInstance().isReqIFExportCommonNames())
			{			
				String sameAsUri = attributeDefinition.getSameAs();
				String commonName = commonAttDefSameAsExportMap.get (sameAsUri);
				if (commonName != null)
				{
					title = commonName;
				}

				// ForeignID is forced to STRING. Its type becomes the String attribute type found
				// by its localized title, when one exists.
				if ("ReqIF.ForeignID".equalsIgnoreCase(commonName))
				{
					attributeTypeFromRange = "STRING";
					attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
					attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
					dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

					// change identifier to one associated to the Well known Attribute ID for a string
					final String nameOfStringType = ((ConfigureMessages) RRSNLS.getNLS(ConfigureMessages.class)).String_title;
					// get Uri for well known String Type
					final String stringType = projectTypeSystem.findAttributeTypeUriByTitle(nameOfStringType,true);
					if (stringType != null) {
						attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(stringType);
					}
				}

			}

			desc = attributeDefinition.getDescription();

			HashMap <String, String> params = new HashMap <String, String> ();
			params.put("IDENTIFIER", attDefIdentifier);
			if ( lastModifiedTime != null){
				params.put("LAST-CHANGE", lastModifiedTime);
			}else{
				params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z"); // If last changed is not found, put some value from past (1970-01-01)
			}
			
			// Same IS-EDITABLE rule as the heading definition.
			if (this.nonEditableAttributes != null && this.nonEditableAttributes.size() > 0 && this.ddcModulePresent) {
				if (!this.nonEditableAttributes.contains(attributeDefinition.getUrl())) {
					params.put("IS-EDITABLE", "true");
				}
			}
			else {
				params.put("IS-EDITABLE", "true");
			}
			
			if (title != null){
				params.put ("LONG-NAME", title);
			}
			if (desc != null){
					params.put ("DESC", desc);
			}
			// MULTI-VALUED is written only for enumeration definitions.
			if("ATTRIBUTE-DEFINITION-ENUMERATION".equals(attributeDefinitionTypeString)){
				final boolean multiValued = attributeDefinition.isMultiValued();
				params.put("MULTI-VALUED", String.valueOf(multiValued));			
			}
			xmlWriter.startTag(attributeDefinitionTypeString, params);

			xmlWriter.startTag("TYPE", null);
			xmlWriter.startTag( dataTypeRefString, null,false );
			
			// Before printing identifier from mapping, check if this attribute has original attribute type associated
			// If yes, then we need to use this to preserve type change 
			Optional<String> originalDataType = exportMappingContext.getOriginalDataTypeForAttribute(attDefIdentifier);
			if (originalDataType.isPresent())
			{
				// The remapping is recorded in exportMappingContext so the substituted type can be
				// traced later.
				attTypeIdentifier = originalDataType.get();
				exportMappingContext.addRemappedAttribute(attDefIdentifier, attTypeIdentifier);
			}
			
			xmlWriter.append(attTypeIdentifier);
			xmlWriter.endTag( dataTypeRefString,false );
			xmlWriter.endTag("TYPE");
			xmlWriter.endTag(attributeDefinitionTypeString);

			/*attributes related to the ValueAttribute must match the attribute types for*/
			/*Attribute definition in the module*/
			if (dataTypeRefString.equals("DATATYPE-DEFINITION-XHTML-REF"))
			{
				// Only XHTML-typed references are recorded.
				dataTypeMap.put(attTypeIdentifier, dataTypeRefString);
			}
			
			writeExtendedAttDefMetadata(extendedMetadataWriter, attDefIdentifier, attributeDefinition, attributeDefinitionTypeRefString, attDefUri, null);

			//queue up definition aliases for the export
			AttributeDefinitionAlias attrDefAlias = new AttributeDefinitionAlias(attDefIdentifier, attDefUri, ofType);
			attributeDefinitionAliasingList.add(attrDefAlias);

	    }
		return title;
	}
/**
 * Scans attribute values for contributor, creator, ForeignCreatedBy and ForeignModifiedBy
 * definitions, matched by sameAs. It maps each key to a two-item list: the definition URL, then
 * the value with %20 turned into spaces. For example, a%20b becomes a b. A later attribute with
 * the same key replaces an earlier one. Exceptions are logged per attribute and that attribute is
 * skipped. The type system is resolved afresh for the configuration passed in.
 */
private Map<String, List<String>> createForeignAttributes(List<Attribute> attrValList, String configuration) {

	Map<String, List<String>> foreignAttributes = new HashMap<String, List<String>>();
	
	IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
	IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUri, configuration);
	
	for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
		Attribute attribute = iterator.next();
		try {
			String attrDefUrl = attribute.getAttrDef();
			AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attrDefUrl);
			if (attrDef != null) {
				String sameAsObjectUri = attrDef.getSameAs();
				if (sameAsObjectUri != null) {
					String encodedSpace = "%20";
					String decodedSpace = " ";
					// The sameAs is lowercased so the endsWith checks below, which use lowercased
					// names, match any casing.
					sameAsObjectUri = sameAsObjectUri.toLowerCase();
					if (sameAsObjectUri.equalsIgnoreCase(DCTerms.getURI()+(DC.contributor.getLocalName()))) {
						List<String> contributorUri = new ArrayList<String>();
						contributorUri.add(attrDefUrl);
						contributorUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put(DC.contributor.getLocalName(), contributorUri);
					}
					else if (sameAsObjectUri.equalsIgnoreCase(DCTerms.getURI()+(DC.creator.getLocalName()))) {
						List<String> creatorUri = new ArrayList<String>();
						creatorUri.add(attrDefUrl);
						creatorUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put(DC.creator.getLocalName(), creatorUri);
					}
					else if (sameAsObjectUri.endsWith("ForeignCreatedBy".toLowerCase())) {

						List<String> foreignCreatedByUri = new ArrayList<String>();
						foreignCreatedByUri.add(attrDefUrl);
						foreignCreatedByUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put("ForeignCreatedBy", foreignCreatedByUri);
					}
					else if (sameAsObjectUri.endsWith("ForeignModifiedBy".toLowerCase())) {
						List<String>foreignmodifiedByUri = new ArrayList<String>();
						foreignmodifiedByUri.add(attrDefUrl);
						foreignmodifiedByUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put("ForeignModifiedBy", foreignmodifiedByUri);
					}
				}
			}
		}
		catch(Exception e){
			LogFactory.getLog(getClass()).error("Error", e);
		}
	}
	
	return foreignAttributes;
}
	
/**
 * Writes one SPEC-OBJECT for the artifact. It works on a copy of the attribute list, runs the
 * fixer on the artifact, and stores the mapped ID on the artifact. After the values, an extension
 * is written if the artifact is a heading, bound, wrapped, RRC, a collection or has diagrams.
 * Out-of-package link endpoints not yet written are then added. Returns the title found by
 * updateTypeAndAttributeValues.
 */
public String convertArtifactToReqIFFormat(String lastModified, String uri, 
			Artifact artifact, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List <String> enumTypes, 
			String primaryTextAttDefUri, final String dcTermsIdentifierAttrDef, final String titleAttDef,
			byte [] base64EncodedBinary, Map <String, LinkEndModuleLocation> endpointNotInPackageList, List<String> linkTargetsPrinted, String artifactId, Set<String> ddcByAttributeModules) throws UnsupportedEncodingException
	{

		String name = null;

		List <Attribute> attributeList = new ArrayList <Attribute> ();
		if(artifact.getAttrValList()!= null) {
			for (Iterator <Attribute> iterator = artifact.getAttrValList().iterator(); iterator.hasNext();) {
				attributeList.add(iterator.next());
			}
		}

		String ofType = null;
		List <String> ofTypeList = artifact.getOfTypeList();
		if (!ofTypeList.isEmpty())
		{
			ofType = ofTypeList.get(0);
		}

		// fix the artifact to be exported according to export type
		ArtifactModelExportFixer artifactModelFixer = new ArtifactModelExportFixer (projectUri, httpContext.getConfiguration(), httpContext, importWarnings, enumTypes, idMappingForExport, primaryTextAttDefUri, wrappedResourceMap, wrapperResourceToWrappedIDMap);
		artifactModelFixer.fixResource(uri, artifact, null);

		String identifier = idMappingForExport.getIDAndSetIfNotExist(uri);
		artifact.setId(identifier); // cache id lookup
				
		HashMap <String, String> params = new HashMap <String, String> ();
		
		params.put("IDENTIFIER", identifier);
	
		if ( lastModified != null){
			params.put("LAST-CHANGE", lastModified);
		}else{
			// reqIF requires a date, so add it in with some value from past (1970-01-01) if not found
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		xmlWriter.startTag("SPEC-OBJECT", params);
		// The fixer reports whether heading and primary text are combined in one value.
		// updateTypeAndAttributeValues splits them only in that case.
		name = updateTypeAndAttributeValues(artifact, xmlWriter,ArtifactType.ARTIFACT, base64EncodedBinary, primaryTextAttDefUri,dcTermsIdentifierAttrDef,titleAttDef,ofType, artifactModelFixer.isContainsCombinedHeadingAndPrimaryText(), attributeList,artifactId, ddcByAttributeModules);


		xmlWriter.endTag("SPEC-OBJECT");

		
		boolean isHeading = false;
		String boundArtifact = null;
		if (artifact instanceof Binding)
		{
			final Boolean heading = ((Binding) artifact).isHeading();
			if (heading != null)
			{
				isHeading = heading.booleanValue();
			}
			boundArtifact = ((Binding) artifact).getBoundArtifact();
		}
		final Boolean hasServerGeneratedTitleVal = artifact.hasServerGeneratedTitle();
		boolean isGeneratedTitle=false;
		if (hasServerGeneratedTitleVal != null)
		{
			isGeneratedTitle= hasServerGeneratedTitleVal.booleanValue();
		}
		
		final boolean hasDiagram = artifact.hasDiagram();
		final boolean hasDiagramImage = artifact.hasDiagramImage();
		// Diagram content is not written here. The artifact is kept for convertDiagramAssets.
		if (hasDiagram || hasDiagramImage){
			diagramArtifacts.add(artifact);
		}
			
		if (artifact.getWrappedResourceUrl() != null || isHeading || boundArtifact != null || isGeneratedTitle || artifact.isRRCArtifact() || artifact.isNonEmptyCollection() || hasDiagram || hasDiagramImage){
			
			// write the extended meta data for this specobject
			extendedMetadataWriter.startTag("SPEC-OBJECT-EXTENSION", null);
			extendedMetadataWriter.startTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.append(identifier);
			extendedMetadataWriter.endTagNoPrefix("SPEC-OBJECT-REF", false);
			if (isHeading)
			{
				extendedMetadataWriter.startTag("HEADING", null,false);
				extendedMetadataWriter.append(String.valueOf(isHeading));
				extendedMetadataWriter.endTag("HEADING", false);
			}
			if (isGeneratedTitle)
			{
				extendedMetadataWriter.startTag("HAS-SERVER-GENERATED-TITLE", null,false);
				extendedMetadataWriter.append(String.valueOf(isGeneratedTitle));
				extendedMetadataWriter.endTag("HAS-SERVER-GENERATED-TITLE", false);
			}
			if (artifact.isRRCArtifact()){
				final String rrcContent = artifact.getRrcContent();
				String escapeRRCStringForXML = escapeRRCStringForXML(rrcContent);
				extendedMetadataWriter.startTag("RRC-CONTENT", null,false);
				extendedMetadataWriter.append(escapeRRCStringForXML);
				extendedMetadataWriter.endTag("RRC-CONTENT", false);
			}
						
			if (artifact.isNonEmptyCollection()){
				extendedMetadataWriter.startTag("COLLECTION", null);
				List<String> containedArtifacts = artifact.getContainedArtifacts();
				// Contained artifacts are appended as given, without an ID mapping lookup.
				for (String containedArtifact : containedArtifacts){
					extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null,false);
					extendedMetadataWriter.append(containedArtifact);
					extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);	
				}
				extendedMetadataWriter.endTag("COLLECTION");	
			}

			if (artifact.getWrappedResourceUrl() != null)
			{
				String wrappedResourceidentifier = idMappingForExport.getIDAndSetIfNotExist(artifact.getWrappedResourceUrl());
			  	extendedMetadataWriter.startTag("WRAPPED-RESOURCE-REF", null,false);
				extendedMetadataWriter.append(wrappedResourceidentifier);
				extendedMetadataWriter.endTag("WRAPPED-RESOURCE-REF", false);	
			}
			
			if (boundArtifact != null)
			{
				String boundArtifactId = idMappingForExport.getIDAndSetIfNotExist(boundArtifact);
				extendedMetadataWriter.startTag("CORE-SPEC-OBJECT-REF", null,false);
				extendedMetadataWriter.append(boundArtifactId);
				extendedMetadataWriter.endTag("CORE-SPEC-OBJECT-REF", false);
			}
			
			if (hasDiagram)
			{
				// The rm prefix is part of the tag name itself.
				extendedMetadataWriter.startTag("rm:DIAGRAM-REF", null,false);
				extendedMetadataWriter.append(artifact.getDiagramID());
				extendedMetadataWriter.endTag("rm:DIAGRAM-REF", false);	
			}
			if (hasDiagramImage)
			{
				extendedMetadataWriter.startTag("rm:DIAGRAM-IMAGE-REF", null,false);
				extendedMetadataWriter.append(artifact.getDiagramImageID());
				extendedMetadataWriter.endTag("rm:DIAGRAM-IMAGE-REF", false);
			}
			extendedMetadataWriter.endTag("SPEC-OBJECT-EXTENSION");
		}
		
		
		// linkTargetsPrinted belongs to the caller and persists across calls, so each endpoint
		// location is written once per export. Blank URIs and locations with an empty path are
		// skipped.
		if (endpointNotInPackageList.size()>0)
		{
			final Set<String> keys = endpointNotInPackageList.keySet();
			final Iterator<String> uris = keys.iterator();
			LinkEndModuleLocation moduleLoc = null;
			while (uris.hasNext())
			{
				String targetURI = uris.next();
				if (targetURI != null && !targetURI.trim().equals("") && !linkTargetsPrinted.contains(targetURI))
				{
					moduleLoc = endpointNotInPackageList.get(targetURI);
					if (moduleLoc != null && ! moduleLoc.getPath().equals("")){
						extendedMetadataWriter.startTag("SPEC-OBJECT-EXTENSION", null);
						writeLocation (extendedMetadataWriter, moduleLoc, targetURI);
						extendedMetadataWriter.endTag("SPEC-OBJECT-EXTENSION");
						linkTargetsPrinted.add(targetURI);
					}
				}
	        }
		}
		return name;		
	}
	
	
	/**
	 * In each diagram and diagram image content, every wrapped resource's URL, with the front-side
	 * URL prefix removed, is replaced by that resource's ReqIF identifier. For example, with front
	 * side F and a resource at F/r/1, each /r/1 becomes the key. Replacement is plain text, not
	 * regex, and the artifact is updated in place.
	 */
	private void updateReferencedWrappedResourcesInDiagramArtifactContent(Artifact artifact) {
		// Update referenced wrapped resources in artifact content
		if(artifact.hasDiagram()){
			String content = artifact.getDiagram();
			for(Map.Entry<String,WrappedResource> entry: wrappedResourceMap.entrySet()){
				String reqifID = entry.getKey();
				WrappedResource wr = entry.getValue();
				String absoluteUrl = wr.getWrappedResourceUrl();
				String relativeUrl = absoluteUrl.replace(Config.getInstance().getRDMFrontSideURL(), "");
				content = content.replace(relativeUrl,reqifID);
			}
			artifact.setDiagram(content);			
		}
		if(artifact.hasDiagramImage()){
			String content = artifact.getDiagramImage();
			for(Map.Entry<String,WrappedResource> entry: wrappedResourceMap.entrySet()){
				String reqifID = entry.getKey();
				WrappedResource wr = entry.getValue();
				String absoluteUrl = wr.getWrappedResourceUrl();
				String relativeUrl = absoluteUrl.replace(Config.getInstance().getRDMFrontSideURL(), "");
				content = content.replace(relativeUrl,reqifID);
			}
			artifact.setDiagramImage(content);	
		}						
		
	}
		
	
	
	/**
	 * Writes nothing when no artifact with a diagram was collected. Otherwise each diagram and
	 * image is written with its own identifier. Content passes through escapeRRCStringForXML,
	 * which leaves double quotes as they are.
	 */
	public void convertDiagramAssets(XMLNamespaceAwareWriter extendedMetadataWriter) {			
		// Export Diagrams
		if(diagramArtifacts == null || diagramArtifacts.isEmpty())
			return;	
		
		extendedMetadataWriter.startTag("DIAGRAMS", null);
		for (Artifact artifact:diagramArtifacts) {
			updateReferencedWrappedResourcesInDiagramArtifactContent(artifact);
			if(artifact.hasDiagram()){
				HashMap<String, String> diagramParams = new HashMap<String, String>();
				diagramParams.put("IDENTIFIER", artifact.getDiagramID());
				extendedMetadataWriter.startTag("DIAGRAM", diagramParams);
				extendedMetadataWriter.append(escapeRRCStringForXML(artifact.getDiagram()));
				extendedMetadataWriter.endTag("DIAGRAM");
			}
			if(artifact.hasDiagramImage()){
				HashMap<String, String> diagramParams = new HashMap<String, String>();
				diagramParams.put("IDENTIFIER", artifact.getDiagramImageID());
				extendedMetadataWriter.startTag("DIAGRAM-IMAGE", diagramParams);
				extendedMetadataWriter.append(escapeRRCStringForXML(artifact.getDiagramImage()));
				extendedMetadataWriter.endTag("DIAGRAM-IMAGE");
			}						
		}

		extendedMetadataWriter.endTag("DIAGRAMS");

	}
	

	
	/**
	 * Writes one WRAPPED-RESOURCE per map entry, using the key as IDENTIFIER. Content type and
	 * binary attribute reference are written only when present. Order follows HashMap iteration.
	 */
	public void convertWrappedResources(XMLNamespaceAwareWriter extendedMetadataWriter) {		
		//Wrapped Resources
		if (wrappedResourceMap == null || wrappedResourceMap.isEmpty())
			return;
		
		extendedMetadataWriter.startTag("WRAPPED-RESOURCES", null);
		for (String wrappedResourceID : wrappedResourceMap.keySet()) {
			WrappedResource wrappedResource = wrappedResourceMap.get(wrappedResourceID);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("IDENTIFIER", wrappedResourceID);
			extendedMetadataWriter.startTag("WRAPPED-RESOURCE", params);
			if (wrappedResource.getWrappedResourceContentType() != null) {
				extendedMetadataWriter.startTag("CONTENT-TYPE",null,false);
				extendedMetadataWriter.append(wrappedResource.getWrappedResourceContentType());
				extendedMetadataWriter.endTag("CONTENT-TYPE",false);
			}
			if (wrappedResource.getWrappedResourceBinaryAttribute() != null) {
				extendedMetadataWriter.startTagNoPrefix("ATTRIBUTE-DEFINITION-XHTML-REF",false);
				extendedMetadataWriter.append(wrappedResource.getWrappedResourceBinaryAttribute());
				extendedMetadataWriter.endTagNoPrefix("ATTRIBUTE-DEFINITION-XHTML-REF",false);
			}
			extendedMetadataWriter.endTag("WRAPPED-RESOURCE");
		}
		extendedMetadataWriter.endTag("WRAPPED-RESOURCES");
	}
	


	
	/**
	 * Personal views throw IllegalArgumentException carrying the view title. A public module view
	 * with no artifact or type scope is written once per module in the set. A view tied to a
	 * module is written once for it. Any other view is written without a module, and only when it
	 * has no type filter. Views matching none of these cases write nothing.
	 */
	public void convertViewToReqIF(ReqIFViewDefinition view, GridView viewModel, XMLNamespaceAwareWriter writer, Set<String> modules) {
		String viewUri = view.getViewUri();
		String artifactUrl = viewModel.getScopeArtifactInstance();
		String artifactTypeUrl = viewModel.getScopeArtifactType();
		String scope = viewModel.getScope();
		boolean useInAllModules = artifactUrl.isEmpty() && artifactTypeUrl.isEmpty() && Scope.MODULES_PUBLIC.value().equals(scope);	
		if (Scope.MODULES_PRIVATE.value().equals(scope) || Scope.PRIVATE.value().equals(scope)) {
			throw new IllegalArgumentException(NLS.bind("View {0} was not exported because it was a personal view.  Change the scope to public to export.",viewModel.getTitle()));
		}
		else if (useInAllModules) {
			for (String module: modules)
				convertViewInModule(module, viewUri, viewModel, writer);
		}
		else if (view.getModule() != null)
			convertViewInModule(view.getModule(), viewUri, viewModel, writer);			
		else if (artifactTypeUrl.isEmpty()){ //Export only if there is no type filter
			startViewTag(viewUri, viewModel, writer, null);
			convertViewColumnsToReqIF(viewUri, viewModel, writer);
			endViewTag(writer);
		}
	
	
	}
	
	/**
	 * The VIEW element is always written. SPECIFICATION-REF and columns are added only if the
	 * module already has an ID, since getIDForUri does not assign one. A module not yet converted
	 * therefore gets an empty view.
	 */
	protected void convertViewInModule(String module, String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer) {
		startViewTag(viewUri, viewModel, writer, module);
		String moduleIdentifier = idMappingForExport.getIDForUri(module);		
		if (moduleIdentifier != null) {
			writer.startTagNoPrefix("SPECIFICATION-REF",false);
			writer.append(moduleIdentifier);
			writer.endTagNoPrefix("SPECIFICATION-REF",false);
			convertViewColumnsToReqIF(viewUri, viewModel, writer);
		}
		endViewTag(writer);
	}
	
	protected void startViewTag(String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer, String associatedModule) {
		// The view's identifier is mapped from its URI, so repeated module copies of one view
		// share the same IDENTIFIER.
		String identifier = idMappingForExport.getIDAndSetIfNotExist(viewUri);
		String viewName = viewModel.getTitle();
		String viewDescription = viewModel.getDescription();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
		params.put("LONG-NAME", viewName);
		params.put("DESC", viewDescription);
		writer.startTag("VIEW", XmlNamespaces.IBMPublicReqIF.getPrefix(), params);
	}

	protected void endViewTag(XMLNamespaceAwareWriter writer) {
		writer.endTag("VIEW", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	/**
	 * Column identifiers count from 1 over written columns only. For example, columns A
	 * (resolved), B (no ID, no common name) and C (common name only) are written as 1 and 2.
	 * Exceptions from getReferenceStringForView are swallowed and treated as unresolved.
	 */
	protected void convertViewColumnsToReqIF(String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer) {
		writer.startTag("COLUMNS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
		List<Resource> clientDataColumns = viewModel.getClientDataColumns(viewUri);
		int columnsAddedCount = 0;
		HashMap<String, MappingValue> idToUriMap = idMappingForExport.getIdToURIMap();
		
		for (Resource column : clientDataColumns) {
			GridView.GridColumnProperties columnProperties = viewModel.getPropertiesFromColumn(column);	

			AttrInfo attrInfo = null;
			if (columnProperties != null) {
				try {
					attrInfo = getReferenceStringForView(columnProperties, idToUriMap);
				} catch (Exception e){}
				
				String attributeCommonName = getAttributeCommonName(columnProperties.columnUri);
				
				if (attrInfo != null) {
					if (attrInfo.referenceId == null && attributeCommonName == null) {
						LogFactory.getLog(getClass()).warn(NLS.bind("No attribute identifier found for {0}",columnProperties.columnUri));
						continue;
					}
					columnsAddedCount ++;
					convertViewColumnToReqIF(columnsAddedCount, columnProperties.colWidth, attrInfo.referenceString, attrInfo.referenceId, attributeCommonName, attrInfo.linkCardinality, writer);
				} else if (attributeCommonName != null){
					columnsAddedCount ++;
					convertViewColumnToReqIF(columnsAddedCount, columnProperties.colWidth, null, null, attributeCommonName, null, writer);
				} else {
					LogFactory.getLog(getClass()).warn(NLS.bind("No attribute identifier found for {0}",columnProperties.columnUri));
				}
			}			
		}
		writer.endTag("COLUMNS", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	/**
	 * Resolves a column to a reference tag and ID. Type a is an attribute definition. Type s is a
	 * system column: the module content column means primary text, other URIs go through
	 * well-known lookup or plain lookup. Type l is a link column parsed by the link pattern.
	 * Attribute IDs come from sharedAttributesMap, so only definitions already written by
	 * writeExtendedAttDefMetadata resolve. Returns null when nothing resolves.
	 */
	protected AttrInfo getReferenceStringForView(GridView.GridColumnProperties columnProperties, HashMap<String, MappingValue> idToUriMap) {
		String columnUri = columnProperties.columnUri;		
		AttributeDefinition attrDefResource = null;
		Attribute attribute = null;		
		ModelToReqIFXMLConverter.AttrInfo toReturn = new AttrInfo();
		
		if ("a".equalsIgnoreCase(columnProperties.columnType)){
			try {
				attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
			} catch (Exception e) {}
		} else  if ("s".equalsIgnoreCase(columnProperties.columnType)){
			RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			if ("http://com.ibm.rdm/viewdata#moduleContentColumn".equals(columnUri)) {
				wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.PrimaryText;
			}
			else {
				wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(columnUri);
			}
			if (wellKnownAttributeDefinition != null) {
				try {
					attrDefResource = projectTypeSystem.getWellKnownAttributeDefinition(wellKnownAttributeDefinition);
				} catch (Exception e) {}
			}
			else {
				try {
					attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
				} catch (Exception e) {}							}
			
		} else if ("l".equalsIgnoreCase(columnProperties.columnType)){
			try {
				RRMType.WellKnownLinkType wellKnownLinkType = projectTypeSystem.getWellKnownLinkType(columnUri);
				if (wellKnownLinkType != null)
					wellKnownLinkType.getResource();
			} catch (Exception e) {}
			Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(columnUri);
			int matches = matcher.groupCount();
			boolean matched = matcher.matches();
			if (!(matches == 2)) {
				if (!matched)
				return null;					
			}
			// Group 1 holds the link type URI and group 2 the cardinality marker.
			String linkTypeUri = matcher.group(1);
			try {
				LinkType linkType = projectTypeSystem.getLinkType(linkTypeUri);
				if (linkType!= null) {
					toReturn.referenceString =  "SPEC-RELATION-TYPE-REF";
					toReturn.referenceId = idMappingForExport.getIDForUri(linkTypeUri);
					String cardinality = matcher.group(2);
					// The _SUB marker means the column shows links from the subject side. Any
					// other marker is read as object to subject.
					toReturn.linkCardinality = RRMViews.ClientConstants._SUB.name().equals(cardinality)? "SUBJECT-TO-OBJECT":"OBJECT-TO-SUBJECT";
					return toReturn;
				}					
			} catch (Exception e) {return null;}
		} 
		if (attrDefResource != null) {
			String attrTypeUri = attrDefResource.getRange();
			AttributeType attrType = null;
			try {
				attrType = projectTypeSystem.getAttributeType(attrTypeUri);
			} catch (Exception e) {}
			// The column URI is tried first and the definition URL second, because system columns
			// are looked up under their well-known definition.
			String attrDefRefId = (sharedAttributesMap.get(columnProperties.columnUri));
			if (attrDefRefId == null) {
				attrDefRefId = (sharedAttributesMap.get(attrDefResource.getUrl()));
			}
			
			if (attrType!=null) {
				if(attrType.isEnumeration()){						
					toReturn.referenceString = getAttributeDefinitionTypeRefString("ENUMERATION");
				} else {
					String propertyResourceValue =attrType.getValueType();						
					XSDDatatype xsdDatatype = AttributeType.getXSDDatatype(propertyResourceValue);
					attribute = new Attribute(attrDefResource.getUrl(),null,xsdDatatype);
					// The throwaway attribute carries the definition URL, so comparing it with the
					// URI fields for primary text, title and description forces XHTML references
					// for those columns.
					toReturn.referenceString =  getAttributeDefinitionTypeRef(attribute,idToUriMap, primaryTextAttDef, titleAttDef, descriptionAttDef);
				}
			}
			
			toReturn.referenceId = attrDefRefId;
			
			return toReturn;
		}
		return null;
	}
	
	protected String getAttributeCommonName(String columnUri) {
		return commonAttDefForViewsExport.get(columnUri);
	}
	
	
	/**
	 * Result holder for getReferenceStringForView. linkCardinality is set only for link columns.
	 */
	protected class AttrInfo {
		public String referenceString;
		public String referenceId;
		public String linkCardinality;
	}
	
	

	/**
	 * The reference element is written only when an ID exists. Link cardinality and common name
	 * are optional, and COLUMN-WIDTH is always written.
	 */
	protected void convertViewColumnToReqIF(int colIdentifier, int colWidth, String attrDefTypeRefString, String attrDefRefId, String attributeCommonName, String linkCardinality, XMLNamespaceAwareWriter writer) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", Integer.toString(colIdentifier));
		writer.startTag("COLUMN", XmlNamespaces.IBMPublicReqIF.getPrefix(), params);
		if (attrDefRefId != null) { // Reference the attribute definition or link type of this column.
			writer.startTagNoPrefix(attrDefTypeRefString,false);
			writer.append(attrDefRefId);
			writer.endTagNoPrefix(attrDefTypeRefString,false);
		}
		if (linkCardinality != null) { // This is a link column, so describe link cardinality
			writer.startTag("LINK-CARDINALITY", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
			writer.append(linkCardinality);
			writer.endTag("LINK-CARDINALITY", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
			
		}
		if (attributeCommonName != null) {
			writer.startTag("ATTRIBUTE-COMMON-NAME", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
			writer.append(attributeCommonName);
			writer.endTag("ATTRIBUTE-COMMON-NAME", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		}
		writer.startTag("COLUMN-WIDTH", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
		writer.append(Integer.toString(colWidth));
		writer.endTag("COLUMN-WIDTH", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		writer.endTag("COLUMN", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	/**
	 * Escapes less-than, greater-than, apostrophe and ampersand, and leaves double quotes
	 * unchanged. For example, a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;. Null gives an empty
	 * string.
	 */
	public static String escapeRRCStringForXML(String inputString) {
		if (inputString == null)
			return "";
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		// Look through every character
		char xmlTextChar = iterator.current();
		while (xmlTextChar != CharacterIterator.DONE) {

			if (xmlTextChar == '<')
				result.append("&lt;");
			else if (xmlTextChar == '>')
				result.append("&gt;");
			else if (xmlTextChar == '\'')
				result.append("&#039;");
			else if (xmlTextChar == '&')
				result.append("&amp;");
			else {
				result.append(xmlTextChar); // ignores ""
			}
			xmlTextChar = iterator.next();
		}
		return (result.toString());
	}
	
	/**
	 * The heading definition is always valid. Otherwise a definition is invalid only when the type
	 * resolves to an ObjectType that does not contain it. Lookup failures and non-object types
	 * count as valid.
	 */
	public boolean validateAttribute(String attrDefUri, String typeUri) {
		boolean validated = true;
		try {
			if (!attrDefUri.equals("http://www.ibm.com/rm/reqif#heading")) {
				TypeResource artifactType = projectTypeSystem.getTypeResourceMetadata(typeUri);
				BaseType baseType = artifactType.getType();
				if(baseType instanceof ObjectType){
					ObjectType type = (ObjectType) baseType;
					if (!type.containsAttribute(attrDefUri) ) {
						validated = false;
					}
				}
			}
		} 
		catch (Exception e) {
			// lookup failures leave the attribute treated as valid
		}
		return validated;
	}
	
	/**
	 * Non-workflow definitions are valid. A workflow definition is valid only when the object type
	 * names it as its workflow attribute. A missing type or any exception makes it invalid.
	 */
	public boolean validateAttributeForWorkflow(String attrDefUri, String typeUri) {
		boolean validated = true;
		try {
			
			AttributeDefinition attrDefResource = projectTypeSystem.getAttributeDefinition(attrDefUri);
			if(attrDefResource != null && attrDefResource.isWorkflow()){
				
				ObjectType artifactType = projectTypeSystem.getObjectType(typeUri);
				if(artifactType != null){
					String existingWorkflowAttribute = artifactType.getHasWorkflowAttribute();
					if(existingWorkflowAttribute == null || !existingWorkflowAttribute.equals(attrDefUri) ){
						validated = false;
					}
				}else
					validated = false;
			}
		} 
		catch (Exception e) {
			validated = false;
		}
		return validated;
	}
	
	/**
	 * XHTML is allowed in three cases: the value type is already XHTML, the definition's current
	 * range maps to an XHTML data type, or the mapping records XSD ENTITY as the definition's
	 * original type.
	 */
	public boolean shouldAllowValueResetToXHTML(String attributeValueType, String attDefUri, String ofType) {
		if ((!Strings.isNullOrEmpty(attributeValueType)) && attributeValueType.equals("ATTRIBUTE-VALUE-XHTML"))
			return true;
		
		//get the attribute definition resource with attDefUri
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attDefUri);
		if(attributeDefinition!=null){
			//get the attribute type resource using its range value
			AttributeType attributeType = projectTypeSystem.getAttributeType(attributeDefinition.getRange());
			if(attributeType != null){
				String attributeTypeFromRange = getAttributeTypeFromRangeResource(attributeType,attributeDefinition.getRange());
				if(!Strings.isNullOrEmpty(attributeTypeFromRange)){
					String dataTypeDef = getDatatypeDefinitionTypeString(attributeTypeFromRange);
					if(!Strings.isNullOrEmpty(dataTypeDef) && "DATATYPE-DEFINITION-XHTML".equals(dataTypeDef)){
						return true;
					}
				}
			}
		}
		
		//Otherwise, check if the original datatype URI from the ID mapping
		//is the same as the XSD Entity one. If yes, return true.
		//Otherwise, return false.
		MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(attDefUri,ofType);
		if(mappingValueForUri != null && mappingValueForUri.getOriginalAttDefType() != null && XSDDatatype.XSDENTITY.getURI().equals(mappingValueForUri.getOriginalAttDefType())){
			return true;
		}
		
		return false;
	}
    
    /**
     * Updates the type and attribute values for the specified artifact.
     * @param artifact
     * @param xmlWriter
     * @param artifactType
     * @param base64EncodedBinary
     * @param primaryTextAttDefUri 
     * @param dcTermsIdentifierAttrDef 
     * 
     * @param titleAttDefUri the uri of the custom attribute to be used as the title instead of Name.
     * @return the {@code Name} attribute of the artifact, or custom title attribute value if provided.  May be null.
     */
    private String updateTypeAndAttributeValues(Artifact artifact, XMLWriter xmlWriter, ModelToReqIFXMLConverter.ArtifactType artifactType, byte [] base64EncodedBinary,String primaryTextAttDefUri, final String dcTermsIdentifierAttrDef, final String titleAttDefUri, String ofType,boolean containsCombinedHeadingAndPrimaryText,List<Attribute> attributeList, final String artifactId,final Set<String> ddcByAttributeModules) {
				
		// create a map of foreign attribute values when creating the attribute definitions
		Map<String, List<String>> foreignAttributes = createForeignAttributes(attributeList, this.httpContext.getConfiguration());

		// set  the ReqIF Type Id
		String ofTypeUri = "";
		List<String> ofTypeList = artifact.getOfTypeList();
		if (!ofTypeList.isEmpty())
			ofTypeUri = ofTypeList.get(0);	
		
		String name = null;
		// The type reference text is the first type URI itself, with no mapping lookup. It is
		// empty when the artifact has no type.
		String ofTypeId = ofTypeUri;	
		
		String refType = null;
		if(artifactType == ArtifactType.MODULE)
			refType = "SPECIFICATION-TYPE-REF";
		else
			refType = "SPEC-OBJECT-TYPE-REF";
		
		xmlWriter.startTag("TYPE", null);
		xmlWriter.startTag(refType, null, false);
		xmlWriter.append(ofTypeId);        	        			
		xmlWriter.endTag(refType, false);
		xmlWriter.endTag("TYPE");
		LogFactory.getLog(getClass()).info("Exporting ReqIF Type ID : " + ofTypeId);        
		
       // write attribute values
		xmlWriter.startTag("VALUES", null);
		// add attribute values
		String createdby = null;
		String creatorUri = null;
		String contributorby = null;		
		String contributorUri = null;
		String foreignCreatedBy = null;
		// Creator and contributor values keep only their last path segment, so a value ending in
		// users/abc gives abc. A ForeignCreatedBy value replaces the creator value as it is.
		if(foreignAttributes != null && foreignAttributes.size() > 0) {
			if(foreignAttributes.containsKey(DC.creator.getLocalName())) {
				List<String> creatorUris = foreignAttributes.get(DC.creator.getLocalName());
				creatorUri = creatorUris.get(0);
				String[] creator = creatorUris.get(1).split("/");
				createdby = creator[creator.length-1].toString();				
			}
			if(foreignAttributes.containsKey(DC.contributor.getLocalName())) {
				List<String> contributorUris = foreignAttributes.get(DC.contributor.getLocalName());
				contributorUri = contributorUris.get(0);
				String[] contributor = contributorUris.get(1).split("/");	
				contributorby = contributor[contributor.length-1].toString();				
			}
			if(foreignAttributes.containsKey("ForeignCreatedBy")) {
				List<String> foreignCreatedByUris = foreignAttributes.get("ForeignCreatedBy");
				foreignCreatedBy = foreignCreatedByUris.get(1);		
			}
		}
		
		
		List<Attribute> attrValList = artifact.getAttrValList();
		//look up the mapped attribute definition identifier and use it to add in the identifier
		String identifierAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(dcTermsIdentifierAttrDef,ofType);
		// A supplied artifactId wins. Otherwise RequirementCommandHelper looks the identifier up
		// for the artifact URL.
		String artifactIdentifier = artifactId;
		if(artifactIdentifier == null || artifactIdentifier.isEmpty())
			artifactIdentifier = RequirementCommandHelper.getArtifactIdentifier(this.httpContext, artifact.getUrl());
		// The identifier, creator and contributor values are appended to the artifact's own
		// attribute list, not to a copy, so the artifact itself gains them.
		Attribute identifierAtt = new Attribute(identifierAttDefId, artifactIdentifier, XSDDatatype.XSDstring);		
		attrValList.add(identifierAtt);
		
		String creatorId = this.idMappingForExport.getIDAndSetIfNotExist(creatorUri, ofType);
		Attribute createdAtt = null;
		if(foreignCreatedBy == null)
			createdAtt = new Attribute(creatorId, createdby, XSDDatatype.XSDstring);
		else
			createdAtt = new Attribute(creatorId, foreignCreatedBy, XSDDatatype.XSDstring);
		attrValList.add(createdAtt);
		
		String contributorId = this.idMappingForExport.getIDAndSetIfNotExist(contributorUri, ofType);
		Attribute contributorAtt = new Attribute(contributorId, contributorby, XSDDatatype.XSDstring);
		attrValList.add(contributorAtt);

		Multimap<String, Attribute> attributeDefURIToAttributeInstanceListsMapping = artifact.getAttributeDefURIToAttributeInstanceListsMapping();
		List<String> attributeDefURIsToIgnore = new ArrayList<String>();
		Boolean hasServerGeneratedTitle = artifact.hasServerGeneratedTitle();
		// A server-generated title is still read into name below, but its value is exported as
		// empty.
		boolean removeTitle = (hasServerGeneratedTitle == null) ? false : hasServerGeneratedTitle.booleanValue();                                                            
		
		String titleValueAddDefId = null;
		if (titleAttDefUri != null) {
			titleValueAddDefId = this.idMappingForExport.getIDAndSetIfNotExist(titleAttDefUri,ofType);
		}
		
		String descriptionAttDefId = null;
		if(this.descriptionAttDef != null){
			descriptionAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(this.descriptionAttDef,ofType);
		}
		
		String ptAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDefUri,ofType);
		String headingAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
		boolean isHeading = false;
		if (artifact instanceof Binding) {
			Boolean heading = ((Binding) artifact).isHeading();
			if (heading != null) {
				isHeading = heading.booleanValue();
			}
		}
		
		Attribute primaryTextAttribute = null;
		// For headings, primaryTextAttribute ends up holding the heading attribute. With combined
		// values, the first primary text value is split and a new heading attribute is added.
		// Otherwise an existing heading attribute is used. Failing that, the primary text
		// attribute is relabelled as the heading, so no primary text value remains.
		if(isHeading) {
			if(containsCombinedHeadingAndPrimaryText) {
				outer_for:
				for (Iterator iterator = attrValList.iterator(); iterator
						.hasNext();) {
					Attribute attribute = (Attribute) iterator.next();
					if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
						String attrValue = attribute.getAttrValue();
						Pair<String, String> headingAndText = ReqIfExportUtilities.getHeadingAndTextFromCombinedValue(attrValue);
						if(headingAndText != null) {
							String primaryText = headingAndText.getRight();
							attribute.setAttrValue(primaryText);
							String headingText = headingAndText.getLeft();						
							Attribute newHeadingAtt = new Attribute(headingAttDefId, headingText, XSDDatatype.XSDENTITY);
							// Adding to the list during iteration is safe only because the loop
							// breaks right after, before the iterator's next call.
							attrValList.add(newHeadingAtt);
							primaryTextAttribute = newHeadingAtt;
						}
						// only the first primary text attribute is processed
						break outer_for;
					}
						
				}
			}
			else {
				boolean headingAlreadyExists = false;
				for (Iterator iterator = attrValList.iterator(); iterator.hasNext();) {
					Attribute attribute = (Attribute) iterator.next();
					if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(headingAttDefId)) {
						headingAlreadyExists = true;
						primaryTextAttribute = attribute;
						break;						
					}
						
				}
				if(!headingAlreadyExists) {
					for (Iterator iterator = attrValList.iterator(); iterator
							.hasNext();) {
						Attribute attribute = (Attribute) iterator.next();
						if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
							attribute.setAttrDef(headingAttDefId);
							primaryTextAttribute = attribute;
							break;
						}
							
					}					
				}
			}
		}
		
		boolean hasOriginalXhtmlValues = false;
		List<String> simplifiedAttributes = null;
		// The artifact's mapping carries the simplified attribute list and any original XHTML
		// values recorded for it.
		MappingValue artifactMappingValue = idMappingForExport.getMappingValueForUri(artifact.getUrl(),null);
		if(artifactMappingValue != null && artifactMappingValue.getSimplifiedAttributes() != null && !artifactMappingValue.getSimplifiedAttributes().isEmpty()) {
			simplifiedAttributes = artifactMappingValue.getSimplifiedAttributes();
		}
		if(artifactMappingValue != null && artifactMappingValue.getOriginalXhtmlValues() != null && !artifactMappingValue.getOriginalXhtmlValues().isEmpty()) {
			hasOriginalXhtmlValues = true;
		}
		ReqIfModuleViewScope viewScope = null;
		List<String> attrDefsInViewScope = null;
		boolean foundFilter = false;
		// While a view context exists, every artifact registers a filter for its type: the
		// in-scope definition list, or null when its view has none.
		if(artifactType == ArtifactType.ARTIFACT){
			// Get the view scope for this artifact
			if(moduleViewContext != null) {
				viewScope = getModuleViewContext().findViewScopeForArtifact(artifact); 
				if(viewScope != null) {
					attrDefsInViewScope = viewScope.getResult().getAttributeDefinitionUrls();
					if(attrDefsInViewScope.size() > 0) {
						LogFactory.getLog(getClass()).debug("An export view filter was found for artifact of type : " + ofTypeId);
						foundFilter = true;
					}
				}
			}
			// Before doing the filtering we do want to put in our config filter list in
			if(foundFilter) {
				moduleViewContext.addModuleViewFilterForType(ofType, attrDefsInViewScope);				
			}
			else if (moduleViewContext != null) {
				moduleViewContext.addModuleViewFilterForType(ofType, null);				
			}			
		}
		// Create a transformer
		Transformer xmlTransformer = null;
		try {
			// If either object fails to build, it stays null and the XHTML attribute cleanup below
			// is skipped.
			xmlTransformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		} catch (TransformerFactoryConfigurationError e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		// Create a document builder
		DocumentBuilder  documentBuilder = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Do not resolve external entities or DTDs in attribute values
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		dbf.setXIncludeAware(false);
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		HashMap<String, MappingValue> idToUriMap = this.idMappingForExport.getIdToURIMap();
		// Only the first non-editable attribute valid for the type counts. It marks the binding's
		// module, or the artifact itself, as DDC and sets ddcModulePresent, which later
		// definitions read.
		for(String attributeUrl : this.nonEditableAttributes) {
			if(this.validateAttribute(attributeUrl, ofType)) {
				if(artifact instanceof Binding){
					String module = ((Binding)artifact).getModule();
					if(!(module == null)){
						ddcByAttributeModules.add(idMappingForExport.getIDForUri(module));
						ddcModulePresent = true;
					}
				}else{
					ddcByAttributeModules.add(idMappingForExport.getIDForUri(artifact.getUrl()));
					ddcModulePresent = true;
				}
				break;
			}
		}
		
		// Remove duplicate attributes when 06 aware
		if(RepositoryVersion.is06Aware()) {
			// The reassigned list still contains the identifier, creator and contributor
			// attributes added above.
			List<Attribute> sanitisedList = removeDuplicates06(attrValList);
			attrValList = sanitisedList;	
		}
		
		// Now check to see if the primary text is excluded from the view scope and if so mark for exclusion
		MappingValue primaryTextMappingValue = idToUriMap.get(ptAttDefId);
		boolean primaryTextExcludedFromView = false;
		// The primary text counts as excluded only under an active filter whose scope lacks its
		// definition URI. Exclusion also suppresses the wrapped resource value below.
		if(foundFilter && primaryTextMappingValue != null && !attrDefsInViewScope.contains(primaryTextMappingValue.getUri())) {
			LogFactory.getLog(getClass()).debug("Primary text was excluded from view for type : " + ofTypeId);
			primaryTextExcludedFromView = true;			
		}
		
		// Go through and export each attribute on the object
		LogFactory.getLog(getClass()).debug("Exporting attributes for ReqIF Type ID : " + ofTypeId);
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			String attDefId = attribute.getAttrDef();
			MappingValue attrDefMap = idToUriMap.get(attDefId);
			//We are will always compare the attribute definition with the list generated for view filtering by module definition
			if(foundFilter) {
				boolean includeAttribute = false;
				try {
					if(attrDefMap == null) {
						// Without an attribute definition mapping no view filtering is applied
						LogFactory.getLog(getClass()).warn("Cannot process attribute with null definition uri and definition ID : " + attDefId + ", artifactIdentifier : " + artifactIdentifier);
					}
					else {
						LogFactory.getLog(getClass()).debug("Processing attribute with definition uri :  " + (!Strings.isNullOrEmpty(attrDefMap.getUri())?attrDefMap.getUri() : "null") + " and definition ID : " + attDefId);				
						String sameAsUri = getSameAsValueForAttributeDefinition(attrDefMap.getUri());
						// Filter on basis of same as value
						if(!Strings.isNullOrEmpty(sameAsUri) && isViewMandatoryAttributeDefinition(sameAsUri)) {
							// Always export a view mandatory attribute, identified by its sameAs attribute,
							// irrespective of which module is being exported.
							includeAttribute = true;
						}
						// Also if the primary text is included then we do not filter on it
						if(!includeAttribute && primaryTextAttribute != null && attribute.equals(primaryTextAttribute) && !primaryTextExcludedFromView) {
							includeAttribute = true;						
						}

						// now if we have an attribute definition and we are still excluded then filter on basis of actual attribute definition
						if(!includeAttribute && attrDefMap != null && !attrDefsInViewScope.contains(attrDefMap.getUri())){
							LogFactory.getLog(getClass()).debug("Attribute with definition ID : " + attDefId + " was excluded based on view filter");
							continue;
						}
					}

				}
				catch(Exception ex) {
					// If we hit an exception carry on and use as is, by doing this we are over inclusive, which might be an issue but we will not lose data
					LogFactory.getLog(getClass()).error("Error when processing filter for Attribute with definition ID : " + attDefId, ex);
				}				
			}
			else {
				LogFactory.getLog(getClass()).info("Attribute with definition ID fails foundFilter so skipping:  " + attDefId);
			}
			
			// Enumeration definitions are added to this list once all their values have been
			// written, so their remaining instances are skipped.
			if (!attributeDefURIsToIgnore.contains(attDefId)) {
				// Only export attributes permitted by the workflow and meets the master view enumeration criteria.
				// If we have no attribute definition then we can classify the attribute as legacy and that should export regardless.
				// Similarly if we find that the attribute definition is not found then again export no matter what.
				if (attrDefMap == null || (validateAttribute(attrDefMap.getUri(), ofType) && validateAttributeForWorkflow(attrDefMap.getUri(), ofType))) {
					try{
						// The primary text is passed through the XHTML node processor. The value
						// is replaced only with a non-empty, different result. A null definition
						// ID also throws here and is only logged.
						if (attribute.getAttrDef().equals(ptAttDefId)) {
							ReqIFXHTMLAttributeProcessor attributeProcessor = new ReqIFXHTMLAttributeProcessor(documentBuilder, xmlTransformer);
							XHTMLToReqIFNodeProcessor nodeProcessor = new XHTMLToReqIFNodeProcessor();
							
							String convertedValue = attributeProcessor.parseXHTMLAttribute(attribute.getAttrValue(),nodeProcessor);
							if(!Strings.isNullOrEmpty(convertedValue) && !convertedValue.equals(attribute.getAttrValue())) {
								attribute.setAttrValue(convertedValue);
							}
						}
					}catch(Exception ex) {
						LogFactory.getLog(getClass()).error("Error", ex);
					}

					String ATTRIBUTE_VALUE_TYPE = getAttributeValueType(attribute, idToUriMap, ptAttDefId, titleValueAddDefId, descriptionAttDefId, headingAttDefId);
					// attribute value original, used for original rdm:orig values (eg original text , rather than plain text)
					// see if there is an original xhtml attribute to write out
					String originalXhtmlValueToWrite = null;
					HashMap<String, String> attValueXhtmlTagParams = null;
					boolean needToEscapeBecauseChangedSinceOriginalXHTML = false;
					RDFDatatype origDataType = attribute.getDatatype();
					// When an original XHTML value exists and XHTML is allowed, the value is
					// forced to XHTML and the plain-text summaries are compared. Equal summaries
					// restore the original markup. Different ones keep the current value, mark it
					// IS-SIMPLIFIED, escape it, and add the original as THE-ORIGINAL-VALUE.
					if (hasOriginalXhtmlValues) {
						MappingValue attDefMapping = idToUriMap.get(attDefId);
						if (attDefMapping != null) {
							String attDefUri = attDefMapping.getUri();
							if (attDefUri != null) {
								String originalXhtmlValue=artifactMappingValue.getOriginalXhtmlValue(attDefUri);
								if (originalXhtmlValue != null && originalXhtmlValue.length()>0) {			
									if(shouldAllowValueResetToXHTML(ATTRIBUTE_VALUE_TYPE,attDefUri,ofTypeId)) {
										// Check the current value for changes against original
										// We do this with any value regardless of the type
										String originalPlainTextedXHTML = Formatter.summariseXhtml(originalXhtmlValue,originalXhtmlValue.length());
										String escapedForXML = XMLUtil.escapeStringForXMLIgnoreQuotes(attribute.getAttrValue());										
										String currentPlainTextXHTML = Formatter.summariseXhtml(escapedForXML,escapedForXML.length());
										// force values to be XHTML regardless
										// Need to override this previous valid value assignment
										attribute.setDatatype(XSDDatatype.XSDENTITY);
										origDataType = XSDDatatype.XSDENTITY;
										ATTRIBUTE_VALUE_TYPE = "ATTRIBUTE-VALUE-XHTML";
										if((originalPlainTextedXHTML == null ) || !originalPlainTextedXHTML.equals(currentPlainTextXHTML)) {
											originalXhtmlValueToWrite=originalXhtmlValue;
											// It was XHTML to start with so mark as simplified because of the change
											attValueXhtmlTagParams = new HashMap<String, String>() ;
											attValueXhtmlTagParams.put("IS-SIMPLIFIED", "true");
											needToEscapeBecauseChangedSinceOriginalXHTML = true;
										}
										else {
											// If we could restore the original value, and its original AttrValue hasn't changed
											// Then set the attribute value back to the original value.
											attribute.setAttrValue(originalXhtmlValue);
										}
									}
								}
							} 
						} 
					}
					
					// If the value is XHTML  
					if("ATTRIBUTE-VALUE-XHTML".equals(ATTRIBUTE_VALUE_TYPE)) {
						// Test for a name mapping ie the module resource has the attribute definition, not just via same-as					
						if(simplifiedAttributes != null) {
							// Definitions recorded as simplified are matched by their per-type ID
							// and flagged IS-SIMPLIFIED.
							for (String simplfiedAttrUri : simplifiedAttributes) {
								String simplifiedAttrId = idMappingForExport.getIDForUri(simplfiedAttrUri,ofType);
								if(simplifiedAttrId != null && simplifiedAttrId.equals(attDefId)) {
									// We need to log that the attribute is simplified (legacy plain text field)
									// This works by lookup of attribute ID which has a different string for modules vs artifacts
									attValueXhtmlTagParams = new HashMap<String, String>() ;
									attValueXhtmlTagParams.put("IS-SIMPLIFIED", "true");
								}			
							} 
						}	
					
						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, attValueXhtmlTagParams);
						xmlWriter.startTag("THE-VALUE", null, false);
						String xhtmlVal = attribute.getAttrValue();						
						// We do not want to escape twice: escape if the value changed since the original XHTML
						// or if its datatype is not XHTML
						if (xhtmlVal != null &&  xhtmlVal.length()!=0) {
							// Values not already XML literal or ENTITY are escaped and wrapped in
							// an XHTML div, unless they already contain that div. For example, a
							// string a<b becomes a div holding a&lt;b. Null or empty values become
							// an empty div.
							if(needToEscapeBecauseChangedSinceOriginalXHTML || (!(origDataType != null && 
									(XMLLiteralType.theXMLLiteralType.getURI().equals(origDataType.getURI())
									|| XSDDatatype.XSDENTITY.getURI().equals(origDataType.getURI()))))) {								
								// It might already contain the div tag so we don't initiate escaping if that is the case
								if(!xhtmlVal.contains("<div xmlns=\"http://www.w3.org/1999/xhtml\">")){
									xhtmlVal =  "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + XMLUtil.escapeStringForXML(xhtmlVal) + "</div>";
								}
							}
						}
						else {
							xhtmlVal = "<div xmlns=\"http://www.w3.org/1999/xhtml\"></div>";
						}
						
						// Remove tab characters and strip the removable attributes
						if (xhtmlVal != null) {
							xhtmlVal = xhtmlVal.replaceAll("\t", "");  
							if (documentBuilder != null && xmlTransformer != null) {
								try {
									xhtmlVal=XMLUtil.removeXmlAttributes(xhtmlVal, REQIF_EXPORT_XHTML_ELEMENT_LIST, REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST, REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST,documentBuilder, xmlTransformer);
								} catch(SAXException ex) {
									LogFactory.getLog(getClass()).error("Error", ex);
								}
								catch(Exception ex) {
									// If we hit any other kind of exception just use the value as is
									LogFactory.getLog(getClass()).error("Error", ex);
								}
							}
						}
						// Now go do the straight write of the value, raw or cleaned						
						xmlWriter.append(xhtmlVal);						
						xmlWriter.endTag("THE-VALUE", false);		
						if(originalXhtmlValueToWrite != null) {
							xmlWriter.startTag("THE-ORIGINAL-VALUE", null, false);
							if(originalXhtmlValueToWrite != null) {
								originalXhtmlValueToWrite = originalXhtmlValueToWrite.replaceAll("\t", "");  
							}
							// The original value has its tabs removed but is not escaped.
							xmlWriter.append(originalXhtmlValueToWrite);						
							xmlWriter.endTag("THE-ORIGINAL-VALUE", false);		

						}						
					} 
					else if("ATTRIBUTE-VALUE-ENUMERATION".equals(ATTRIBUTE_VALUE_TYPE)){
						// All instances of the definition are written together as one enumeration
						// value, with each instance's value as an ENUM-VALUE-REF.
						Collection<Attribute> enumAttributes = attributeDefURIToAttributeInstanceListsMapping.get(attribute.getAttrDef());
						attributeDefURIsToIgnore.add(attribute.getAttrDef());

						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, null);
						xmlWriter.startTag("VALUES", null);

						for (Attribute currentAttribute : enumAttributes) {
							xmlWriter.startTag("ENUM-VALUE-REF", null, false);
							xmlWriter.append(currentAttribute.getAttrValue());        	        			
							xmlWriter.endTag("ENUM-VALUE-REF", false);
						}

						xmlWriter.endTag("VALUES");
					}
					else if("ATTRIBUTE-VALUE-DATE".equals(ATTRIBUTE_VALUE_TYPE)){
						// XML Schema time and date values are not exported
						if(!(attribute.getDatatype().getURI().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#time") ||  attribute.getDatatype().getURI().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#date"))){
							HashMap<String, String> params = new HashMap<String, String>();							
							String attrValue = attribute.getAttrValue();
							params.put("THE-VALUE", attrValue);
							xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, params);
						}
						else{
							if (attrDefMap != null) {
								// Skipped date and time definitions are recorded in the static
								// ignore set. The continue comes before any tag is opened, so no
								// partial element is left behind.
								addDataTypeIgnoreCase(attrDefMap.getUri());
							}
							LogFactory.getLog(getClass()).warn("Unsupported type submitted (XMLSchema#time or XMLSchema#date): value ('"+attribute.getAttrValue()+"') not exported in Artifact (URI: " + artifact.getUrl() + ")" );
							continue;
						}
					}
					else {							
						HashMap<String, String> params = new HashMap<String, String>();
						// Special processing for the dublin core title attribute if custom title attribute
						if(titleValueAddDefId != null && titleValueAddDefId.equals(attDefId)) {
							name = attribute.getAttrValue();
						}
						// Do not export the value of a system generated attribute mapped to the dublin core title attribute
						if(removeTitle && titleValueAddDefId != null && titleValueAddDefId.equals(attDefId)) {
							params.put("THE-VALUE", "");							
						}
						else {
							params.put("THE-VALUE", attribute.getAttrValue());
						}
						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, params);							
					}

					// Closes every non-XHTML-original branch's value element with its DEFINITION
					// reference.
					endTagAttributeValueType(ATTRIBUTE_VALUE_TYPE, attribute, idToUriMap, ptAttDefId, attDefId, titleValueAddDefId, descriptionAttDefId, xmlWriter);
				}
			}
		}
		
		// export a rmm:PrimaryText attribute instance for the wrapped resource (if any)
		if (artifact.getWrappedResourceRevisionUrl() != null && !primaryTextExcludedFromView) {

			String attDefId  = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDefUri, ofType);
			xmlWriter.startTag("ATTRIBUTE-VALUE-XHTML", null);
			xmlWriter.startTag("THE-VALUE", null, false);
			xmlWriter.append("<div xmlns=\"http://www.w3.org/1999/xhtml\">");
			
			// The wrapped resource's identifier is used both to find its map entry and, when the
			// artifact has no name, as the title.
			String wrappedResourceidentifier = this.idMappingForExport.getIDAndSetIfNotExist(artifact.getWrappedResourceUrl());
			String title = name;
			if (title == null || title.length() == 0) {
				title = wrappedResourceidentifier;
			}
			// With no wrapped resource registered under the ID, a warning is logged. The
			// ATTRIBUTE-VALUE-XHTML, THE-VALUE and div tags opened above are closed in both
			// branches, around an empty value in this one.
			WrappedResource wrappedResource = this.wrappedResourceMap.get(wrappedResourceidentifier);
			if (wrappedResource != null) {
				wrappedResource.setLongName(title);
				
		    	String contentType = artifact.getWrappedResourceContentType();
		    
		    	String resourceFilename = wrappedResource.getWrappedResourceFilename();
		    	String alternativeImageFilename = resourceFilename + "_alternative_image.png";
		    
		        // The object element refers to the stored filename. Non-PNG content gets a nested
		        // PNG alternative named after the file.
		        xmlWriter.append("<object data=\"" + resourceFilename + "\" type=\"" + contentType + "\">");
		    	    	
				boolean isPng = HttpContentTypes.PNG.getMimeType().equals(contentType);
				if (!isPng){
					xmlWriter.append("<object data=\"" + alternativeImageFilename + "\" type=\"image/png\">");
					xmlWriter.append("embedded object");
					xmlWriter.append("</object>");
				}
				xmlWriter.append("</object>");
			}
			else {
				LogFactory.getLog(getClass()).warn( NLS.bind("No wrapped resource found for id {0}",wrappedResourceidentifier));
			}
			xmlWriter.append("</div>");
			xmlWriter.endTag("THE-VALUE", false);
			xmlWriter.startTag("DEFINITION", null);
			xmlWriter.startTag("ATTRIBUTE-DEFINITION-XHTML-REF", null, false);
			xmlWriter.append(attDefId);
			xmlWriter.endTag("ATTRIBUTE-DEFINITION-XHTML-REF", false);
			xmlWriter.endTag("DEFINITION");
			xmlWriter.endTag("ATTRIBUTE-VALUE-XHTML");
		}		
		
		xmlWriter.endTag("VALUES");
       
        return name;
    }
  
  /**
   * Parses the primary text value and replaces img elements found among the top-level div's
   * children and grandchildren with object elements. Only a document whose first child is a div is
   * searched. It returns the serialized XML only when something was replaced. It returns null
   * otherwise, for other definitions, and on parse or transform errors.
   */
  private String convertImgToObjectTag(Attribute attribute, String ptAttDefId, DocumentBuilder documentBuilder, Transformer xmlTransformer){
	  	
	    String convertedValue = null;
	    if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
	    	try{
	    		InputStream is = new ByteArrayInputStream(attribute.getAttrValue().getBytes(StandardCharsets.UTF_8));
	    		Document doc = documentBuilder.parse(is);
	    		
	    		boolean found = false;
	    		Node divNode = doc.getFirstChild();
	    		if(divNode != null && divNode.getNodeName().equals("div")){
		    		NodeList nodeList = divNode.getChildNodes();
		    		for(int i =0; i< nodeList.getLength(); i++){
		    			Node node = nodeList.item(i);
		    			if(node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("img")){
		    				found = true;
		    				// replaceChild swaps one node for one, so the live NodeList keeps its
		    				// length and the index stays aligned.
		    				replaceImgToObject(node, doc);
		    			}
		    			
		    			if(node.hasChildNodes()){
		    				NodeList childNodeList = node.getChildNodes();
		    				for(int j =0; j< childNodeList.getLength(); j++){
				    			Node childNode = childNodeList.item(j);
				    			if(childNode != null && childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("img")){
				    				found = true;
				    				replaceImgToObject(childNode, doc);
				    			}
		    				}
		    			}
		    		}
	    		}
	    		
	    		if(found){
	    			// These output settings stay on the transformer passed in after this call
	    			// returns.
	    			xmlTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    			xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    			Writer result = new StringWriter();
					xmlTransformer.transform(new DOMSource(doc), new StreamResult(result));
					convertedValue =  result.toString();
	    		}
	    	}catch(TransformerException | SAXException | IOException ex){
	    		LogFactory.getLog(getClass()).error("Error converting IMG to Object tag.", ex);	    		
	    	}
	    }

	    return convertedValue;
  }
  
  /**
   * For example, an img with src a.png and alt pic becomes an object of type image/png with data
   * a.png and the text pic. The type is always image/png, whatever the source file.
   */
  private void replaceImgToObject(Node node, Document doc){
	  Element childElement = (Element) node;
	  Element newElement = doc.createElement("object");
	  newElement.setAttribute("type", "image/png");
	  newElement.setAttribute("data", childElement.getAttribute("src"));
	  newElement.setTextContent(childElement.getAttribute("alt"));
	  
	  childElement.getParentNode().replaceChild(newElement, childElement);
	  
  }
  
  /**
   * Drops an attribute only when its value equals the last kept value for the same definition. For
   * example, d=1, d=1, d=2, d=1 keeps d=1, d=2, d=1. Order is preserved.
   */
  private List<Attribute> removeDuplicates06(List<Attribute> attrValList){
	    List<Attribute> results = new ArrayList<Attribute>();
	    Map<String, String> checkMap = new HashMap<String, String>();

	    for (Attribute attribute : attrValList) {
	      if (!(checkMap.containsKey(attribute.getAttrDef()) && checkMap.get(attribute.getAttrDef()).equals(attribute.getAttrValue()))) {
	        checkMap.put(attribute.getAttrDef(), attribute.getAttrValue());
	        results.add(attribute);
	      }
	    }

	    return results;
	  }
  
  /**
   * Cuts the users URL and one more character from each value and joins the rest with commas,
   * removing the trailing one. With users URL U, the values U/x and U/y give x,y.
   */
  private String getUserValues(Collection<Attribute> userTypeAttributes) {
	    String userValues = "";

	    if (userTypeAttributes != null) {
	      for (Attribute userAttribute : userTypeAttributes)
	        userValues = userValues + userAttribute.getAttrValue().substring(Config.getInstance().getJFSUsersUrl().length() + 1) + ",";
	    }
	    return userValues.replaceAll(",$", "");
  }
  
  /**
   * Writes the DEFINITION reference and then closes the value element. The caller must have opened
   * a tag with the same ATTRIBUTE_VALUE_TYPE name.
   */
  private void endTagAttributeValueType(String ATTRIBUTE_VALUE_TYPE, Attribute attribute, HashMap<String, MappingValue> idToUriMap, String ptAttDefId, String attDefId, String titleValueAddDefId, String descriptionAttDefId, XMLWriter xmlWriter){
    xmlWriter.startTag("DEFINITION", null);
    String ATTRIBUTE_DEFINITION_TYPE_REF = getAttributeDefinitionTypeRef(attribute, idToUriMap, ptAttDefId, titleValueAddDefId, descriptionAttDefId);
    xmlWriter.startTag(ATTRIBUTE_DEFINITION_TYPE_REF, null, false);
    xmlWriter.append(attDefId);
    xmlWriter.endTag(ATTRIBUTE_DEFINITION_TYPE_REF, false);
    xmlWriter.endTag("DEFINITION");
    xmlWriter.endTag(ATTRIBUTE_VALUE_TYPE);
  }
  /*
   *
   * Like getAttributeValueType, but without the heading attribute check.
   *
   */

  private String getAttributeDefinitionTypeRef(Attribute attribute, HashMap<String, MappingValue> idToUriMap, String primaryTextAttDefID, String titleValueAddDefId, String descriptionAttDefId) {
    // Primary text, title and description force an XHTML reference. Otherwise the category is
    // used, for example INTEGER gives ATTRIBUTE-DEFINITION-INTEGER-REF.
    String attributeType = getAttributeType(attribute, idToUriMap);

    if (attribute.getAttrDef() != null && (attribute.getAttrDef().equals(primaryTextAttDefID) || attribute.getAttrDef().equals(titleValueAddDefId) || attribute.getAttrDef().equals(descriptionAttDefId))){
      return getAttributeDefinitionTypeRefString("XHTML");
    } else {
      return getAttributeDefinitionTypeRefString(attributeType);
    }
  }

  /**
   * These four helpers prefix and suffix a category into a tag name. A null category gives null.
   */
  private String getAttributeDefinitionTypeRefString(String attributeType) {
    if (attributeType != null)
      return "ATTRIBUTE-DEFINITION-" + attributeType + "-REF";
    else
      return null;
  }

  private String getDataTypeRefString(String attributeType) {
    if (attributeType != null) {
      return "DATATYPE-DEFINITION-" + attributeType + "-REF";
    } else
      return null;
  }

  private String getAttributeDefinitionTypeString(String attributeType) {
    if (attributeType != null)
      return "ATTRIBUTE-DEFINITION-" + attributeType;
    else
      return null;
  }

  private String getDatatypeDefinitionTypeString(String attributeType) {
    if (attributeType != null)
      return "DATATYPE-DEFINITION-" + attributeType;
    else
      return null;
  }
  
  /**
   * Adds the concept URL to referencedAttributeTypes as a side effect. A null attribute type gives
   * null without recording anything.
   */
  private String getAttributeTypeFromRange(AttributeType attributeType, String conceptUrl) throws Exception {
    String val = null;

    if (attributeType != null) {
      String attTypeUri = conceptUrl;
      if (attTypeUri != null)
        referencedAttributeTypes.add(attTypeUri);
      val = getAttributeTypeFromRangeResource(attributeType, attTypeUri);
    }

    return val;
  }
  
  /**
   * Enumerations win first. Otherwise the effective value type URI is mapped to a category, for
   * example xsd:decimal to REAL. Unknown URIs fall back to STRING. A non-enumeration type with no
   * value type gives null.
   */
  private String getAttributeTypeFromRangeResource(AttributeType attributeType, String conceptUrl) {
    String val = null;
    if (attributeType.isEnumeration())
      val = "ENUMERATION";
    else if (attributeType.getValueType() != null) {
      String uri = getDataTypeUriFromRangeResource(attributeType, conceptUrl);
      if (XSDDatatype.XSDstring.getURI().equals(uri))
        val = "STRING";
      else if (XSDDatatype.XSDint.getURI().equals(uri))
        val = "INTEGER";
      else if (XSDDatatype.XSDinteger.getURI().equals(uri))
        val = "INTEGER";
      else if (XSDDatatype.XSDfloat.getURI().equals(uri))
        val = "REAL";
      else if (XSDDatatype.XSDdecimal.getURI().equals(uri))
        val = "REAL";
      else if (XSDDatatype.XSDboolean.getURI().equals(uri))
        val = "BOOLEAN";
      else if (XSDDatatype.XSDdate.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDdateTime.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDtime.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDENTITY.getURI().equals(uri))
        val = "XHTML";
      else if (XSDDatatype.XSDIDREF.getURI().equals(uri))
        val = "ENUMERATION";
      else if (XSDDatatype.XSDanyURI.getURI().equals(uri))
        val = "ENUMERATION";
      else if (XMLLiteralType.theXMLLiteralType.getURI().equals(uri))
        val = "XHTML";
      else
        val = "STRING";
    }

    return val;
  }
  private String getDataTypeUriFromRangeResource(AttributeType attributeType, String conceptUrl) {
    String uri = attributeType.getValueType();
    MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(conceptUrl, null);
    if (mappingValueForUri != null) {
      // A mapped original datatype takes precedence over the attribute type's value type.
      String originalDataType = mappingValueForUri.getOriginalDataType();
      if (originalDataType != null) {
        uri = originalDataType;
      }
    }
    return uri;
  }
  /**
   * Covers only a subset of XSD types. An original type of integer, decimal, time or XML literal
   * yields null here, so getAttributeType falls back to the attribute's own datatype for those.
   */
  public static XSDDatatype getXSDDatatype(String reqIfType) {
	    if (XSDDatatype.XSDint.getURI().equals(reqIfType))
	      return XSDDatatype.XSDint;
	    else if (XSDDatatype.XSDfloat.getURI().equals(reqIfType))
	      return XSDDatatype.XSDfloat;
	    else if (XSDDatatype.XSDboolean.getURI().equals(reqIfType))
	      return XSDDatatype.XSDboolean;
	    else if (XSDDatatype.XSDdateTime.getURI().equals(reqIfType))
	      return XSDDatatype.XSDdateTime;
	    else if (XSDDatatype.XSDdate.getURI().equals(reqIfType))
	      return XSDDatatype.XSDdate;
	    else if (XSDDatatype.XSDstring.getURI().equals(reqIfType))
	      return XSDDatatype.XSDstring;
	    else if (XSDDatatype.XSDENTITY.getURI().equals(reqIfType))
	      return XSDDatatype.XSDENTITY;
	    else if (XSDDatatype.XSDIDREF.getURI().equals(reqIfType))
	      return XSDDatatype.XSDIDREF;
	    else if (XSDDatatype.XSDanyURI.getURI().equals(reqIfType))
	      return XSDDatatype.XSDanyURI;
	    else
	      return null;
	  }
  /**
   * Datatypes are compared by identity against the Jena singletons. The precedence is: the mapped
   * original definition type, then the attribute's datatype, then LITERAL as XHTML. A RESOURCE
   * gives STRING when its value is under the users URL and ENUMERATION otherwise. Anything
   * unresolved gives STRING.
   */
  private String getAttributeType(Attribute attribute, HashMap<String, MappingValue> idToUriMap) {
    String val = null;
    RDFDatatype dataType = null;

    if (idToUriMap != null) {
      // The mapping may have no entry, or no original type, for this attribute.
      MappingValue mappingValue = idToUriMap.get(attribute.getAttrDef());
      if (mappingValue != null) {
        String originalAttDefType = mappingValue.getOriginalAttDefType();
        if (originalAttDefType != null)
          dataType = getXSDDatatype(originalAttDefType);
      }
    }
    if ((dataType == null) && (attribute.getDatatype() != null)) {
      // If we didn't get information from an idToUriMap entry then use the attribute's own datatype.
      dataType = attribute.getDatatype();
    }
    
    if (dataType != null) {
      if (dataType == XSDDatatype.XSDint)
        val = "INTEGER";
      else if (dataType == XSDDatatype.XSDinteger)
        val = "INTEGER";
      else if (dataType == XSDDatatype.XSDfloat)
        val = "REAL";
      else if (dataType == XSDDatatype.XSDdecimal)
        val = "REAL";
      else if (dataType == XSDDatatype.XSDboolean)
        val = "BOOLEAN";
      else if (dataType == XSDDatatype.XSDdate)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDdateTime)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDtime)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDstring)
        val = "STRING";
      else if (dataType == XSDDatatype.XSDENTITY)
        val = "XHTML";
      else if (dataType == XSDDatatype.XSDIDREF)
        val = "ENUMERATION";
      else if (dataType == XSDDatatype.XSDanyURI)
        val = "ENUMERATION";
      else if (dataType == XMLLiteralType.theXMLLiteralType)
        val = "XHTML";
    } else if (attribute.getType() == com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.LITERAL) {
      val = "XHTML";
    } else if (attribute.getType() == com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.RESOURCE) {
      if (attribute.getAttrValue().startsWith(Config.getInstance().getJFSUsersUrl()))
        val = "STRING";
      else
        val = "ENUMERATION";
    }

    if (val == null)
      return "STRING";
    else
      return val;
  }
  /**
   * getAttributeType never returns null, so the null branch is not reached in practice. For
   * example, an INTEGER attribute gives ATTRIBUTE-VALUE-INTEGER, while the four named definitions
   * give ATTRIBUTE-VALUE-XHTML.
   */
  private String getAttributeValueType(Attribute attribute, HashMap<String, MappingValue> idToUriMap, String primaryTextAttDefID, String titleValueAddDefId, String descriptionAttDefId, String headingAttDefId) {
    String attributeType = getAttributeType(attribute, idToUriMap);

    if (attributeType != null) {
      if (attribute.getAttrDef() != null && (attribute.getAttrDef().equals(primaryTextAttDefID) || attribute.getAttrDef().equals(titleValueAddDefId) || attribute.getAttrDef().equals(descriptionAttDefId) || attribute.getAttrDef().equals(headingAttDefId)))
        return "ATTRIBUTE-VALUE-XHTML";
      return "ATTRIBUTE-VALUE-" + attributeType;
    } else
      return null;
  }
  /**
   * Returns the live set, so callers see later additions and their own changes affect this
   * converter.
   */
  public HashSet<String> getReferencedAttributeTypes() {
    return referencedAttributeTypes;
  }
  /**
   * Values are de-duplicated, so an artifact bound several times yields one CORE-SPEC-OBJECT.
   * Order follows HashSet iteration. A null or empty map writes nothing.
   */
  public void generateCoreArtifacts(HashMap<String, String> boundResourceToResourceMap, XMLNamespaceAwareWriter extendedMetadataWriter) {
    if (boundResourceToResourceMap == null || boundResourceToResourceMap.isEmpty())
      return;
    extendedMetadataWriter.startTag("CORE-SPEC-OBJECTS", null);
    HashSet<String> uniqueSet = new HashSet<String>(boundResourceToResourceMap.values());
    for(String boundArtifact : uniqueSet) {
        HashMap<String, String> params = new HashMap<>();
        String identifier = idMappingForExport.getIDAndSetIfNotExist(boundArtifact);
        params.put("IDENTIFIER", identifier);
        extendedMetadataWriter.printCompleteTag("CORE-SPEC-OBJECT", params);
    }
      extendedMetadataWriter.endTag("CORE-SPEC-OBJECTS");
  }
  
  /**
   * Writes a flat, depth-first list with each parent before its children. SPECIFICATION-IDENTIFIER
   * is added only when the folder maps to a non-empty module URI.
   */
  private void writeOutFolder(HierarchyFolder folder, XMLNamespaceAwareWriter extendedMetadataWriter, Map<String, String> assetFolderToModuleMap) {
	  String folderUri = folder.folderUri;
	  
	  HashMap<String, String> params = new HashMap<String, String>();
	  
	  String identifier = idMappingForExport.getIDAndSetIfNotExist(folderUri);
      params.put("IDENTIFIER", identifier);
      
      if(folder.title != null) {
          params.put("LONG-NAME", folder.title);
      }
      
      //Ensure folders appear in the correct module
      String moduleUri = assetFolderToModuleMap.get(folderUri);
      
      if((moduleUri != null) && !moduleUri.equals("")) {
          String moduleIdentifier = idMappingForExport.getIDAndSetIfNotExist(moduleUri);
          params.put("SPECIFICATION-IDENTIFIER", moduleIdentifier);
      }

      extendedMetadataWriter.printCompleteTag("FOLDER", params);
      
      if(folder.childFolders != null) {
          for(HierarchyFolder f : folder.childFolders) {
              writeOutFolder(f, extendedMetadataWriter, assetFolderToModuleMap);
          }
      }
  }

  /**
   * Nests each folder's resources and then its subfolders. CHILDREN is opened and closed under the
   * same condition, so the tags balance.
   */
  private void writeOutFolderHierarchy(HierarchyFolder folder, XMLNamespaceAwareWriter extendedMetadataWriter) {
	  String folderUri = folder.folderUri;  
	  String folderIdentifier = idMappingForExport.getIDAndSetIfNotExist(folderUri);
	  
	  extendedMetadataWriter.startTag("FOLDER-HIERARCHY", null);
      extendedMetadataWriter.startTag("OBJECT", null);
      extendedMetadataWriter.startTag("FOLDER-REF", null, false);
      extendedMetadataWriter.append(folderIdentifier);
      extendedMetadataWriter.endTag("FOLDER-REF", false);
      extendedMetadataWriter.endTag("OBJECT");
      
      if(((folder.childFolders != null) && !folder.childFolders.isEmpty()) ||
    		  ((folder.childResources != null) && !folder.childResources.isEmpty())) {
          extendedMetadataWriter.startTag("CHILDREN", null);
      }
      
      if(folder.childResources != null) {
          for(String childResource : folder.childResources) {
              String resourceId = idMappingForExport.getIDAndSetIfNotExist(childResource);
              extendedMetadataWriter.startTag("OBJECT", null);
              extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null, false);
              extendedMetadataWriter.append(resourceId);
              extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);
              extendedMetadataWriter.endTag("OBJECT");
          }
      }
      
      if(folder.childFolders != null) {
          for(HierarchyFolder f : folder.childFolders) {
              writeOutFolderHierarchy(f, extendedMetadataWriter);
          }
      }

      if(((folder.childFolders != null) && !folder.childFolders.isEmpty()) ||
    		  ((folder.childResources != null) && !folder.childResources.isEmpty())) {
          extendedMetadataWriter.endTag("CHILDREN");
      }
      
      extendedMetadataWriter.endTag("FOLDER-HIERARCHY");
  }

  /*
   * Writes the folder list, then the folder hierarchy, starting at rootFolder.
   */
  
  public void generateFolders(HierarchyFolder rootFolder, XMLNamespaceAwareWriter extendedMetadataWriter, Map<String, String> assetFolderToModuleMap) {
	  // A null root writes nothing. Otherwise the flat list is written first and the hierarchy
	  // second, with folder IDs from the same mapping call on each folder URI.
	  if(rootFolder == null) {
		  return;
	  }
	  
	  extendedMetadataWriter.startTag("FOLDERS", null);
      
	  writeOutFolder(rootFolder, extendedMetadataWriter, assetFolderToModuleMap);
      
      extendedMetadataWriter.endTag("FOLDERS");
		
      writeOutFolderHierarchy(rootFolder, extendedMetadataWriter);		
  }
  public void generateTagsStart(XMLNamespaceAwareWriter extendedMetadataWriter) {
    // The caller writes TAG elements between this call and generateTagsEnd.
    extendedMetadataWriter.startTag("TAGS", null);
  }

  public void generateTagsEnd(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.endTag("TAGS");
  }
  /**
   * Writes a self-contained TAG with a mapped identifier. Name and description are included only
   * when non-null.
   */
  public void writeOutTag(String tagUri, String name, String description, XMLNamespaceAwareWriter extendedMetadataWriter) {
    HashMap<String, String> params = new HashMap<String, String>();

    String identifier = idMappingForExport.getIDAndSetIfNotExist(tagUri);
    params.put("IDENTIFIER", identifier);
    if (name != null)
      params.put("LONG-NAME", name);
    if (description != null)
      params.put("DESC", description);
    
    extendedMetadataWriter.printCompleteTag("TAG", params);
  }
  public void generateTagAssociationsStart(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.startTag("TAG-ASSOCIATIONS", null);
  }

  public void generateTagAssociationsEnd(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.endTag("TAG-ASSOCIATIONS");
  }
  /**
   * Nothing is written when the tag or its resources are missing. An error is logged only for a
   * null tag. Each association gets a freshly generated identifier, and each tagged resource is
   * referenced by its mapped ID.
   */
  public void writeOutTagAssociation(String tagUri, List<String> taggedResourceUris, XMLNamespaceAwareWriter extendedMetadataWriter) {
    if (tagUri == null || taggedResourceUris == null || taggedResourceUris.isEmpty()) {
      if (tagUri == null) LogFactory.getLog(getClass()).error("Did not have all tag association information to write out; tagUri = " + tagUri);
      return;
    }
    String tagIdentifier =  idMappingForExport.getIDAndSetIfNotExist(tagUri);

    HashMap<String, String> params = new HashMap<String, String>();
    String identifier = idMappingForExport.generateAlternateID();
    params.put("IDENTIFIER", identifier);

    extendedMetadataWriter.startTag("TAG-ASSOCIATION", params);
    extendedMetadataWriter.startTag("TAG-REF", null, false);
    extendedMetadataWriter.append(tagIdentifier);
    extendedMetadataWriter.endTag("TAG-REF", false);
    for (String taggedResourceUri : taggedResourceUris) {
      String specObjIdentifier = idMappingForExport.getIDAndSetIfNotExist(taggedResourceUri); 
      extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null, false);
      extendedMetadataWriter.append(specObjIdentifier);
      extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);
    }
    extendedMetadataWriter.endTag("TAG-ASSOCIATION");
  }
  public ReqIfModuleViewContext getModuleViewContext() {
    return moduleViewContext;
  }
  public void setModuleViewContext(ReqIfModuleViewContext moduleViewContext) {
    this.moduleViewContext = moduleViewContext;
  }
  public HashMap<String, String> getWorkFlowTypeofMap()
  {
    return workFlowTypeofMap;
  }
  /**
   * Returns the static set shared by all instances, not per-instance state.
   */
  public HashSet<String>  getDataTypeIgnoreCases(){
    return dataTypeIgnoreCases;
  }
  /**
   * Static, so additions from one export are visible to every converter in the JVM.
   */
  public static void addDataTypeIgnoreCase(String dataTypeUri){
    dataTypeIgnoreCases.add(dataTypeUri);
  }
   /**
    * Empty or null arguments return false without consulting the configuration cache service.
    */
   public static boolean isPresentInConfiguration(String conceptUri, String configurationUri)
   {
      boolean result = false;

      // true if the concept is present in the given configuration
      if (!Strings.isNullOrEmpty(conceptUri) && !Strings.isNullOrEmpty(configurationUri))
      {
         IConfigurationCacheService configService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
         if (configService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUri).setConceptUri(conceptUri)))
            result = true;
      }
      return result;
   }
}

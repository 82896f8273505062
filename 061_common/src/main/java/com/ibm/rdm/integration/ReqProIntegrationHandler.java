package com.ibm.rdm.integration;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.attribute.style.ValidContentType;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.integration.common.Messages;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.common.resource.ImportedRequirementWrapper;
import com.ibm.rdm.integration.common.resource.ManagedRequirementWrapper;
import com.ibm.rdm.integration.common.resource.RequirementProxy;
import com.ibm.rdm.integration.common.structure.Attribute;
import com.ibm.rdm.integration.common.structure.AttributeGroupHandler;
import com.ibm.rdm.integration.common.structure.AttributeValue;
import com.ibm.rdm.integration.common.structure.DocTypeMapping;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.requirement.State;
import com.ibm.rdm.emf.document.NewDocumentUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Carries out the ReqPro integration of one project: the requirement types of its ReqPro project
 * and their mapping to the project's attribute groups, requirements created in ReqPro from the
 * project's requirements (which then become managed) and requirements imported from ReqPro.
 * Calls to the ReqPro web server go to the connection's server and project with the session
 * credentials of the connection (the stored ones until a wizard sets them):
 * <ul>
 * <li><code>.../requirementtype/</code>: GET lists the RequirementType elements (Name, Description,
 * RequirementPrefix, ID, with Attribute children holding the ID of a project Attribute element of
 * Label with ListItem children of Text), as the migration reads a project's structure; PUT
 * creates one;</li>
 * <li><code>.../requirement/</code>: GET lists the Requirement elements of a requirement type
 * (FullName, FullText, RequirementType, FVs/FV of FLbl and FTxt, LVs/LV of LLbl and LITxt); PUT
 * of Requirements/Requirement creates one and answers it;</li>
 * <li><code>.../tlogmap/</code>: PUT records the objects of the project mapped to repository
 * ids.</li>
 * </ul>
 * A status of 400 or more is thrown as an Exception whose message is the status code.
 */
public class ReqProIntegrationHandler {

	private static final String PLUGIN_ID = "com.ibm.rdm.integration"; //$NON-NLS-1$

	private static final String RequirementType_element = "//RequirementType"; //$NON-NLS-1$
	private static final String Requirement_element = "//Requirement"; //$NON-NLS-1$

	private static ReqProIntegrationHandler instance;

	private Repository repository;
	private String projectName;
	private Results results;
	private DocTypeMapping mapping;

	private ReqProIntegrationHandler() {
	}

	/**
	 * Synchronized so two first callers cannot make two instances. Repository and project are then
	 * set on this one shared instance for every caller.
	 */
	public static synchronized ReqProIntegrationHandler getInstance() {
		if (instance == null) {
			instance = new ReqProIntegrationHandler();
			instance.initialize();
		}
		return instance;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
		// The mapping belongs to a repository and project, so it is dropped and read again on next
		// use.
		this.mapping = null;
	}

	public void setProject(String projectName) {
		this.projectName = projectName;
		// As with the repository, a new project drops the mapping read for the old one.
		this.mapping = null;
	}

	/**
	 * Starts a new operation: empty results, the mapping read again on its next use.
	 */
	public void initialize() {
		results = new Results(Messages.ReqPro_name, Messages.Requirement_label, Messages.Requirements_label);
		mapping = null;
	}

	public ReqProConnection getConnection() {
		return ReqProConnection.getReqProConnection(repository, projectName);
	}

	public Results getResults() {
		return results;
	}

	public void clearResults() {
		initialize();
	}

	/**
	 * GETs the URL from the ReqPro web server; without a user name no credentials are sent.
	 */
	public InputStream get(URL url, String username, String password) throws Exception {
		ResourceUtils.Response response = ResourceUtils.get(url, username, password);
		check(response);
		return response.getInputStream();
	}

	public void put(URL url, String username, String password, String content) throws Exception {
		check(ResourceUtils.put(url, username, password, content));
	}

	public void delete(URL url, String username, String password) throws Exception {
		check(ResourceUtils.delete(url, username, password));
	}

	private static void check(ResourceUtils.Response response) throws Exception {
		// Statuses from 400 up fail, with the code as the message. Redirects and other statuses
		// below 400 pass as success.
		if (response.getCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new Exception(String.valueOf(response.getCode()));
		}
	}

	private String getUserName() {
		ReqProConnection connection = getConnection();
		String user = connection.getSessionReqProUserName();
		// A non-empty session user name wins over the stored one. getSessionReqProUserName must
		// not return null here.
		return user.length() > 0 ? user : connection.getReqProUserName();
	}

	private String getPassword() {
		ReqProConnection connection = getConnection();
		// The choice follows the session user name, as getUserName does, so the user name and
		// password always come from the same source.
		return connection.getSessionReqProUserName().length() > 0 ? connection.getSessionReqProPassword() : connection.getReqProPassword();
	}

	private URL getProjectURL(String path) throws Exception {
		ReqProConnection connection = getConnection();
		return new URL(ResourceUtils.buildProjectURL(connection.getReqProServer(), connection.getReqProProject()) + path);
	}

	private Document getDocument(URL url) throws Exception {
		// User name and password are asked of the connection again on every call, so a wizard's
		// new session credentials take effect at once.
		InputStream in = get(url, getUserName(), getPassword());
		return parse(in);
	}

	public static Document parse(InputStream in) throws Exception {
		DocumentBuilder builder = JRSResultsParser.getDocumentBuilder();
		// The builder is returned and the stream closed even when parsing throws.
		try {
			return builder.parse(in);
		} finally {
			JRSResultsParser.returnDocumentBuilder(builder);
			in.close();
		}
	}

	private static Document newDocument() {
		DocumentBuilder builder = JRSResultsParser.getDocumentBuilder();
		try {
			return builder.newDocument();
		} finally {
			JRSResultsParser.returnDocumentBuilder(builder);
		}
	}

	private Project getProject() {
		return repository.getProject(projectName);
	}

	/**
	 * The requirement types of the ReqPro project and the project's attribute groups for
	 * requirements, read once per operation.
	 */
	private DocTypeMapping getMapping() throws Exception {
		// Built on first use after a reset. createReqProRequirementType and createAttributeGroup
		// also clear it, so a type or group they add is seen.
		if (mapping == null) {
			List<DocTypeMapping.ReqType> reqTypes = new ArrayList<DocTypeMapping.ReqType>();
			NodeList nodes = ResourceUtils.findNodes(RequirementType_element, getDocument(getProjectURL(ResourceUtils.ReqPro_requirementTypePath)));
			for (int i = 0; i < nodes.getLength(); i++) {
				// DOM getAttribute gives "" for a missing attribute, so a type without ExternalID
				// gets "" rather than null.
				Element element = (Element) nodes.item(i);
				// No file of the program shows the server's format for a type's external id (ExternalID here).
				reqTypes.add(new DocTypeMapping.ReqType(element.getAttribute("ID"), element.getAttribute("RequirementPrefix"), //$NON-NLS-1$ //$NON-NLS-2$
						element.getAttribute("Name"), element.getAttribute("Description"), element.getAttribute("ExternalID"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			List<DocTypeMapping.AttributeGroup> groups = new ArrayList<DocTypeMapping.AttributeGroup>();
			// Only groups valid for requirements take part in the mapping.
			for (com.ibm.rdm.client.api.AttributeGroup group : AttributeGroupStyleQueryManager.getInstance().getAttributeGroups(getProject(), MimeTypeRegistry.REQUIREMENT.getMimeType())) {
				groups.add(new DocTypeMapping.AttributeGroup(group.getId(), group.getDisplayName(), group.getDescription(), group.getNamespace(), group.getUrl()));
			}
			mapping = new DocTypeMapping(reqTypes, groups);
		}
		return mapping;
	}

	public DocTypeMapping.ReqType[] getReqProRequirementTypes() throws Exception {
		return getMapping().getReqTypes();
	}

	public String[] getReqProRequirementTypePrefixes() throws Exception {
		DocTypeMapping.ReqType[] reqTypes = getReqProRequirementTypes();
		String[] prefixes = new String[reqTypes.length];
		for (int i = 0; i < reqTypes.length; i++) {
			prefixes[i] = reqTypes[i].getPrefix();
		}
		return prefixes;
	}

	public DocTypeMapping.AttributeGroup[] getAttributeGroups() throws Exception {
		return getMapping().getAttributeGroups();
	}

	public DocTypeMapping.AttributeGroup getAttributeGroup(String id) throws Exception {
		return getMapping().getAttributeGroup(id);
	}

	/**
	 * The namespace of the attribute group that the ReqPro requirement type of this prefix maps
	 * to, or null when none does (the type is new to the project).
	 */
	public String getMappedDocType(String reqTypePrefix) throws Exception {
		DocTypeMapping.ReqType reqType = getMapping().getReqType(reqTypePrefix);
		if (reqType == null) {
			return null;
		}
		DocTypeMapping.AttributeGroup group = getMapping().getAttributeGroup(reqType);
		return group != null ? group.getNamespace() : null;
	}

	/**
	 * Checks that the attribute group can become a requirement type: throws
	 * "DuplicateReqTypeName/&lt;name&gt;" when a requirement type that the group does not map to
	 * already has its name, "InvalidCharListItem/&lt;group&gt;/&lt;attribute&gt;/&lt;item&gt;" for a
	 * list item holding a character a requirement name may not hold.
	 */
	public void validateAttrGroupExport(DocTypeMapping.AttributeGroup attributeGroup) throws Exception {
		DocTypeMapping.ReqType mapped = getMapping().getReqType(attributeGroup);
		for (DocTypeMapping.ReqType reqType : getMapping().getReqTypes()) {
			// Names match ignoring case. The type already mapped to this group is skipped, so
			// exporting the group again does not clash with itself.
			if (reqType != mapped && reqType.getName().equalsIgnoreCase(attributeGroup.getName())) {
				throw new Exception("DuplicateReqTypeName/" + attributeGroup.getName()); //$NON-NLS-1$
			}
		}
		AttributeGroupStyle style = AttributeGroupHandler.getInstance().getAttributeGroupStyle(attributeGroup.getNamespace(), getProject());
		for (AttributeStyle attributeStyle : style.getAttributeStyles()) {
			if (attributeStyle instanceof EnumerationAttributeStyle) {
				for (EnumerationLiteralStyle literal : ((EnumerationAttributeStyle) attributeStyle).getLiterals()) {
					// The first list item holding any invalid character ends the check with its
					// exception.
					for (String invalid : ResourceUtil.INVALID_CHARS) {
						if (literal.getDisplayName().contains(invalid)) {
							throw new Exception("InvalidCharListItem/" + attributeGroup.getName() + "/" //$NON-NLS-1$ //$NON-NLS-2$
									+ attributeStyle.getDisplayName() + "/" + literal.getDisplayName()); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the ReqPro requirement type of the attribute group: its id as prefix, its resource id
	 * as external id, one attribute for each attribute of the group (a list attribute with its
	 * items). No file of the program shows the server's format for this PUT (Label and ListItem
	 * children of the type's attributes here).
	 */
	public void createReqProRequirementType(DocTypeMapping.AttributeGroup attributeGroup) throws Exception {
		// Validation runs first, so nothing is sent for a group that fails it.
		validateAttrGroupExport(attributeGroup);
		AttributeGroupStyle style = AttributeGroupHandler.getInstance().getAttributeGroupStyle(attributeGroup.getNamespace(), getProject());
		Document doc = newDocument();
		Element root = doc.createElement("RequirementTypes"); //$NON-NLS-1$
		doc.appendChild(root);
		Element type = doc.createElement("RequirementType"); //$NON-NLS-1$
		ResourceUtils.buildAttribute(type, null, "Name", attributeGroup.getName()); //$NON-NLS-1$
		ResourceUtils.buildAttribute(type, null, "Description", attributeGroup.getDescription()); //$NON-NLS-1$
		ResourceUtils.buildAttribute(type, null, "RequirementPrefix", attributeGroup.getId()); //$NON-NLS-1$
		ResourceUtils.buildAttribute(type, null, "ExternalID", attributeGroup.getResourceId()); //$NON-NLS-1$
		for (AttributeStyle attributeStyle : style.getAttributeStyles()) {
			Element attribute = doc.createElement("Attribute"); //$NON-NLS-1$
			ResourceUtils.buildAttribute(attribute, null, "Label", attributeStyle.getDisplayName()); //$NON-NLS-1$
			if (attributeStyle instanceof EnumerationAttributeStyle) {
				for (EnumerationLiteralStyle literal : ((EnumerationAttributeStyle) attributeStyle).getLiterals()) {
					Element item = doc.createElement("ListItem"); //$NON-NLS-1$
					ResourceUtils.buildAttribute(item, null, "Text", literal.getDisplayName()); //$NON-NLS-1$
					attribute.appendChild(item);
				}
			}
			type.appendChild(attribute);
		}
		root.appendChild(type);
		put(getProjectURL(ResourceUtils.ReqPro_requirementTypePath), getUserName(), getPassword(), ResourceUtils.writeDocument(doc));
		// Reset after the PUT succeeds, so the new type is read on next use. A failed PUT throws
		// and keeps the mapping.
		mapping = null;
	}

	/**
	 * Creates the project's attribute group of the ReqPro requirement type: its prefix as id, its
	 * name and description, an attribute for each of the type's attributes (a list attribute with
	 * its items, any other a string); the group is for requirements.
	 */
	public void createAttributeGroup(DocTypeMapping.ReqType reqType) throws Exception {
		// The whole list of types is read again: a type's attribute references sit under its
		// RequirementType, while the attribute definitions sit elsewhere in the same document.
		Document doc = getDocument(getProjectURL(ResourceUtils.ReqPro_requirementTypePath));
		AttributeGroupStyleResource resource = AttributeGroupStyleQueryManager.getInstance().createStyleResource(reqType.getPrefix(), getProject());
		AttributeGroupStyle style = resource.getAttributeGroupStyle();
		style.setDisplayName(reqType.getName());
		style.setDescription(reqType.getDescription());
		ValidContentType contentType = StyleFactory.eINSTANCE.createValidContentType();
		contentType.setName(MimeTypeRegistry.REQUIREMENT.getMimeType());
		style.getValidContentTypes().add(contentType);
		List<String> ids = new ArrayList<String>();
		NodeList references = ResourceUtils.findNodes("//RequirementType/Attribute", doc); //$NON-NLS-1$
		// A reference counts only when its parent RequirementType has this type's key as its ID.
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			// The migration reads a reference's GUID by position; no file of the program names it (ID here).
			if (reqType.getKey().equals(((Element) reference.getParentNode()).getAttribute("ID"))) { //$NON-NLS-1$
				ids.add(reference.getAttribute("ID")); //$NON-NLS-1$
			}
		}
		// Only Attribute elements outside every RequirementType are definitions; those inside are
		// references.
		NodeList attributes = ResourceUtils.findNodes("//Attribute[not(parent::RequirementType)]", doc); //$NON-NLS-1$
		for (int i = 0; i < attributes.getLength(); i++) {
			Element attribute = (Element) attributes.item(i);
			if (!ids.contains(attribute.getAttribute("ID"))) { //$NON-NLS-1$
				continue;
			}
			NodeList items = attribute.getElementsByTagName("ListItem"); //$NON-NLS-1$
			AttributeStyle attributeStyle;
			// Any ListItem makes an enumeration whose literals use their Text as both id and name.
			// An attribute with no items becomes a string.
			if (items.getLength() > 0) {
				EnumerationAttributeStyle enumStyle = StyleFactory.eINSTANCE.createEnumerationAttributeStyle();
				for (int j = 0; j < items.getLength(); j++) {
					String text = ((Element) items.item(j)).getAttribute("Text"); //$NON-NLS-1$
					EnumerationLiteralStyle literal = StyleFactory.eINSTANCE.createEnumerationLiteralStyle();
					literal.setId(text);
					literal.setDisplayName(text);
					enumStyle.getLiterals().add(literal);
				}
				enumStyle.setType(AttributeType.ENUM);
				attributeStyle = enumStyle;
			} else {
				attributeStyle = StyleFactory.eINSTANCE.createAttributeStyle();
				attributeStyle.setType(AttributeType.STRING);
			}
			String label = attribute.getAttribute("Label"); //$NON-NLS-1$
			// The label serves as both id and display name, so two attributes with the same label
			// get the same id.
			attributeStyle.setId(label);
			attributeStyle.setDisplayName(label);
			style.getAttributeStyles().add(attributeStyle);
		}
		// The new group is saved before the mapping is reset, so the next read finds it.
		resource.save(null);
		mapping = null;
	}

	/**
	 * Leaves out the entries that are not requirements, are already managed or have no attribute
	 * group, since only those can be created in ReqPro.
	 */
	public List<Entry> filterEntries(List<Entry> entries) {
		List<Entry> filtered = new ArrayList<Entry>();
		for (Entry entry : entries) {
			if (!MimeTypeRegistry.REQUIREMENT.getMimeType().equals(entry.getMimeType())) {
				continue;
			}
			try {
				RequirementProxy proxy = new RequirementProxy(URI.createURI(entry.getUrl().toString()));
				if (!proxy.getIsManaged() && proxy.getAttributeGroup() != null) {
					filtered.add(entry);
				}
			} catch (Exception e) {
				// An entry whose requirement cannot be read is logged and left out, without
				// failing the whole list.
				RDMPlatform.log(PLUGIN_ID, e);
			}
		}
		return filtered;
	}

	/**
	 * Creates each requirement in ReqPro (in the connection's session package, as the requirement
	 * type its attribute group maps to) and marks it managed with the link to the created one; one
	 * result for each.
	 */
	public void create(List<Entry> entries, IProgressMonitor monitor) throws Exception {
		ReqProConnection connection = getConnection();
		URL saveURL = getProjectURL(ResourceUtils.ReqPro_requirementPath);
		for (Entry entry : entries) {
			// Cancelling stops before the next entry; requirements already created stay created.
			if (monitor.isCanceled()) {
				break;
			}
			String name = entry.getTitle();
			try {
				URL url = entry.getUrl();
				RequirementProxy proxy = new RequirementProxy(URI.createURI(url.toString()));
				proxy.setProject(getProject());
				com.ibm.rdm.attribute.AttributeGroup group = proxy.getAttributeGroup();
				DocTypeMapping.AttributeGroup mapped = getMapping().getAttributeGroup(proxy.getAttributeGroupId());
				// The ReqPro prefix of the mapped group, or the group's own id when the mapping
				// has no group of that id.
				String docType = mapped != null ? mapped.getReqProPrefix() : proxy.getAttributeGroupId();
				AttributeValue[] values = AttributeGroupHandler.getInstance().buildAttributeValues(getProject(), group, proxy.getAnnotations());
				ManagedRequirementWrapper wrapper = new ManagedRequirementWrapper(ManagedRequirementWrapper.Action.CREATE, url, connection.getAddressURL(url), name, docType);
				wrapper.setPackagePath(connection.getSessionReqProPackage());
				wrapper.setExternalID(proxy.getExternalID());
				// No file of the program shows the server's reply to a new requirement (Key, Tag, href here).
				Element created = (Element) ResourceUtils.findNodes(Requirement_element,
						parse(wrapper.save(proxy.getRichText(), values, true, saveURL, getUserName(), getPassword()))).item(0);
				// created is null when the reply holds no Requirement. getAttribute then throws,
				// and the entry gets an error result.
				proxy.addManagedLink(State.PUBLISHED, created.getAttribute("Key"), created.getAttribute("Tag"), created.getAttribute("href"), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The requirement is saved as managed only after ReqPro has created its copy.
				proxy.save();
				results.addResult(new Status(IStatus.OK, PLUGIN_ID, name));
			} catch (Exception e) {
				// A failure is recorded for this entry alone, and the loop goes on.
				results.addResult(new Status(IStatus.ERROR, PLUGIN_ID, name, e));
			}
			// Every entry, failed or not, counts as one unit of work.
			monitor.worked(1);
		}
	}

	/**
	 * The requirements of the requirement type in the ReqPro package, for the project.
	 */
	public List<ImportedRequirementWrapper> getReqProRequirements(Repository repository, String reqType, String packageKey, String projectName) throws Exception {
		StringBuffer path = new StringBuffer(ResourceUtils.ReqPro_requirementPath);
		// No file of the program shows the server's query for a type's requirements in a package.
		path.append("?type=").append(ResourceUtils.encode(reqType)); //$NON-NLS-1$
		// A null package key leaves the package parameter out of the query.
		if (packageKey != null) {
			path.append("&package=").append(ResourceUtils.encode(packageKey)); //$NON-NLS-1$
		}
		NodeList nodes = ResourceUtils.findNodes(Requirement_element, getDocument(getProjectURL(path.toString())));
		List<ImportedRequirementWrapper> requirements = new ArrayList<ImportedRequirementWrapper>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			ImportedRequirementWrapper req = new ImportedRequirementWrapper();
			// No file of the program shows Key, Tag, RQGUID, IsDocBased or href in the server's requirement.
			req.setKey(element.getAttribute("Key")); //$NON-NLS-1$
			req.setTag(element.getAttribute("Tag")); //$NON-NLS-1$
			req.setName(element.getAttribute("FullName")); //$NON-NLS-1$
			req.setContent(element.getAttribute("FullText")); //$NON-NLS-1$
			req.setRequirementType(element.getAttribute("RequirementType")); //$NON-NLS-1$
			req.setRqGUID(element.getAttribute("RQGUID")); //$NON-NLS-1$
			// Boolean.valueOf is true only for "true" in any case, so a missing attribute gives
			// false.
			req.setIsDocBased(Boolean.valueOf(element.getAttribute("IsDocBased"))); //$NON-NLS-1$
			// A missing href gives "", and new URL then throws MalformedURLException, failing the
			// whole listing.
			req.setReqProHref(new URL(element.getAttribute("href"))); //$NON-NLS-1$
			req.setProject(projectName);
			// getElementsByTagName searches all descendants, so the FV elements are found inside
			// FVs.
			NodeList fields = element.getElementsByTagName("FV"); //$NON-NLS-1$
			for (int j = 0; j < fields.getLength(); j++) {
				Element field = (Element) fields.item(j);
				req.addAttributeValue(new AttributeValue(new Attribute(field.getAttribute("FLbl"), Attribute.AttributeType.STRING), field.getAttribute("FTxt"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			NodeList lists = element.getElementsByTagName("LV"); //$NON-NLS-1$
			for (int j = 0; j < lists.getLength(); j++) {
				Element list = (Element) lists.item(j);
				req.addAttributeValue(new AttributeValue(new Attribute(list.getAttribute("LLbl"), Attribute.AttributeType.LIST), list.getAttribute("LITxt"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			requirements.add(req);
		}
		return requirements;
	}

	/**
	 * Creates each imported requirement in the folder: its name, text and attribute values in the
	 * attribute group its requirement type maps to (made first when none does), and marked as
	 * imported with the link to the ReqPro one; one result for each.
	 */
	public void createComposerRequirements(List<ImportedRequirementWrapper> requirements, FolderTag folder, IProgressMonitor monitor) throws Exception {
		Project project = getProject();
		for (ImportedRequirementWrapper req : requirements) {
			if (monitor.isCanceled()) {
				break;
			}
			try {
				String namespace = getMappedDocType(req.getRequirementType());
				// A type new to the project gets its attribute group made first. The lookup is
				// then repeated, since createAttributeGroup reset the mapping.
				if (namespace == null) {
					// A type the ReqPro project does not list gives null here.
					// createAttributeGroup then fails, and the failure becomes this requirement's
					// error result.
					DocTypeMapping.ReqType reqType = getMapping().getReqType(req.getRequirementType());
					createAttributeGroup(reqType);
					namespace = getMappedDocType(req.getRequirementType());
				}
				URI uri = NewDocumentUtil.newDocumentURI(project.getJFSProject().getRepository(), project.getName());
				org.eclipse.emf.ecore.resource.Resource resource = com.ibm.rdm.requirement.util.RequirementHelper.getResourceSet().createResource(uri, MimeTypeRegistry.REQUIREMENT.getMimeType());
				com.ibm.rdm.requirement.Requirement requirement = com.ibm.rdm.requirement.RequirementFactory.eINSTANCE.createRequirement();
				requirement.setId(com.ibm.rdm.ba.resource.CommonIDGenerator.INSTANCE.generateID(requirement));
				resource.getContents().add(requirement);
				RequirementProxy proxy = new RequirementProxy(resource);
				proxy.setProject(project);
				proxy.setName(req.getName());
				proxy.setRichTextBody(req.getRichTextBody());
				// namespace can still be null after the group is made; the requirement is then
				// saved without attribute values.
				if (namespace != null) {
					proxy.setAttributeGroup(namespace);
					com.ibm.rdm.attribute.AttributeGroup group = proxy.getAttributeGroup();
					AttributeGroupHandler.getInstance().setAttributeValues(proxy.getAnnotations(), project, group, req.getAttributeValues().toArray(new AttributeValue[0]));
				}
				proxy.addManagedLink(State.IMPORTED, req.getKey(), req.getTag(), req.getReqProHref().toString(), req.getIsDocBased());
				proxy.save();
				// With a null folder the requirement is saved outside any folder.
				if (folder != null) {
					FolderUtil.addResourcesToFolder(project, folder, new URL(resource.getURI().toString()));
				}
				results.addResult(new Status(IStatus.OK, PLUGIN_ID, req.getDisplayName()));
			} catch (Exception e) {
				results.addResult(new Status(IStatus.ERROR, PLUGIN_ID, req.getDisplayName(), e));
			}
			monitor.worked(1);
		}
	}

	/**
	 * Records in the ReqPro project's map every managed requirement of the project with the id of
	 * its resource, as the connection's project is recorded.
	 */
	public void mapAllRequirements(IProgressMonitor monitor) throws Exception {
		Query query = new Query();
		query.setRepository(repository.getJFSRepository());
		query.addCondition(ResourceParameters.newProjectParameter(getProject().getURL().toString()));
		query.addCondition(ResourceParameters.newFormatParameter(MimeTypeRegistry.REQUIREMENT.getMimeType()));
		// Only names are fetched; whether a requirement is managed is read through its
		// RequirementProxy.
		query.addProperty(new QueryProperty[] { ResourceProperties.NAME });
		List<Entry> entries = query.run().getEntries();
		// The task has one unit of work for each requirement of the project, managed or not.
		monitor.beginTask("", entries.size()); //$NON-NLS-1$
		Document doc = newDocument();
		Element root = doc.createElement("Objects"); //$NON-NLS-1$
		doc.appendChild(root);
		for (Entry entry : entries) {
			if (monitor.isCanceled()) {
				// Cancelling returns before the PUT, so none of the requirements gathered so far
				// is recorded.
				return;
			}
			RequirementProxy proxy = new RequirementProxy(URI.createURI(entry.getUrl().toString()));
			if (proxy.getIsManaged()) {
				Element object = doc.createElement("Object"); //$NON-NLS-1$
				ResourceUtils.buildAttribute(object, null, "Type", "RQREQUIREMENTS"); //$NON-NLS-1$ //$NON-NLS-2$
				ResourceUtils.buildAttribute(object, null, "ObjectID", proxy.getReqProKey()); //$NON-NLS-1$
				ResourceUtils.buildAttribute(object, null, "ExternalID", proxy.getExternalID()); //$NON-NLS-1$
				root.appendChild(object);
			}
			monitor.worked(1);
		}
		// No PUT is sent when no requirement of the project is managed.
		if (root.hasChildNodes()) {
			put(getProjectURL(ResourceUtils.ReqPro_tLogMap), getUserName(), getPassword(), ResourceUtils.writeDocument(doc));
		}
	}
}

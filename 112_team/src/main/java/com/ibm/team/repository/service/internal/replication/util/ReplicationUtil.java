package com.ibm.team.repository.service.internal.replication.util;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.replication.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * This class provides a set of utility methods related to replication for different specific uses of replication.
 *
 */
public class ReplicationUtil {

	private final static String HANDLE_SUFFIX = "Handle"; //$NON-NLS-1$

	/**
	 * Singleton instance
	 */
	public static ReplicationUtil INSTANCE = new ReplicationUtil();

	private ReplicationUtil() {
	}

	/**
	 * Helper method used by client to group draft auditable states under their first available predecessor state.
	 * For ex, if draft auditable states 1, 12 and 13 all have as a predecessor state0, they'll be group under
	 * their predecessor
	 * @param auditableStates
	 * @return Sorted list of auditables
	 */
	public List arrangePredecessorDraftAuditableStates(List auditableStates) {
		Map stateIdAuditableMap = new HashMap();
		// Sizing by n / 0.75 keeps the map under the default load factor, so adding n predecessors
		// needs no rehash.
		Map descGraph = new HashMap((int)(auditableStates.size()/0.75));
		Iterator auditableIterator = auditableStates.iterator();
		while (auditableIterator.hasNext()) {
			Auditable auditable = (Auditable)auditableIterator.next();
			UUID predecessor = auditable.getPredecessor();
			List descendents = (List)descGraph.get(predecessor);
			if (descendents == null) {
				descendents = new LinkedList();
				descGraph.put(predecessor,descendents);
			}
			// Inserting at the head reverses input order among siblings, so the last state read
			// under a predecessor is visited first.
			descendents.add(0,auditable.getStateId());
			stateIdAuditableMap.put(auditable.getStateId().getUuidValue(),auditable);
		}

		List arrangedAuditableStateIds = new ArrayList(auditableStates.size());
		// States with a null predecessor are roots. Without any, roots are the predecessor ids
		// that are not in the input list.
		List current = (List)descGraph.get(null);
		if (current == null) {
			current = new ArrayList();
			Iterator keyIterator = descGraph.keySet().iterator();
			while (keyIterator.hasNext()) {
				UUID value = (UUID)keyIterator.next();
				if (!stateIdAuditableMap.containsKey(value.getUuidValue()))
					current.add(value);
			}
		}
		// A state whose predecessor chain loops back within the input is never reached and is left
		// out of the result.
		if (current.size() == 0) current = Collections.EMPTY_LIST;
		LinkedList todo = new LinkedList(current);
		while (todo.size() != 0) {
			UUID id = (UUID)todo.removeFirst();
			if (stateIdAuditableMap.containsKey(id.getUuidValue()))
				arrangedAuditableStateIds.add(stateIdAuditableMap.get(id.getUuidValue()));
			List desc = (List)descGraph.get(id);
			// Children go to the front of the queue, which gives a depth-first walk: a state is
			// followed by its whole subtree before its next sibling.
			if (desc != null) todo.addAll(0,desc);
		}
		return arrangedAuditableStateIds;
	}

	/**
	 * Walk thru a repository EObject graph looking for Contents.
	 * The contents returned include only Contents and subclasses of Content. Not Content handles or Content handle facades
	 * @param eObject
	 * @param contents
	 * @throws TeamRepositoryException
	 */
	public void getContents(EObject eObject, List<Content> contents) throws TeamRepositoryException {
		if (eObject == null)
			return;
		// Only containment references are walked; cross references to other objects are ignored.
		List features = eObject.eClass().getEAllReferences();
		for (int i = 0; i < features.size(); i++) {
			EReference reference = (EReference) features.get(i);
			if (!reference.isContainment() || !eObject.eIsSet(reference))
				continue;
			Object value = eObject.eGet(reference);
			if (value == null)
				continue;
			// A reference typed as Content, directly or through a facade, is gathered whole; any
			// other contained object is searched recursively.
			if (ItemUtil.getTargetClassIfFacade(reference) == RepositoryPackage.eINSTANCE.getContent()) {
				addContents(reference, value, contents);
			} else {
				addCotentsFromContainedObjects(reference, value, contents);
			}
		}
	}

	public TeamContent getTeamContent(Content content, InputStream inputStream) throws TeamRepositoryException {
		// A null monitor is passed, so storing reports no progress.
		InputStream monitoredInStream = new MonitoredInputStream(inputStream, 1, content.getContentLength(), null, null);
		// The size is cast to int, so content longer than Integer.MAX_VALUE bytes reports a wrong
		// size.
		return new TeamContent().setMediaType(content.getContentType())
				.setCharacterEncoding(content.getCharacterEncoding()).setContentId(content.getContentId())
				.setInputStream(monitoredInStream).setSize((int) content.getContentLength())
				.setContentHashCode(content.getRawHashCode()).setLineDelimiter(content.getLineDelimiter());
	}
	
	public IContent internalStoreContent(ITeamContentService service, Content content, InputStream inStream) 
			throws TeamRepositoryException {
		TeamContent tcontent = getTeamContent(content, inStream);
		try {
			service.put(tcontent);
		} catch (IOException e) {
			// The stream is closed only when put fails; on success, closing is left to the content
			// service.
			try {
				tcontent.getInputStream().close();
			} catch (IOException ex) {}
			throw new TeamRepositoryException(e);
		}
		return content;
	}

	public InputStream retrieveContentStream(ITeamContentService contentService, IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		UUID contentId = content.getContentId();
		if (contentId == null) {
			throw new TeamRepositoryException(Messages.getServerString("ReplicationUtil.InvalidContentId"));
		}
		String uuidstr = contentId.getUuidValue();
		try {
			// The caller owns the returned stream and must close it.
			TeamContent tcontent = contentService.get(uuidstr);
			return new MonitoredInputStream(tcontent.getInputStream(), 1, tcontent.getSize(), monitor,
					Messages.getServerString("ReplicationUtil.RetrieveContent"));
		} catch (IOException e) {
			throw new TeamRepositoryException(Messages.getServerString("ReplicationUtil.ErrorRetrievingContent"), e);
		}
	}

	/**
	 * Return the query page containing the item handles for the item type passed
	 * @param itemType
	 * @param queryService
	 * @return IDataQueryPage
	 * @throws TeamRepositoryException
	 */
	public IDataQueryPage findItemHandlesForType(ItemType itemType, IQueryService queryService) throws TeamRepositoryException {
		IDataQuery query = createGenericDataQueryForType(itemType);
		// Fetches at most 1000 results per page; callers page through the rest.
		return queryService.queryData(query, new Object[0], 1000);
	}

	/**
	 * Return a dataquery which will return all item handles for the item type passed
	 * @param itemType
	 * @return IDataQuery
	 */
	private IDataQuery createGenericDataQueryForType(ItemType itemType) {
		IDynamicQueryModel dynamicQueryModel = itemType.getQueryModel();
		if (dynamicQueryModel == null) {
			String pattern = Messages.getServerString("ReplicationUtil.QueryModelCannotBeLoadedForType");
			String message = NLS.bind(pattern, ItemUtil.itemType2String(itemType));
			throw new IllegalStateException(message);
		}
		IDataQuery query = IDataQuery.FACTORY.newInstance((IItemQueryModel) dynamicQueryModel);
		// Selecting only itemId with distinct yields one row per item, not one per stored state.
		IUUIDField itemIdField = (IUUIDField) dynamicQueryModel.getField("itemId"); //$NON-NLS-1$
		query.select(itemIdField);
		query.distinct();
		return query;
	}

	/**
	 * Return ItemHandle type corresponding to a specific item type
	 * @param ePackage
	 * @param itemType
	 * @return Item Handle corresponding to the item type
	 */
	public EClass getItemHandleInstanceClass(EPackage ePackage, ItemType itemType) {
		String typeName = itemType.getName();
		// A name that already ends in "Handle" is used as is, so "FooHandle" is not turned into
		// "FooHandleHandle".
		if (!typeName.endsWith(HANDLE_SUFFIX))
			typeName += HANDLE_SUFFIX;
		// Returns null when the package has no classifier by that name.
		return (EClass) ePackage.getEClassifier(typeName);
	}

	/**
	 * Return EPackage which corresponds to the itemType passed
	 * @param itemType
	 * @return EPackage
	 */
	public EPackage getItemTypePackage(ItemType itemType) {
		return EPackage.Registry.INSTANCE.getEPackage(itemType.getNamespaceURI());
	}

	private void addCotentsFromContainedObjects(EReference reference, Object value, List<Content> contents)
			throws TeamRepositoryException {
		if (reference.isMany()) {
			List objectValues = (List) value;
			for (int i = 0; i < objectValues.size(); i++) {
				getContents((EObject) objectValues.get(i), contents);
			}
		} else {
			getContents((EObject) value, contents);
		}
	}

	private void addContents(EReference reference, Object objectValue, List contents) throws TeamRepositoryException {
		if (reference.isMany()) {
			List objectValues = (List) objectValue;
			for (int i = 0; i < objectValues.size(); i++) {
				IContent content = (IContent) objectValues.get(i);
				contents.add(content);
			}
		} else {
			// For a single-valued reference the value is added without a cast to IContent.
			contents.add(objectValue);
		}
	}

	public void computeItemTypes(EPackage ePackage, List auditables, List versionables, List simpleItems) {
		EClass auditableEClass = RepositoryPackage.eINSTANCE.getAuditable();
		EClass versionableEClass = RepositoryPackage.eINSTANCE.getUnmanagedItem();
		EClass simpleItemEClass = RepositoryPackage.eINSTANCE.getSimpleItem();
		TreeIterator allContents = ePackage.eAllContents();
		while (allContents.hasNext()) {
			EObject eObject = (EObject) allContents.next();
			if (eObject instanceof EClass) {
				EClass clazz = (EClass) eObject;
				// The three base item classes and abstract classes are skipped, so only concrete
				// persistable types are listed.
				if (!clazz.isAbstract() && clazz != auditableEClass && clazz != versionableEClass
						&& clazz != simpleItemEClass && ItemUtil.isDBPersistable(clazz)) {
					// Auditable is tested first, so a type that matches more than one base goes
					// only into auditables.
					if (auditableEClass.isSuperTypeOf(clazz)) {
						auditables.add(ItemUtil.itemTypeFor(clazz));
					} else if (versionableEClass.isSuperTypeOf(clazz)) {
						versionables.add(ItemUtil.itemTypeFor(clazz));
					} else if (simpleItemEClass.isSuperTypeOf(clazz)) {
						simpleItems.add(ItemUtil.itemTypeFor(clazz));
					}
				}
			}
			// Pruning skips the contents of every element except packages, so nested packages are
			// still searched for classes.
			if (!(eObject instanceof EPackage))
				allContents.prune();
		}
	}

	/**
	 * Check if the version of the client model matches the version of the server model at the server. Error messages from this
	 * method are Server NLS'd
	 * @param ePackage
	 * @param description
	 * @return the mismatch message, or null if the versions match
	 */
	public String checkVersion(EPackage ePackage, PackageDescription description) {
		String clientVersion = ComponentRegistry.INSTANCE.getModelVersion(ePackage.getNsURI());
		String serverVersion = description.getVersion();
		// A null server version counts as a match. A null client version against a server version
		// counts as a mismatch.
		if (serverVersion != null && !serverVersion.equals(clientVersion)) {
			String pattern = Messages.getServerString("ReplicationUtil.ServerClientVersionMismatch");
			return NLS.bind(pattern, description.getNsURI(), new Object[] {serverVersion, clientVersion});
		}
		return null;
	}

	public HashMap refreshPackages(IRepositoryRemoteService repoService) throws TeamRepositoryException {
		// a failed describe() is passed on to the caller
		ServerDescription serverDescription = repoService.describe();
		List packagesList = serverDescription.getPackageDescriptions();
		HashMap packageDescriptions = new HashMap();
		Set unknownPackageURIs = new HashSet();
		packageDescriptions.clear();
		for (int i = 0; i < packagesList.size(); i++) {
			PackageDescription description = (PackageDescription) packagesList.get(i);
			// Trying local Java classes first means only packages that are still unknown are
			// fetched from the server.
			loadEPackageUsingJavaOrResourceURI(description);
			if (!isEPackageRegistered(description.getNsURI())) {
				unknownPackageURIs.add(description.getNsURI());
			}
			packageDescriptions.put(description.getNsURI(), description);
		}
		if (!unknownPackageURIs.isEmpty()) {
			String[] packageURIs = (String[]) unknownPackageURIs.toArray(new String[unknownPackageURIs.size()]);
			EPackage[] newPackages = getPackages(repoService, packageURIs);
			for (int i = 0; i < newPackages.length; i++) {
				// Each package is keyed by its own nsURI, not the requested one; registerEPackage
				// skips any already present.
				registerEPackage(newPackages[i].getNsURI(), newPackages[i]);
			}
			return packageDescriptions;
		}
		return packageDescriptions;
	}

	public EPackage[] getPackages(IRepositoryRemoteService repoService, String[] nsURIs) throws TeamRepositoryException {
		String[] packageContents = repoService.fetchDynamicPackages(nsURIs);
		EPackage[] dynamicPackages = new EPackage[packageContents.length];
		for (int i = 0; i < packageContents.length; i++) {
			try {
				dynamicPackages[i] = demarshal(packageContents[i]);
			} catch (IOException e) {
				throw new TeamRepositoryException(Messages.getServerString("ReplicationUtil.ErrorRetrievingEPackagesFromServer"),
						e);
			}
		}
		return dynamicPackages;
	}

	private EPackage demarshal(String packageContents) throws IOException {
		// The XMI text is encoded as UTF-8 bytes, to match how the parser reads the stream.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(packageContents.getBytes("UTF-8")); //$NON-NLS-1$
		Resource resource = new XMIResourceFactoryImpl().createResource(URI.createURI("DynamicEPackage")); //$NON-NLS-1$
		// refuse DOCTYPE declarations so the remote content cannot pull in external entities
		Map parserFeatures = new HashMap();
		parserFeatures.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE); //$NON-NLS-1$
		Map loadOptions = new HashMap();
		loadOptions.put(XMLResource.OPTION_PARSER_FEATURES, parserFeatures);
		resource.load(inputStream, loadOptions);
		// Only the first root object is returned; an empty resource makes get(0) throw
		// IndexOutOfBoundsException.
		return (EPackage) resource.getContents().get(0);
	}

	/**
	 * Return true if there is a package associated with nsURI
	 * @param nsURI
	 * @return if there is a package associated with nsURI
	 */
	public boolean isEPackageRegistered(String nsURI) {
		return EPackage.Registry.INSTANCE.containsKey(nsURI);
	}

	/**
	 * Register an EPackage ( if not already )
	 * @param nsURI
	 * @param ePackage
	 */
	public void registerEPackage(String nsURI, EPackage ePackage) {
		// Checks the package's own nsURI but stores under the given key; the two agree when called
		// from this class.
		if (!isEPackageRegistered(ePackage.getNsURI()))
			EPackage.Registry.INSTANCE.put(nsURI, ePackage);
	}

	/**
	 * If the package is not yet registered and the java URI is set, attempt to load the package
	 * @param packageDescription
	 */
	public void loadEPackageUsingJavaOrResourceURI(PackageDescription packageDescription) {
		if (!isEPackageRegistered(packageDescription.getNsURI())) {
			String javaURI = packageDescription.getJavaURI();
			loadEPackageUsingJavaURI(packageDescription.getNsURI(), javaURI);
		}
	}

	private void loadEPackageUsingJavaURI(String nsURI, String javaURI) {
		if (javaURI != null) {
			EPackage ePackage = getEPackageInstance(javaURI);
			if (ePackage != null) {
				registerEPackage(nsURI, ePackage);
			}
		}
	}

	/**
	 * Return the value of the eINSTANCE field of Java class referenced by javaURI
	 * @param javaURI
	 * @return EPackage value of the eINSTANCE field of Java class referenced by javaURI
	 */
	public EPackage getEPackageInstance(String javaURI) {
		// A Java URI with slashes becomes a binary class name, for example "a/b/CPackage" becomes
		// "a.b.CPackage".
		String className = javaURI.replace('/', '.');
		try {
			// Loads through this class's own loader, so only packages visible to it are found.
			Class javaClass = ReplicationUtil.class.getClassLoader().loadClass(className);
			Field field = javaClass.getField("eINSTANCE");
			Object result = field.get(null);
			return (EPackage) result;
		} catch (ClassNotFoundException e) {
			// if the java class isn't there the package is not registered
			return null;
		} catch (IllegalAccessException e) {
			// A missing or inaccessible eINSTANCE field leaves the package unregistered, the same
			// as a missing class.
			return null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}

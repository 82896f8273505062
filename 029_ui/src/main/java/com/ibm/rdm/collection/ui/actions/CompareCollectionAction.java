/*
 * Lets the user pick two revisions of an artifact collection, compares them as four tables and
 * opens a compare editor on the result. The constructor derives the collection's URIs from the
 * workbench part and loads the collection. run then shows a version-picking dialog and stores its
 * parallel revision lists in fields; a background progress task orders the two indexes so
 * firstIndex is the larger, computes the added, removed, modified and other tables, and packs
 * everything into an eight-slot array handed to the editor. The compute methods share state
 * through fields, and the modified table appends rows to the added and removed lists, so it must
 * run after them.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.dialogs.CompareCollectionDialog;
import com.ibm.rdm.collection.ui.editor.CollectionRootContext;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.ui.attribute.AttributeGroupsSidebarComposite;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for comparing Collections
 */
public class CompareCollectionAction extends SelectionAction {

	/**
	 * Identifier registered through setId in the constructor.
	 */
	public static final String ID = "com.ibm.rdm.collection.ui.actions.CompareCollectionAction"; //$NON-NLS-1$

	/** The resource for this collection */
	private Resource resource = null;

	/** The uri for the compare page */
	private URI resourceCompareURI = null;

	/** The main part of the uri */
	private URI resourceURI = null;

	/** The collection to compare */
	private ArtifactCollection collection = null;

	/** The first Collection object */
	private ArtifactCollection firstCollection;

	/** The second Collection object */
	private ArtifactCollection secondCollection;

	/** The index of the first Collection object */
	private int firstIndex;

	/** The index of the second Collection object */
	private int secondIndex;

	/** The list of collection revisions entries */
	private List<Entry> revisionEntries;

	/** The list of collection revisions */
	private List<ArtifactCollection> collections;

	/** The list of snapshot names*/
	private List<String> snapshotNames;

	/** The list of snapshot urls*/
	private List<String> snapshotUrls;

	/** The list of added entries*/
	private List<ChangeEntry> addedEntries;

	/** The list of removed entries*/
	private List<ChangeEntry> removedEntries;

	/** The list of changed entries*/
	private List<ChangeEntry> changedEntries;

	/** The list of 'other' changes */
	private List<ChangeEntry> otherEntries;

	/** The list of objects for comparison */
	private Object[] compareArray = new Object[8];

	/**
	 * Constructor
	 * 
	 * @param part
	 */
	public CompareCollectionAction(IWorkbenchPart part) {
		// The superclass constructor must run first so getWorkbenchPart is available to the
		// helpers below.
		super(part);

		// setResource must precede getCollection: when the part is not a collection editor,
		// getCollection loads the model from the resourceURI that setResource derives.
		setResource(part);
		getCollection();

		setId(ID);
		setText(CollectionUIMessages.Compare_Collection_Versions);
		setImageDescriptor(Icons.COLLECTION_COMPARE);
	}

	/**
	 * Runs the collection comparison action
	 */
	public void run() {
		// Retries the load when no collection was found at construction time.
		if (collection == null)
			getCollection();

		if (collection != null) {
			// The dialog is seeded with the URI of the collection's EMF resource. On OK it
			// supplies the selected indexes and the lists of revision entries, collection models,
			// snapshot names and snapshot URLs, which every compute method indexes with firstIndex
			// and secondIndex.
			CompareCollectionDialog compareDialog = new CompareCollectionDialog(getWorkbenchPart().getSite().getShell(), collection.eResource().getURI());

			// open the dialog
			if (compareDialog.open() == Window.OK) {
				firstIndex = compareDialog.getFirstIndex();
				secondIndex = compareDialog.getSecondIndex();
				revisionEntries = compareDialog.getEntries();
				collections = compareDialog.getCollections();
				snapshotNames = compareDialog.getSnapshotNames();
				snapshotUrls = compareDialog.getSnapshotUrls();

				boolean execute = true;
				// An index of -1 means the dialog returned without a selection for that side, so
				// nothing is computed and no editor opens.
				if (firstIndex == -1 || secondIndex == -1 || revisionEntries == null)
					execute = false;

				if (execute) {
					// give the user feedback on how long this will take
					try {
						// run(true, true) executes the comparison on a forked, cancelable thread
						// while the dialog shows progress; the task reports four units of work,
						// one per stored table.
						new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, new IRunnableWithProgress() {
							@Override
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

								if (monitor != null) {
									monitor.beginTask(CollectionUIMessages.Compare_Collection_Versions + "...", 4); //$NON-NLS-1$
								}

								// make sure firstIndex is the larger of the two indexes
								if (firstIndex < secondIndex) {
									// Example: choosing revisions 1 and 4 leaves firstIndex 4 and
									// secondIndex 1. The compute methods rely on firstIndex >=
									// secondIndex when they walk the revisions between the two.
									int temp = firstIndex;
									firstIndex = secondIndex;
									secondIndex = temp;
								}

								// get the appropriate collections from the list of collections
								firstCollection = collections.get(firstIndex);
								secondCollection = collections.get(secondIndex);

								// compute the tables
								computeAddedTable();
								computeRemovedTable();
								computeModifiedTable();
								computeOtherTable();

								// Slot layout passed to the compare editor: 0 and 1 hold the
								// ordered indexes, 2 the revision entries, 3 the snapshot names,
								// and 4 to 7 the added, removed, changed and other tables.
								compareArray[0] = firstIndex;
								compareArray[1] = secondIndex;
								compareArray[2] = revisionEntries;
								compareArray[3] = snapshotNames;

								// The tables are already computed above; these steps only record
								// them in the array and advance progress.
								monitor.subTask(CollectionUIMessages.Compare_Added);
								compareArray[4] = addedEntries;
								monitor.worked(1);
								monitor.subTask(CollectionUIMessages.Compare_Removed);
								compareArray[5] = removedEntries;
								monitor.worked(1);
								monitor.subTask(CollectionUIMessages.Compare_Changed);
								compareArray[6] = changedEntries;
								monitor.worked(1);
								monitor.subTask(CollectionUIMessages.Compare_Other_Changes);
								compareArray[7] = otherEntries;
								monitor.worked(1);
							}
						});
						// open compare editor page
						EditorInputHelper.openEditor(resourceCompareURI, "com.ibm.rdm.collection.ui.editor.CompareEditor", compareArray); //$NON-NLS-1$
					} catch (InvocationTargetException e) {
						// An exception from the task skips opening the editor; it is only logged.
						RDMPlatform.log("com.ibm.rdm.collection.ui.compare", e);
					} catch (InterruptedException e) {
						RDMPlatform.log("com.ibm.rdm.collection.ui.compare", e);
					}
				}
			}
		}
	}

	/**
	 * The action is enabled only once a collection model has been loaded or set.
	 */
	protected boolean calculateEnabled() {
		if (collection != null)
			return true;
		else
			return false;
	}

	/**
	 * Loads the collection
	 */
	private void getCollection() {
		// Resolves the collection model in one of two ways and leaves the field unchanged when
		// neither applies or the load throws. An open collection editor, detected by its root
		// context adapter, supplies its live model; any other part falls back to loading by
		// resourceURI.
		try {
			new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(CollectionUIMessages.Compare_Collection_Versions, 1);

					if (getWorkbenchPart().getAdapter(RootContext.class) instanceof CollectionRootContext) {
						CollectionRootContext rootContext = (CollectionRootContext) getWorkbenchPart().getAdapter(RootContext.class);
						if (rootContext != null) {
							// if a collection is open, get the collection model
							collection = rootContext.getCollection();
						}
					} else {
						// otherwise use the resource URI and open the collection model to compare
						if (resourceURI != null)
							collection = CompareCollectionDialog.getCollection(resourceURI.toString());
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Failures are only printed, so collection may stay null and the action disabled.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the collection
	 * 
	 * @param newCol -- collection
	 */
	public void setCollection(ArtifactCollection newCol) {
		collection = newCol;
	}

	/**
	 * Sets the resource and associated url
	 * 
	 * @param part -- part
	 */
	private void setResource(IWorkbenchPart part) {
		// A part with no Resource adapter leaves both URIs null, so only the root-context path of
		// getCollection can find a collection.
		resource = part.getAdapter(Resource.class);
		if (resource != null) {
			// The "?compare" suffix makes setResourceURI take its query branch, which strips it
			// off again for resourceURI.
			setResourceURI(resource.getURL().toString() + "?compare"); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the resourceURI and resourceCompareURI
	 * 
	 * @param newResourceURI -- the resource URI
	 */
	public void setResourceURI(String newResourceURI) {
		// Cuts everything from the first '?' to form resourceURI, then builds the editor input
		// URI. Example: "U?revision=R?compare" gives resourceURI "U" and compare URI
		// "U?revision=R&compare", which keeps the revision. "U?compare" or any other query gives
		// "U?compare". "U" with no query gives "U" and "U?compare".
		if (newResourceURI.indexOf('?') != -1) {
			resourceURI = URI.createURI(newResourceURI.substring(0, newResourceURI.indexOf('?')));
			if (newResourceURI.contains("?revision") && newResourceURI.contains("?compare")) //$NON-NLS-1$ //$NON-NLS-2$
				resourceCompareURI = URI.createURI(newResourceURI.replace("?compare", "&compare")); //$NON-NLS-1$ //$NON-NLS-2$
			else
				resourceCompareURI = URI.createURI(resourceURI.toString() + "?compare"); //$NON-NLS-1$
		} else {
			resourceURI = URI.createURI(newResourceURI);
			resourceCompareURI = URI.createURI(newResourceURI + "?compare"); //$NON-NLS-1$
		}
	}

	/**
	 * Computes the table of added items
	 */
	private void computeAddedTable() {
		// Added rows are artifacts present in the collection at secondIndex but absent from the
		// one at firstIndex, matched by URI string.
		List<ChangeEntry> entries = new LinkedList<ChangeEntry>();
		List<Artifact> firstColList = new LinkedList<Artifact>(firstCollection.getArtifacts());
		List<Artifact> secondColList = new LinkedList<Artifact>(secondCollection.getArtifacts());

		Iterator<Artifact> it;

		boolean hardSetInfo = false;
		Date secondColModifiedDate = null;
		User secondColModifiedBy = null;

		// When the two revisions are adjacent, for example indexes 3 and 2, every added artifact
		// is stamped with the date and author of revision secondIndex instead of searching
		// intermediate revisions.
		if (firstIndex - secondIndex == 1) {
			hardSetInfo = true;
			secondColModifiedDate = revisionEntries.get(secondIndex).getLastModifiedDate();
			secondColModifiedBy = revisionEntries.get(secondIndex).getProperty(ResourceProperties.LAST_MODIFIED_BY);

		}

		// put all elements of first collection in a map
		Map<String, Artifact> firstColArtifactMap = new HashMap<String, Artifact>();
		// Keyed by URI string, so artifacts are matched across revisions by URI rather than by
		// object.
		it = firstColList.iterator();
		while (it.hasNext()) {
			Artifact tempArtifact = it.next();
			firstColArtifactMap.put(tempArtifact.getUri().toString(), tempArtifact);
		}

		// remove all elements found in both collections
		firstColList.clear();
		// firstColList is reused as the result list: each second-collection artifact whose URI is
		// not in the map is collected, while matches are removed from the map.
		if (secondColList.size() > 0) {
			it = secondColList.iterator();
			while (it.hasNext()) {
				Artifact tempArtifact = it.next();
				if (firstColArtifactMap.remove(tempArtifact.getUri().toString()) == null) {
					firstColList.add(tempArtifact);
				}
			}
		}

		boolean found = false;

		for (Artifact artifact : firstColList) {
			// Current properties are preferred. When the fetch yields nothing, the artifact is
			// looked up by URL in the baseline recorded for revision secondIndex, and an artifact
			// found nowhere produces no row.
			Entry tempEntry = DefaultFetchPropertiesHelper.INSTANCE.fetch(artifact.getUri());
			if (tempEntry == null) {
				String[] artifactUrls = { artifact.getUri().toString() };
				ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
				criteria.setUrls(artifactUrls);
				List<Entry> queryResults = ResourceQueryUtil.getInstance().getResourcesInBaseline(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, snapshotUrls.get(secondIndex), false, new Query[1]).getEntries();
				if (queryResults != null && queryResults.size() > 0)
					tempEntry = queryResults.get(0);
			}

			if (tempEntry != null) {
				if (hardSetInfo == false) {
					// found is reset for each artifact so an earlier match does not stop the
					// search for the next one.
					found = false;
					// Walks downward from firstIndex - 1 to secondIndex and stamps the artifact
					// with the date and author of the first (highest-index) revision whose
					// collection contains it. Example: indexes 5 and 2 check revisions 4, 3 and 2.
					// If none contains it, the fetched values stay.
					for (int i = firstIndex - 1; i > secondIndex - 1; i--) {
						Entry tempCollection = revisionEntries.get(i);
						secondColList = collections.get(i).getArtifacts();
						it = secondColList.iterator();
						while (it.hasNext() && found == false) {
							if (it.next().getUri().toString().equals(artifact.getUri().toString())) {
								tempEntry.setProperty(ResourceProperties.LAST_MODIFIED, tempCollection.getLastModifiedDate(), true);
								tempEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY, tempCollection.getProperty(ResourceProperties.LAST_MODIFIED_BY), true);
								found = true;
							}
						}
						if (found) {
							break;
						}
					}
				} else {
					tempEntry.setProperty(ResourceProperties.LAST_MODIFIED, secondColModifiedDate, true);
					tempEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY, secondColModifiedBy, true);
				}

				// Row layout for this table: name, col2 the formatted modification date, col3 the
				// modifier, url1 the resource URI.
				ChangeEntry newEntry = new ChangeEntry();
				newEntry.name = tempEntry.getProperty(ResourceProperties.NAME);
				newEntry.col2 = formatDate(tempEntry.getModifiedDate());
				newEntry.col3 = tempEntry.getLastModifiedBy();
				newEntry.url1 = tempEntry.getURI();

				entries.add(newEntry);
			}
		}

		addedEntries = entries;
	}

	/**
	 * Computes the table of removed items
	 */
	private void computeRemovedTable() {
		// Mirror of computeAddedTable: removed rows are artifacts in the collection at firstIndex
		// but absent from the one at secondIndex. Here the map named firstColArtifactMap holds the
		// second collection's artifacts, and secondColList becomes the result list.
		List<ChangeEntry> entries = new LinkedList<ChangeEntry>();
		List<Artifact> firstColList = new LinkedList<Artifact>(firstCollection.getArtifacts());
		List<Artifact> secondColList = new LinkedList<Artifact>(secondCollection.getArtifacts());

		Iterator<Artifact> it;

		boolean hardSetInfo = false;
		Date secondColModifiedDate = null;
		User secondColModifiedBy = null;

		if (firstIndex - secondIndex == 1) {
			hardSetInfo = true;
			secondColModifiedDate = revisionEntries.get(secondIndex).getLastModifiedDate();
			secondColModifiedBy = revisionEntries.get(secondIndex).getProperty(ResourceProperties.LAST_MODIFIED_BY);

		}

		// put all elements of second collection in a map
		Map<String, Artifact> firstColArtifactMap = new HashMap<String, Artifact>();
		it = secondColList.iterator();
		while (it.hasNext()) {
			Artifact tempArtifact = it.next();
			firstColArtifactMap.put(tempArtifact.getUri().toString(), tempArtifact);
		}

		// remove all elements found in both collections
		secondColList.clear();
		if (firstColList.size() > 0) {
			it = firstColList.iterator();
			while (it.hasNext()) {
				Artifact tempArtifact = it.next();
				if (firstColArtifactMap.remove(tempArtifact.getUri().toString()) == null) {
					secondColList.add(tempArtifact);
				}
			}
		} else
			secondColList.clear();

		boolean found = true;

		for (Artifact artifact : secondColList) {
			Entry tempEntry = DefaultFetchPropertiesHelper.INSTANCE.fetch(artifact.getUri());
			if (tempEntry == null) {
				String[] artifactUrls = { artifact.getUri().toString() };
				ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
				criteria.setUrls(artifactUrls);
				// The fallback lookup uses the baseline recorded for revision firstIndex, the side
				// where the artifact is present.
				List<Entry> queryResults = ResourceQueryUtil.getInstance().getResourcesInBaseline(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, snapshotUrls.get(firstIndex), false, new Query[1]).getEntries();
				if (queryResults != null && queryResults.size() > 0)
					tempEntry = queryResults.get(0);
			}

			if (tempEntry != null) {
				if (hardSetInfo == false) {
					found = false;
					// Walks upward from secondIndex + 1 to firstIndex. At the first revision whose
					// collection contains the artifact, it stamps the date and author of the
					// revision just below it, i - 1. Example: indexes 2 and 5, with the artifact
					// first found at 3, use revision entry 2.
					for (int i = secondIndex + 1; i < firstIndex + 1; i++) {
						secondColList = collections.get(i).getArtifacts();
						it = secondColList.iterator();
						while (it.hasNext() && found == false) {
							if (it.next().getUri().toString().equals(artifact.getUri().toString())) {
								tempEntry.setProperty(ResourceProperties.LAST_MODIFIED, revisionEntries.get(i - 1).getLastModifiedDate(), true);
								tempEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY, revisionEntries.get(i - 1).getProperty(ResourceProperties.LAST_MODIFIED_BY), true);
								found = true;
							}
						}
						if (found) {
							break;
						}
					}
				} else {
					tempEntry.setProperty(ResourceProperties.LAST_MODIFIED, secondColModifiedDate, true);
					tempEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY, secondColModifiedBy, true);
				}

				// add Entry to entries
				ChangeEntry newEntry = new ChangeEntry();
				newEntry.name = tempEntry.getProperty(ResourceProperties.NAME);
				newEntry.col2 = formatDate(tempEntry.getModifiedDate());
				newEntry.col3 = tempEntry.getLastModifiedBy();
				newEntry.url1 = tempEntry.getURI();

				entries.add(newEntry);
			}
		}

		removedEntries = entries;
	}

	/**
	 * Computes the table of modified items
	 */
	private void computeModifiedTable() {
		// Fills changedEntries only when the two revisions reference different snapshot URLs. A
		// null URL counts as "", so two revisions without snapshots produce an empty table. The
		// artifacts common to both collections are queried in each snapshot, or in the current
		// repository state when a URL is empty, and the results are joined by URI.
		List<ChangeEntry> entries = new LinkedList<ChangeEntry>();

		String snapshot1Url = "";
		String snapshot2Url = "";

		ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();

		List<Artifact> firstColList = new LinkedList<Artifact>(firstCollection.getArtifacts());
		List<Artifact> secondColList = new LinkedList<Artifact>(secondCollection.getArtifacts());

		// get snapshot urls from their respective collections
		if (snapshotUrls.get(firstIndex) != null)
			snapshot1Url = snapshotUrls.get(firstIndex);

		if (snapshotUrls.get(secondIndex) != null)
			snapshot2Url = snapshotUrls.get(secondIndex);

		// if one baseline url doesn't equal the other . . .
		if (snapshot1Url.equals(snapshot2Url) == false) {
			// put all elements of second collection in a map
			Map<String, Artifact> secondColArtifactMap = new HashMap<String, Artifact>();
			// The join keeps the first collection's Artifact instances for URIs that also occur in
			// the second collection.
			for (Artifact artifact : secondColList) {
				secondColArtifactMap.put(artifact.getUri().toString(), artifact);
			}

			// add only elements found in both collections to join
			secondColList.clear();
			if (firstColList.size() > 0) {
				for (Artifact artifact : firstColList) {
					if (secondColArtifactMap.containsKey(artifact.getUri().toString()))
						secondColList.add(artifact);
				}
			}

			if (secondColList.size() > 0) {
				List<Entry> snapshot1Entries = null;
				Map<String, Entry> snapshot1Map = new HashMap<String, Entry>();
				List<Entry> snapshot2Entries = null;
				Map<String, Entry> snapshot2Map = new HashMap<String, Entry>();

				String[] artifactUrls = new String[secondColList.size()];

				for (int i = 0; i < secondColList.size(); i++)
					artifactUrls[i] = secondColList.get(i).getUri().toString();

				// query
				criteria.setUrls(artifactUrls);
				// One criteria object, holding the URLs of all common artifacts, serves both
				// snapshot queries.
				if (!snapshot1Url.equals("")) {
					snapshot1Entries = ResourceQueryUtil.getInstance().getResourcesInBaseline(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, snapshot1Url, false, new Query[1]).getEntries();
				} else {
					snapshot1Entries = ResourceQueryUtil.getInstance().getResources(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, false, new Query[1]).getEntries();
				}
				for (Entry entry : snapshot1Entries) {
					snapshot1Map.put(entry.getURI(), entry);
				}

				if (!snapshot2Url.equals("")) {
					snapshot2Entries = ResourceQueryUtil.getInstance().getResourcesInBaseline(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, snapshot2Url, false, new Query[1]).getEntries();
				} else {
					snapshot2Entries = ResourceQueryUtil.getInstance().getResources(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject().getRepository(), criteria, false, new Query[1]).getEntries();
				}
				for (Entry entry : snapshot2Entries) {
					snapshot2Map.put(entry.getURI(), entry);
				}

				// join
				for (Artifact artifact : secondColList) {
					// Three cases, by where the URI was found: in both snapshots, only in the
					// second, or only in the first. A URI found in neither yields no row.
					if ((snapshot2Map.get(artifact.getUri().toString()) != null) && snapshot1Map.get(artifact.getUri().toString()) != null) {
						Entry tempEntry = DefaultFetchPropertiesHelper.INSTANCE.fetch(artifact.getUri());
						if (tempEntry == null)
							continue;
						// The fetched entry's created and modified properties are overwritten with
						// the second and first snapshot dates. The test below therefore compares
						// the two snapshot dates, not the entry's own history.
						tempEntry.setProperty(ResourceProperties.CREATED, snapshot2Map.get(tempEntry.getURI()).getLastModifiedDate(), true);
						tempEntry.setProperty(ResourceProperties.LAST_MODIFIED, snapshot1Map.get(tempEntry.getURI()).getLastModifiedDate(), true);

						// only generate row if 'created date' not equal to 'modified date'
						if (tempEntry.getModifiedDate() != null && tempEntry.getCreatedDate() != null && !tempEntry.getModifiedDate().toString().equals(tempEntry.getCreatedDate().toString())) {
							// Column layout here differs: col2 is the first snapshot's date, col3
							// the second's, col4 the modifier, and url2 and url3 point at each
							// snapshot's version.
							ChangeEntry newEntry = new ChangeEntry();

							newEntry.name = tempEntry.getProperty(ResourceProperties.NAME);
							newEntry.col2 = formatDate(tempEntry.getModifiedDate());
							newEntry.col3 = formatDate(tempEntry.getCreatedDate());
							newEntry.col4 = tempEntry.getLastModifiedBy();

							Entry entry1 = snapshot1Map.get(tempEntry.getURI());
							Entry entry2 = snapshot2Map.get(tempEntry.getURI());
							newEntry.url2 = entry1.getURI();
							newEntry.url3 = entry2.getURI();
							// The revision query parameter is added only when the revision ID is
							// exactly 23 characters long; otherwise the plain URI is kept.
							if (entry1.getResourceRevisionID().length() == 23)
								newEntry.url2 += "?revision=" + entry1.getResourceRevisionID(); //$NON-NLS-1$
							if (entry2.getResourceRevisionID().length() == 23)
								newEntry.url3 += "?revision=" + entry2.getResourceRevisionID(); //$NON-NLS-1$

							entries.add(newEntry);
						}
					} else if ((snapshot2Map.get(artifact.getUri().toString()) != null) && (snapshot1Map.get(artifact.getUri().toString()) == null)) {
						// Present only in the second snapshot, so the row goes to addedEntries,
						// created by computeAddedTable, with the date and author of revision
						// secondIndex.
						Entry tempEntry = snapshot2Map.get(artifact.getUri().toString());

						// skip entries whose project can't be resolved
						if (ProjectUtil.getInstance().getProject(tempEntry) == null) {
							continue;
						}

						ChangeEntry newEntry = new ChangeEntry();
						newEntry.name = tempEntry.getProperty(ResourceProperties.NAME);
						newEntry.col2 = formatDate(revisionEntries.get(secondIndex).getLastModifiedDate());
						newEntry.col3 = revisionEntries.get(secondIndex).getLastModifiedBy();
						newEntry.url1 = tempEntry.getURI();
						if (tempEntry.getResourceRevisionID().length() == 23)
							newEntry.url1 += "?revision=" + tempEntry.getResourceRevisionID(); //$NON-NLS-1$

						// Appends the last path segment of the snapshot URL as the baseline
						// parameter. Example: snapshot URL "a/b/X" adds "&rrc:baseline=X".
						if (snapshot2Url != null) {
							if (!snapshot2Url.equals(""))
								newEntry.url1 += "&rrc:baseline=" + snapshot2Url.substring(snapshot2Url.lastIndexOf('/') + 1); //$NON-NLS-1$
						}

						addedEntries.add(newEntry);
					} else if (snapshot1Map.get(artifact.getUri().toString()) != null && snapshot2Map.get(artifact.getUri().toString()) == null) {
						// Present only in the first snapshot, so the row goes to removedEntries
						// with the date and author of revision firstIndex.
						Entry tempEntry = snapshot1Map.get(artifact.getUri().toString());

						// skip entries whose project can't be resolved
						if (ProjectUtil.getInstance().getProject(tempEntry) == null) {
							continue;
						}

						ChangeEntry newEntry = new ChangeEntry();
						newEntry.name = tempEntry.getProperty(ResourceProperties.NAME);
						newEntry.col2 = formatDate(revisionEntries.get(firstIndex).getLastModifiedDate());
						newEntry.col3 = revisionEntries.get(firstIndex).getLastModifiedBy();
						newEntry.url1 = tempEntry.getURI();
						if (tempEntry.getResourceRevisionID().length() == 23)
							newEntry.url1 += "?revision=" + tempEntry.getResourceRevisionID(); //$NON-NLS-1$

						if (snapshot1Url != null) {
							if (!snapshot1Url.equals(""))
								newEntry.url1 += "&rrc:baseline=" + snapshot1Url.substring(snapshot1Url.lastIndexOf('/') + 1); //$NON-NLS-1$
						}

						removedEntries.add(newEntry);
					}
				}
			}
		}
		changedEntries = entries;
	}

	/**
	 * A class to represent a change entry
	 */
	public class ChangeEntry {
		/**
		 * The meaning of each column depends on the table that fills it, as noted in each compute
		 * method; unset columns stay null.
		 */
		public String name = null;
		public String col2 = null;
		public String col3 = null;
		public String col4 = null;
		public String url1 = null;
		public String url2 = null;
		public String url3 = null;
		public String url4 = null;

		/**
		 * Constructor
		 */
		public ChangeEntry() {
			super();
		}
	}

	/**
	 * Computes the table of 'other' items
	 */
	private void computeOtherTable() {
		// Builds rows for differences outside the artifact lists: the project snapshot, the
		// collection title and the attribute values. Each row carries a label in name, the first
		// collection's value in col2 and the second's in col3.
		List<ChangeEntry> entries = new LinkedList<ChangeEntry>();

		Artifact snapshot1 = firstCollection.getProjectSnapshot();
		Artifact snapshot2 = secondCollection.getProjectSnapshot();

		List<HasAttributeGroup> attrgroups1 = firstCollection.getHasAttributeGroups();
		List<HasAttributeGroup> attrgroups2 = secondCollection.getHasAttributeGroups();
		List<HasAttribute> attributes1 = firstCollection.getHasAttributes();
		List<HasAttribute> attributes2 = secondCollection.getHasAttributes();
		Map<String, Attribute> attributeMap1 = new HashMap<String, Attribute>();
		Map<String, Attribute> attributeMap2 = new HashMap<String, Attribute>();

		// comparing snapshots
		String baseline1 = "";
		// An absent snapshot compares as "". A row is added only when the two labels differ, with
		// a placeholder message shown for a missing side.
		String baseline2 = "";
		if (snapshot1 != null)
			baseline1 = BaselineUtil.getBaselineNameAndCreationDateString(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject(), snapshot1.getUri().toString());
		if (snapshot2 != null)
			baseline2 = BaselineUtil.getBaselineNameAndCreationDateString(ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject(), snapshot2.getUri().toString());
		if (baseline1.equals(baseline2) == false) {
			ChangeEntry newTitle = new ChangeEntry();

			newTitle.name = CollectionUIMessages.CollectionMessage_14;
			if (baseline1.equals("")) //$NON-NLS-1$
				baseline1 = CollectionUIMessages.CollectionMessage_16;
			if (baseline2.equals("")) //$NON-NLS-1$
				baseline2 = CollectionUIMessages.CollectionMessage_16;

			newTitle.col2 = baseline1;
			newTitle.col3 = baseline2;

			entries.add(newTitle);
		}

		// comparing collection name
		String title1 = (String) firstCollection.getTitle().getMixed().getValue(0);
		// The title is read as the first value of the title's mixed content and cast to String.
		String title2 = (String) secondCollection.getTitle().getMixed().getValue(0);
		if (title1.equals(title2) == false) {
			ChangeEntry newTitle = new ChangeEntry();
			newTitle.name = CollectionUIMessages.Compare_Collection_Name;
			newTitle.col2 = title1;
			newTitle.col3 = title2;

			entries.add(newTitle);
		}

		// Maps are keyed by attribute key, so a later HasAttribute with the same key replaces an
		// earlier one.
		for (HasAttribute attribute : attributes1) {
			attributeMap1.put(attribute.getAttribute().getKey(), attribute.getAttribute());
		}

		for (HasAttribute attribute : attributes2) {
			attributeMap2.put(attribute.getAttribute().getKey(), attribute.getAttribute());
		}

		// For each attribute group, the project's style definitions turn raw attributes into
		// display form. The Attribute's key becomes "Group: Attribute:", and an enumeration value
		// becomes its literal's display name, looked up by ID first and then by display name.
		// These setters change the Attribute objects taken from the collection, while the map keys
		// stay the original keys so the two maps still line up.
		if (attributes1.size() > 0) {
			for (HasAttributeGroup attributeGroup : attrgroups1) {
				List<AttributeStyle> styles = null;
				try {
					// An IOException while loading a group's style silently skips that group, so
					// its attributes keep their raw keys and values.
					styles = AttributeGroupStyleQueryManager.getInstance().getStyle(attributeGroup.getAttributeGroup().getKey(), ProjectUtil.getInstance().getProject(resourceURI.toString())).getAttributeStyles();
					for (AttributeStyle style : styles) {
						if (style instanceof EnumerationAttributeStyle) {
							EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) style;
							String enumValueID = null;
							if (style.getKey() != null) {
								Attribute currentAttribute = attributeMap1.get(style.getKey());
								if (currentAttribute != null) {
									enumValueID = attributeMap1.get(style.getKey()).getValue();
									EnumerationLiteralStyle literalStyle = AttributeGroupsSidebarComposite.getEnumerationLiteralStyleByID(enumValueID, enumerationAttributeStyle);
									if (literalStyle == null)
										literalStyle = AttributeGroupsSidebarComposite.getEnumerationLiteralStyleByDisplayName(enumValueID, enumerationAttributeStyle);

									Attribute newAttr = attributeMap1.get(style.getKey());
									if (literalStyle != null)
										newAttr.setValue(literalStyle.getDisplayName());
									newAttr.setKey(style.getGroup().getDisplayName() + ": " + style.getDisplayName() + ":");
									attributeMap1.put(style.getKey(), newAttr);
								}
							}
						} else {
							Attribute newAttr = attributeMap1.get(style.getKey());
							if (newAttr != null) {
								newAttr.setKey(style.getGroup().getDisplayName() + ": " + style.getDisplayName() + ":");
								attributeMap1.put(style.getKey(), newAttr);
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}

		// Same display conversion for the second collection's attributes.
		if (attributes2.size() > 0) {
			for (HasAttributeGroup attributeGroup : attrgroups2) {
				List<AttributeStyle> styles = null;
				try {
					styles = AttributeGroupStyleQueryManager.getInstance().getStyle(attributeGroup.getAttributeGroup().getKey(), ProjectUtil.getInstance().getProject(resourceURI.toString())).getAttributeStyles();
					for (AttributeStyle style : styles) {
						if (style instanceof EnumerationAttributeStyle) {
							EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) style;
							String enumValueID = null;
							if (style.getKey() != null) {
								Attribute currentAttribute = attributeMap2.get(style.getKey());
								if (currentAttribute != null) {
									enumValueID = currentAttribute.getValue();
									EnumerationLiteralStyle literalStyle = AttributeGroupsSidebarComposite.getEnumerationLiteralStyleByID(enumValueID, enumerationAttributeStyle);
									if (literalStyle == null) {
										literalStyle = AttributeGroupsSidebarComposite.getEnumerationLiteralStyleByDisplayName(enumValueID, enumerationAttributeStyle);
									}

									Attribute newAttr = attributeMap2.get(style.getKey());
									if (literalStyle != null)
										newAttr.setValue(literalStyle.getDisplayName());
									newAttr.setKey(style.getGroup().getDisplayName() + ": " + style.getDisplayName() + ":");
									attributeMap2.put(style.getKey(), newAttr);
								}
							}
						} else {
							Attribute newAttr = attributeMap2.get(style.getKey());
							if (newAttr != null) {
								newAttr.setKey(style.getGroup().getDisplayName() + ": " + style.getDisplayName() + ":");
								attributeMap2.put(style.getKey(), newAttr);
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}

		// Attributes present in both maps are compared by value and then removed from the second
		// map, so the next loop sees only attributes missing from the first collection. Attributes
		// missing from the second collection get a placeholder in col3.
		for (String key : attributeMap1.keySet()) {
			if (attributeMap2.containsKey(key)) {
				Attribute tempAttr1 = attributeMap1.get(key);
				Attribute tempAttr2 = attributeMap2.get(key);
				if (tempAttr1.getValue().equals(tempAttr2.getValue()) == false) {
					ChangeEntry newAttribute = new ChangeEntry();
					newAttribute.name = attributeMap1.get(key).getKey();
					newAttribute.col2 = attributeMap1.get(key).getValue();
					newAttribute.col3 = attributeMap2.get(key).getValue();
					entries.add(newAttribute);
				}

				attributeMap2.remove(key);
			} else {
				ChangeEntry newAttribute = new ChangeEntry();
				newAttribute.name = attributeMap1.get(key).getKey();
				newAttribute.col2 = attributeMap1.get(key).getValue();
				newAttribute.col3 = CollectionUIMessages.Compare_No_Attribute;

				entries.add(newAttribute);
			}
		}

		// The remaining entries exist only in the second collection and get the placeholder in
		// col2.
		for (String key : attributeMap2.keySet()) {
			ChangeEntry newAttribute = new ChangeEntry();
			newAttribute.name = attributeMap2.get(key).getKey();
			newAttribute.col2 = CollectionUIMessages.Compare_No_Attribute;
			newAttribute.col3 = attributeMap2.get(key).getValue();

			entries.add(newAttribute);
		}

		otherEntries = entries;
	}

	/**
	 * Format Date
	 * 
	 * @param date -- date
	 * @return the date
	 */
	private String formatDate(Date date) {
		// The epoch, new Date(0), is shown as the deleted label; any other date is formatted as
		// medium date and time in the default locale.
		if (date.compareTo(new Date(0)) == 0) {
			return Messages.CommentsList_Deleted;
		}
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}
}

/*
 * Term helpers built around a singleton. It tracks open term edit models by URI, gets the
 * workbench editing domain on first use and owns a shared resource set. It also offers static
 * comparators and repository query building. Saving goes through a registered edit model when one
 * exists for the resource's URI, and otherwise goes straight to the resource. The asynchronous
 * lookups run in Jobs and pass their lists to an ITermSearchResultsCallback on the job thread. The
 * synchronous getTermEntry(String) and the private list-returning getTermByName do the repository
 * work.
 */
package com.ibm.rdm.ba.term.ui.util;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.FullTextSearchQuery;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.DublinCoreProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.ui.PlatformUI;

/**
 * This utility class has static helper methods for terms and a singleton
 * instance that keeps track of the term edit models (to manage 
 * save and closure lifecycle).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TermUtil {

    // Created eagerly. The private constructor means getInstance is the only way to reach it.
    private static final TermUtil INSTANCE = new TermUtil();

    // Keyed by each edit model's own URI. Adding a second model with the same URI replaces the
    // first, and removal is by URI.
    private final Map<URI, EditModel> editmodelsMap = new HashMap<URI, EditModel>();

	// Stays null until getTransactionalEditingDomainImpl first runs, and is then cached.
	private TransactionalEditingDomainImpl transactionalEditingDomain;
	
	private final ResourceSet termResourceSet = new CommonResourceSetImpl();

    // Orders repository entries by their NAME property. Search results are sorted with it.
    public final static Comparator<Entry> ENTRY_COMPARATOR = new ResultsComparator(new QueryProperty[] {
			ResourceProperties.NAME
	});
	
	// New terms sort before existing ones, and two new terms compare as equal whatever their
	// names. Other terms sort by name, ignoring case. Example: new "b", old "c", old "A" sort as
	// "b", "A", "c".
	public final static Comparator<Term> TERM_COMPARATOR = new Comparator<Term>(){

		public int compare(Term o1, Term o2) {
			//new terms when sorted will go to the top.
			boolean o1IsNew = GlossaryUtil.isNewTerm(o1); 
			boolean o2IsNew = GlossaryUtil.isNewTerm(o2);

			if ((o1IsNew && o2IsNew ))
				return 0;
			if (o1IsNew && !o2IsNew) 
				return -1;
			if (!o1IsNew && o2IsNew ) 
				return 1;
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

    private TermUtil() {
        // singleton
    }

    public static TermUtil getInstance() {
        return INSTANCE;
    }
    
    
	  /**
	   * A resource whose URL carries a query string is treated as writable;
	   * otherwise the editor's read-only calculation applies.
	   */
    public static boolean calculateIsReadOnly(URI resourceURI) {

	boolean valid;

	try {
	    URL url = new URL(resourceURI.toString());
	    // A non-empty query part makes the resource writable; a URL ending in "?x=1", for
	    // instance, returns false. A URL with no query part, or one that fails to parse (which
	    // prints the stack trace), falls through to EditorUtil's calculation.
	    valid = url.getQuery() != null && url.getQuery().toString().length() > 0;

	    if (valid)
		return false;
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}

	return EditorUtil.calculateIsReadOnly(resourceURI);
    }

    public ResourceSet getResourceSet()
    {
    	return termResourceSet;
    }

	public TransactionalEditingDomainImpl getTransactionalEditingDomainImpl()
	{
		// Taken from the active workbench window on the first call only. Later calls return the
		// cached domain even if another window becomes active.
		if(transactionalEditingDomain == null)
			transactionalEditingDomain = WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		
		return transactionalEditingDomain;
	}
	
	public void saveResource(Resource termResource, Map<?,?> options) throws IOException
	{
		// A registered edit model saves through its own doSave, and the options map is then not
		// used. Without one, the resource saves itself with the given options.
		EditModel em = getTermEditModel(termResource.getURI());
		if (em!=null)
		{
			em.doSave(null, null);
		}
		else
		{
			termResource.save(options);
		}
	}
	
	/**
	 *  Non blocking retrieval; the result is passed to the callback from a background job.
	 */
	public void getTermEntry(final String uri, final ITermSearchResultsCallback callback) {

		// The callback runs on the job's thread, not the display thread. It gets an empty list
		// when the lookup returns null, such as for a malformed URI, and otherwise a one-element
		// list.
		Job job = new Job("Term search") {

			@Override
			protected IStatus run(IProgressMonitor arg0) {
				List<TermEntry> entries = new ArrayList<TermEntry>();
				TermEntry entry = getTermEntry(uri);
				if(entry != null) entries.add(entry);				
				callback.setSearchResult(entries);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	public TermEntry getNewTermEntry(Term term) {
		
		TermEntry entry = new TermEntry();
		// The term must be contained in a resource, since its resource URI becomes the entry URL
		// after query encoding.
		String uri = term.eResource().getURI().toString();
		uri = URI.encodeQuery(uri, true);
		
		entry.setProperty(ResourceProperties.URL, java.net.URI.create(uri));
		entry.setProperty(DublinCoreProperties.TITLE, term.getName());
		entry.setProperty(DublinCoreProperties.IDENTIFIER, term.getId());
		// The status is stored as its toString form under the term-status property.
		entry.setProperty(TermEntry.TERM_STATUS_PROPERTY, term.getStatus().toString());
		
		return entry;
	}
	
    public EditModel getTermEditModel(URI uri) {
    	return editmodelsMap.get(uri);
    }
    
    public void addTermEditModel(EditModel em) {
    	editmodelsMap.put(em.getURI(), em);
    }
    
    public void removeTermEditModel(EditModel em) {
    	editmodelsMap.remove(em.getURI());
    }
    
	/**
	 * Fetches the term entry for the given URI from the repository.
	 * Returns null if the URI is malformed.
	 */
	public TermEntry getTermEntry(String uri) {
		URL termURL;
		try {
			// A malformed URI is logged against the glossary plugin and yields null, with no
			// repository call.
			termURL = new URL(uri);
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
			return null;
		}
		// The project name and repository are both derived from the URL. A project object is built
		// from them, and that project's repository is asked to fetch the entry's properties.
		String name = ProjectUtil.getInstance().getProjectName(termURL);
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(termURL);
		final Project project = Factory.createProject(repository, name);
		return (TermEntry) FetchProperties.fetch(project.getRepository().getJFSRepository(), uri, TermEntry.class);
	}
	
	public void getTermByName(URL projectUri, final boolean startsWith, final boolean searchName, final boolean searchContent, final String searchText, final ITermSearchResultsCallback callback) {
		// Resolves the repository that owns the project URL, then hands off to the job-based
		// search.
		final Repository currentRepository = RepositoryList.getInstance().findRepositoryForResource(projectUri);
		getTermByName(currentRepository, startsWith, searchName, searchContent, searchText, callback);
	}
		
	private void getTermByName(final Repository currentRepository, final boolean startsWith, final boolean searchName, final boolean searchContent, final String searchText, final ITermSearchResultsCallback callback) {

		Job job = new Job("Term search") {

			@Override
			protected IStatus run(IProgressMonitor arg0) {
				// The blocking search runs inside the job, and the sorted list is passed to the
				// callback on the job thread.
				List<TermEntry> entries = getTermByName(currentRepository, startsWith, searchName, searchContent, searchText);
				callback.setSearchResult(entries);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	// must not be run on display thread
	private List<TermEntry> getTermByName(Repository currentRepository, boolean startsWith, boolean searchName, boolean searchContent, String searchText) {
		// A null project means no project context is set, so the search covers the whole
		// repository.
		final Query query = createQuery(currentRepository, null, startsWith, searchName, searchContent, searchText);
		Results results = query.runOptimized();
		// The query was built for TermEntry, so the cast only changes the list's static type. The
		// list is sorted in place by name.
		final List<TermEntry> entries = (List<TermEntry>) (List<?>) results.getEntries(); // the query made TermEntries
		Collections.sort(entries, ENTRY_COMPARATOR);

		return entries;
	}

	
	// Builds a TermEntry query that fetches URL, title, description, modification data, status and
	// abbreviation. With null or empty text, it only filters by the term MIME type. With
	// startsWith set, it searches by title prefix and also filters by term type. Otherwise
	// searchName takes precedence over searchContent; each builds a full-text string with a
	// different final flag. If neither flag is set, no search condition is added.
	public static Query createQuery(Repository currentRepository, String selectedProject, boolean startsWith, boolean searchName, boolean searchContent, String searchText) {
		Query query = new Query();
		query.setEntryClass(TermEntry.class);
		query.setRepository(currentRepository.getJFSRepository());
		// A non-null project name limits the query to that project of the repository.
		if (selectedProject!=null){
			query.setResourceContext(new com.ibm.rdm.client.api.Project[] {currentRepository.getProject(selectedProject).getJFSProject()});
		}
		query.addProperty(new QueryProperty[] {
				ResourceProperties.URL,
				DublinCoreProperties.TITLE,
				DublinCoreProperties.DESCRIPTION,
				ResourceProperties.LAST_MODIFIED,
				ResourceProperties.LAST_MODIFIED_BY,
				TermEntry.TERM_STATUS_PROPERTY_OPT,
				TermEntry.TERM_ABBREVIATION_PROPERTY_OPT
		});
		if (searchText == null || searchText.length() == 0) {
			query.addCondition(ResourceParameters.newFormatParameter(new String[] {
					MimeTypeRegistry.TERM.getMimeType()
			}));
		}
		else {
			if (startsWith) {
				query.setSearchParamForTitleStartsWith(searchText);
				query.addCondition(ResourceParameters.newFormatParameter(new String[] {
						MimeTypeRegistry.TERM.getMimeType()
				}));
			}
			else {
				if (searchName) {
					query.setTextSearchString(FullTextSearchQuery.buildTextSearchString(searchText, MimeTypeRegistry.TERM.getMimeType(), true, false));
				} else {
					if (searchContent) {
						query.setTextSearchString(FullTextSearchQuery.buildTextSearchString(searchText, MimeTypeRegistry.TERM.getMimeType(), true, true));
					}
				}
			}
		}
		return query;
	}

}

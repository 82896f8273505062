/*
 * Static helpers for a glossary editor. They load plugin images, create and save term documents in
 * a repository project, and attach term URIs to or detach them from a glossary through
 * GlossaryClient. They also list a glossary's terms as URI strings, fetched entries or loaded EMF
 * objects, and match terms against search patterns. The add and remove commands run in the shared
 * EMFGlossaryEditor.EDITING_DOMAIN and refresh an EditPartViewer, whose contents are set to lists
 * of term URI strings. createNewTerm builds the add command and runs it on the active part's
 * CommandStack so it can be undone.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ba.term.impl.TermImpl;
import com.ibm.rdm.ba.term.ui.TermResourceUtil;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.util.BAEditorUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.NewDocumentUtil;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IQueryAppender;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class GlossaryUtil {
	/**
	 * Extensions tried in this order by loadImage; the first existing file wins, so a gif hides a
	 * png of the same name.
	 */
	protected static final String[] FILE_TYPES = { "gif", "png", "ico" };

	/**
	 * Retrieve images based on passed <i>filename</i>
	 */
	public static ImageDescriptor loadImage(Plugin plugin, String path,
			String filename) {
		// For any image type, find and return associate ImageDescriptor.
		for (String fileType : FILE_TYPES) {
			// The name is plain concatenation, so the path needs its trailing separator: path
			// "icons/" and filename "term" gives "icons/term.gif", then ".png", then ".ico".
			URL url = FileLocator.find(plugin.getBundle(), new Path(path
					+ filename + '.' + fileType), null);
			if (url != null) {
				return ImageDescriptor.createFromURL(url);
			}
		}
		// When nothing found, return 'missing' image in default size.
		return ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * Treats an entry as an untouched placeholder: the name contains "NewTerm" and no description
	 * was ever set. "MyNewTerm2" with a null description gives true; with description "" it gives
	 * false; a null entry or name gives false.
	 */
	public static boolean isNewTerm(TermEntry term) {
		if (term != null && term.getTermName() != null && term.getTermName().contains("NewTerm"))//$NON-NLS-1$
		{
			if (term.getTermDescription() != null) {
				return false;
			}
			return true;
		}
		return false;

	}

	/**
	 * The glossary's resource URI must parse as a URL, or MalformedURLException is thrown. The
	 * repository found for it is passed to GlossaryClient, possibly null. The term must already
	 * have a resource, because its URI is what gets attached.
	 */
	public static void addTermToGlossary(Glossary glossary, Term term)
			throws MalformedURLException {
		String glossaryURL = glossary.eResource().getURI().toString();

		IRequirementsRepository repository = getRequirementsRepository(new URL(
				glossaryURL));
		GlossaryClient.addTermToGlossary(repository, glossaryURL, term
				.eResource().getURI().toString());
	}

	/**
	 * Saves the term document, then looks up the folder it sits in. Only when the term has no
	 * folder is the glossary's folder and project looked up, so postSaveTerm files the new term
	 * beside its glossary. A term already in a folder keeps folder null and is not moved.
	 */
	public static URI saveTerm(Term term, Glossary glossary) throws IOException {
		term.eResource().save(null);
		
		String termURI = term.eResource().getURI().toString();
		URL termURL = new URL(termURI);
		String projName = ProjectUtil.getInstance().getProjectName(termURL);
		
		Project proj = Factory.createProject(RepositoryList.getInstance().findRepositoryForResource(termURL), projName);
		FolderTag termFolder = FolderUtil.getParentFolder(proj, new URL(termURI));
		
		FolderTag folder = null;
		if (termFolder == null) {
			
			String glossaryURI = glossary.eResource().getURI().toString();
			URL glossaryURL = new URL(glossaryURI);
			projName = ProjectUtil.getInstance().getProjectName(glossaryURL);
			
			proj = Factory.createProject(RepositoryList.getInstance().findRepositoryForResource(glossaryURL), projName);
			folder = FolderUtil.getParentFolder(proj, new URL(glossaryURI));
		}
		
		return postSaveTerm(term, glossary, proj, folder);
	}
	
	/**
	 * Same as the overload above, but the caller supplies the project and target folder, so no
	 * repository lookup is made.
	 */
	public static URI saveTerm(Term term, Glossary glossary, Project proj, FolderTag folder) throws IOException {
		term.eResource().save(null);
		return postSaveTerm(term, glossary, proj, folder);
	}
	
	/**
	 * The folder step runs only for a non-null folder. The glossary step runs only for a non-null
	 * glossary and only when the term URI is not yet listed, so saving the same term twice does
	 * not add a duplicate entry.
	 */
	private static URI postSaveTerm(Term term, Glossary glossary, Project proj, FolderTag folder) throws IOException {

		if (folder != null) {
			FolderUtil.addResourcesToFolder(proj, folder, new URL[] { new URL(term.eResource().getURI().toString()) });
		}
		
		if (glossary != null) {
			List<String> uris = getGlossaryTermURIs(glossary);

			// The check compares string forms, so a term listed under a differently written URI is
			// attached again.
			if (!uris.contains(term.eResource().getURI().toString())) {
				addTermToGlossary(glossary, term);
			}
		}

		return term.eResource().getURI();	
	}
	
	/**
	 * Stops and notifies the user before creating anything if the glossary's resource is not
	 * editable. The default name "NewTerm" is the marker isNewTerm looks for. Returns null when
	 * the active part has no CommandStack, in which case the command never runs. Otherwise it
	 * returns the term after the command has run.
	 */
	public static Term createNewTerm(String name, final Glossary glossary, final EditPartViewer viewer) {
		if (!EditorUtil.calculateEditable(glossary.eResource().getURI())) {
			EditorUtil.notifyEditNotAllowed();
			return null;
		}
		
		final Term term = TermFactory.eINSTANCE.createTerm();
		term.setName(name == null ? "NewTerm" : name);//$NON-NLS-1$
		
		// One-element array the command fills with the created term URI, used as an out parameter.
		URI[] newTermUri = new URI[1];
		ICommand command = getAddNewTermCommand(term, glossary, newTermUri, viewer);
		
		IWorkbench bench = PlatformUI.getWorkbench();
		// The active workbench part must adapt to a CommandStack; running through it puts the add
		// on the editor's undo history.
		CommandStack cmdStack = bench.getActiveWorkbenchWindow().getPartService().getActivePart().getAdapter(CommandStack.class);
		if (cmdStack == null) {
			return null;
		}
		cmdStack.execute(new ICommandProxy(command));
		
		return term;
	}
	
	/**
	 * Execute and redo both run addTerm. Undo detaches the term from the glossary, unloads its
	 * resource if nothing else holds it and re-queries the viewer.
	 */
	public static ICommand getAddNewTermCommand(final Term term, final Glossary glossary, final URI[] uri, final EditPartViewer viewer) {
		return new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN, Messages.ADD_TERM_LABEL) {
			private URI newTermURI;
			
			// Editability is checked again when the stack asks, since it can change between
			// creating the command and running it.
			public boolean canExecute() {
				if (!EditorUtil.calculateEditable(glossary.eResource().getURI())) {
					EditorUtil.notifyEditNotAllowed();
					return false;
				}

				return true;
			}
			
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return addTerm();
			}
			
			// Creates the term document in the glossary's project and shows it in the viewer. It
			// does not call addTermToGlossary itself; it only appends the new URI to the displayed
			// list. A malformed glossary URL is logged and returned as an error status.
			private IStatus addTerm() {
				List<String> entries = null;
				try {
					URL glossaryURL = new URL(glossary.eResource().getURI().toString());
					String team = ProjectUtil.getInstance().getProjectName(glossaryURL);
					Project proj = Factory.createProject(RepositoryList.getInstance().findRepositoryForResource(glossaryURL), team);
					
					// The list is read before the new resource exists, so the new URI is appended
					// by hand instead of queried again.
					entries = GlossaryClient.getGlossaryTerms(glossaryURL.toString());
					
					// A null URI means resource creation failed (it is logged there), so the
					// command fails with an error status.
					newTermURI = createTermResource(term, glossary, proj);
					uri[0] = newTermURI;
					if (newTermURI == null) {
						return new Status(IStatus.ERROR,
								"com.ibm.rdm.ba.glossary.ui.form", Messages.ADD_TERM_LABEL); //$NON-NLS-1$
					}

					if (term != null) {
						entries.add(newTermURI.toString());
	 					// Here the viewer is used without the null check that updateViewer makes.
	 					viewer.setContents(entries);
					}
				} catch (MalformedURLException e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault()
							.getBundle().getSymbolicName(), e);
					return new Status(IStatus.ERROR,
							"com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage(), e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
			
			@Override
			protected IStatus doRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return addTerm();
			}
			
			@Override
			protected IStatus doUndo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				try {
					List<String> uris = getGlossaryTermURIs(glossary);
					// A proxy term has no resource, so its document URI is taken from the proxy
					// URI with the fragment trimmed ("doc#id" becomes "doc").
					URI termURI = term.eIsProxy() ? ((TermImpl)term).eProxyURI().trimFragment() : term.eResource().getURI();
					if (uris.contains(termURI.toString())) {
						GlossaryClient.removeTermFromGlossary(glossary.eResource().getURI().toString(), termURI.toString());
					}
					
					// Unload the resource if it is not being used
					Resource termResource = EMFGlossaryEditor.EDITING_DOMAIN.getResourceSet().getResource(termURI, false);
					if (termResource != null) {
						// Two or fewer adapters counts as not in use; a third listener keeps the
						// resource loaded. It is also removed from the resource set, so a later
						// lookup starts from a fresh copy.
						if (termResource.eAdapters().size() <= 2) {
							termResource.unload();
							EMFGlossaryEditor.EDITING_DOMAIN.getResourceSet().getResources().remove(termResource);
						}
					}
					
					updateViewer();

				} catch (Exception e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault()
							.getBundle().getSymbolicName(), e);
					return new Status(IStatus.ERROR,
							"com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage(), e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
			
			// Re-queries the server's term list rather than editing the list in place, then tells
			// the editor's outgoing-links helper to refresh. It assumes the viewer's edit domain
			// is a DefaultEditDomain.
			private void updateViewer() {
				if (viewer != null) {
					List<String> entries = GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString());
					viewer.setContents(entries);
					AbstractLinksOutgoingHelper helper = ((DefaultEditDomain) viewer
							.getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
					if (helper != null) {
						helper.linksChanged();
					}
				}
			}
		};
	}
	
	/**
	 * Returns null when no registered repository matches the URL; callers pass that null on.
	 */
	public static IRequirementsRepository getRequirementsRepository(URL glossaryURL) {
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(glossaryURL);
		if (repo != null) {
			return repo.getJFSRepository();
		}
		
		return null;
	}
	
	/**
	 * Computes a fresh document URI in the glossary's project without creating anything. A
	 * malformed glossary URI is logged and yields null.
	 */
	public static URI getNewTermURITemplate(URI glossaryURI) {
		try {
			URL glossaryURL = new URL(glossaryURI.toString());
			String team = ProjectUtil.getInstance().getProjectName(glossaryURL);
			Project project = Factory.createProject(RepositoryList.getInstance().findRepositoryForResource(glossaryURL), team);
			return NewDocumentUtil.newDocumentURI(project.getRepository().getJFSRepository(), project.getName());
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
			return null;
		}
	}
	/**
	 * If the title feature is unset, the name is set to "NewTerm" before the document URI is made.
	 * Then a resource holding the term is created in the shared editing domain. Any exception is
	 * logged and gives null, which addTerm turns into an error status.
	 */
	public static URI createTermResource( Term term, Glossary glossary,Project project ) {
		URI uri = null;
		try {
			if (!term.eIsSet(BasePackage.Literals.TITLED_ELEMENT__TITLE)) {
				term.setName("NewTerm");//$NON-NLS-1$
			}
			//Create a resource in the Repository
			uri = NewDocumentUtil.newDocumentURI(project.getRepository().getJFSRepository(), project.getName());

			Resource tResource = TermResourceUtil.createResource(EMFGlossaryEditor.EDITING_DOMAIN, uri, term);
			String sURI = tResource.getURI().toString();
			return URI.createURI(sURI);
		} catch (Exception e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
			return null;
		}
	}
	
	/**
	 * Opens an editor on the link target only when the link has an href.
	 */
	public static void openLink(Link link) {
		URI uri = link.getHref();
		if (uri != null) {
			EditorInputHelper.openEditor(uri);
		}
	}
	
	/**
	 * Fields searched when matchesPattern is asked to look in all fields.
	 */
	private final static EStructuralFeature[] ALL_SEARCHABLE_FEATURES = {
		BasePackage.Literals.ELEMENT__NAME,
		TermPackage.Literals.TERM__DEFINITION,
		TermPackage.Literals.TERM__ABBREVIATION
	};
	
	/**
	 * Delegates to BAEditorUtil with either the three searchable features or the name alone.
	 */
	public static boolean matchesPattern(Term term, Pattern pattern, boolean lookInAllFlag) {
		if (lookInAllFlag) {
			return BAEditorUtil.matchesPattern(pattern, term, ALL_SEARCHABLE_FEATURES);
		} else {
			return BAEditorUtil.matchesPattern(pattern, term, new EStructuralFeature[] { BasePackage.Literals.ELEMENT__NAME });
		}
	}
	
	/**
	 * Null pattern or entry gives false. lookingAt anchors the match at the start of the input but
	 * not at the end. In all-fields mode the three fields are joined as description, name,
	 * abbreviation. For "Rate of pay", "Salary", "SAL" the pattern "Sal" fails because the text
	 * starts with "Rate".
	 */
	public static boolean matchesPattern(TermEntry termEntry, Pattern pattern, boolean lookInAllFlag) {
		if (pattern == null || termEntry == null) {
			return false;
		} 
		
		if (lookInAllFlag) {
			StringBuffer buffer = new StringBuffer(termEntry.getTermDescription())
				.append(termEntry.getTermName())
				.append(termEntry.getTermAbbreviation());
			return pattern.matcher(buffer).lookingAt();
		} 

		// Name-only mode needs the pattern to match a prefix of the name: "Sal" matches "Salary",
		// "ary" does not.
		return pattern.matcher(termEntry.getTermName()).lookingAt();
	}
	
	/**
	 * Looks only at the first root object; an empty resource or a different first root gives null.
	 */
	public static Glossary getGlossary(Resource glossaryResource) {
		EList<EObject> contents = glossaryResource.getContents();
		if (!contents.isEmpty() &&
				contents.get(0) instanceof Glossary) {
			return (Glossary)contents.get(0);
		}
		
		return null;
	}
	
	/**
	 * Term URIs come as strings from the server, keyed by the glossary's resource URI.
	 */
	public static List<String> getGlossaryTermURIs(Glossary glossary) {
		return GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString());
	}
	
	/**
	 * The overloads fill in IQueryAppender.DEFAULT and DefaultFetchPropertiesHelper.INSTANCE and
	 * end in the String-based variant.
	 */
	public static List<TermEntry> getGlossaryTermEntries(Glossary glossary) {
		return getGlossaryTermEntries(glossary, IQueryAppender.DEFAULT, DefaultFetchPropertiesHelper.INSTANCE);
	}
	
	public static List<TermEntry> getGlossaryTermEntries(Glossary glossary, IQueryAppender queryAppender, IFetchPropertiesHelper fetchPropertiesHelper) {
		return getGlossaryTermEntries(glossary.eResource().getURI().toString(), queryAppender, fetchPropertiesHelper);
	}
	
	public static List<TermEntry> getGlossaryTermEntries(String glossaryURL) {
		return getGlossaryTermEntries(glossaryURL, IQueryAppender.DEFAULT, DefaultFetchPropertiesHelper.INSTANCE);
	}
	
	/**
	 * Lists the term URLs, then fetches their properties as TermEntry objects in one batch from
	 * the repository that owns the glossary URL. The LinkedHashSet keeps the map's value order and
	 * drops repeats: values [A, null, A, B] give [A, B].
	 */
	@SuppressWarnings("unchecked")
	public static List<TermEntry> getGlossaryTermEntries(String glossaryURL, IQueryAppender queryCustomizer, IFetchPropertiesHelper fetchPropertiesHelper) {
		List<String> urls = GlossaryClient.getGlossaryTerms(glossaryURL, queryCustomizer);
		FetchProperties.FetchPropertiesMap extendedResourceEntries = fetchPropertiesHelper.fetch(
				RepositoryList.getInstance().findRepositoryForResource(glossaryURL).getJFSRepository(), 
				urls.toArray(new String[urls.size()]), TermEntry.class);
		Set<Entry> entries = new LinkedHashSet<Entry>(extendedResourceEntries.values());
		// A set holds at most one null, so one remove call clears it.
		entries.remove(null); // Remove all null items that may have sneaked via FetchProperties.
		return new ArrayList(entries);
	}
	
	public static List<Term> getGlossaryTerms(Glossary glossary) {
		return getGlossaryTerms(glossary, IQueryAppender.DEFAULT);
	}
	
	/**
	 * Every listed term is loaded into the glossary's own resource set. The URI is normalized
	 * first so that differently written URIs resolve to one resource. The first root of each
	 * document is taken as the Term.
	 */
	public static List<Term> getGlossaryTerms(Glossary glossary, IQueryAppender queryCustomizer) {
		String glossaryURL = glossary.eResource().getURI().toString();
		ResourceSet resourceSet = glossary.eResource().getResourceSet();
		List<Term> terms = new ArrayList<Term>();
		
		List<String> uris = GlossaryClient.getGlossaryTerms(glossaryURL, queryCustomizer);
		for (String termURI : uris) {
			Resource resource = resourceSet.getResource(resourceSet.getURIConverter().normalize(URI.createURI(termURI)), true);
			Term term = (Term)resource.getContents().get(0);
			terms.add(term);
		}
		
		return terms;
	}
	
	/**
	 * Returns null when the object has no resource or its URI is not a valid URL; the latter is
	 * logged.
	 */
	public static URL getResourceURL(EObject obj) {
		URL resourceURL = null;
		try {
			Resource resource = obj.eResource();
			resourceURL = resource == null ? null : new URL(resource.getURI().toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
		}
		
		return resourceURL;
	}
	
	/**
	 * Same placeholder rule as the TermEntry version, but it reads the definition and assumes term
	 * and name are non-null.
	 */
	public static boolean isNewTerm(Term term) {
		if (!term.getName().contains("NewTerm")) //$NON-NLS-1$
			return false;
		if (term.getDefinition() != null)
			return false;
		return true;
	}
	
	/**
	 * Detaches each listed term in order and records each success in removedTermURLs. The first
	 * failure returns an error status, but earlier removals stay recorded, so undo and redo replay
	 * only what actually happened.
	 */
	public static ICommand getRemoveTermsCommand(final URI glossaryURI, final List<URI> termsToRemoveURIs, final EditPartViewer viewer) {
		ICommand removeCommand = new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN, Messages.REMOVE_TERM_LABEL) {
			String glossaryURL = glossaryURI.toString();
			// Keeps removal order and ignores duplicate URIs in the input list.
			LinkedHashSet<String> removedTermURLs = new LinkedHashSet<String>();
			
			public boolean canExecute() {
				if (!EditorUtil.calculateEditable(glossaryURI)) {
					EditorUtil.notifyEditNotAllowed();
					return false;
				}

				return true;
			}
			
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				for (URI termURL : termsToRemoveURIs) {
					try {
						GlossaryClient.removeTermFromGlossary(glossaryURL, termURL
								.toString());
						removedTermURLs.add(termURL.toString());
						// The viewer is refreshed after every single removal, so removing n terms
						// costs n list queries.
						upateViewer();
					} catch (Exception e) {
						RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
						return new Status(IStatus.ERROR, "com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage(), e); //$NON-NLS-1$
					}
				}
				
				return Status.OK_STATUS;
			}

			private void upateViewer() {
				if (viewer != null) {
					// The glossary is read from the viewer's root content model rather than from
					// glossaryURI, so that model must be a Glossary.
					Glossary glossary = (Glossary)viewer.getContents().getModel();
					List<String> entries = GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString());
					viewer.setContents(entries);
					AbstractLinksOutgoingHelper helper = ((DefaultEditDomain) viewer
							.getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
					if (helper != null) {
						helper.linksChanged();
					}
				}
			}
			
			@Override
			public boolean canRedo() {
				// Nothing to redo or undo when no removal succeeded, for example with an empty
				// input list or a failing first removal.
				return !removedTermURLs.isEmpty();
			}
			
			@Override
			public boolean canUndo() {
				return !removedTermURLs.isEmpty();
			}
			
			@Override
			protected IStatus doRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				try {
					for (String termURL : removedTermURLs) {
						// Any exception stops the loop and leaves later recorded terms still
						// attached.
						GlossaryClient.removeTermFromGlossary(glossaryURL, termURL);
						upateViewer();
					}
				} catch (Exception e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault()
							.getBundle().getSymbolicName(), e);
					return new Status(IStatus.ERROR,
							"com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage(), e); //$NON-NLS-1$
				}

				return Status.OK_STATUS;
			}
			
			@Override
			protected IStatus doUndo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				try {
					// Terms are re-attached through the repository that owns the glossary URL, in
					// the order they were removed.
					IRequirementsRepository repository = getRequirementsRepository(new URL(glossaryURL));
					for (String termURL : removedTermURLs) {
						GlossaryClient.addTermToGlossary(repository, glossaryURL, termURL);
						upateViewer();
					}
				} catch (Exception e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault()
							.getBundle().getSymbolicName(), e);
					return new Status(IStatus.ERROR,
							"com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage(), e); //$NON-NLS-1$
				}
					
				return Status.OK_STATUS;
			}
		};
		
		return removeCommand;
	}
	
	/**
	 * Rewrites a resource URI through a redirector built from the editor input. If the redirector
	 * cannot be built, or the URI is not a valid URL, the failure is logged and the original URI
	 * is returned unchanged.
	 */
	public static URI normalizeURI(URI resourceURI, EMFGlossaryEditor glossaryEditor) {
		URLRedirector redirector = null;
		try {
			redirector = EditorUtil.createURLRedirector(
					glossaryEditor.getEditorInput(), resourceURI);
		} catch (MalformedURLException e) {
			RDMPlatform.log(CommonUIPlugin.getPluginId() ,e);
		}
		
		if (redirector != null) {
			try {
				return URI
						.createURI(redirector.normalizeURL(
								new URL(resourceURI.toString())).toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(CommonUIPlugin.getPluginId() ,e);
				return resourceURI;
			}
		}

		return resourceURI;
	}
}

/*
 * Static helpers that build resource URLs pointing into a baseline, make clickable links and
 * tooltips, and launch the creation wizard. They also load, look up, poll the status of and delete
 * baselines through the baseline service. Service query results are turned into BaselineEntry
 * objects by copying named bindings into entry properties, and the lookup by project reuses
 * loadBaselines. getBaselineStatus keeps static state behind one lock: the server time of the last
 * status call and the baselines in progress then. Later calls use these to skip the request for
 * baselines created before that call and not listed in it.
 */
package com.ibm.rdm.baseline.ui.utils;

import com.ibm.rdm.baseline.ui.Activator;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.editor.BaselineModel;
import com.ibm.rdm.baseline.ui.editor.OpenBaselineActionHandler;
import com.ibm.rdm.baseline.ui.wizards.NewBaselineWizard;
import com.ibm.rdm.client.api.BaselineServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForProjectDialog;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class to perform baseline related operations
 * 
 */
public class BaselineUtil {

	/**
	 * This comparator may be used to reorder baseline entries by creation date.
	 */
	public static class CreationDateComparator implements Comparator<BaselineEntry> {
		/**
		 * Shared stateless instance; the private constructor makes it the only one.
		 */
		public static final Comparator<BaselineEntry> INSTANCE = new CreationDateComparator();
		
		private CreationDateComparator() {
		}

		public int compare(BaselineEntry o1, BaselineEntry o2) {
			// Negating the ascending comparison puts the newest baseline first; each comparison
			// parses both issued strings again.
			return -1 * o1.getCreatedDate().compareTo(o2.getCreatedDate()); //newest dates come first
		}
	}
	
	/**
	 * Status texts match XML element names in the status response, and toStatus gives null for any
	 * other name, which getBaselineStatus uses to ignore unrelated elements.
	 */
	public static enum Status {
		CREATING("creating"); //$NON-NLS-1$
		
		private String text;
		private static Map<String, Status> statuses;
		static {
			// Built once from values(), mapping each status text to its constant for lookup by
			// element name.
			statuses = new HashMap<String, Status>();
			for (Status status : Status.values()) {
				statuses.put(status.text, status);
			} 
		}
		
		private Status(String text) {
			this.text = text;
		}
		
		public static Status toStatus(String text) {
			return statuses.get(text);
		}
	}
	
	/**
	 * Platform line separator, used twice in tooltips to leave a blank line between the
	 * description and the creation line.
	 */
	private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Constructs a url from the resource revision url and the baseline url.
	 * 
	 * @param resource the {@link Entry} representing a resource in revision and baseline
	 * @param baseline the {@link BaselineEntry} representing the baseline
	 * @return a url combining a resource revision and baseline
	 */
	public static String getUrlWithRevisionAndBaselineQuery(Entry resource, BaselineEntry baseline) {
		// Example: resource URL .../res/a with no query, revision property .../a?revision=5 and
		// baseline URL .../baselines/b1 give .../res/a?revision=5&rrc:baseline=b1.
		String resourceUriString = resource.getResourceUrl();
		URI uri = URI.createURI(resourceUriString);
		String query = uri.query();
		if (query == null) {
			// There is no query in the url, construct a string with the revision and baseline query and append it to the 
			// existing url (url does not contain the revision segment)
			StringBuffer sb = new StringBuffer();
			java.net.URI property = resource.getProperty(ResourceProperties.RESOURCE_REVISION);
			// Without a revision property only the baseline parameter is written, so no leading
			// '&' is added.
			if (property != null) {
				appendRevision(sb, property);
				sb.append('&');
			}
			appendBaselineQuery(sb, baseline.getResourceUrl());
			resourceUriString = uri.appendQuery(sb.toString()).toString();
		} else {
			// There is a query, append revision and baseline queries if needed
			StringBuffer sb = new StringBuffer();
			// The existing query is copied first, so the result holds it followed by the added
			// parameters.
			sb.append(query);
			// Adds the revision only when the existing query does not already contain the text
			// revision=.
			if (query.indexOf("revision=") == -1) { //$NON-NLS-1$
				java.net.URI property = resource.getProperty(ResourceProperties.RESOURCE_REVISION);
				if (property != null) {
					sb.append('&');
					appendRevision(sb, property);
				}
			}
			sb.append('&');
			appendBaselineQuery(sb, baseline.getResourceUrl());
			resourceUriString = uri.appendQuery(sb.toString()).toString();
		}
		return resourceUriString;
	}

	public static void appendBaselineQuery(StringBuffer sb,	String baselineUrl) {
		sb.append("rrc:baseline="); //$NON-NLS-1$
		URI baselineURI = URI.createURI(baselineUrl);
		// Only the last path segment of the baseline URL becomes the parameter value, e.g. b1 for
		// .../baselines/b1.
		sb.append(baselineURI.segment(baselineURI.segmentCount() - 1));
	}

	public static void appendRevision(StringBuffer sb, java.net.URI property) {
		// Appends everything after the first '?'; if there is none, indexOf gives -1 and the whole
		// URI string is appended.
		sb.append(property.toString().substring(property.toString().indexOf('?') + 1));
	}

	/**
	 * 
	 * @param baseline
	 * @return a {@link ResourceNameFigure} that will open the baseline when clicked
	 */
	
	public static ResourceNameFigure createBaselineLink(BaselineEntry baseline) {
		// The link text is the baseline title, and clicking it runs an OpenBaselineActionHandler
		// for this entry.
		ResourceNameFigure resourceNameFigure = new ResourceNameFigure(baseline.getShortName(), new OpenBaselineActionHandler(baseline));
		Label label = new Label(getTooltipText(baseline));
		 // The margin keeps the tooltip text off the tooltip's edge.
		 label.setBorder(new MarginBorder(2));
		 resourceNameFigure.setToolTip(label);
		return resourceNameFigure;
	}
	
	/**
	 * 
	 * @param baseline
	 * @param clickableText
	 * @param foregroundColor
	 * @return a {@link ResourceNameFigure} that will open the baseline when clicked
	 */
	
	public static ResourceNameFigure createBaselineLink(BaselineEntry baseline, String clickableText, Color foregroundColor) {
		// Unlike the one-argument form, this sets no tooltip, and the caller chooses the text and
		// color.
		return new ResourceNameFigure(clickableText, new OpenBaselineActionHandler(baseline), foregroundColor, true);
	}

	public static String getTooltipText(BaselineEntry baseline) {
		StringBuffer sb = new StringBuffer();
		
		String description = baseline.getDescription();
		// A null or empty description is left out, so the tooltip then starts directly with the
		// created line.
		if(description != null && description.length() != 0) {
			sb.append(description);
			sb.append(NL);
			sb.append(NL);
		}
		
		// The creation date uses the default locale's default date-time style inside the localized
		// created message.
		sb.append(MessageFormat.format(Messages.BaselineUtil_Tooltip_created, DateFormat.getDateTimeInstance()
				.format(baseline.getCreatedDate())));
		
		return sb.toString();
	}

	public static interface BaselineCreatedListener {
		/**
		 * Listener that ignores the new baseline, for callers that need no notice.
		 */
		public static final BaselineCreatedListener DEFAULT = new BaselineCreatedListener() {
			public void baselineCreated(BaselineEntry newBaseline) {
				// No-op
			}};
		public void baselineCreated(BaselineEntry newBaseline);
	}

	public static void launchCreateBaselineWizard(Project project, boolean openEditorAfterCreate) {
		launchCreateBaselineWizard(project, BaselineCreatedListener.DEFAULT, openEditorAfterCreate);
	}

	public static void launchCreateBaselineWizard(Project project, BaselineCreatedListener bCreatedListener, boolean openEditorAfterCreate) {
	    /*
	     * Save any dirty editors in the project
	     */
		IEditorPart[] dirtyEditors = SaveAllDirtyEditorsForProjectDialog.getDirtyEditors(project);
	    
		if(dirtyEditors.length != 0)  {
			
			SaveAllDirtyEditorsForProjectDialog dialog = new SaveAllDirtyEditorsForProjectDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					dirtyEditors, project);
			
			int dialogResult = dialog.open();
            
			// Stops without opening the wizard if the dialog was not confirmed or any project
			// editor is still dirty after it, so the wizard only starts when the project has no
			// unsaved editors.
			if(dialogResult != WizardDialog.OK || SaveAllDirtyEditorsForProjectDialog.getDirtyEditors(project).length != 0) {
				return;
			}
		}
	    
		NewBaselineWizard wizard = new NewBaselineWizard(project, openEditorAfterCreate);
		// init is called before the dialog opens, with a null selection.
		wizard.init(Activator.getDefault().getWorkbench(), null);
		
		WizardDialog wizardDialog = new WizardDialog(Activator.getDefault()
				.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		

		int open = wizardDialog.open();
		// The listener runs only when the wizard ends with OK, and it receives the baseline the
		// wizard reports as created.
		if (open == WizardDialog.OK) {
			bCreatedListener.baselineCreated(wizard.getNewBaseline());
		}
	}
	
	/**
	 * Queries the service for the project's baselines, converts each result and sorts them when a
	 * comparator is given; a null comparator keeps the server's order. Any failure is logged and
	 * an immutable empty list is returned, so callers cannot tell failure from no baselines and
	 * must not add to the result.
	 */
	public static List<BaselineEntry> loadBaselines(Project project, Comparator<BaselineEntry> baselineComparator) {
		List<BaselineEntry> baselines;
		try {
			QueryResults results = BaselineServiceClient.queryForBaselines(project.getUrl(), project
					.getRepository(), new RestMethodObject());

			baselines = toBaselineEntries(results.getResults(), project.getRepository());
			
			if(baselineComparator != null)
				Collections.sort(baselines, baselineComparator);
		}
		catch(Exception e) {
			RDMPlatform.log(Activator.getPluginId(), e);
			baselines = Collections.emptyList();
		}
		
		return baselines;
	}

	private static List<BaselineEntry> toBaselineEntries(List<Result> results,
			Repository repository) {
		// Sized to the result count, since there is exactly one entry per result.
		List<BaselineEntry> baselineEntries = new ArrayList<BaselineEntry>(results.size());
		for(Result result : results) {
			baselineEntries.add(toBaselineEntry(result, repository));
		}
		return baselineEntries;
	}

	private static BaselineEntry toBaselineEntry(Result result,
			Repository repository) {
		BaselineEntry newEntry = new BaselineEntry();
		// Only description is checked for null; the other bindings are dereferenced directly, and
		// any exception here reaches the catch in loadBaselines, which drops the whole list.
		newEntry.setProperty(ResourceProperties.URL, java.net.URI.create(result.getBindingByName("resource").getUri())); //$NON-NLS-1$
		newEntry.setProperty(ResourceProperties.TITLE, result.getBindingByName("title").getLiteral().getContent());  //$NON-NLS-1$
		Binding description = result.getBindingByName("description");
		if(description != null)
			newEntry.setProperty(ResourceProperties.DESCRIPTION, description.getLiteral().getContent());
		newEntry.setProperty(BaselineEntry.ISSUED, result.getBindingByName("issued").getLiteral().getContent());  //$NON-NLS-1$
		newEntry.setProperty(ResourceProperties.RESOURCE_CONTEXT_ID, result.getBindingByName("resourceContextId").getLiteral().getContent());  //$NON-NLS-1$
		// The repository is stored on the entry so later calls such as deleteBaseline can reach
		// the server.
		newEntry.setRepository(repository);
		
		return newEntry;
	}

	public static void openBaseline(BaselineEntry baseline) {
		// Passes the entry itself as editor data along with its URL.
		openBaseline(baseline.getResourceUrl(), baseline);
	}

	public static void openBaseline(String url) {
		openBaseline(url, null);
	}

	public static void openBaseline(String url, Object data) {
		org.eclipse.emf.common.util.URI uri = URI.createURI(url);
		// Opens the editor with this id on the URI; data may be null, as the single-argument form
		// passes.
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.baseline.ui.BaselineEditor", data); //$NON-NLS-1$
	}
	
	/**
	 * 
	 * @param project
	 * @param baselineURI
	 * @return a string containing the baseline name followed by the baseline creation date in medium format in parenthesis.
	 */
	public static String getBaselineNameAndCreationDateString(final Project project, final String baselineURI) {
		// Finds the entry by loading every baseline of the project, so each call costs a full
		// baseline query.
		return getBaselineNameAndCreationDateString(getBaselineEntry(project, baselineURI));
	}
	
	/**
	 * @param baseline
	 * @return a string containing the baseline name followed by the baseline creation date in medium format in parenthesis. If baseline is null,
	 * an empty string is returned.
	 */
	public static String getBaselineNameAndCreationDateString(BaselineEntry baseline) {
		String baselineName;
		if(baseline != null)
			baselineName = getBaselineNameAndCreationDateString(baseline.getShortName(), baseline.getCreatedDate());
		else
			baselineName = ""; //$NON-NLS-1$
		
		return baselineName;
	}
	
	/**
	 * 
	 * @param name
	 * @param creationDate
	 * @return a string containing the provided name followed by the supplied creation date in medium format in parenthesis.
	 */
	public static String getBaselineNameAndCreationDateString(String name, Date creationDate) {
		// The date uses medium date and time styles of the default locale.
		String baselineDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(creationDate);
		// When the name equals the formatted date, as for a baseline named by its creation time,
		// only the name is returned, so the date is not shown twice.
		return baselineDate.equals(name) ? name :
			MessageFormat.format(Messages.BaselineHeaderCustomization_nameDescription, name, baselineDate);
	}

	public static BaselineEntry getBaselineEntry(Project project, final String baselineURI) {
		BaselineEntry baseline = null;
		
		// Returns null when no URL matches, and also when loading failed, since that yields an
		// empty list.
		List<BaselineEntry> entries = loadBaselines(project, BaselineUtil.CreationDateComparator.INSTANCE);
		for(BaselineEntry entry : entries) {
			// Compares the string form of the URL property exactly, so a trailing slash or a
			// different scheme does not match.
			if(entry.getURI().equals(baselineURI)) {
				baseline = entry;
				break;
			}
		}
		return baseline;
	}
	
	/**
	 * Asks the repository for the one resource with this URL, requesting title, optional
	 * description, issued time and context id. Any exception gives null, including the one get(0)
	 * throws when nothing matches.
	 */
	public static BaselineEntry getBaselineEntry(Repository repo, final String baselineURI) {
		try {
			Query query = new Query();
			query.setEntryClass(BaselineEntry.class);
			query.setRepository(repo);
			query.setConditions(new QueryParameter[] {
					ResourceParameters.newResourceUrlParameterAlwaysEquals(new String[] {baselineURI})
			});
			
			query.addProperty(new QueryProperty[] {ResourceProperties.TITLE});
			query.addProperty(new QueryProperty[] {ResourceProperties.DESCRIPTION_OPT});
			query.addProperty(new QueryProperty[] {BaselineEntry.ISSUED});
			query.addProperty(new QueryProperty[] {ResourceProperties.RESOURCE_CONTEXT_ID});
			
			Results queryResults = query.run();
			
			return (BaselineEntry) queryResults.getEntries().get(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Lock for the two fields below, which are read and written only while it is held in
	 * getBaselineStatus.
	 */
	private static Object getBaselineStatusLock = new Object();
	/**
	 * Server time of the last status request, taken from its Date response header; it is set
	 * before the response code is checked.
	 */
	private static Date previousCallDate;
	/**
	 * URLs of every baseline that the last parsed status response listed with a known status.
	 */
	private static Set<String> previousCallBaselinesInProgress;
	
	public static Status getBaselineStatusFromEntry(BaselineEntry baselineEntry) {
		return BaselineUtil.getBaselineStatus(new BaselineModel(baselineEntry));
	}
	
	public static Status getBaselineStatus(final BaselineModel baseline) {
		synchronized (getBaselineStatusLock) {
			// Shortcut: a baseline created before the last request and not listed as in progress
			// then cannot be creating now, so null is returned without asking the server. For
			// example, if the last call listed only X, a baseline Y created earlier returns null
			// at once.
			if(previousCallDate != null && previousCallBaselinesInProgress != null &&
					previousCallDate.after(baseline.getBaselineEntry().getCreatedDate())
					&& !previousCallBaselinesInProgress.contains(baseline.getUrl())) {
				return null;
			}
			
			InputStream id;
			try {
				RestMethodObject restMethodObject = new RestMethodObject();
				id = BaselineServiceClient.retrieveBaselineStatus(baseline.getRepository(), restMethodObject);
				
				String dateHeaderValue = restMethodObject.getResponseHeaderAttributes().get("Date"); //$NON-NLS-1$
				// Parsed with the same pattern as the issued property, so the shortcut compares
				// two times given in the same format.
				previousCallDate = DateFormatUtil.parse(
						"EEE, dd MMM yyyy kk:mm:ss z", //$NON-NLS-1$
						dateHeaderValue,
						Locale.US);

				if(200 != restMethodObject.getResponseCode())
					return null;
				
				/**
				 * StartElementHandler uses the result array because anonymous classes require the variables they work with to be final
				 */
				final Status[] result = new Status[1];
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				
				// The set is replaced before parsing, so it reflects only this response; if
				// parsing throws, it holds only the entries read so far.
				previousCallBaselinesInProgress = new HashSet<String>();
				
				saxParser.parse(id, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
						// The element's qualified name is looked up as a status text, so an
						// element named creating maps to CREATING.
						Status status = Status.toStatus(name);
						if(status != null) {
							String currentUrl = attributes.getValue("rdf:resource"); //$NON-NLS-1$
							if(baseline.getUrl().equals(currentUrl)) {
								result[0] = status;
							}
							// Every listed baseline is recorded, not just the requested one, so
							// later calls for the others can use the shortcut.
							previousCallBaselinesInProgress.add(currentUrl);
						}
					}
				});
				
				// Null means the requested baseline was not listed in any known status.
				return result[0];
			} catch (Exception e) {
				// Failures are logged and reported as null, the same as having no status.
				RDMPlatform.log("com.ibm.rdm.baseline.ui", e); //$NON-NLS-1$
				return null;
			}
		}
	}

	public static void deleteBaseline(BaselineEntry baseline) {
		RestMethodObject restMethodObject = new RestMethodObject();
		BaselineServiceClient.deleteBaseline(baseline.getResourceUrl(), baseline
				.getRepository(), restMethodObject);
		// Listeners are told of the deletion only on a 200 response; any other code passes
		// silently.
		if (200 == restMethodObject.getResponseCode()) {
			try {
				ResourceChangeNotifier.getInstance()
						.notifyListeners(
								new ResourceEvent(new URL(baseline.getResourceUrl()), MimeTypeRegistry.BASELINE.getMimeType(),
										1, baseline.getProjectName()));
			} catch (MalformedURLException e) {
				// A malformed resource URL only skips the notification; the delete request has
				// already completed.
				RDMPlatform.log("com.ibm.rdm.baseline.ui", e); //$NON-NLS-1$
			}
		}
	}
}

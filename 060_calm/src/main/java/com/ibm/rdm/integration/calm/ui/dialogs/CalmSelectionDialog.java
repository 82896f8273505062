/*
 * A modal dialog lets the user pick existing remote items, or create a new one, through web picker
 * pages shown in embedded SWT browsers, and hands back the chosen items as URI and title pairs.
 * The constructor collects the project-area links for the link type, filters them when a title or
 * description is prefilled, and picks the current area from a stored preference. createDialogArea
 * builds a combo, two radio buttons and stacked browsers, then updateSelectionDialog decides which
 * page is on top. Each browser loads a picker URL with a window-name fragment. Its location
 * listener then points window.name at a return URL and reads the result back when the page
 * navigates there. processResult parses that result, sets the return code and closes the dialog.
 * When the current area has no dialog descriptors, a connect link is shown instead, and saving
 * credentials from it runs updateSelectionDialog again.
 */
package com.ibm.rdm.integration.calm.ui.dialogs;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;
import com.ibm.rdm.integration.calm.Activator;
import com.ibm.rdm.integration.calm.BrowserUtil;
import com.ibm.rdm.integration.calm.CalmConnectionException;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.integration.calm.ProjectAreaDialogs;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * There is no button bar, so the dialog closes only from processResult. It closes with OK when the
 * picker returns a results array and with CANCEL when the picker returns an empty string, so
 * callers read getSelectedItems only after open returns OK.
 */
public class CalmSelectionDialog extends Dialog {

	/**
	 * System colours belong to the display and are shared; every white widget here uses this one
	 * instance.
	 */
	private static final Color BG_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	/**
	 * Suffix stripped from the picker size hints, so a hint of "600px" parses to 600.
	 */
	private static final String PX = "px"; //$NON-NLS-1$
	
	/**
	 * Protocol for forcing status to be treated as generic string
	 */
	private static final String PROTOCOL = "comBrowser://"; //$NON-NLS-1$
	
	private Combo projectAreas;
	private Button existingRadio;
	private Button newRadio;
	private Browser existingBrowser;
	private Browser createBrowser;
	/**
	 * Disposed and rebuilt each time createLoginComposite runs, so at most one login page exists
	 * at a time.
	 */
	private Composite loginComposite;
	private Composite selectionContent;
	private StackLayout selectionContentLayout;
	private Composite choiceComposite;
	private Composite noDialogsComposite;
	
	private final String pickerTitle;
	/**
	 * Stays null until processResult parses a results array.
	 */
	private Collection<RemoteLink> remoteLinks;
	
	/**
	 * Null only when the constructor finds no links; otherwise it always indexes into
	 * projectAreaLinks, which the combo mirrors.
	 */
	private LinksDocument.Link currentProjectArea;
	private List<LinksDocument.Link> projectAreaLinks;
	
	/**
	 * Three related URLs. The first is the picker URL as the descriptor gives it. The next is that
	 * URL plus OSLC_WINDOW_NAME, which is loaded in the browser. The last is the loaded URL plus
	 * RETURN_LOCATION, where the picker navigates when it is done. The create triple below has the
	 * same shape.
	 */
	private String existingPickerUrlAsString;
	private String existingUrl;
	private String existingReturnURL;
	
	private String createPickerUrlAsString;
	private String createUrl;
	private String createReturnURL;
	
	private StackLayout stackLayout;
	
	/**
	 * Combined in the constructor with a prefix taken from the link type, giving keys such as
	 * "oslc_cm:results".
	 */
	private static final String ITEM_KEY_RESULT = ":results"; //$NON-NLS-1$
	private static final String ITEM_KEY_LINKTITLE = ":label"; //$NON-NLS-1$
	private static final String OSLC_WINDOW_NAME = "#oslc-windowName-1.0"; //$NON-NLS-1$
	private static final String RETURN_LOCATION = "-return-location"; //$NON-NLS-1$
	/**
	 * Holds the title of the last chosen project area; the constructor compares it against
	 * service-provider titles.
	 */
	private static final String PROJECT_AREA_PREFERENCE = "com.ibm.rdm.integration.calm.CalmSelectionDialogProjectArea"; //$NON-NLS-1$
	/**
	 * True means the user last chose "create new". When the preference is unset, getBoolean yields
	 * false, so "choose existing" is the default.
	 */
	private static final String CHOICE_PREFERENCE = "com.ibm.rdm.integration.calm.CalmSelectionDialogChoice"; //$NON-NLS-1$
	private static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$
	private static final String DCNAME = "dc:name"; //$NON-NLS-1$
	private static final String DCDESCRIPTION = "dc:description"; //$NON-NLS-1$
	
	private String itemKeyResult;
	private String itemKeyLinkTitle;
	
	private URL resourceURL;
	private OSLCLinkType linkType;
	/**
	 * Selects plan dialogs rather than plan-item dialogs wherever a picker descriptor is chosen.
	 */
	private boolean isPlan;
	
	private String defaultTitle;
	private String defaultDescription;
	
	
	
	/**
	 * The maximum theoretical URL length.
	 */
	private static final int MAX_URL_LENGTH = 2048; // 2048 characters
	
	
	/**
	 * Immutable pair of a remote resource URI and the label the picker returned for it.
	 */
	public static class RemoteLink {
		private final URI remoteURI;
		private final String linkTitle;
		
		public RemoteLink(URI uri, String title) {
			this.remoteURI = uri;
			this.linkTitle = title;
		}
		
		public URI getURI() {
			return remoteURI;
		}
		
		public String getLinkTitle() {
			return linkTitle;
		}
	}
	
	/**
	 * linkType must be assigned before getLinksForType is called below, because that call reads
	 * the field and not the parameter; the assert runs only when assertions are enabled.
	 */
	public CalmSelectionDialog(Shell parent, URL project, OSLCLinkType lintType, String pickerTitle, boolean isPlan, String defaultTitle, String defaultDescription) {
		super(parent);
		
		Project proj = ProjectUtil.getInstance().getProject(project).getJFSProject();
		
		assert CalmUtil.getInstance().hasLinksForType(proj, lintType);
		
		this.isPlan = isPlan;
		this.resourceURL = project;
		this.pickerTitle = pickerTitle;
		this.linkType = lintType;
		this.defaultTitle = defaultTitle;
		this.defaultDescription = defaultDescription;
		
		projectAreaLinks = CalmUtil.getInstance().getLinksForType(proj, linkType);
		// When there are no links, all of this is skipped and currentProjectArea stays null, which
		// later leads updateSelectionDialog to the no-options page.
		if (projectAreaLinks.size() > 0) {
			
			
			/*
			 * When we're pursuing a dialog with prefilled
			 * requirements information, we can't populate the
			 * fields in an arbitrary Project Area dialog.
			 * We thus find the subset of Project Areas that
			 * have picker dialogs for the appropriate (Plan, Plan Item) pair.
			 * 
			 * Note: We run this filter only if we're populating a dialog with
			 * a requirements title and description. 
			 */
			if (isPrefilledDialog()) {
				// Uses an explicit iterator so that it.remove can drop entries during the loop. A
				// link whose dialog descriptors cannot be found is kept, and for that link the
				// login page is shown later.
				for (Iterator<LinksDocument.Link> it = projectAreaLinks.iterator(); it.hasNext();) {
					LinksDocument.Link link = it.next();
					ProjectAreaDialogs dialogs = getProjectAreaDialogs(link);
					if (dialogs != null) {

						boolean remove = false;

						if (isPlan) {
							// Both branches test creation dialogs, because prefilled title and
							// description parameters are only ever added to the create picker URL.
							if (getPlanDialog(dialogs.getCreationDialogs()) == null) {
								remove = true;
							}

						} else {
							if (getPlanItemDialog(dialogs.getCreationDialogs()) == null) {
								remove = true;
							}
						}

						if (remove) {
							it.remove();
						}

					}
				}
			}


			// match last selected service provider
			String projectAreaPref = Activator.getDefault().getPreferenceStore().getString(PROJECT_AREA_PREFERENCE);
			// The first link whose provider title equals the stored title wins, so with duplicate
			// titles the earlier link is chosen.
			for(int i = 0; i < projectAreaLinks.size(); i++) {
				if (projectAreaLinks.get(i).getServiceProvider().getTitle().equals(projectAreaPref)) {
					currentProjectArea = projectAreaLinks.get(i);
					break;
				}
			}
			
			// if they don't match, pick the first one
			if (currentProjectArea == null && projectAreaLinks.size() > 0) {
				// If the prefill filter removed every link, the list is empty here and
				// currentProjectArea stays null.
				currentProjectArea = projectAreaLinks.get(0);
			}
		}
		
		// ImplementedBy reads "oslc_cm:results" and "oslc_cm:label" from the picker result; every
		// other link type reads the "oslc_qm" keys.
		if (linkType == OSLCLinkType.ImplementedBy) {
			itemKeyResult = "oslc_cm" + ITEM_KEY_RESULT; //$NON-NLS-1$
			itemKeyLinkTitle = "oslc_cm" + ITEM_KEY_LINKTITLE;
		} else {
			itemKeyResult = "oslc_qm" + ITEM_KEY_RESULT; //$NON-NLS-1$
			itemKeyLinkTitle = "oslc_qm" + ITEM_KEY_LINKTITLE;
	
		}
	}
	
	/**
	 * True when either default value is non-null and non-empty. This drives the area filter in the
	 * constructor, hides the radio buttons, forces the create picker and adds query parameters to
	 * its URL.
	 */
	private boolean isPrefilledDialog() {
		if ((defaultTitle != null && !defaultTitle.equals("")) || //$NON-NLS-1$
			(defaultDescription != null && !defaultDescription.equals(""))) {  //$NON-NLS-1$
			return true;
		}
		return false;
	}

	@Override
	protected void configureShell(Shell newShell) {
		// Only the initial title; setBrowserPickerDialog later replaces it with the picker title
		// followed by the dialog's own title.
		newShell.setText(pickerTitle);
		super.configureShell(newShell);
	}
	
	private ProjectAreaDialogs getCurrentProjectAreaDialogs() {
		if (currentProjectArea == null) return null;
		return getProjectAreaDialogs(currentProjectArea);
	}
	
	/**
	 * Takes in a Link and returns the ProjectAreaDialogs for that link
	 * 
	 * @param link - The input link
	 * @return - The ProjectAreaDialogs, which may be null
	 */
	private ProjectAreaDialogs getProjectAreaDialogs(LinksDocument.Link link) {
		ProjectAreaDialogs dialog = null;
		// Looks up the descriptors again on every call and returns the first entry whose services
		// URI equals the link's service-provider services URI, or null when none matches.
		for (ProjectAreaDialogs dial : CalmUtil.getInstance().getLinkPickerDialogs(resourceURL, linkType)) {
			if (dial.getServicesURI().equals(link.getServiceProvider().getServices())) {
				dialog = dial;
				break;
			}
		}
		return dialog;
	}
	
	
	/**
	 * Loads one picker into the matching browser, sizes the browser's parent to the descriptor's
	 * hints and packs the shell around it. A hint that is neither digits nor digits followed by
	 * "px" makes parseInt throw NumberFormatException.
	 */
	private void setBrowserPickerDialog(ServiceDescriptorDocument.Dialog dialog, boolean existing) {
		int width = 0;
		int height = 0;
		String hintWidth = dialog.getHintWidth();
		String hintHeight = dialog.getHintHeight();
		
		// For "800px", indexOf returns 3 and substring(0, 3) gives "800"; a plain "800" skips the
		// strip.
		int index = hintWidth.indexOf(PX);
		if (index != -1) {
			width = Integer.parseInt(hintWidth.substring(0, index));
		} else {
			width = Integer.parseInt(hintWidth);
		}
		index = hintHeight.indexOf(PX);
		if (index != -1) {
			height = Integer.parseInt(hintHeight.substring(0, index));
		} else {
			height = Integer.parseInt(hintHeight);
		}
		if (existing) {
			this.existingPickerUrlAsString = dialog.getURL();
			// Both URLs come from the same builder, so the return URL extends the loaded URL. For
			// example "u" becomes "u#oslc-windowName-1.0" and then
			// "u#oslc-windowName-1.0-return-location".
			StringBuilder builder = new StringBuilder(this.existingPickerUrlAsString);
			this.existingUrl = builder.append(OSLC_WINDOW_NAME).toString();
			this.existingReturnURL = builder.append(RETURN_LOCATION).toString();
			
			this.existingBrowser.setUrl(this.existingUrl);
			this.existingBrowser.getParent().setSize(width, height);
			
		} else {
			// Reset from the descriptor on each call, so prefill parameters from an earlier call
			// are not added a second time.
			this.createPickerUrlAsString = dialog.getURL();
			
			// Apply prefilled strings if they exist
			if (isPrefilledDialog()) {
				
				String params = getPrefilledParameters(this.createPickerUrlAsString);
				
				// urlSize is the space left under MAX_URL_LENGTH. For example, a 100-character
				// picker URL, 2000 characters of parameters and the two 20- and 16-character
				// suffixes give 2048 - 2136 = -88. The description is then cut to its length minus
				// 91, leaving room for the three-character "...".
				int urlSize = MAX_URL_LENGTH - (this.createPickerUrlAsString.length()
											+ params.length()
											+ OSLC_WINDOW_NAME.length()
											+ RETURN_LOCATION.length());
				
				/*
				 * We've exceeded the maximum theoretical URL length,
				 * truncate the description until it's within a reasonable length.
				 */
				if (urlSize <= 0 && defaultDescription != null) {
					// The field itself is shortened, so later calls, for instance after switching
					// project area, start from the cut text.
					defaultDescription = defaultDescription.substring(0, 
							Math.max(0, defaultDescription.length() + urlSize - "...".length())); //$NON-NLS-1$
					// The "..." lands at the end of the description value because
					// getPrefilledParameters always writes the description last.
					params = getPrefilledParameters(this.createPickerUrlAsString) + "..."; //$NON-NLS-1$
				}
				
				this.createPickerUrlAsString += params;
			}
			
			StringBuilder builder = new StringBuilder(this.createPickerUrlAsString);
			this.createUrl = builder.append(OSLC_WINDOW_NAME).toString();
			this.createReturnURL = builder.append(RETURN_LOCATION).toString();
			
			this.createBrowser.setUrl(this.createUrl);
			this.createBrowser.getParent().setSize(width, height);
		}
		// pack(true) resizes the shell to the browser size that was just set.
		getShell().setText(pickerTitle + " - " + dialog.getTitle()); //$NON-NLS-1$
		getShell().pack(true);
	
	}
	
	/**
	 * Builds the query parameters that prefill the fields of a picker URL,
	 * using {@code defaultTitle} and {@code defaultDescription} as values.
	 * 
	 * Currently, the only prefilled values we handle are the
	 * 	dc:name  (Title) 
	 * 		and
	 *  dc:description (Description)
	 * 
	 * fields.
	 * 
	 * @param url - The base URL
	 * @return - the query parameters to append to {@code url}
	 */
	private String getPrefilledParameters(String url) {
		URI uri = URI.create(url);
		
		boolean hasQuery = uri.getQuery() != null;
		// needsAmp is true exactly when a title parameter is written, which makes the description
		// parameter start with '&'.
		boolean needsAmp = defaultTitle != null && !defaultTitle.equals("");  //$NON-NLS-1$
		
		String queryParams = ""; //$NON-NLS-1$
		
		if (needsAmp) {
			char prefix = hasQuery? '&' : '?';
			queryParams += prefix + DCNAME + '=' + encodeParameter(defaultTitle);
		} 
		
		if (defaultDescription != null && !defaultDescription.equals("")) { //$NON-NLS-1$
			char prefix = (hasQuery || needsAmp) ? '&' : '?';
			queryParams += prefix + DCDESCRIPTION + '=' + encodeParameter(defaultDescription);
		}
		
		return queryParams;
	}
	
	private String encodeParameter(String parameter) {
		try {
			parameter = URIUtil.encodeWithinQuery(parameter, UTF8_ENCODING);
			// Any apostrophe left after query encoding is written as %27.
			parameter = parameter.replaceAll("'", "%27"); //$NON-NLS-1$  //$NON-NLS-2$
		} catch (URIException e) {
			// If encoding fails, the failure is logged and the original text is returned
			// unencoded.
			RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
		}
		
		return parameter;
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setBackground(BG_COLOR);
		FormLayout form = new FormLayout();
		form.marginTop = 10;
		form.marginWidth = 10;
		form.spacing = 5;
		composite.setLayout(form);

		Label projectAreaLabel = new Label(composite, SWT.NONE);
		projectAreaLabel.setText(CalmMessages.CalmSelectionDialog_ProjectAreas);
		projectAreaLabel.setBackground(BG_COLOR);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, +3);
		fd.left = new FormAttachment(0);
		projectAreaLabel.setLayoutData(fd);

		projectAreas = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		fd = new FormData();
		fd.left = new FormAttachment(projectAreaLabel, 0, SWT.RIGHT);
		fd.top = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		projectAreas.setLayoutData(fd);
		// Combo items follow projectAreaLinks order, so combo index i maps to
		// projectAreaLinks.get(i), and the selection listener relies on that. When items exist,
		// the constructor has already set currentProjectArea.
		List<String> projectAreaStrings = getProjectAreas();
		projectAreas.setItems(projectAreaStrings.toArray(new String[0]));
		if (projectAreas.getItemCount() > 0) {
			projectAreas.select(projectAreaStrings.indexOf(currentProjectArea.getServiceProvider().getTitle()));
		}
		projectAreas.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = projectAreas.getSelectionIndex();
				currentProjectArea = projectAreaLinks.get(index);
				// Stores the title that the constructor matches on the next opening.
				Activator.getDefault().getPreferenceStore().putValue(PROJECT_AREA_PREFERENCE, getProjectAreas().get(index));
				updateSelectionDialog();
			}
		});

		// The outer stack shows either choiceComposite, which holds the radios and browsers, or
		// the login page.
		selectionContent = new Composite(composite , SWT.NONE);
		selectionContentLayout = new StackLayout();
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.top = new FormAttachment(projectAreas, 0, SWT.BOTTOM);
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		selectionContent.setLayoutData(fd);

		selectionContent.setLayout(selectionContentLayout);

		choiceComposite = new Composite(selectionContent, SWT.NONE);
		choiceComposite.setLayout(new FormLayout());
		choiceComposite.setBackground(BG_COLOR);
		boolean choicePref = Activator.getDefault().getPreferenceStore().getBoolean(CHOICE_PREFERENCE); 

		existingRadio = new Button(choiceComposite, SWT.RADIO);
		existingRadio.setText(CalmMessages.CalmSelectionDialog_ChooseExisting);
		existingRadio.setBackground(BG_COLOR);
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.top = new FormAttachment(0);
		existingRadio.setLayoutData(fd);
		existingRadio.setSelection(!choicePref);
		existingRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to the radio being deselected as well, and this guard
				// ignores that event.
				if (!existingRadio.getSelection()) return;
				Activator.getDefault().getPreferenceStore().putValue(CHOICE_PREFERENCE, Boolean.FALSE.toString());
				setBrowserPickerDialog(getExistingDialog(), true);
				stackLayout.topControl = existingBrowser;
				existingBrowser.getParent().layout();
			}

		});

		newRadio = new Button(choiceComposite, SWT.RADIO);
		newRadio.setSelection(choicePref);
		newRadio.setText(CalmMessages.CalmSelectionDialog_CreateNew);
		newRadio.setBackground(BG_COLOR);
		fd = new FormData();
		fd.left = new FormAttachment(existingRadio, 10, SWT.RIGHT);
		fd.top = new FormAttachment(0);
		newRadio.setLayoutData(fd);
		newRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!newRadio.getSelection()) return;
				Activator.getDefault().getPreferenceStore().putValue(CHOICE_PREFERENCE, Boolean.TRUE.toString());
				setBrowserPickerDialog(getCreateNewDialog(), false);
				stackLayout.topControl = createBrowser;
				createBrowser.getParent().layout();
			}

		});

		// The inner stack holds the two browsers and the no-options page; stackLayout.topControl
		// picks one of them.
		Composite browserComposite = new Composite(choiceComposite, SWT.NONE);
		browserComposite.setBackground(BG_COLOR);
		stackLayout = new StackLayout();
		browserComposite.setLayout(stackLayout);
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.top = new FormAttachment(existingRadio, 0, SWT.BOTTOM);
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		browserComposite.setLayoutData(fd);
		createExistingBrowser(browserComposite);
		createCreateNewBrowser(browserComposite);
		createNoDialogsComposite(browserComposite);
		// This call must come after all three stack children and both radios exist, because it
		// assigns them and reads their state.
		updateSelectionDialog();
		applyDialogFont(composite);
		
		return composite;
	}

	private void createNoDialogsComposite(Composite composite) {
		noDialogsComposite = new Composite(composite, SWT.NONE);
		noDialogsComposite.setLayout(new GridLayout());
		noDialogsComposite.setBackground(BG_COLOR);
		
		Label label = new Label(noDialogsComposite, SWT.NONE);
		label.setAlignment(SWT.CENTER);
		label.setBackground(BG_COLOR);
		label.setText(CalmMessages.CalmSelectionDialog_NoOptionsAvailable);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
	}
	
	/**
	 * Exact string equality is tried first. Otherwise both strings are compared as java.net.URL
	 * values, whose equals may resolve host names. Strings that do not parse as URLs compare
	 * unequal.
	 */
	private boolean urlEquals(String actual, String expected) {
		boolean retVal = actual.equals(expected);
		
		if (!retVal) {
			// fall back to comparing the strings as URLs
			try {
				URL actualUrl = new URL(actual);
				URL expectedUrl = new URL(expected);
				
				retVal = actualUrl.equals(expectedUrl);
			} catch (MalformedURLException e) {
				// not valid URLs; keep the result of the string comparison
			}
		}
		
		return retVal;
	}
	
	/**
	 * In changed(), landing on the bare picker URL, for example after a redirect, reloads the URL
	 * with the window-name fragment. Landing on that fragment URL sets window.name to the return
	 * URL for the picker to navigate to. In changing(), the result is read just before the browser
	 * leaves for the return URL.
	 */
	private void createExistingBrowser(Composite composite) {
		existingBrowser = new Browser(composite, SWT.NONE);
		existingBrowser.addProgressListener(new CalmProgressListener(existingBrowser));
		existingBrowser.addLocationListener(new LocationAdapter() {
			@Override
			public void changed(LocationEvent event) {
				if (urlEquals(event.location, existingPickerUrlAsString)) {
					existingBrowser.setUrl(existingUrl);
				} 
				if (urlEquals(event.location, existingUrl)) {
					setWindowName(existingReturnURL);	
				}
			}
			
			@Override
			public void changing(LocationEvent event) {
				if (urlEquals(event.location, existingReturnURL)) {
					// we've gotten a return
					String result = getWindowName();
					if (result != null) {
						 processResult(result);
					}
				}
			}
			
			private void setWindowName(String newLocation) {
				// The return URL is embedded between single quotes in the script.
				String command = "window.name= '" + newLocation + "';"; //$NON-NLS-1$ //$NON-NLS-2$
				existingBrowser.execute(command);
				command = "window.url= '" + newLocation + "';"; //$NON-NLS-1$ //$NON-NLS-2$
				existingBrowser.execute(command);
				
			}
			
			private String getWindowName() {
				// The listener is added only for this one script call and is removed in finally.
				// The code reads listener.result right after execute, relying on the status event
				// arriving during that call. The PROTOCOL prefix separates this status text from
				// any other, and result is null when no prefixed status arrives.
				StatusTextListenerImpl listener = new StatusTextListenerImpl();
				existingBrowser.addStatusTextListener(listener);
				try {
					String command = "window.status= '" + PROTOCOL + "' + window.name;"; //$NON-NLS-1$ //$NON-NLS-2$
					existingBrowser.execute(command);
					return listener.result;
				} finally {
					existingBrowser.removeStatusTextListener(listener);
				}
			}

			
		});
		
	}

	/**
	 * Works the same as createExistingBrowser, but uses the create-picker URLs and createBrowser.
	 */
	private void createCreateNewBrowser(Composite composite) {
		createBrowser = new Browser(composite, SWT.NONE);
		createBrowser.addProgressListener(new CalmProgressListener(createBrowser));
		createBrowser.addLocationListener(new LocationAdapter() {
			@Override
			public void changed(LocationEvent event) {
				if (urlEquals(event.location, createPickerUrlAsString)) {
					createBrowser.setUrl(createUrl);
				}
				if (urlEquals(event.location, createUrl)) {
					setWindowName(createReturnURL);
				}
			}
			
			@Override
			public void changing(LocationEvent event) {
				if (urlEquals(event.location, createReturnURL)) {
					// we've gotten a return
					String result = getWindowName();
					if (result != null) {
						 processResult(result);
					}
				}
			}
			
			private void setWindowName(String newLocation) {
				String command = "window.name= '" + newLocation + "';"; //$NON-NLS-1$ //$NON-NLS-2$
				createBrowser.execute(command);
				command = "window.url= '" + newLocation + "';"; //$NON-NLS-1$ //$NON-NLS-2$
				createBrowser.execute(command);
				
			}
			
			private String getWindowName() {
				StatusTextListenerImpl listener = new StatusTextListenerImpl();
				createBrowser.addStatusTextListener(listener);
				try {
					String command = "window.status= '" + PROTOCOL + "' + window.name;"; //$NON-NLS-1$ //$NON-NLS-2$
					createBrowser.execute(command);
					return listener.result;
				} finally {
					createBrowser.removeStatusTextListener(listener);
				}
			}
		});
		
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// no buttons: the dialog is closed once the picker
		// in the browser returns a result
		return null;
	}

	/**
	 * Builds a new list on every call, in the same order as projectAreaLinks.
	 */
	protected List<String> getProjectAreas() {
		List<String> areas = new LinkedList<String>();
		for(LinksDocument.Link link : projectAreaLinks) {
			areas.add(link.getServiceProvider().getTitle());
		}
		return areas;
	}

	/**
	 * Only plan dialogs are considered. For [plan A, item B, plan C] with no default, C is
	 * returned; if A is marked default, A is returned. With no plan dialog the result is null, and
	 * no fallback applies here.
	 */
	private ServiceDescriptorDocument.Dialog getPlanDialog(List<ServiceDescriptorDocument.Dialog> dialogs) {
		ServiceDescriptorDocument.Dialog retDialog = null;
		for(ServiceDescriptorDocument.Dialog dialog : dialogs) {
			if (!dialog.isPlanDialog()) continue;
			retDialog = dialog;
			if (dialog.isDefault()) {
				// a default plan dialog is used right away
				break;
			}			// otherwise the last plan dialog found is used
		}
		return retDialog;
	}
	
	private ServiceDescriptorDocument.Dialog getPlanItemDialog(List<ServiceDescriptorDocument.Dialog> dialogs) {
		ServiceDescriptorDocument.Dialog retDialog = null;
		for(ServiceDescriptorDocument.Dialog dialog : dialogs) {
			if (!dialog.isPlanItemDialog()) continue;
			retDialog = dialog;
			if (dialog.isDefault()) {
				// a default plan item dialog is used right away,
				// without any plan item dialog fall back to the default one
				break;
			}
		}
		if (retDialog == null) retDialog = getDefaultDialog(dialogs);
		return retDialog;
	}

	/**
	 * The first dialog marked default wins, otherwise the first dialog of any kind; an empty list
	 * gives null.
	 */
	private ServiceDescriptorDocument.Dialog getDefaultDialog(List<ServiceDescriptorDocument.Dialog> dialogs) {
		ServiceDescriptorDocument.Dialog retDialog = null;
		if (dialogs.size() > 0) {
			for (ServiceDescriptorDocument.Dialog dialog : dialogs) {
				if (dialog.isDefault()) {
					retDialog = dialog;
					break;
				}
			}
			if (retDialog == null) retDialog = dialogs.get(0);  // default case
			return retDialog;
		}
		return retDialog;
	}

	
	/**
	 * Null when the current area has no descriptors; each getCurrentProjectAreaDialogs call scans
	 * the descriptor list again.
	 */
	protected ServiceDescriptorDocument.Dialog getExistingDialog() {
		if (getCurrentProjectAreaDialogs() == null) return null;
		if (isPlan) {
			return getPlanDialog(getCurrentProjectAreaDialogs().getSelectionDialogs());
		} else {
			return getPlanItemDialog(getCurrentProjectAreaDialogs().getSelectionDialogs());
		}
	}

	protected ServiceDescriptorDocument.Dialog getCreateNewDialog() {
		if (getCurrentProjectAreaDialogs() == null) return null;
		if (isPlan) {
			return getPlanDialog(getCurrentProjectAreaDialogs().getCreationDialogs());
		} else {
			return getPlanItemDialog(getCurrentProjectAreaDialogs().getCreationDialogs());
		}
	}
	
	/**
	 * Null unless processResult parsed a results array; the list can be empty when no element had
	 * both a string resource and a string label.
	 */
	public Collection<RemoteLink> getSelectedItems() {
		return remoteLinks;
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}

	protected void processResult(String data) {
		if (data.length() == 0) { 
			// user cancelled
			setReturnCode(CANCEL);
			close();
			return;
		}
		
		try {
			JSONObject response = JSONObject.parse(new StringReader(data));
			
			if (response != null) {
				Object obj = response.get(itemKeyResult);
				if (obj instanceof JSONArray) {
					JSONArray returnElements = (JSONArray) obj;
					remoteLinks = new ArrayList<RemoteLink>(returnElements.size());
					for (Object obj2 : returnElements) {
						if (obj2 instanceof JSONObject) {
							JSONObject current = (JSONObject) obj2;
							Object urlObject = current.get("rdf:resource"); //$NON-NLS-1$
							Object commentObject = current.get(itemKeyLinkTitle);
							if (urlObject instanceof String && commentObject instanceof String) {
								remoteLinks.add(new RemoteLink(URI.create((String) urlObject), (String) commentObject));
							}
						}
					}
					setReturnCode(OK);
					close();
					return;
				}
			}

		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			MessageDialog.openError(getShell(), CalmMessages.CalmSelectionDialog_ParseErrorTitle, e.getMessage());
		}

	}
	
	/**
	 * Chooses which page to show for the current area. The existing picker is shown when nothing
	 * is prefilled, "existing" is selected and that dialog exists; the create picker is shown next
	 * when it exists. The login page is shown when an area is set but has no descriptors, and the
	 * no-options page otherwise. For example, a prefilled request with both dialogs shows the
	 * create picker with the radios hidden.
	 */
	protected void updateSelectionDialog() {
		ServiceDescriptorDocument.Dialog existingDialog = getExistingDialog();
		ServiceDescriptorDocument.Dialog createDialog = getCreateNewDialog();
		// if one of the dialogs is null, leave the radio box hidden
		if (isPrefilledDialog() || existingDialog == null || createDialog == null) {
			existingRadio.setVisible(false);
			newRadio.setVisible(false);
		} else {
			existingRadio.setVisible(true);
			newRadio.setVisible(true);
		}
		
		// If they either have one possible option or have never made
		// a choice, make sure the correct default is selected
		if (existingRadio.getSelection() && existingDialog == null && createDialog != null) {
			newRadio.setSelection(true);
			existingRadio.setSelection(false);
		} 
		if (newRadio.getSelection() && createDialog == null && existingDialog != null) {
			existingRadio.setSelection(true);
			newRadio.setSelection(false);
		}
		// The left edge is reset each time, so leaving the login state removes the shift applied
		// for it below.
		FormData fd = (FormData) selectionContent.getLayoutData();
		fd.left = new FormAttachment(0);
		if (!isPrefilledDialog() && existingRadio.getSelection() && existingDialog != null) {
			existingRadio.setSelection(true);
			setBrowserPickerDialog(existingDialog, true);
			stackLayout.topControl = existingBrowser;
			selectionContentLayout.topControl = choiceComposite;
		} else if (createDialog != null) {
			newRadio.setSelection(true);
			setBrowserPickerDialog(createDialog, false);
			stackLayout.topControl = createBrowser;
			selectionContentLayout.topControl = choiceComposite;
		} else if (currentProjectArea != null && getCurrentProjectAreaDialogs() == null) {
			createLoginComposite();
			selectionContentLayout.topControl = loginComposite;
			// Aligns the login page with the combo instead of the dialog edge.
			fd.left = new FormAttachment(projectAreas, 0, SWT.LEFT);
		} else {
			existingRadio.setSelection(false);
			newRadio.setSelection(false);
			stackLayout.topControl = noDialogsComposite;
			selectionContentLayout.topControl = choiceComposite;
		}
		// The whole tree is laid out again because the top controls of both stacks may have
		// changed.
		selectionContent.getParent().layout(true, true);
	}
	
	/**
	 * After each page load this listener runs. On the first load, or when the page's URL maps to a
	 * different non-null repository, it sets that repository's cookies and reloads the picker URL
	 * with the fragment. A connection failure sends the dialog back through updateSelectionDialog.
	 */
	private class CalmProgressListener extends ProgressAdapter {
 
		private Browser browser;
		private boolean cookiesSet = false;
		private CalmRepository repository;
		
		public CalmProgressListener(Browser browser) {
			this.browser = browser;
		}

		public void completed(ProgressEvent event) {
			CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(URI.create(browser.getUrl()), linkType);
			try {
				// && binds tighter than ||, so this reads: not yet set, or else a non-null
				// repository that differs from the one last seen.
				if (!cookiesSet || repo != null && repo != repository) {
					repository = repo;
					BrowserUtil.setCookiesForURI(URI.create(browser.getUrl()), browser, linkType);
					cookiesSet = browser.setUrl(browser == existingBrowser ? existingUrl : createUrl);
				}
			} catch (CalmConnectionException e) {
				updateSelectionDialog();
			}
			// Runs on every completed load, whatever happened above, so that long picker pages get
			// scroll bars.
			browser.execute("document.documentElement.style.overflow = 'auto';");
		}
	}

	private class StatusTextListenerImpl implements StatusTextListener {
		
		public String result;

		public void changed(StatusTextEvent event) {
			String text = event.text;
			// Each status event overwrites result, and text without the PROTOCOL prefix resets it
			// to null.
			result = text.startsWith(PROTOCOL) ? text.substring(PROTOCOL.length()) : null;
		}
	}

	private void createLoginComposite() {
		
		// Disposes the previous page so repeated updates do not stack login pages inside
		// selectionContent.
		if (loginComposite != null) loginComposite.dispose();
		
		URI remoteUri = currentProjectArea.getServiceProvider().getServices();
		final CalmRepository repository = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
		loginComposite = new Composite(selectionContent, SWT.NONE);
		loginComposite.setBackground(BG_COLOR);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		loginComposite.setLayout(layout);

		final Link link = new Link(loginComposite, SWT.NONE);
		link.setText(CalmMessages.UserLoginWidget_ConnectToRepository);
		link.setBackground(BG_COLOR);

		GridData gd = new GridData(SWT.LEFT, SWT.DEFAULT, true, false);
		link.setLayoutData(gd);
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The stored user name and password prefill the dialog, and the test URI is the
				// project area's services URI.
				CalmCredentials credentials = repository.getCredentials();
				UserCredentialsDialog dialog = new UserCredentialsDialog(Display.getDefault().getActiveShell(), 
											  repository, 
											  credentials.getUsername(), 
											  credentials.getPassword());
				dialog.setTestUri(remoteUri);
				if (dialog.open() == Window.OK) {
					// The new credentials are stored under the repository URI with the
					// repository's link type, then written out.
					CalmCredentials creds = new CalmCredentials(dialog.getUsername(), dialog.getPassword(), repository.getLinkType());
					CalmCredentialStorage.getInstance().putCalmCredentials(repository.getUri(), creds);
					try {
						CalmCredentialStorage.getInstance().saveCredentials();
					} catch (IOException e1) {
						MessageDialog.openError(Display.getDefault().getActiveShell(), 
												CalmMessages.UserLoginWidget_UnableToSaveCredentialsTitle, 
												CalmMessages.UserLoginWidget_UnableToSaveCredentialsMessage);
						RDMPlatform.log("com.ibm.rdm.integration.calm", e1); //$NON-NLS-1$
					}	
					// Runs even when saving failed, because the credentials were already put into
					// the in-memory store and may now let the area's dialogs load.
					updateSelectionDialog();
				}
			}
		});
	}
	
}

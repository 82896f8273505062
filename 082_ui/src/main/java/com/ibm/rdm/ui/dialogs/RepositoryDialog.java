package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.wizards.NewProjectWizard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

/**
 * Dialog for entering / editing repository information
 *
 */
public class RepositoryDialog extends StatusDialog {
	/**
	 * Connection timeout in milliseconds, overridable by a system property; a non-numeric value
	 * makes class initialisation fail.
	 */
	private static final long AUTHENTICATION_TIMEOUT = Long.parseLong(System.getProperty(
			"rrc.connectionTimeoutMillis", Long.toString(15000))); //$NON-NLS-1$
	private static final String DEFAULT_REPO_URI = "https://localhost:9443/rdm/"; //$NON-NLS-1$
	public static final String UserDashBoardID = "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard"; //$NON-NLS-1$

	// family object used by JobManager. 
	public static final Object FAMILY_REPOSITORY_CONNECTION = new Object();

	private String name;
	private Text repoNameText;
	private Text repoURIText;
	private Text repoUserIDText;
	private Text repoPasswordText;
	private Label statusLabel;

	
	public interface NameUniquenessCheck {
		public boolean isNameUnique(String name);
	}
	private static class DefaultNameUniquenessCheck implements NameUniquenessCheck {
		private static NameUniquenessCheck INSTANCE = new DefaultNameUniquenessCheck();
		public boolean isNameUnique(String name) {
			return !RepositoryList.getInstance().respositoryNameExists(name);
		}
	}
	
	public interface URIUniquenessCheck {
		public boolean isURIUnique(String URL);
	}

	private static class DefaultURIUniquenessCheck implements URIUniquenessCheck {
		private static URIUniquenessCheck INSTANCE = new DefaultURIUniquenessCheck();
		public boolean isURIUnique(String URL) {
			// The list stores URLs ending in "/", so the lookup key is normalized the same way.
			if (!URL.endsWith("/")) { //$NON-NLS-1$
				URL = URL + '/';
			}
			return RepositoryList.getInstance().findRepository(URL) == null;
		}
	}
	
	private String url = null;
	private String userID = null;
	private String password = null;
	private Repository repository = null;
	private Image errorImage;
	private Image warningImage;
	private final static String CONTROL_DECORATOR_KEY = "CONTROL_DECORATOR_KEY"; //$NON-NLS-1$
	private List<Control> decoratedInputControls = new LinkedList<Control>();
	private boolean editMode = false;
	
	// keep initial name and URL so that we can compare changes
	private String cachedName = null;
	private String cachedUrl = null;

	private NameUniquenessCheck nameUniquenessCheck = DefaultNameUniquenessCheck.INSTANCE;
	private URIUniquenessCheck uriUniquenessCheck = DefaultURIUniquenessCheck.INSTANCE;

	public abstract static class OnFinish {
		/**
		 * This method is invoked if the repository connnection was validated successfully
		 * or the user chose to ignore the fact that it was not
		 */
		public abstract void doConnectionValidated(String name, Repository repository);
		/**
		 * This method is invoked if the repository connection was not validated
		 */
		public void doAuthenticationFailedButUserContinuedAnyway(String name, Repository repository) {
			doConnectionValidated(name, repository);
		}
		/**
		 * This method is invoked if the connection was not validated
		 */
		public void doAuthenticationNotRequested(String name, Repository repository) {
			doConnectionValidated(name, repository);
		}
	}
	
	private OnFinish onFinish;

	// message displayed above the dialog
	private String message;
	// label control for the message
	private Label messageLabel;

	
	public RepositoryDialog(Shell parentShell, OnFinish onFinish) {
		this(parentShell, (String) null, onFinish);
	}

	/**
	 * Creates this dialog with the specified content for a message on the top.
	 * 
	 * @param parentShell
	 * @param message
	 * @param onFinish
	 */
	public RepositoryDialog(Shell parentShell, String message, OnFinish onFinish) {
		this(parentShell, message, null, null, onFinish);
	}



	/**
	 * Creates this dialog with the specified content for a message on the top,
	 * up to repository URL, name and a supplied OnFinish object to know whether
	 * or not the repoitory name/URL have been validated successfully.
	 * @param parentShell
	 * @param message can be null
	 * @param url
	 * @param onFinish
	 */
	public RepositoryDialog(Shell parentShell, String message, String url, OnFinish onFinish) {
		this(parentShell, message, null, null, onFinish);
		this.url = url;
	}

	public RepositoryDialog(Shell parentShell, String name, Repository repository, OnFinish onFinish) {
		this(parentShell, null, name, repository, onFinish);
	}

	/**
	 * Creates this dialog with the specified content for a message on the top,
	 * repository URL, name and a supplied OnFinish object to know whether or not
	 * the repoitory name/URL have been validated successfully.
	 * 
	 * @param parentShell
	 * @param message
	 * @param name
	 * @param repository
	 * @param onFinish
	 */
	public RepositoryDialog(Shell parentShell, String message, String name, Repository repository, OnFinish onFinish) {
		super(parentShell);
		this.name = name;
		this.repository = repository;
		this.onFinish = onFinish;
		this.message = message;
		cachedName = name;
		// Kept for edit mode, where an unchanged URL must not count as a duplicate of itself.
		if (repository != null) {
			cachedUrl = repository.getUrl().toString();
		}
		setShellStyle(getShellStyle() | SWT.RESIZE);
		init();
	}

	private void init() {
		FieldDecoration decoration = FieldDecorationRegistry.getDefault().
				getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		errorImage = decoration.getImage();
		decoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
		warningImage = decoration.getImage();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if(repository == null) {
			shell.setText(RDMUIMessages.RepositoryDialog_new_repo);
			editMode = false;
		}else{
			shell.setText(RDMUIMessages.RepositoryDialog_edit_repo);
			editMode = true;
		}
	}

	protected Control createButtonBar(Composite parent) {
		Control control = super.createButtonBar(parent);
		updateState();
		return control;
	}

	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite (parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(data);

		createInputArea(composite);
		applyDialogFont(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, RDMUIPlugin.NEW_REPOSITORY_CSH);
		return composite;
	}

	/**
	 * Builds the dialog
	 * @param parent
	 */
	protected void createInputArea(Composite parent) {
		if (this.message != null) {
			this.messageLabel = new Label(parent, SWT.WRAP);
			GridData gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			gd.horizontalSpan = 2;
			messageLabel.setLayoutData(gd);
		}

		Label nameLabel = new Label(parent, SWT.NONE);
		nameLabel.setText(RDMUIMessages.RepositoryDialog_Name_label);

		repoNameText = new Text(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd.widthHint = 300;
		repoNameText.setLayoutData(gd);

		repoNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				name = repoNameText.getText();
				updateState();
			}
		});

		repoNameText.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// select all text so that user can just type whatever they like
				repoNameText.selectAll();
			}
		});

		this.addInputControlErrorDecoration(repoNameText);

		Label uriLabel = new Label(parent, SWT.NONE);
		uriLabel.setText(RDMUIMessages.RepositoryDialog_Url_label);

		repoURIText = new Text(parent, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd.widthHint = 250;
		repoURIText.setLayoutData(gd);

		repoURIText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				url = repoURIText.getText().trim();
				updateState();
			}
		});

		repoURIText.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// select all text so that user can just type whatever they like
				repoURIText.selectAll();
			}
		});
		this.addInputControlErrorDecoration(repoURIText);


		Label useridLabel = new Label(parent, SWT.NONE);
		useridLabel.setText(RDMUIMessages.RepositoryDialog_UserID_label);

		repoUserIDText = new Text(parent, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd.widthHint = 250;
		repoUserIDText.setLayoutData(gd);

		repoUserIDText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				userID = repoUserIDText.getText();
				updateState();
			}
		});
		repoUserIDText.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// select all text so that user can just type whatever they like
				repoUserIDText.selectAll();
			}
		});
		this.addInputControlErrorDecoration(repoUserIDText);


		Label passwordLabel = new Label(parent, SWT.NONE);
		passwordLabel.setText(RDMUIMessages.RepositoryDialog_Password_label);

		repoPasswordText = new Text(parent, SWT.PASSWORD | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd.widthHint = 250;
		repoPasswordText.setLayoutData(gd);

		repoPasswordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				password = repoPasswordText.getText();
				updateState();
			}
		});

		repoPasswordText.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}
			public void focusGained(FocusEvent e) {
				// select all text so that user can just type whatever they like
				repoPasswordText.selectAll();
			}
		});
	}

	/**
	 * overrides
	 * @see org.eclipse.jface.dialogs.Dialog#open()
	 */
	public int open () {
		// Filling the text fields fires the modify listeners, which rely on the button bar, so
		// this must follow widget creation, which happens here before super.open().
		if (getShell() == null) {
			create();
		}
		populateDialog();
		return super.open();
	}

	protected void createStatusArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout1 = new GridLayout(1, false);
		layout1.marginWidth = 0;
		layout1.marginHeight = 0;
		composite.setLayout(layout1);
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		data1.horizontalSpan = 2;
		data1.verticalSpan = 2;
		composite.setLayoutData(data1);
		statusLabel = new Label(composite, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Adds an appropriate ControlDecoration for the given control
	 * @param control
	 */
	public void addInputControlErrorDecoration(Control control) {
		ControlDecoration controlDecoration = new ControlDecoration(control, SWT.BOTTOM | SWT.LEAD);
		controlDecoration.setMarginWidth(2);
		controlDecoration.setImage(errorImage);
		controlDecoration.hide();
		control.setData(CONTROL_DECORATOR_KEY, controlDecoration);
		decoratedInputControls.add(control);
	}

	/**
	 * Returns null when the current URL text is malformed.
	 */
	public Repository getRepository () {
		Repository repository = null;
		try {
			URL repoURL = new URL(url);
			repository = Factory.createRepository(name, userID, repoURL);
			repository.setPassword(password);
		} 
		catch (MalformedURLException e) {
		}
		return repository;
	}

	public String getName() {
		return name;
	}

	protected boolean isNameValid() {
		if((name != null && name.trim().length() != 0) && 
				(repoNameText.getText() != null && 
						repoNameText.getText().trim().length() != 0))
		{
			if (!nameUniquenessCheck.isNameUnique(name)) { 
				// In edit mode the repository's own name counts as unique, compared
				// case-insensitively against the name the dialog opened with; a new repository
				// gets no such exemption.
				if (!editMode || (editMode && !cachedName.equalsIgnoreCase(name))) {
					// Duplicate names are a warning, not an error, but still disable OK through
					// updateState.
					updateStatus(repoNameText, IStatus.WARNING, MessageFormat.format(RDMUIMessages.RepositoryDialog_already_exists
							,new Object[] {name}));
					return false;	//newly created repository name already exists in the repositories list			
				}
			}
			updateStatus(repoNameText, IStatus.OK, new String());
		}else if (url != null)
		name = url.toString();
		return true;
	}

	protected boolean isURIValid() {
		if(this.url != null && this.url.trim().length() != 0 ) {
			if (!uriUniquenessCheck.isURIUnique(url)) { 
				// Same edit-mode exemption as for the name, keyed on cachedUrl, which the
				// constructor fills only when a repository was given.
				if (!editMode || (editMode && !cachedUrl.equalsIgnoreCase(url))) {
					updateStatus(repoURIText, IStatus.WARNING, MessageFormat.format(RDMUIMessages.RepositoryDialog_url_already_exists
							,new Object[] {url}));
					return false;	//newly created url already exists in the repositories list			
				}
			}

			//this regular expression is for checking RDM server url format (the server's context
			//root rm, or rdm, the server's fallback context name)
			//allowing all characters except /"space"./,/;/&/@/%/?/|/(parenthesis)/{braces} /!/
			String regExpression = "^((http(|s)://)|(file:/)).*/rd?m"; //$NON-NLS-1$
			Pattern p = Pattern.compile(regExpression);
			Matcher m = p.matcher(url);

			// first see if the overall pattern is valid
			if (!m.find()) {
				String message = RDMUIMessages.RepositoryDialog_invalid_format;
				updateStatus(repoURIText, IStatus.WARNING, message);
				return false;
			}

			// now check for an invalid character right after the /rdm part of the URL
			regExpression += "(?=[,;\\s\\.%\\&\\@\\?\\|\\(\\)\\{\\}"; //$NON-NLS-1$
			regExpression += "\\!])"; //$NON-NLS-1$
			p = Pattern.compile(regExpression);
			m = p.matcher(url);
			// resuse Matcher
			if (m.find()) {
				String message = MessageFormat.format(
						RDMUIMessages.RepositoryDialog_invalid_host
						, new Object[] {url.substring(m.group().length())});
				updateStatus(repoURIText, IStatus.ERROR, message);
				return false;
			}

			updateStatus(repoURIText, IStatus.OK, new String());
			// The trailing slash is added to the field only, not to the text box, so the box and
			// url can differ by "/"; the URI uniqueness check adds the same slash before its
			// lookup.
			if(!url.endsWith("/")) { //$NON-NLS-1$
				url = url+'/';
			}
			return true;

		}
		else {
			String message = RDMUIMessages.RepositoryDialog_enter_url;
			updateStatus(repoURIText, IStatus.WARNING, message);
			return false;
		}
	}

	protected boolean isUserIdValid() {
		if(userID  != null && userID.trim().length() != 0 ) {
			updateStatus(repoUserIDText, IStatus.OK, new String());
			return true;
		}
		else {
			String message = RDMUIMessages.RepositoryDialog_userid;
			updateStatus(repoUserIDText, IStatus.WARNING, message);
			return false;
		}
	}


	protected void updateState() {
		// Short-circuit order matters: each check also sets its field's decoration, so a failing
		// name leaves the URI and user ID decorations unrefreshed, and isNameValid may first copy
		// the URL into name.
		boolean enabled = isNameValid() && isURIValid() && isUserIdValid();

		Button okButton = getButton(IDialogConstants.OK_ID);
		// getButton returns the OK button only once the button bar exists; createButtonBar calls
		// updateState right after building it so the initial enablement is correct.
		okButton.setEnabled(enabled);
	}

	protected void updateStatus(Control control, int type, String message) {
		setDecorationForControl(control, type, message);
	}

	private void populateDialog() {
		if (repository != null) {
			repoNameText.setText(name);
			URL url = repository.getUrl();
			if (url != null)
				repoURIText.setText(url.toString());
			String value = repository.getUserId();
			if(value != null)
				repoUserIDText.setText(value);
			value = repository.getPassword();
			if(value != null)
				repoPasswordText.setText(value);

			updateState();
		} else {
			// Keep the URL passed to the constructor, because setting the default text fires the
			// modify listener and overwrites url.
			String origURL = url;
			populateDialogwithDefaults();
			if (origURL != null) { // user may have entered incorrect values, but we want them to try and fix things
				repoURIText.setText(origURL);
			}
		}

		if (message != null) {
			messageLabel.setText(message);
			messageLabelInitialHeight = messageLabel.getBounds().height; // initial size of label after setting it			
		}

		// set the expected preferred width
		preferredWidth = getShell().getBounds().width;  // initial size of shell after setting two text fields 

		// reset layout and save root layout as preferred size, so that we can expand / contract on build / resize
		repoURIText.getParent().layout(true);
		initializeBounds();

		// Reset so later calls to getInitialSize fall back to the default size.
		preferredWidth = -1;  // only use this in initial calculation.
	}

	private int preferredWidth = -1;
	private int messageLabelInitialHeight;
	boolean okToContinue;
	String failureReason;

	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		return (preferredWidth == -1) ? initialSize
				: new Point (preferredWidth, 
						// height needs adjustment if we have message, to account for difference between
						// the initial height of label, and the height after we add the text to a wrap-enabled
						// label that allows for preferred width.
						(messageLabel == null) ? initialSize.y : initialSize.y + messageLabel.getBounds().height - messageLabelInitialHeight);
	}

	private void populateDialogwithDefaults() {
		repoURIText.setText(DEFAULT_REPO_URI);
	}

	// sets decorations as required, and ensures decorations are visible only when necessary
	public void setDecorationForControl(Control control, int severity, String message){
		Object cdObject = control.getData(CONTROL_DECORATOR_KEY);
		if ((cdObject != null) && (cdObject instanceof ControlDecoration)) {
			ControlDecoration controlDecoration = (ControlDecoration)cdObject;
			// OK only hides the decoration; any severity other than OK or ERROR, including
			// WARNING, shows the warning image.
			switch (severity) {
			case IStatus.OK:
				controlDecoration.hide(); 
				break;
			case IStatus.ERROR:
				controlDecoration.setImage(errorImage);
				if (message != null) {
					controlDecoration.setDescriptionText(message);
				}
				controlDecoration.show();
				break;
			default:
				controlDecoration.setImage(warningImage);
				if (message != null) {
					controlDecoration.setDescriptionText(message);
				}
				controlDecoration.show();
			}
		}
	}

	/**
	 * Probes the server's Resources service and, if its URL does not start with the entered host
	 * part, rewrites url to the server's protocol, host, optional port and repoPath, telling the
	 * user first. I/O failures leave url unchanged.
	 */
	private void checkURL(Repository repo) {
		com.ibm.rdm.client.api.Repository clientRepository = repo.getJFSRepository();
		try {
			String resourcesUrl = clientRepository.getServiceFor("Resources"); //$NON-NLS-1$
			if (resourcesUrl == null) return;
			CachingRRCRestClient.INSTANCE.performHead(clientRepository, resourcesUrl);
			String repoPath = repo.getRepoPath();
			String baseUrl = repo.getUrl().toString();
			int index = baseUrl.indexOf(repoPath);
			baseUrl = baseUrl.substring(0, index);
			if (!resourcesUrl.startsWith(baseUrl)) {
				// URL's not the same, lets construct the one on the server
				final URL newURL = new URL(resourcesUrl.toString());
				final StringBuilder builder = new StringBuilder();
				builder.append(newURL.getProtocol());
				builder.append("://"); //$NON-NLS-1$
				builder.append(newURL.getHost());
				if (newURL.getPort() != -1) {
					builder.append(":"); //$NON-NLS-1$
					builder.append(newURL.getPort());
				}
				builder.append(repoPath);
				// This runs on the UI thread from okPressed, so syncExec runs the dialog directly.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(getShell(),
								RDMUIMessages.RepositoryDialog_URL_Inconsistency,
								NLS.bind(RDMUIMessages.RepositoryDialog_URL_Inconsistency_Message, new String[] {builder.toString(), url}));
					}
				});
				url = builder.toString();
			}
		} catch (IOException e) {
		}
	}


	/**
	 * Returns null on success and the failure otherwise, never throwing; 200 or 501 on the project
	 * service document counts as reachable.
	 */
	private Exception validateRepositoryConnection(Repository repo, boolean userExists) {
		try {
			if (!userExists) {
				return new Exception(MessageFormat.format(RDMUIMessages.RepositoryDialog_invalid_user, repo.getUserId()));
			} else {
				com.ibm.rdm.client.api.Repository clientRepository = repo.getJFSRepository();
				if (clientRepository.getConnectionException() != null) {
					return clientRepository.getConnectionException();
				} else {
					RestResponse response = CachingRRCRestClient.INSTANCE.performHead(clientRepository, clientRepository.getProjectServiceDocumentUrl().toString());
					// On a 500 the indexing service is asked, and a 401 there is reported as an
					// invalid user instead of the generic status text. This uses the dialog's
					// repository field, not repo.
					if (500 == response.getResponseCode()) {
						RestResponse response2 = RRCRestClient.INSTANCE.performGet(repository.getJFSRepository().getJfsRepository(), repository.getJFSRepository().getJfsRepository().getUrlString() + "/indexing", Collections.EMPTY_MAP);
						if (401 == response2.getResponseCode()) {
							throw new Exception(MessageFormat.format(RDMUIMessages.RepositoryDialog_invalid_user, repo.getUserId()));
						}
					}
					if (200 == response.getResponseCode() || 501 == response.getResponseCode()) {
						return null;
					}
					throw new Exception(response.getStatusText());
				}
			}
		} catch (Exception e) {  // catch-all here for exceptions, to avoid losing anything that isn't RuntimeException
			return e;
		}
	}
	

	/**
	 * Temporarily puts the candidate repository into the shared list so the connection can be
	 * tested, then restores any entry it replaced.
	 */
	private class RepositoryDialogRepositoryConnectionValidator implements RepositoryConnectionRunner.RepositoryConnectionRunnerInput {

		private Repository newRepo;
		private Repository existingRepo;
		private boolean userExists;

		public RepositoryDialogRepositoryConnectionValidator() {
			try {
				newRepo = Factory.createRepository(
						name, userID, new URL(url));		
				if (password != null) {
					newRepo.setPassword(password);
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}

		public Shell getShell() {
			return RepositoryDialog.this.getShell();
		}

		public Repository getRepository() {
			return newRepo;
		}

		public void doBeforeWork() {
			// disable repository notifications
			RepositoryList.getInstance().enableNotification(false);
		}

		public void doWork(IProgressMonitor monitor) throws Exception {
			newRepo.setPassword(password);
			// An existing entry is found by name first, then by URL, and is removed so the
			// candidate can take its place during the test.
			existingRepo = RepositoryList.getInstance().getRepository(name);
			if (existingRepo == null) {
				existingRepo = RepositoryList.getInstance().getRepository(url);
			}
			if (existingRepo != null) {
				RepositoryList.getInstance().removeRepository(existingRepo.getName());
			}
			RepositoryList.getInstance().addRepository(newRepo);
			userExists = RepositoryUtil.isUserAuthorized(newRepo);
			Exception e = validateRepositoryConnection(newRepo, userExists);
			if (e != null) {
				throw e;
			}
		}

		public void doAfterWork() {
			// Undo doWork: drop the candidate and put back what it displaced.
			RepositoryList.getInstance().removeRepository(newRepo.getName());
			if (existingRepo != null) {
				RepositoryList.getInstance().addRepository(existingRepo);
			}
		}

		public void doOnDialogClose() {
			// re-enable notification
			RepositoryList.getInstance().enableNotification(true);
		}

		/**
		 * Task label shown by the connection runner; uses the field url as it stands after
		 * checkURL may have rewritten it.
		 */
		public String getTaskName() {
			return  MessageFormat.format(RDMUIMessages.RepositoryDialog_Connection_Progress, url);
		}

		public long getTimeout() {
			return AUTHENTICATION_TIMEOUT;
		}

		public boolean initializeCaches() {
			return false;
		}
	}
	
	/**
	 * Order: build the repository, correct the URL against the server, test the connection in the
	 * list, ask the user on failure, and only then close and schedule the follow-up job.
	 */
	protected void okPressed() {
		Repository currentRepo = null;

		okToContinue = true;
		try {
			// A malformed URL is ignored here and leaves currentRepo null, in which case the later
			// lookup by currentRepo.getName() is skipped.
			currentRepo = Factory.createRepository(name, userID, new URL(url));
			currentRepo.setPassword(password);
			checkURL(currentRepo);
		}
		catch (MalformedURLException e1) {
			// do nothing
		}
		catch (RuntimeException exception) {
			failureReason = exception.getLocalizedMessage();
			okToContinue = MessageDialog.openQuestion(getShell(), 
					RDMUIMessages.RepositoryDialog_validation,
					((failureReason == null) ? RDMUIMessages.RepositoryDialog_connection_failure : 
						MessageFormat.format(RDMUIMessages.RepositoryDialog_connection_failure_reason, failureReason)) +
						RDMUIMessages.RepositoryDialog_continue);

			if (okToContinue) {
				repoURIText.setFocus();
				repoURIText.selectAll();
			} else {
				this.setReturnCode(RepositoryDialog.CANCEL);
				this.close();
			}
			return;  // escape
		}

		// at this point, we expect to know that the URL is valid
		// (it's not necessarily valid, but we expect a MalformedURLException
		// to be thrown if it's not).

		if (okToContinue) {
			boolean repositoryExisted = RepositoryList.getInstance().respositoryNameExists(name);
			RepositoryConnectionRunner validator = new RepositoryConnectionRunner(new RepositoryDialogRepositoryConnectionValidator());
			validator.execute();
			okToContinue = validator.isValid();
			failureReason = validator.getFailureReason();
			// Removes the entry by name only if none existed before, with notifications off so
			// listeners never see the temporary add.
			if (!repositoryExisted) {  // we don't want to remove something that was there before we started
				RepositoryList.getInstance().enableNotification(false);
				try {
					RepositoryList.getInstance().removeRepository(name);
				} finally {
					RepositoryList.getInstance().enableNotification(true);
				}
			}
		}

		if (okToContinue) {  // user name / password checks out OK
			// getRepository builds a fresh Repository from the fields, so it carries any URL
			// rewritten by checkURL.
			onFinish.doConnectionValidated(getName(), getRepository());
		} else {
			okToContinue = MessageDialog.openQuestion(getShell(), 
					RDMUIMessages.RepositoryDialog_validation,
					((failureReason == null) ? RDMUIMessages.RepositoryDialog_connection_failure : 
						MessageFormat.format(RDMUIMessages.RepositoryDialog_connection_failure_reason, failureReason)) +
						RDMUIMessages.RepositoryDialog_continue);

			if (okToContinue) {
				onFinish.doAuthenticationFailedButUserContinuedAnyway(getName(), getRepository());
			}
		}

		if (okToContinue) {
			super.okPressed();
			
			// The job uses the list entry, not the dialog's copy, and runs only if the caller's
			// OnFinish registered one under that name.
			final Repository repo = (currentRepo == null) ? null : RepositoryList.getInstance().getRepository(currentRepo.getName());
			if (repo != null) {
				Job job = new Job("") {
					protected IStatus run(IProgressMonitor monitor) {
						if (RepositoryUtil.isUserAuthorized(repo)) {
							// if the user may create projects, open the project
							// creation wizard
							if (RepositoryUtil.isAllowedProjectCreation(repo)) {
								// The wizard opens only for an authorized user who may create
								// projects and only when the repository has no projects; the UI
								// work is posted back with asyncExec.
								if (repo.getJFSRepository().getProjects().length == 0) {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											// Only open the project creation wizard 
											// when no project exists
											launchProjectWizard(repo);
										}});
								}
							}
						} 
						return Status.OK_STATUS;
					}
					public boolean belongsTo(Object family) {
						// Lets callers wait for or cancel these follow-up jobs through the shared
						// family object.
						if (FAMILY_REPOSITORY_CONNECTION == family) {
							return true;
						}
						return false;
					}};
					job.schedule(100);
			}
		} else {
			repoURIText.setFocus();
			repoURIText.selectAll();
		}
	}

	public void setNameUniquenessCheck(NameUniquenessCheck nameUniquenessCheck) {
		this.nameUniquenessCheck = nameUniquenessCheck;
	}

	public void setUriUniquenessCheck(URIUniquenessCheck uriUniquenessCheck) {
		this.uriUniquenessCheck = uriUniquenessCheck;
	}
	
	public void launchProjectWizard(Repository tmpRepo) {

		IWizardRegistry registry = RDMUIPlugin.getDefault().getWorkbench()
		.getNewWizardRegistry();
		IWizardDescriptor descriptor = registry.findWizard(NewProjectWizard.ID);
		NewProjectWizard wizard = null;
		try {
			wizard = (NewProjectWizard) descriptor.createWizard();
		} catch (CoreException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
		}
		if (wizard != null) {
			// The new repository is passed as the initial selection so the wizard targets it.
			wizard.init(RDMUIPlugin.getDefault().getWorkbench(), new StructuredSelection(tmpRepo));
			WizardDialog dialog = new WizardDialog(getShell(), wizard);
			dialog.open();
		}
	}

	public void launchUserDashboard(Repository newRepo) {
		URI uri = URI.createURI(newRepo.getUrl().toString());
		IWorkbenchWindow window = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IEditorInput input = new URIEditorInput(uri);

		try {
			page.openEditor(input, UserDashBoardID, true, IWorkbenchPage.MATCH_INPUT);
		} catch (PartInitException e) {

		}
	}
}

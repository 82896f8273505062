/*
 * Lets the user pick an existing image resource from a repository and hands back its URI as a
 * string. The dialog area holds a bordered group with a bold label above a StackLayout container,
 * and createPanels adds one ExistingResourcePanel per target type. Panels sit in a list and
 * completion flags in a boolean array, both indexed by enum ordinal. After super.createContents
 * has built the area and buttons, initializeDialogValues shows the default panel and gives each
 * panel its repository, default URI and excluded MIME types. Panel change events update the flag
 * and the OK button, and getSelectedImagePath reads the panel's selected URI into imageBrowseURI
 * before returning it as text.
 */
package com.ibm.rdm.ui.reporting.ui;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.ReportingActivator;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for choosing an existing image resource.  
 *
 */
public class CreateBrowseImageDialog extends StatusDialog {

	/**
	 * Minimum initial shell size in pixels; getInitialSize raises the computed preferred size to
	 * at least these values.
	 */
	protected static int MIN_WIDTH = 400;
	protected static int MIN_HEIGHT = 450;
	
	/**
	 * Panel creation types
	 */
	public static enum ImageBrowseCreateType {
		/**
		 * Its ordinal (0) indexes both panels and completed, so getTargetTypes must list types in
		 * ordinal order for getPanel to find the right panel.
		 */
		EXISTING
	};			

	/**
	 * Current panel type the dialog is showing
	 */
	private ImageBrowseCreateType currentPanelType = null;
	
	/**
	 * Default panel type to start out with
	 */
	private ImageBrowseCreateType defaultPanelType = ImageBrowseCreateType.EXISTING;
	
	/**
	 * All panels of the dialog
	 */  
	private ArrayList<Composite> panels = new ArrayList<Composite>(ImageBrowseCreateType.values().length);
	
		
	/**
	 * Whether each panel is considered complete 
	 */
	private boolean[] completed = new boolean[ImageBrowseCreateType.values().length];
	
	/**
	 * Made with a null device and held statically, this colour is not owned by resourceManager and
	 * is not freed when the shell is disposed.
	 */
	protected static final Color COLOR_PANELLABEL_FG = new Color( null,60,114,200 );	
	
	/**
	 * Owns the images and fonts this dialog creates; the shell's Dispose listener in
	 * configureShell frees them, so they must not be used after the dialog closes.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	/**
	 * Filled on the first call to getImageDescriptors.
	 */
	private Map<ImageBrowseCreateType, ImageDescriptor> imageDescriptors ;
	/**
	 * Set only by performLinkToExistingResource, so getLinkTargetURI returns null until a
	 * selection has been read.
	 */
	private URI imageBrowseURI;
	
	/**
	 * Passed to the existing panel as its preselected URI in initializePanelValues.
	 */
	protected URI defaultExistingImageBrowseURI = null;
	
	/**
	 * If still null when initializeDialogValues runs, it is replaced by RepositoryList's default
	 * repository.
	 */
	protected Repository defaultRepository = null;
	
	protected FolderTag defaultFolder = null;
	/**
	 * Its StackLayout shows only the topControl, which switchToPanel sets.
	 */
	private Composite panelGroup;
	private Label panelGroupLabel;
	
	public CreateBrowseImageDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can resize the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	
	/**
	 * Creates the dialog's work area. This method can be overridden by
	 * subclasses to create subclass specific workflow
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		
		// Two columns with zero margins and spacing, so the bordered panel area fills the dialog
		// area edge to edge.
		GridLayout layout = new GridLayout(2,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Flags are reset before createWorkArea builds the panels that can report completion.
		initialize();
		createWorkArea(composite);
				
		applyDialogFont(composite);
		
		return composite;
	}	

	protected String getHelpContextId(){

		return ReportingActivator.Reporting_CSH;
	}
	
	/**
	 * Initialize completed status
	 */
	protected void initialize() {
		// Every type starts incomplete, which keeps OK disabled until a panel reports a complete
		// state.
		for(int i=0;i < completed.length;i++) {
			completed[i] = false;
		}
		
	}

	protected void createWorkArea(Composite composite) {

		createPanelArea(composite);
	
	}

	protected Map<ImageBrowseCreateType,ImageDescriptor> getImageDescriptors() {
		// Built once and then reused, so all callers share the same descriptor map.
		if(imageDescriptors == null) {
			imageDescriptors = new HashMap<ImageBrowseCreateType,ImageDescriptor>();
			ImageDescriptor descriptor = ImageDescriptor.createFromFile(
					getClass(),
					"/icons/etool16/existing-link.png"); //$NON-NLS-1$
			imageDescriptors.put(ImageBrowseCreateType.EXISTING,descriptor);
		}
		
		return imageDescriptors;
	}


	protected Point getInitialSize() {

		// -1 is SWT.DEFAULT, asking for the preferred size; for example 350x600 becomes 400x600.
		Point size = getShell().computeSize(-1, -1);
		if (size.x < MIN_WIDTH) {
			size.x = MIN_WIDTH;
		}
		if (size.y < MIN_HEIGHT) {
			size.y = MIN_HEIGHT;
		}
		return size;
	}

	protected Image getTargetImage(ImageBrowseCreateType panelType) {
		// The manager creates the image and disposes it with the dialog.
		return resourceManager.createImage(getImageDescriptors().get(panelType));		
	}

	/*
	 * Used when panels are created.
	 * Returns the ordered types that can be linked to.
	 */
	protected ImageBrowseCreateType[] getTargetTypes() {
		
		// The panel list is filled in this order, and getPanel indexes that list by ordinal.
		return new ImageBrowseCreateType[]{ImageBrowseCreateType.EXISTING};
	}

	/**
	 * Each type creates a panel to show in the work area
	 * 
	 * @param composite
	 */
	protected void createPanelArea(Composite composite) {

		Composite panelComposite = new Composite(composite, SWT.BORDER);
		panelComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));		
		panelComposite.setLayout(new GridLayout(2,false));
		panelComposite.setSize(500,400);
		
		GridData gd =  new GridData(SWT.BEGINNING, GridData.CENTER, false, false);

		gd = new GridData(SWT.FILL,SWT.FILL,true,false);
		gd.widthHint = 125;
		
		panelGroupLabel = new Label(panelComposite,SWT.NONE);
		gd = new GridData(SWT.FILL,SWT.FILL,true,false);
		gd.horizontalSpan = 2;
		panelGroupLabel.setLayoutData(gd);
		panelGroupLabel.setForeground( COLOR_PANELLABEL_FG );
		// The bold font comes from resourceManager; a null result leaves the label with the
		// default font.
		panelGroupLabel.setFont(getPanelLabelFont());
		
		
		panelGroup = new Composite(panelComposite,SWT.NONE);
		gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.horizontalSpan = 2;
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		panelGroup.setLayoutData(gd);
		// Nothing is visible in the stack until switchToPanel picks a top control.
		panelGroup.setLayout(new StackLayout());
		
			
		// Panels are added in getTargetTypes order, matching the ordinal lookup in getPanel.
		createPanels(panelGroup);
	}
	
	/**
	 * Create the panel for linking to existing resources
	 * 
	 * @param parent
	 * @return
	 */
	protected Composite createExistingPanel(Composite parent) {
		
		ExistingResourcePanel existingPanel = new ExistingResourcePanel(parent,SWT.NONE);
		
		/*
		 * Update button enablement when state changes
		 * in the Existing panel
		 */
		existingPanel.addPanelListener(new PanelChangeListener(){

			public void panelChanged(PanelChangeEvent event) {
				// The flag is stored first because checkCompletion reads it for the current panel.
				setCompleted(ImageBrowseCreateType.EXISTING, event.isComplete());				
				checkCompletion();
			}
			
		});
		
		return existingPanel;
	}
	
	/**
	 * Check whether the current panel is complete and enable or disable the
	 * OK button based on that state
	 */
	protected void checkCompletion() {		
		// Needs the OK button to exist and a current panel type to be set, so it can run only
		// after createButtonsForButtonBar and the first switchToPanel.
		getButton(IDialogConstants.OK_ID).setEnabled(isComplete());
	}
	
	/**
	 * @return whether the current panel is complete
	 */
	protected boolean isComplete() {
		// A null current type throws NullPointerException here, so callers must wait until
		// switchToPanel has run.
		return completed[getCurrentPanelType().ordinal()];
	}

	protected void createPanels(Composite parent) {
		ImageBrowseCreateType[] types = getTargetTypes();
		for(ImageBrowseCreateType type : types) {
			// Only EXISTING yields a panel; any other type adds nothing to the list.
			switch(type) {
			case EXISTING:
				panels.add(createExistingPanel(parent));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates the area used to draw the Target types.
	 * 
	 * @param composite
	 */
	protected void createTargetTypeArea(Composite composite) {
		
		// Builds a white bordered column holding a 100-pixel-wide canvas and leaves it hidden.
		Composite targetGroup = new Composite(composite,SWT.BORDER);
		targetGroup.setBackground( ColorConstants.white );
		
		GridData gd = new GridData(SWT.FILL,SWT.FILL,false,true);
		targetGroup.setLayoutData(gd);
		
		GridLayout layout = new GridLayout(1,true);			
		layout.marginWidth=0;
		layout.marginHeight=0;
		targetGroup.setLayout(layout);
		FigureCanvas targetCanvas = new FigureCanvas(targetGroup);
				
		gd = new GridData(SWT.FILL,SWT.FILL,true,false);
		gd.verticalIndent = 8;
		gd.widthHint = 100;
		targetCanvas.setLayoutData(gd);
		
		targetGroup.setVisible(false);
	}

	/**
	 * Switch to the panel type 
	 * 
	 * @param type
	 */
	protected void switchToPanel(ImageBrowseCreateType type) {
		
		Composite switchPanel = getPanel(type);

		// Stops any search running in the existing panel before the stack changes; the first call
		// skips this because no type is current yet.
		if (getCurrentPanelType() != null &&
				getCurrentPanelType() == ImageBrowseCreateType.EXISTING) {

				getExistingResourcePanel().cancelSearch();
		}
		
		panelGroupLabel.setText(getPanelLabel(type));
		
		// Set before checkCompletion, which reads the current type to decide OK enablement.
		currentPanelType=type;
		StackLayout layout = (StackLayout) panelGroup.getLayout();
		layout.topControl = switchPanel;
		// Relayout is needed for the stack to show the new top control.
		panelGroup.layout();
		checkCompletion();

	}
	
	private void showMessage( String message, String title ) {
		MessageBox messageBox = new MessageBox( getShell(), SWT.ICON_ERROR );
		messageBox.setMessage( message );
		messageBox.setText( title );
		messageBox.open();
	}

	protected void createButtonsForButtonBar(Composite parent) {		
		
		createButton(parent,IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,false);
		createButton(parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
		
		// Disabled by default. Depends on selection.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		
		// Enter triggers OK, but only while OK is enabled.
		getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));	
			
	}
		
	
	
	@Override
	protected Control createContents(Composite parent) {
		// Initialization runs after the button bar exists because switchToPanel calls
		// checkCompletion, which uses the OK button.
		Control control = super.createContents(parent);
		initializeDialogValues();
		return control;
	}

	protected void initializeDialogValues() {
		// The default panel is shown before the repository fallback and panel values are applied.
		switchToPanel(defaultPanelType);
		if(defaultRepository == null) {
			defaultRepository = RepositoryList.getInstance().getDefaultRepository();
		}
		
		ImageBrowseCreateType[] types = getTargetTypes();
		for(ImageBrowseCreateType type : types) {
			initializePanelValues(type);
		}
	}
	
	protected void initializePanelValues(ImageBrowseCreateType type) {
		switch(type) {
			case EXISTING:
				ExistingResourcePanel existingPanel = getExistingResourcePanel();
				existingPanel.setRepository(defaultRepository);
				existingPanel.setDefaultSelectedURI(defaultExistingImageBrowseURI);
				ArrayList<MimeType> list = new ArrayList<MimeType>();
				// These registry lists are joined and passed to the panel as MIME types to leave
				// out of what it lists.
				list.addAll(MimeTypeRegistry.TEXT_TYPES_LIST);
				list.addAll(MimeTypeRegistry.APPLICATION_TYPES_LIST);
				list.addAll(MimeTypeRegistry.VIDEO_TYPES_LIST);
				list.addAll(MimeTypeRegistry.RDM_TYPES_LIST);
				list.addAll(MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST);
				list.addAll(MimeTypeRegistry.ARTIFACT_TYPES_LIST);
				list.addAll(MimeTypeRegistry.ARTIFACT_TYPES_ORDERED_LIST);
				list.addAll(MimeTypeRegistry.BAW_TYPES_LIST);
				existingPanel.setExcludeMimeTypes(list);
				break;
		}
	} 
	
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);		

		newShell.setText(Messages.CreateBrowseImageDialog_BrowseImage);

		newShell.addListener(SWT.Dispose, new Listener(){
		
			// Delete all the resources when the shell is disposed
			public void handleEvent(Event event) {
				// Frees every image and font created through resourceManager, including the panel
				// label font.
				resourceManager.dispose();
			}
			
		});
		
	}
		
	protected void okPressed() {
		boolean close = false;
		// EXISTING closes the dialog; any other type would set an error status naming the type in
		// lower case, for example "existing".
		switch(getCurrentPanelType()) {
			case EXISTING:
				close = true;
				break;	
		}
		if(close) {
			super.okPressed();
		}
		else {
			updateStatus(new Status(IStatus.ERROR, ReportingActivator.getDefault().getBundle().getSymbolicName(),
				Messages.CreateBrowseImageDialog_NoImage + getCurrentPanelType().name().toLowerCase() + Messages.CreateBrowseImageDialog_Image) );
		}
			
	}

	@Override
	protected void cancelPressed() {
		// After clearing, getPanel and getSelectedImagePath throw IndexOutOfBoundsException, so a
		// cancelled dialog cannot be queried for a selection.
		panels.clear();
		super.cancelPressed();
		
	}


	public URI getLinkTargetURI() {
		return imageBrowseURI;
	}

	protected Composite getPanel(ImageBrowseCreateType type) {
		return panels.get(type.ordinal());
	}

	protected String getButtonLabel(ImageBrowseCreateType type) {
		switch(type) {
			case EXISTING:
				return Messages.CreateBrowseImageDialog_ChooseImage;
		}
		// Types without a case get no label.
		return null;
	}

	protected ImageBrowseCreateType getCurrentPanelType() {
		return currentPanelType;
	}
	
	protected String getPanelLabel(ImageBrowseCreateType type) {
	   String label = null; 	
		switch(type)
		{	  
		case EXISTING:
			label = Messages.CreateBrowseImageDialog_Existing;
			break;			
		}
		return label;
	}
		
	protected ExistingResourcePanel getExistingResourcePanel() {
		return (ExistingResourcePanel)getPanel(ImageBrowseCreateType.EXISTING);
	}
	
	protected Font getPanelLabelFont() {

		Font shellFont = getShell().getFont();
		// Copies the first font of the shell and adds bold, so ITALIC becomes ITALIC|BOLD and
		// NORMAL becomes BOLD.
		FontData data = shellFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);

		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null){
			fontdesc = FontDescriptor.createFrom(newData);
			try{
				// The font belongs to resourceManager; a DeviceResourceException yields null,
				// which callers pass on as the default font.
				return resourceManager.createFont(fontdesc);
			}catch (DeviceResourceException e){
				return null;
			}
		}
		return null;
	}
		
	protected boolean performLinkToExistingResource() {
		
		boolean success=false;
		ExistingResourcePanel panel = getExistingResourcePanel();
		
		// Whatever the panel reports, including null, is stored and later returned by
		// getLinkTargetURI.
		imageBrowseURI = panel.getSelectedURI();
		
		success = true;
		
		return success;
	}

	public String getSelectedImagePath() {

		String imagePath=null;
		
		switch(getCurrentPanelType()) {
			case EXISTING:
				// This call sets imageBrowseURI; if the panel had no selection, toString on the
				// null URI throws NullPointerException.
				performLinkToExistingResource(); // set the imageBrowseURI as a side effect of doing this
				imagePath = getLinkTargetURI().toString();
				break;	
		}
		
		return imagePath;
		
		
	}


	public void setDefaultCreateType(ImageBrowseCreateType type) {
		// Read only by initializeDialogValues, so it must be set before the dialog's contents are
		// created.
		defaultPanelType = type;
	}

	public void setDefaultFolder(FolderTag defaultFolder) {
		this.defaultFolder = defaultFolder;
	}
	
	public void setDefaultRepository(Repository repository) {
		// Must be set before the contents are created; a null value falls back to the
		// RepositoryList default.
		defaultRepository = repository;
	}
	
	protected void setCompleted(ImageBrowseCreateType type, boolean complete) {
		// Does not touch the OK button; callers follow it with checkCompletion.
		completed[type.ordinal()] = complete;
	}
}

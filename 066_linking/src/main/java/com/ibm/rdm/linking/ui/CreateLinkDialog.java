/*
 * Shows a resizable status dialog where the user picks a link target of one of four kinds (an
 * existing artifact, a new artifact, an external resource or an uploaded file) and enters a link
 * description. On the left, a draw2d column of toggle buttons switches a StackLayout on the right
 * between one panel per kind. Each panel reports completion through a listener that fills the
 * completed array, and checkCompletion enables OK from the flag of the panel on show. Widgets are
 * built in createDialogArea, and createContents then runs initializeDialogValues, which reads the
 * default setters, so those must be called before the dialog opens. okPressed runs the perform
 * method for the kind on show, which fills linkURI and linkDescription for callers to read after
 * closing.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.CustomText;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;
import com.ibm.rdm.ui.widget.ExternalResourcePanel;
import com.ibm.rdm.ui.widget.NewResourcePanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.UploadPanel;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ButtonGroup;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.ui.PlatformUI;

public class CreateLinkDialog extends StatusDialog {	
	protected static int MIN_WIDTH = 600;
	protected static int MIN_HEIGHT = 500;
	private LinkCreateType currentPanelType = null;
	private LinkCreateType defaultPanelType = LinkCreateType.EXISTING;
	/**
	 * getPanel indexes this list by ordinal, so panels must be added in enum declaration order,
	 * which the default getTargetTypes gives.
	 */
	private ArrayList<Composite> panels = new ArrayList<Composite>(LinkCreateType.values().length);	
	/**
	 * One completion flag per link kind, indexed by ordinal. Panel listeners write it through
	 * setCompleted, and isComplete reads it.
	 */
	private boolean[] completed = new boolean[LinkCreateType.values().length];
	private boolean externalCompleted = true;
	protected static final Color COLOR_PANELLABEL_FG = new Color(null, 60, 114, 200);
	/**
	 * Owns the target icons and the bold label font. The dispose listener added in configureShell
	 * frees them when the shell goes away.
	 */
	private ResourceManager resourceManager  = new LocalResourceManager(JFaceResources.getResources());
	private Map<LinkCreateType, ImageDescriptor> imageDescriptors;
	/**
	 * Stays null until one of the perform methods assigns it during okPressed.
	 */
	private URI linkURI;
	private String linkDescription = "";
	private String defaultExternalLinkTarget = "";
	protected URI defaultExistingLinkURI = null;
	protected String defaultLinkDescription = "";
	protected Repository defaultRepository = null;
	protected FolderTag defaultFolder = null;
	private ToggleButton newButton;
	private ToggleButton existingButton;
	private ToggleButton uploadButton;
	private ToggleButton externalButton;
	private ButtonGroup buttonGroup = new ButtonGroup();
	private Figure targetListFigure;
	private Composite panelGroup;
	private Label panelGroupLabel;
	protected CustomText linkDescriptionText;
	/**
	 * When true, the requirement type is removed from the new-artifact type list and excluded in
	 * the existing-artifact panel.
	 */
	private boolean filterRequirements = true;

	public CreateLinkDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can resize the dialog; getInitialSize
		// sets only the starting size.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
	    // Two borderless columns: the target buttons go on the left and the description and panel
	    // stack on the right. initialize runs before the panels register listeners, so every flag
	    // starts false.
	    Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout(2, false);
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    layout.verticalSpacing = 0;
	    layout.horizontalSpacing = 0;
	    composite.setLayout(layout);
	    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	    initialize();
	    createWorkArea(composite);
	    applyDialogFont(composite);
	    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, getHelpContextId());
	    return composite;
	}
	
	protected String getHelpContextId() {
		return RDMLinkingPlugin.LINKS_CSH;
	}

	protected void initialize() {
		// Clears every flag, so OK stays disabled for each kind until its panel reports complete.
		for(int i = 0; i < completed.length; i++){
			completed[i] = false;
		}
	}
		
	protected void createWorkArea(Composite composite) {
		createTargetTypeArea(composite);
		createPanelArea(composite);
	}
	
		
	protected void createTargetButtons(Figure targetToolBar) {
		// Buttons are added to the figure in getTargetTypes order. The action listener in
		// createTargetTypeArea maps a child's index back to LinkCreateType.values(), so the two
		// orders must match.
		LinkCreateType[] types = getTargetTypes();
		for(LinkCreateType type : types){
			ToggleButton button = null;
			switch (type) {
			case EXISTING:
				LinkTargetFigure label = new LinkTargetFigure(getButtonLabel(type), getTargetImage(type));
				existingButton = new ToggleButton(label);
				button = existingButton;
				break;
			case NEW:
				label = new LinkTargetFigure(getButtonLabel(type), getTargetImage(type));
				newButton = new ToggleButton(label);
				button = newButton;
				break;
			case EXTERNAL:
				label = new LinkTargetFigure(getButtonLabel(type), getTargetImage(type));
				externalButton = new ToggleButton(label);
				button = externalButton;
				break;
			case UPLOAD:
				label = new LinkTargetFigure(getButtonLabel(type), getTargetImage(type));
				uploadButton = new ToggleButton(label);
				button = uploadButton;
				break;
			}
			button.setSelected(false);
			button.setStyle(SWT.NONE);
			button.setBorder(new MarginBorder(0, 0, 0, 0));
			button.setRolloverEnabled(true);
			targetToolBar.add(button);
			// The shared ButtonGroup holds each button model; the action listener also deselects
			// the others itself.
			buttonGroup.add(button.getModel());
		}
	}
	
	protected Map<LinkCreateType,ImageDescriptor> getImageDescriptors() {
		// Built once, on first use, mapping each kind to an icon loaded relative to this class.
		if(imageDescriptors == null){
			imageDescriptors = new HashMap<LinkCreateType,ImageDescriptor>();
			ImageDescriptor descriptor = ImageDescriptor.createFromFile(getClass(), 
					"/icons/etool16/new-link.png"); 
			imageDescriptors.put(LinkCreateType.NEW, descriptor);
			descriptor = ImageDescriptor.createFromFile(getClass(), 
					"/icons/etool16/existing-link.png"); 
			imageDescriptors.put(LinkCreateType.EXISTING, descriptor);
			descriptor = ImageDescriptor.createFromFile(getClass(), 
					"/icons/etool16/external-link.png"); 
			imageDescriptors.put(LinkCreateType.EXTERNAL, descriptor);
			descriptor = ImageDescriptor.createFromFile(getClass(), 
					"/icons/etool16/imported-link.png"); 
			imageDescriptors.put(LinkCreateType.UPLOAD, descriptor);
		}
		return imageDescriptors;
	}

	protected Point getInitialSize(){
		// Uses the natural packed size but grows it to at least 600 by 500. For example, a
		// computed 450x520 becomes 600x520.
		Point size = getShell().computeSize(SWT.DEFAULT,SWT.DEFAULT);
		if(size.x < MIN_WIDTH){
			size.x = MIN_WIDTH;
		}
		if(size.y < MIN_HEIGHT){
			size.y = MIN_HEIGHT;
		}
		return size;
	}

	protected Image getTargetImage(LinkCreateType panelType) {
		// The image is owned by resourceManager, so callers must not dispose it.
		return resourceManager.createImage(getImageDescriptors().get(panelType)); 
	}
	
	protected CreateLinkDialog.LinkCreateType[] getTargetTypes(){
		// The order here drives both button order and panel order, and must follow the enum's
		// declaration order for the ordinal lookups to hold.
		return new LinkCreateType[]{LinkCreateType.EXISTING, LinkCreateType.NEW, LinkCreateType.EXTERNAL, LinkCreateType.UPLOAD};
	}

	protected void createPanelArea(Composite composite) {
		// Lays out the description row, a separator, a bold title label and, below them, the
		// stacked panels, all spanning both columns except the description row.
		Composite panelComposite = new Composite(composite, SWT.BORDER);
		panelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		panelComposite.setLayout(new GridLayout(2, false));
		panelComposite.setSize(500, 400);
		
		Label linkDescriptionLabel = new Label(panelComposite, SWT.NONE);
		linkDescriptionLabel.setText(Messages.CreateLinkDialog_LinkDesc);
		GridData gd = new GridData(SWT.BEGINNING,GridData.CENTER, false, false);
		linkDescriptionLabel.setLayoutData(gd);
		linkDescriptionText = new CustomText(panelComposite, SWT.SINGLE
				| SWT.BORDER,getCustomTextDefault());
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 125;
		linkDescriptionText.setLayoutData(gd);
		// Typing in the description re-evaluates OK, which needs the OK button and a current panel
		// type to exist already.
		linkDescriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
		
		Label separator = new Label(panelComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		separator.setLayoutData(gd);
		panelGroupLabel = new Label(panelComposite, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		panelGroupLabel.setLayoutData(gd);
		panelGroupLabel.setForeground(COLOR_PANELLABEL_FG);
		panelGroupLabel.setFont(getPanelLabelFont());
		
		panelGroup = new Composite(panelComposite, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		panelGroup.setLayoutData(gd);
		// Only the StackLayout's topControl is visible; switchToPanel sets it.
		panelGroup.setLayout(new StackLayout());
		createPanels(panelGroup);		
	}

	protected Composite createImportPanel(Composite parent){
		UploadPanel importPanel = new UploadPanel(parent);
		// Copies the upload panel's completeness into the UPLOAD flag and refreshes OK.
		importPanel.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.UPLOAD, event.isComplete());
				checkCompletion();		
			}
		});
		return importPanel;
	}
	
	protected Composite createNewPanel(Composite parent){
		// Copies the shared ordered list before removing entries, so the registry list is left as
		// it was. The term type is always dropped, and the requirement type is dropped only when
		// filtering.
		List<MimeType> newTypes = new ArrayList<MimeType>();
		newTypes.addAll(MimeTypeRegistry.ARTIFACT_TYPES_ORDERED_LIST);
		if(filterRequirements){
			newTypes.remove(MimeTypeRegistry.REQUIREMENT);
		}
		newTypes.remove(MimeTypeRegistry.TERM);
		final NewResourcePanel newPanel = new NewResourcePanel(parent, SWT.NONE,newTypes);
		newPanel.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.NEW, event.isComplete());
				checkCompletion();
				// When the panel's creation wizard has finished and the panel is complete, the
				// dialog presses OK itself instead of waiting for the user.
				if(newPanel.wizardCreationFinished() && event.isComplete()){
					okPressed();
				}
			}
		});
		return newPanel;
	}
	
	protected Composite createExistingPanel(Composite parent){
		ExistingResourcePanel existingPanel = new ExistingResourcePanel(parent, SWT.NONE);
		existingPanel.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.EXISTING, event.isComplete());
				checkCompletion();		
			}
		});
		return existingPanel;
	}
	
	protected Composite createExternalPanel(Composite parent){
		ExternalResourcePanel externalPanel = new ExternalResourcePanel(parent, SWT.NONE);
		externalPanel.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.EXTERNAL, event.isComplete());
				checkCompletion();		
			}
		});
		return externalPanel;
	}
	
	protected void checkCompletion(){
		// Precondition: the button bar exists and a panel has been chosen, since isComplete
		// indexes by the current type's ordinal.
		getButton(OK).setEnabled(isComplete());
	}

	protected boolean isComplete(){
		return completed[getCurrentPanelType().ordinal()];
	}
	
	protected String getCustomTextDefault() {
		return LinkUtil.DEFAULT_LINK_DESCRIPTION;
	}
	
	protected void createPanels(Composite parent){
				
		LinkCreateType[] types = getTargetTypes();
		
		for(LinkCreateType type : types){
			switch(type){
			case EXISTING:
				panels.add(createExistingPanel(parent));
				break;
			case NEW:
				panels.add(createNewPanel(parent));
				break;
			case EXTERNAL:
				panels.add(createExternalPanel(parent));
				break;
			case UPLOAD:
				panels.add(createImportPanel(parent));
				break;
			}		
		}				
	}
	
	protected void createTargetTypeArea(Composite composite) {
		// A white bordered column hosts a FigureCanvas whose figure stacks the toggle buttons
		// vertically with no spacing.
		Composite targetGroup = new Composite(composite, SWT.BORDER);
		targetGroup.setBackground(ColorConstants.white);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, false, true);
		targetGroup.setLayoutData(gd);
		GridLayout layout = new GridLayout(1,true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		targetGroup.setLayout(layout);
		FigureCanvas targetCanvas = new FigureCanvas(targetGroup);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.verticalIndent = 8;
		gd.widthHint = 100;
		targetCanvas.setLayoutData(gd);
		targetListFigure = new Figure();
		targetListFigure.setBorder(new MarginBorder(0,0,0,0));
		targetListFigure.setBackgroundColor(ColorConstants.white);
		ToolbarLayout toolBarLayout = new ToolbarLayout();
		toolBarLayout.setSpacing(0);
		targetListFigure.setLayoutManager(toolBarLayout);
		targetCanvas.setContents(targetListFigure);
		createTargetButtons(targetListFigure);

		ActionListener targetListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings({ "unchecked" })
				List<ToggleButton> buttons = targetListFigure.getChildren();
				// The clicked button's index picks the kind: for example, a click on the third
				// child (index 2) switches to EXTERNAL. Every other selected button is turned off.
				for(int i = 0; i < buttons.size(); i++){
					ToggleButton child = buttons.get(i);
					if(event.getSource() == child){
						switchToPanel(CreateLinkDialog.LinkCreateType.values()[i]);
					}
					else {
						if(child.isSelected()){
							child.setSelected(false);
						}
					}
				}		
			}
		};
		@SuppressWarnings({ "unchecked" })
		List<ToggleButton> buttons = targetListFigure.getChildren();

		// One shared listener serves all buttons; it tells them apart by comparing the event
		// source with each child.
		for(int i = 0; i < buttons.size(); i++){	
			ToggleButton child = buttons.get(i);
			child.addActionListener(targetListener);
		}
	}
	
	protected void switchToPanel(LinkCreateType type) {
		// Leaving the existing-artifact panel cancels any search still running there; this also
		// happens when the same panel is chosen again. Then the title, top control and OK state
		// are updated for the new kind.
		Composite switchPanel = getPanel(type);
	
		if(getCurrentPanelType() != null){
			if(getCurrentPanelType() == LinkCreateType.EXISTING){
				getExistingResourcePanel().cancelSearch();
			}
		}
		panelGroupLabel.setText(getPanelLabel(type));
		currentPanelType = type;
		StackLayout layout = (StackLayout)panelGroup.getLayout();
		layout.topControl = switchPanel;
		// Without a relayout, the stack would keep showing the previous top control.
		panelGroup.layout();
		checkCompletion();
	}

	private void showMessage(String message, String title) {
		// Shows a blocking error box over the dialog shell; used for upload failures.
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		messageBox.setMessage(message);
		messageBox.setText(title);
		messageBox.open();
	}

	
	 /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is not made default at creation and starts disabled. It is then set as the shell's
		// default button so Enter presses it once enabled.
		createButton(parent, OK, IDialogConstants.OK_LABEL, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// After the super call, both the dialog area and the button bar exist, which
		// initializeDialogValues needs.
		Control control = super.createContents(parent);
		initializeDialogValues();
		return control;
	}
	
	protected void initializeDialogValues(){
		
		// Selecting the button and switching the panel first gives checkCompletion a current type
		// before the description text is set below.
		getButton(defaultPanelType).setSelected(true);
		switchToPanel(defaultPanelType);
		
		if(defaultRepository == null){
			// Falls back to the repository list's default when no repository was supplied.
			defaultRepository = RepositoryList.getInstance().getDefaultRepository();
		}
		
		// setText fires the modify listener, which calls checkCompletion; this works only because
		// switchToPanel has already run.
		linkDescriptionText.setText(defaultLinkDescription);
		LinkCreateType[] types = getTargetTypes();
		for(LinkCreateType type : types){
			// Pushes the stored defaults into each panel in getTargetTypes order.
			initializePanelValues(type);
		}
		
	}
	
	protected void initializePanelValues(LinkCreateType type){
		switch(type){
		case EXISTING:
			ExistingResourcePanel existingPanel = getExistingResourcePanel();
			existingPanel.setRepository(defaultRepository);
			existingPanel.setDefaultSelectedURI(defaultExistingLinkURI);
			if(filterRequirements){
				ArrayList<MimeType> list = new ArrayList<MimeType>();
				list.add(MimeTypeRegistry.REQUIREMENT);
				// Passes a one-element exclusion list so requirements do not appear among the
				// choices.
				existingPanel.setExcludeMimeTypes(list);
			}
			break;
		case NEW:
			NewResourcePanel newPanel = getNewResourcePanel();
			newPanel.setRepository(defaultRepository);
			newPanel.setFolder(defaultFolder);
			break;
		case EXTERNAL:
			ExternalResourcePanel externalPanel = getExternalResourcePanel();
			externalPanel.setLinkTarget(defaultExternalLinkTarget);
			break;
		case UPLOAD:
			UploadPanel importPanel = getUploadResourcePanel();
			importPanel.setRepository(defaultRepository);
			// The upload panel gets the folder only when one is set, while the new-artifact panel
			// receives it even when null.
			if(defaultFolder != null){
				importPanel.setFolder(defaultFolder);
			}
			Project project = null;
			// The project comes from the workbench selection, and only when that selection is
			// structured. Otherwise the upload panel gets no project.
			ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection) {
				project = DocumentUtil.getActiveProject((IStructuredSelection) selection);
				importPanel.setProject(project);
			}
			
			break;
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.CreateLinkDialog_LinkTo);
		// Frees the icons and font created through resourceManager when the dialog shell is
		// disposed.
		newShell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				resourceManager.dispose();
			}
		});
	}
			
	/**
     * Handles the OK button pressed event.
     * <p>
     * Performs the link for the current panel type; closes the dialog on success,
     * otherwise shows an error status.
     * </p>
     */
	@Override
	protected void okPressed() { 
		// Captures the description, then runs the perform method for the current kind. Success
		// closes the dialog; otherwise the dialog stays open with an error status that names the
		// kind in lower case, such as "upload" for UPLOAD.
		boolean close = false;
		linkDescription = linkDescriptionText.getText();
		switch(getCurrentPanelType()){
		case EXISTING:
			close = performLinkToExistingResource();
			break;
		case NEW:
			close = performLinkToNewResource();
			break;
		case EXTERNAL:
			close = performLinkToExternalResource();
			break;
		case UPLOAD:
			close = performLinkToUploadResource();
			break;
		}
		if(close){
			super.okPressed();		
		} else {		
			updateStatus(new Status(IStatus.ERROR, RDMLinkingPlugin
					.getDefault().getBundle().getSymbolicName(), Messages.CreateLinkDialog_NoLink
					+ getCurrentPanelType().name().toLowerCase()
					+ Messages.CreateLinkDialog_Artifact));
		}
	}
	
	/**
	 * Returns the selected <code>URI</code>.<br/>
	 * If this dialog was cancelled, this method will return <code>null</code>.  
	 * @return The selected link target URI
	 */
	public URI getLinkTargetURI(){
		return linkURI;
	}	

	protected Composite getPanel(LinkCreateType type){
		// Throws IndexOutOfBoundsException if the kind's panel was never created.
		return panels.get(type.ordinal());
	}
	
	protected ToggleButton getButton(LinkCreateType type){
		// Each kind has a case, so the trailing null is reached only for a kind outside these
		// four.
		switch(type){
		case EXISTING:
			return existingButton;
		case NEW:
			return newButton;
		case EXTERNAL:
			return externalButton;
		case UPLOAD:
			return uploadButton;
		}
		return null;
	}

	protected String getButtonLabel(LinkCreateType type){
		switch(type){
		case EXISTING:
			return Messages.CreateLinkDialog_ChooseArtifact;
		case NEW:
			return Messages.CreateLinkDialog_CreateNewArtifact;
		case EXTERNAL:
			return Messages.CreateLinkDialog_SpecifyExtRes;
		case UPLOAD:
			return Messages.CreateLinkDialog_ChooseFile;
		}
		return null;
	}
	
	protected LinkCreateType getCurrentPanelType(){
		return currentPanelType;
	}

	protected String getPanelLabel(LinkCreateType type){
		String label = null;
		
		switch(type){
		case EXISTING:
			label = Messages.CreateLinkDialog_Existing;
			break;
		case NEW:
			label = Messages.CreateLinkDialog_New;
			break;
		case EXTERNAL:
			label = Messages.CreateLinkDialog_External;
			break;
		case UPLOAD:
			label = Messages.CreateLinkDialog_Upload;
			break;
		}
		
		return label;
	}
		
	protected NewResourcePanel getNewResourcePanel(){
		return (NewResourcePanel)(getPanel(LinkCreateType.NEW));
	}
		
	protected ExistingResourcePanel getExistingResourcePanel(){
		return (ExistingResourcePanel)(getPanel(LinkCreateType.EXISTING));
	}

	protected UploadPanel getUploadResourcePanel(){
		return (UploadPanel)(getPanel(LinkCreateType.UPLOAD));
	}

	protected ExternalResourcePanel getExternalResourcePanel(){
		return (ExternalResourcePanel)(getPanel(LinkCreateType.EXTERNAL));
	}

	protected Font getPanelLabelFont(){
		// Builds a bold variant of the first font data of the shell font, created through
		// resourceManager. It returns null if the font cannot be created, and setFont(null) then
		// gives the label its default font.
		Font shellFont = getShell().getFont();			
		FontData data = shellFont.getFontData()[0];
		FontData newData = new FontData(data.getName(),
				data.getHeight(), data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);

		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			Font font = null;
			try {
				
				font = resourceManager.createFont(fontdesc);
			} catch (DeviceResourceException e) {
				return null;
			}
			return font;
		} else {
			return null;
		}
	}

	protected boolean performLinkToExternalResource(){
		// Always reports success and takes whatever URI the external panel holds.
		ExternalResourcePanel panel = getExternalResourcePanel();
		linkURI = panel.getExternalURI();
		linkDescription = linkDescriptionText.getText();
		return true;
	}
	
	protected boolean performLinkToExistingResource(){
		// Also tells the panel to remember the selected project before reporting success.
		ExistingResourcePanel panel = getExistingResourcePanel();
		linkDescription = linkDescriptionText.getText();
		linkURI = panel.getSelectedURI();
		panel.rememberSelectedProject();
		return true;
	}

	protected boolean performLinkToNewResource(){
		NewResourcePanel panel = getNewResourcePanel();
		// linkURI and the description are updated only when the panel reports that creating the
		// resource succeeded.
		boolean success = panel.createNewResource();
		if(success){
			linkURI = panel.getNewURI();
			linkDescription = linkDescriptionText.getText();
		}
		return success;
	}
	
	protected boolean performLinkToUploadResource(){
		// Interruption counts as a user cancel and fails silently, while an
		// InvocationTargetException shows an error box with its message. A success with no created
		// URL returns true but leaves linkURI unchanged.
		boolean success = true;
		UploadPanel panel = getUploadResourcePanel();
		try {
			success = panel.uploadFile();
		} catch (InterruptedException e) {
			// The user cancelled the operation
			success = false;
		} catch (InvocationTargetException e) {
			showMessage(Messages.CreateLinkDialog_ResourceNoUpload + Messages.CreateLinkDialog_Error + e.getMessage(), Messages.CreateLinkDialog_ImportError);
			success = false;
		}
		if(success && panel.getCreatedUrl() != null){
			linkURI = URI.createURI(panel.getCreatedUrl().toString());
			linkDescription = linkDescriptionText.getText();
		}
		return success;
	}
	
	public String getGeneratedLinkDescription() {
		// Fills the LinkToX template with a name for the current kind. For an existing resource,
		// only the part after the last slash is used: "folder/Spec" becomes "Spec".
		String description = Messages.CreateLinkDialog_LinkToX;
		String parm = ""; //$NON-NLS-1$
		switch(getCurrentPanelType()){
		case EXISTING:
			String resourceName = getExistingResourcePanel().getResourceName();
			int index = resourceName.lastIndexOf("/"); //$NON-NLS-1$
			if (index != -1)
				resourceName = resourceName.substring(index + 1);
			parm = resourceName;
			break;
		case NEW:
			parm = getNewResourcePanel().getResourceName();
			break;
		case EXTERNAL:
			parm = Messages.CreateLinkDialog_ExternalURL;
			break;
		case UPLOAD:
			parm = getUploadResourcePanel().getResourceName();
			break;
		}
		return MessageFormat.format(description, parm);
	}
	
	public boolean isLinkDescriptionDefined(){
		// False for a blank description or one equal to the default placeholder text. For example,
		// "  " and the default text both count as undefined.
		if(linkDescription.trim().length() == 0 || linkDescription.equals(getCustomTextDefault())){
			return false;
		} else {
			return true;
		}
	}
	
	public String getLinkDescription(){
		return linkDescription;
	}
	
	public void setDefaultLinkDescription(String linkDescription){
		// Null is stored as empty text so setText in initializeDialogValues never receives null.
		if(linkDescription == null){
			defaultLinkDescription = "";
		} else {
			defaultLinkDescription = linkDescription;
		}
	}
	
	public void setDefaultExternalLinkTarget(String linkTarget){
		// Null becomes empty text before it reaches the external panel.
		if(linkTarget == null){
			defaultExternalLinkTarget = "";
		} else {
			defaultExternalLinkTarget = linkTarget;
		}
	}
	
	public void setDefaultExistingLinkTarget(URI linkURI){
		defaultExistingLinkURI = linkURI;
	}
	
	public void setDefaultCreateType(LinkCreateType type){
		// Read only when the dialog opens, in initializeDialogValues, to select the button and
		// panel shown first.
		defaultPanelType = type;
	}

	public void setDefaultFolder(FolderTag defaultFolder) {
		this.defaultFolder = defaultFolder;
	}
	
	public void setDefaultRepository(Repository repository) {
		this.defaultRepository = repository;
	}
	
	/**
	 * Declaration order matters: ordinals index the panels list and the completed array, and match
	 * each button's position in the target column.
	 */
	public enum LinkCreateType {
		EXISTING,
		NEW,
		EXTERNAL,
		UPLOAD
	}
	
	protected void setCompleted(LinkCreateType type, boolean complete){
		// Overwrites the flag for the given kind only; the other kinds keep their state.
		completed[type.ordinal()] = Boolean.valueOf(complete);
	}
	
	protected void setPanelText(String panelString) {
		panelGroupLabel.setText(panelString);
	}
	
	public void setFilterTypes(boolean filterTypes){
		// Read while the panels are created and initialized, so it must be set before the dialog
		// opens.
		this.filterRequirements = filterTypes;
	}
			

	/**
	 * Closes the dialog as a plain dialog does, without the linking of {@link #okPressed()}; for
	 * link dialog facades that do their own linking.
	 */
	public void superOkPressed() {
		super.okPressed();
	}

	/**
	 * The size a plain dialog computes; for link dialog facades.
	 */
	public Point superGetInitialSize() {
		return super.getInitialSize();
	}
}

/*
 * A JFace StatusDialog that forwards its layout, panels, completion checks, default values and
 * link actions to a CreateLinkDialogFacade created in its constructor. Subclasses choose the
 * facade by overriding doCreateFacade and can also override individual hooks. The target kinds in
 * LinkCreateType key the panels, toggle buttons, labels and images that the facade manages.
 * Methods named do* and super* make protected or inherited StatusDialog behaviour public: button
 * lookup and creation, status updates, the inherited OK handling and the default initial size.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.base.fascade.CreateLinkDialogFacade;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.tag.base.facade.IFolderTag;
import com.ibm.rdm.ui.widget.IExistingResourcePanel;
import com.ibm.rdm.ui.wizards.IExternalResourcePanel;
import com.ibm.rdm.ui.wizards.INewResourcePanel;
import com.ibm.rdm.ui.wizards.IUploadPanel;

import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog provides the user a single place to input the information
 * needed for creating a link to a target resource. The work is delegated to a
 * {@link CreateLinkDialogFacade}.
 */
public class CreateLinkDialog extends StatusDialog {

	/**
	 * The four kinds of target a link can point to. Each value is used as the key for a panel, a
	 * toggle button, a label and an image.
	 */
	public enum LinkCreateType {
		EXISTING, NEW, EXTERNAL, UPLOAD
	}

	/**
	 * Assigned once in the constructor and read by every delegate below. It is protected, so
	 * subclasses can cast it to the facade type their doCreateFacade returns.
	 */
	protected CreateLinkDialogFacade facade;

	/**
	 * Constructs the dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public CreateLinkDialog(Shell parentShell) {
		super(parentShell);		
		// This overridable factory runs inside the constructor, so a subclass override executes
		// before that subclass's field initializers and constructor body and must not read the
		// subclass's fields.
		facade = doCreateFacade();
		// ORs the RESIZE bit into the default shell style, so the user can resize the dialog while
		// the other default style bits are kept.
		setShellStyle(getShellStyle() | SWT.RESIZE);	
	}

	/**
	 * Default factory, which builds the generic link facade. Subclasses override it to supply a
	 * specialized facade.
	 */
	protected CreateLinkDialogFacade doCreateFacade() {
		return LinkingFacade.getInstance().createCreateLinkDialogFacade(this);
	}

	/**
	 * Create the link dialog area
	 * 
	 * @param parent
	 * @return the control created by the facade
	 */	
	protected Control createDialogArea(Composite parent) {
		// JFace calls this while building the dialog contents, so the facade's control becomes the
		// dialog area above the button bar.
		return facade.createDialogArea(parent);
	}

	public String getHelpContextId() {
		return facade.getHelpContextId();
	}

	public void initialize() {
		facade.initialize();
	}

	public void createWorkArea(Composite workArea) {
		facade.createWorkArea(workArea);
	}

	protected void createTargetButtons(Figure buttonBar) {
		facade.createTargetButtons(buttonBar);
	}

	protected Map<LinkCreateType, ImageDescriptor> getImageDescriptors() {
		return facade.getImageDescriptors();
	}

	/**
	 * The facade computes the size. superGetInitialSize gives access to the JFace default if that
	 * computation needs it.
	 */
	protected Point getInitialSize() {
		return facade.getInitialSize();
	}

	public Image getTargetImage(LinkCreateType panelType) {
		return facade.getTargetImage(panelType);
	}

	public LinkCreateType[] getTargetTypes() {
		return facade.getTargetTypes();
	}

	public void createPanelArea(Composite workArea) {
		facade.createPanelArea(workArea);
	}

	protected Composite createImportPanel(Composite panelArea) {
		return facade.createImportPanel(panelArea);
	}

	protected Composite createNewPanel(Composite panelArea) {
		return facade.createNewPanel(panelArea);
	}
	
	protected Composite createExistingPanel(Composite panelArea) {
		return facade.createExistingPanel(panelArea);
	}
	protected Composite createExternalPanel(Composite panelArea) {
		return facade.createExternalPanel(panelArea);
	}

	public void checkCompletion() {
		facade.checkCompletion();
	}
	public boolean isComplete() {
		return facade.isComplete();
	}
	
	public String getCustomTextDefault() {
		return facade.getCustomTextDefault();
	}
	public void createPanels(Composite panelArea) {
		facade.createPanels(panelArea);
	}

	public void createTargetTypeArea(Composite panelArea){
		facade.createTargetTypeArea(panelArea);
	}		
	
	public void switchToPanel(LinkCreateType targetType){
		facade.switchToPanel(targetType);
	}	

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		facade.createButtonsForButtonBar(parent);
	}

	/**
	 * super.createContents builds the dialog area and the button bar through the overridden hooks.
	 * Only then does the facade receive the finished control, and whatever it returns is what
	 * JFace uses as the contents.
	 */
	@Override
	protected Control createContents(final Composite parent) {
		Control contents = super.createContents(parent);	

		return facade.primCreateContents(contents);
	}

	public void initializeDialogValues() {
		facade.initializeDialogValues();
	}

	public void initializePanelValues(LinkCreateType type) {
		facade.initializePanelValues(type);
	}

	@Override
	protected void configureShell(Shell newShell) {		
		// JFace sets up the shell first and the facade's adjustments run afterwards, so the
		// facade's settings win where the two overlap.
		super.configureShell(newShell);	
		facade.primConfigureShell(newShell);
	}
	
	/**
	 * OK handling is left entirely to the facade. The inherited behaviour of setting the OK return
	 * code and closing runs only if superOkPressed is called.
	 */
	@Override
	public void okPressed() {
		facade.okPressed();
	}

	public URI getLinkTargetURI() {
		return facade.getLinkTargetURI();
	}

	public Composite getPanel(LinkCreateType panelType) {
		return facade.getPanel(panelType);
	}

	/**
	 * Unlike Dialog.getButton(int), this returns the draw2d toggle button for a target type, not
	 * an SWT push button.
	 */
	public ToggleButton getButton(LinkCreateType buttonType) {
		return facade.getButton(buttonType);
	}

	public String getButtonLabel(LinkCreateType buttonType) {
		return facade.getButtonLabel(buttonType);
	}

	public LinkCreateType getCurrentPanelType() {
		return facade.getCurrentPanelType();
	}

	public String getPanelLabel(LinkCreateType type) {
		return facade.getPanelLabel(type);
	}
	
	public INewResourcePanel getNewResourcePanel(){
		return facade.getNewResourcePanel();
	}
	
	public IExistingResourcePanel getExistingResourcePanel(){
		return facade.getExistingResourcePanel();
	}
	
	public IUploadPanel getUploadResourcePanel(){
		return facade.getUploadResourcePanel();
	}
	
	public IExternalResourcePanel getExternalResourcePanel(){
		return facade.getExternalResourcePanel();
	}

	public Font getPanelLabelFont() {
		return facade.getPanelLabelFont();
	}

	

	public boolean performLinkToExternalResource() {
		return facade.performLinkToExternalResource();
	}

	public boolean performLinkToExistingResource() {
		return facade.performLinkToExistingResource();
	}

	public boolean performLinkToNewResource() {
		return facade.performLinkToNewResource();
	}
	public boolean performLinkToUploadResource() {
		return facade.performLinkToUploadResource();
	}
	/**
	 * Return an automatically generated link description.
	 * 
	 * @return the generated link description
	 */
	public String getGeneratedLinkDescription() {
		return facade.getGeneratedLinkDescription();
	}

	public boolean isLinkDescriptionDefined() {
		return facade.isLinkDescriptionDefined();
	}

	public String getLinkDescription() {
		return facade.getLinkDescription();
	}

	public void setDefaultLinkDescription(String defaultLinkDescription) {
		facade.setDefaultLinkDescription(defaultLinkDescription);
	}
	
	public void setDefaultExternalLinkTarget(String defaultExternalLinkTarget){
		facade.setDefaultExternalLinkTarget(defaultExternalLinkTarget);
	}
	
	public void setDefaultExistingLinkTarget(URI defaultExternalLinkTarget){
		facade.setDefaultExistingLinkTarget(defaultExternalLinkTarget);
	}
	
	public void setDefaultCreateType(LinkCreateType defaultCreateType){
		facade.setDefaultCreateType(defaultCreateType);
	}
	
	public void setDefaultFolder(IFolderTag folder){
		facade.setDefaultFolder(folder);
	}
	public void setDefaultRepository(IRepository repository){
		facade.setDefaultRepository(repository);
	}	

	public void setCompleted(LinkCreateType panelType, boolean complete) {
		facade.setCompleted(panelType, complete);
	}

	protected void setPanelText(String string) {
		facade.setPanelText(string);
	}

	/**
	 * Public access to Dialog.getButton, which returns the button registered under that id by
	 * createButton, or null if there is none.
	 */
	public Button doGetButton(int buttonId) {
		return getButton(buttonId);
	}

	/**
	 * Public access to Dialog.createButton, which also registers the button under id so that
	 * doGetButton can find it.
	 */
	public void doCreateButton(Composite parent, int id, String label,
			boolean defaultButton) {
		createButton(parent, id, label, defaultButton);
	}

	/**
	 * Public access to StatusDialog.updateStatus, which shows the status message and enables or
	 * disables the OK button according to its severity.
	 */
	public void doUpdateStatus(Status status) {
		updateStatus(status);
	}

	/**
	 * The only path to the inherited okPressed, because the override above does not call super.
	 */
	public void superOkPressed() {
		super.okPressed();
	}

	public String getDefaultLinkDescription() {
		return facade.getDefaultLinkDescription();
	}

	public IRepository getDefaultRepository() {
		return facade.getDefaultRepository();
	}

	public IFolderTag getDefaultFolder() {
		return facade.getDefaultFolder();
	}

	public URI getDefaultExistingLinkURI() {
		return facade.getDefaultExistingLinkURI();
	}

	public Text getLinkDescriptionText() {
		return facade.getLinkDescriptionText();
	}

	/**
	 * Returns the size JFace would compute, bypassing the facade's getInitialSize.
	 */
	public Point superGetInitialSize() {
		return super.getInitialSize();
	}

}

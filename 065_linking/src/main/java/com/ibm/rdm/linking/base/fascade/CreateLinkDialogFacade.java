/*
 * Declares the contract that a link-creation dialog hands its work to: building the dialog area,
 * toggle buttons and one panel per LinkCreateType, tracking the current panel and completion per
 * type, holding defaults such as repository, folder, description and target, and performing the
 * link for each target kind. The nested abstract class gives every member a body that does nothing
 * or returns null or false. Only createDialogArea, getInitialSize, getLinkTargetURI and okPressed
 * are left for subclasses, so an implementer overrides just the pieces it needs.
 */
package com.ibm.rdm.linking.base.fascade;

import com.ibm.rdm.linking.ui.CreateLinkDialog.LinkCreateType;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.tag.base.facade.IFolderTag;
import com.ibm.rdm.ui.widget.IExistingResourcePanel;
import com.ibm.rdm.ui.wizards.IExternalResourcePanel;
import com.ibm.rdm.ui.wizards.INewResourcePanel;
import com.ibm.rdm.ui.wizards.IUploadPanel;

import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public interface CreateLinkDialogFacade {
	public void checkCompletion();
	public void createButtonsForButtonBar(Composite parent);
	public Control createDialogArea(Composite parent);
	/**
	 * There is one factory for each target kind: existing, external, import and new. Each builds
	 * its panel under the given parent and returns it.
	 */
	public Composite createExistingPanel(Composite parent);
	public Composite createExternalPanel(Composite parent);
	public Composite createImportPanel(Composite parent);
	public Composite createNewPanel(Composite parent);
	public void createPanelArea(Composite panelContainer);
	public void createPanels(Composite workArea);
	public void createTargetButtons(Figure targetToolBar);
	public void createTargetTypeArea(Composite dialogArea);
	public void createWorkArea(Composite dialogArea);
	/**
	 * The button, label, panel and image lookups are all keyed by LinkCreateType, so each target
	 * kind has its own toggle button and panel.
	 */
	public ToggleButton getButton(LinkCreateType type);
	public String getButtonLabel(LinkCreateType type);
	public LinkCreateType getCurrentPanelType();
	public String getCustomTextDefault();
	public IExistingResourcePanel getExistingResourcePanel();
	public IExternalResourcePanel getExternalResourcePanel();
	public String getGeneratedLinkDescription();
	public String getHelpContextId();
	public Map<LinkCreateType, ImageDescriptor> getImageDescriptors();
	public Point getInitialSize();
	public String getLinkDescription();
	public URI getLinkTargetURI();
	public INewResourcePanel getNewResourcePanel();
	public Composite getPanel(LinkCreateType type);
	public String getPanelLabel(LinkCreateType type);
	public Font getPanelLabelFont();
	public Image getTargetImage(LinkCreateType panelType);
	public LinkCreateType[] getTargetTypes();
	public IUploadPanel getUploadResourcePanel();
	public void initialize();
	public void initializeDialogValues();
	public void initializePanelValues(LinkCreateType type);
	public boolean isComplete();
	public boolean isLinkDescriptionDefined();
	public void okPressed();
	/**
	 * Each perform method covers one target kind and reports a boolean result. The base class
	 * below returns false for all of them.
	 */
	public boolean performLinkToExistingResource();
	public boolean performLinkToExternalResource();
	public boolean performLinkToNewResource();
	public boolean performLinkToUploadResource();
	public void primConfigureShell(Shell newShell);
	public Control primCreateContents(Control parent);
	/**
	 * Completion is recorded per target kind, while isComplete takes no argument and reports a
	 * single answer.
	 */
	public void setCompleted(LinkCreateType type, boolean isComplete);
	/**
	 * These setters take the dialog's starting values. The external target is a String while the
	 * existing target is a URI, and only the existing target, description, repository and folder
	 * have matching getters.
	 */
	public void setDefaultCreateType(LinkCreateType type);
	public void setDefaultExistingLinkTarget(URI linkURI);
	public void setDefaultExternalLinkTarget(String linkTarget);
	public void setDefaultFolder(IFolderTag defaultFolder);
	public void setDefaultLinkDescription(String linkDescription);
	public void setDefaultRepository(IRepository repository);
	public void switchToPanel(LinkCreateType type);
	public void setPanelText(String panelString);
	public String getDefaultLinkDescription();
	public IRepository getDefaultRepository();
	public IFolderTag getDefaultFolder();
	public URI getDefaultExistingLinkURI();
	public Text getLinkDescriptionText();
	
	/**
	 * Base CreateLinkDialogFacade implementation class.
	 */
	public abstract class AbstractCreateLinkDialogFacade implements CreateLinkDialogFacade {
		/**
		 * Unless this is overridden, completion is never recomputed, and the state that isComplete
		 * reports stays false.
		 */
		public void checkCompletion() {}
		public void createButtonsForButtonBar(Composite parent) {}
		public Composite createExistingPanel(Composite parent) { return null; }
		public Composite createExternalPanel(Composite parent) { return null; }
		public Composite createImportPanel(Composite parent) { return null; }
		public Composite createNewPanel(Composite parent) { return null; }
		public void createPanelArea(Composite panelContainer) {}
		public void createPanels(Composite workArea) {}
		public void createTargetButtons(Figure targetToolBar) {}
		public void createTargetTypeArea(Composite dialogArea) {}
		public void createWorkArea(Composite dialogArea) {}
		/**
		 * Returns null for every type, so a caller must guard before using the button.
		 */
		public ToggleButton getButton(LinkCreateType type) { return null; }
		public String getButtonLabel(LinkCreateType type) { return null; }
		public LinkCreateType getCurrentPanelType() { return null; }
		public String getCustomTextDefault() { return null; }
		public URI getDefaultExistingLinkURI() { return null; }
		public IFolderTag getDefaultFolder() { return null; }
		public String getDefaultLinkDescription() { return null; }
		public IRepository getDefaultRepository() { return null; }
		public IExistingResourcePanel getExistingResourcePanel() { return null; }
		public IExternalResourcePanel getExternalResourcePanel() { return null; }
		public String getGeneratedLinkDescription() { return null; }
		public String getHelpContextId() { return null; }
		public Map<LinkCreateType, ImageDescriptor> getImageDescriptors() { return null; }
		public String getLinkDescription() { return null; }
		public Text getLinkDescriptionText() { return null; }
		public INewResourcePanel getNewResourcePanel() { return null; }
		/**
		 * Returns null even after a create panel call, because neither that call nor this one
		 * stores anything.
		 */
		public Composite getPanel(LinkCreateType type) { return null; }
		public String getPanelLabel(LinkCreateType type){ return null; }
		public Font getPanelLabelFont() { return null; }
		public Image getTargetImage(LinkCreateType panelType) { return null; }
		/**
		 * Returns null rather than an empty array, so a caller that loops over the target types
		 * must check for null first.
		 */
		public LinkCreateType[] getTargetTypes() { return null; }
		public IUploadPanel getUploadResourcePanel() { return null; }
		public void initialize() {}
		public void initializeDialogValues() {}
		public void initializePanelValues(LinkCreateType type) {}
		/**
		 * Stays false whatever setCompleted is given, because setCompleted below is a no-op. A
		 * subclass that tracks completion must override both.
		 */
		public boolean isComplete() { return false; }
		public boolean isLinkDescriptionDefined() { return false; }
		/**
		 * All four perform methods report false by default.
		 */
		public boolean performLinkToExistingResource() { return false; }
		public boolean performLinkToExternalResource() { return false; }
		public boolean performLinkToNewResource() { return false; }
		public boolean performLinkToUploadResource() { return false; }
		public void primConfigureShell(Shell newShell) {}
		public Control primCreateContents(Control parent) { return null; }
		public void setCompleted(LinkCreateType type, boolean isComplete) {}
		/**
		 * The default setters discard their arguments and the matching getters above return null,
		 * so defaults survive only in a subclass that stores them.
		 */
		public void setDefaultCreateType(LinkCreateType type) {}
		public void setDefaultExistingLinkTarget(URI linkURI) {}
		public void setDefaultExternalLinkTarget(String linkTarget) {}
		public void setDefaultFolder(IFolderTag defaultFolder) {}
		public void setDefaultLinkDescription(String linkDescription) {}
		public void setDefaultRepository(IRepository repository) {}
		public void setPanelText(String panelString) {}
		public void switchToPanel(LinkCreateType type) {}
	}
}

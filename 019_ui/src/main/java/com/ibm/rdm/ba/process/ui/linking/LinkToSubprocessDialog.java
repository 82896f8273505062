/*
 * Dialog that links a process element to a subprocess, either by picking an existing process or by
 * creating a new one, on top of the generic create-link dialog. The base class asks for target
 * types, labels and panels, and each panel's listener reports completeness back through
 * setCompleted and checkCompletion. When the user confirms, the base class calls the perform
 * method for the active type. That method records the chosen target in a FinalStateInfo, which
 * callers read afterwards with getFinalStateInfo.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class LinkToSubprocessDialog extends CreateLinkDialog {

	/**
	 * Null until a perform method succeeds, so callers must check it after the dialog closes.
	 */
	private FinalStateInfo finalStateInfo;
	private URI sourceURI;
	
	public LinkToSubprocessDialog(Shell parentShell, URI sourceURI, Repository defaultRepository, LinkCreateType defaultPanelType, URI defaultSelectedURI) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setDefaultCreateType(defaultPanelType);
		this.sourceURI = sourceURI;
		// Falls back to the repository list's default when the caller passes no repository.
		setDefaultRepository(defaultRepository != null ? defaultRepository : RepositoryList.getInstance().getDefaultRepository());
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.LinkToSubprocess_LinkTo);
	}

	@Override
	public String getButtonLabel(LinkCreateType type) {
		switch(type){
			case EXISTING :
				return Messages.LinkToSubprocess_ChooseExisting;
			case NEW :
				return Messages.LinkToSubprocess_CreateNew;
		}
		// Reached for any type besides EXISTING and NEW; getTargetTypes offers only those two.
		return null;
	}

	@Override
	public LinkCreateType[] getTargetTypes() {
		return new LinkCreateType[]{LinkCreateType.EXISTING, LinkCreateType.NEW};
	}
	
	@Override
	protected Composite createNewPanel(Composite parent){
		NewProcessPanel newPanel = new NewProcessPanel(parent, SWT.NONE, getDefaultLinkDescription(),
						(Repository)getDefaultRepository(), (FolderTag)getDefaultFolder());
        newPanel.init();
        // Each change in the new-process panel updates the NEW type's completion flag, then lets
        // the base class re-evaluate whether the dialog can finish.
        newPanel.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
	            setCompleted(LinkCreateType.NEW, event.isComplete());
	            checkCompletion();
            }});
        return newPanel;
	}
	
	@Override
	protected Composite createExistingPanel(Composite parent){
		ExistingProcessPanel existingPanel = new ExistingProcessPanel(parent, SWT.NONE);
		existingPanel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.EXISTING, event.isComplete());
				checkCompletion();
			}
		});
		return existingPanel;
	}

	@Override
	public String getPanelLabel(LinkCreateType type) {
		String label = null;
		switch(type){
			case EXISTING:
				label = Messages.LinkToSubprocess_Existing;
				break;
			case NEW:
				label = Messages.LinkToSubprocess_New;
				break;
		}
		return label;
	}

	@Override
	public void initializePanelValues(LinkCreateType type) {
		// Only the existing-process panel is seeded here, with the default repository and default
		// existing link URI; the new-process panel gets its defaults through its constructor
		// arguments.
		switch (type) {
			case EXISTING:
				ExistingProcessPanel existingPanel = getExistingProcessPanel();
				existingPanel.setRepository((Repository)getDefaultRepository());
				existingPanel.setDefaultSelectedURI(getDefaultExistingLinkURI());
				break;
		}
	}
	
	public FinalStateInfo getFinalStateInfo(){
		return finalStateInfo;
	}
	
	private NewProcessPanel getNewProcessPanel(){
		return (NewProcessPanel)getPanel(LinkCreateType.NEW);
	}

	private ExistingProcessPanel getExistingProcessPanel(){
		return (ExistingProcessPanel)getPanel(LinkCreateType.EXISTING);
	}

	
	/**
	 * Succeeds only when the panel reports a selected URI; the record combines the default and
	 * edited link descriptions, the source URI and the panel's repository.
	 */
	@Override
	public boolean performLinkToExistingResource() {
		ExistingProcessPanel panel = getExistingProcessPanel();
		if (panel.getSelectedURI() != null) {
			finalStateInfo = new FinalStateInfo(LinkCreateType.EXISTING, getDefaultLinkDescription(), getLinkDescriptionText().getText(), sourceURI, panel.getRepository(), 
					panel.getSelectedURI());
			return true;
		}
		return false;
	}

	@Override
	public boolean performLinkToNewResource() {
		NewProcessPanel panel = getNewProcessPanel();
		// Requires both that creation reports success and that a new URI exists; otherwise nothing
		// is recorded and false is returned.
		if (panel.createNewResource()){
			if (panel.getNewURI() == null)
				return false;
			finalStateInfo = new FinalStateInfo(LinkCreateType.NEW, getDefaultLinkDescription(), getLinkDescriptionText().getText(), sourceURI, panel.getRepository(), 
					panel.getNewURI());
			return true;
		}
		return false;
	}


	@Override
	public void switchToPanel(LinkCreateType type){
		super.switchToPanel(type);
		
		// After the base switch, a new-process panel is explicitly made visible.
		if (getPanel(type) instanceof NewProcessPanel)
			((NewProcessPanel)getPanel(type)).setVisible(true);
		
	}
	
	/**
	 * Immutable result of a successful link. It holds which path was taken, both descriptions, the
	 * source element URI, the repository, and the target URI stored as callableElementURI.
	 */
	public static class FinalStateInfo {

		public final LinkCreateType type;
		public final String defaultLinkDescription;
		public final String linkDescription;
		public final URI sourceURI;
		public final Repository repository;
		public final URI callableElementURI;
		
		private FinalStateInfo(LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, Repository repository, URI subprocessURI){
			this.type = type;
			this.defaultLinkDescription = defaultLinkDescription;
			this.linkDescription = linkDescription;
			this.sourceURI = sourceURI;
			this.repository = repository;
			this.callableElementURI = subprocessURI;
		}
		
	}
	
}

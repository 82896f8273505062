/*
 * Collects what is needed to link a source resource to an actor, either by picking an existing
 * actor or by creating a new one. Two panels feed the CreateLinkDialog base. Each panel reports
 * its completeness through a listener that calls setCompleted and then checkCompletion. When the
 * dialog initializes the EXISTING panel, it seeds that panel with the default repository and
 * default URI. When a perform method succeeds, the chosen type, the descriptions, the source URI,
 * the repository and the actor URI are frozen into a FinalStateInfo, which callers read through
 * getFinalStateInfo.
 */
package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.widget.NewResourcePanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CreateActorDialog extends CreateLinkDialog {

	/**
	 * Stays null until a perform method succeeds, so reading it after a failed or unfinished
	 * dialog gives null.
	 */
	private FinalStateInfo finalStateInfo;
	
    /**
     * Only copied into FinalStateInfo; nothing else in this class reads it.
     */
    private URI sourceURI;
    
    public CreateActorDialog(Shell parentShell, URI sourceURI, Repository defaultRepository, LinkCreateType defaultPanelType) {
        super(parentShell);
        // Adds SWT.RESIZE to the base dialog's style bits, so the user can resize the shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
		setDefaultCreateType(defaultPanelType);
        
        this.sourceURI = sourceURI;
		// A null argument falls back to the default from RepositoryList; this value later seeds
		// the existing-actor panel.
		this.defaultRepository = (defaultRepository != null) ? defaultRepository : RepositoryList.getInstance().getDefaultRepository();
    }
    
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.CreateActorDialog_0);
	}

	@Override
	protected String getButtonLabel(LinkCreateType type) {
		switch (type) {
		case EXISTING:
			return Messages.CreateActorDialog_1;
		case NEW:
			return Messages.CreateActorDialog_2;
		default:
			// Any type other than EXISTING or NEW gets no button label.
			return null;
		}
	}

	@Override
	protected LinkCreateType[] getTargetTypes() {
		return new LinkCreateType[] {LinkCreateType.EXISTING, LinkCreateType.NEW};
	}

	@Override
	protected Composite createNewPanel(Composite parent) {
		List<MimeType> mimeTypes = new ArrayList<MimeType>();
		// The list holds only the actor type, so the new-resource panel can only create actors.
		mimeTypes.add(MimeTypeRegistry.ACTOR);
        NewResourcePanel newPanel = new NewResourcePanelExtension(parent, SWT.NONE, mimeTypes);
		
		// Each change stores the panel's completeness under NEW and then has the base dialog
		// re-evaluate its overall state.
		newPanel.addPanelListener(new PanelChangeListener() {
			
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.NEW, event.isComplete());
				checkCompletion();
			}
			
		});
		return newPanel;

	}

	@Override
	protected Composite createExistingPanel(Composite parent) {
		ExistingActorPanel existingPanel = new ExistingActorPanel(parent, SWT.NONE);
		
		// Same pattern as the NEW panel, but the completeness is recorded under EXISTING.
		existingPanel.addPanelListener(new PanelChangeListener() {
			
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.EXISTING, event.isComplete());
				checkCompletion();
			}
			
		});
		return existingPanel;
	}

	@Override
	protected String getPanelLabel(LinkCreateType type) {
		String label = null;
		
		switch (type) {
		case EXISTING:
			label = Messages.CreateActorDialog_3;
			break;
		case NEW:
			label = Messages.CreateActorDialog_4;
			break;			
		}
		return label;
	}

	@Override
	protected void initializePanelValues(LinkCreateType type) {
		// Only EXISTING needs seeding; NEW and any other type get no setup here.
		switch (type) {
	    case EXISTING:
			ExistingActorPanel existingPanel = getExistingActorPanel();
	    	existingPanel.setRepository(this.defaultRepository);
	        existingPanel.setDefaultSelectedURI(this.defaultExistingLinkURI);
	        break;
		}
		
	}
	
	public FinalStateInfo getFinalStateInfo() {
		return finalStateInfo;
	}
		
    private NewResourcePanel getNewActorPanel() {
    	return (NewResourcePanel)getPanel(LinkCreateType.NEW);
    }
    
    private ExistingActorPanel getExistingActorPanel() {
    	// The cast holds because createExistingPanel builds an ExistingActorPanel for EXISTING.
    	return (ExistingActorPanel)getPanel(LinkCreateType.EXISTING);
    }

    @Override
    protected boolean performLinkToExistingResource() {
        ExistingActorPanel panel = getExistingActorPanel();
    	// With nothing selected it returns false and leaves finalStateInfo unchanged.
    	if (panel.getSelectedURI() != null) {
        	// The description is taken from the text field at this moment, alongside the base
        	// dialog's default description.
        	finalStateInfo = new FinalStateInfo(LinkCreateType.EXISTING, defaultLinkDescription, linkDescriptionText.getText(), sourceURI, panel.getRepository(), panel.getSelectedURI());
    		return true;
    	}
    	return false;
    }

    @Override
    protected boolean performLinkToNewResource() {
        NewResourcePanel panel = getNewActorPanel();
    	// createNewResource runs first, and getNewURI is checked only if it returns true; a
    	// creation that yields no URI still returns false.
    	if (panel.createNewResource() && panel.getNewURI() != null) {
        	finalStateInfo = new FinalStateInfo(LinkCreateType.NEW, defaultLinkDescription, linkDescriptionText.getText(), sourceURI, panel.getRepository(), panel.getNewURI());
    		return true;
    	}
    	return false;
    }
    
    /**
     * An immutable snapshot of the dialog's outcome; the private constructor means only the
     * enclosing dialog can build one.
     */
    public static class FinalStateInfo {
        
        public final LinkCreateType type;
        
        public final String defaultLinkDescription;
        
        public final String linkDescription;
        
        public final URI sourceURI;
        
        public final Repository repository;
        
        public final URI actorURI;
        
        private FinalStateInfo(LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, Repository repository, URI actorURI) {
            this.type = type;
            this.defaultLinkDescription = defaultLinkDescription;
            this.linkDescription = linkDescription;
            this.sourceURI = sourceURI;
            this.repository = repository;
            this.actorURI = actorURI;
        }
        
    }

}

/*
 * Wizard page wrapping a ComponentSelectionPart for choosing one or, when multi is set, several
 * components from a repository. Each selection event from the part copies its entries and
 * repository into the page, and isPageComplete is worked out only from whether any entries are
 * held. Background jobs of the part are stopped whenever the wizard shows another page, through a
 * page-changed listener that createBody registers on the container and dispose removes. For a
 * ChainedWizard that container is the wrapped one, and dispose also stops the jobs.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.ui.ComponentSelector;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.wizards.AdvanceableWizard;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.StatusCollectorAdapter;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.repository.rcp.ui.wizards.ChainedWizard;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page that allows selections of items from a remote repository.
 */
public class ComponentSelectionPage extends BaseWizardPage {


    /**
     * Replaced by the part's repository on each selection change, so getRepository may differ from
     * the constructor's repository.
     */
    private ITeamRepository repo;
    private ComponentSelectionPart selectionPart;
    private final boolean multiSelect;
    
    /**
     * Starts empty, so before any choice getSelection returns null and getMultiSelection an empty
     * array.
     */
    private ComponentSelector.Entry[] selectedItems = new ComponentSelector.Entry[0];
    /**
     * Runs on every page change and stops the part's jobs whenever this page is no longer current.
     */
    IPageChangedListener pageChangedListener = new IPageChangedListener() {
    	
    	public void pageChanged(PageChangedEvent event) {
    		if (!isCurrentPage()) {
    			stopAllJobs();
    		}
    	}
    	
    };

    /**Create an instance of this selection page. 
     * @param repo The repository to operate on.
     */
    public ComponentSelectionPage(ITeamRepository repo) {
        this(repo, false);
    }
    
    /**Create an instance of this selection page. 
     * @param repo The repository to operate on.
     * @param multi Should multi selections be allowed.
     */
    public ComponentSelectionPage(ITeamRepository repo, boolean multi) {
       super(ComponentSelectionPage.class.getName(), Messages.SelectComponentPage_pageTitle, null);
       
       this.repo = repo;
       this.multiSelect = multi;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage#createBody(org.eclipse.swt.widgets.Composite)
     */
    protected void createBody(final Composite parent) {
        WidgetFactoryContext context = WidgetFactoryContext.forWizardPage(this);
        IOperationRunner runner = context.getBackgroundOperationRunner();
        // Problems the part reports appear as the page's error message. Nothing here clears that
        // message on a later success.
        IStatusCollector statusCollector = new StatusCollectorAdapter() {
			public void reportProblem(IStatus toReport) {
					setErrorMessage(toReport.getMessage());
			}
        };
        selectionPart = new ComponentSelectionPart(repo, parent, multiSelect, runner, statusCollector);
        selectionPart.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				selectedItems = selectionPart.getItems();
				repo = selectionPart.getRepository();
				// isPageComplete is overridden to read selectedItems directly; this call also
				// triggers the container's button refresh.
				setPageComplete(selectedItems.length > 0);
			}
		});
        MouseListener listener = new MouseListener() {

			public void mouseUp(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {}
			public void mouseDoubleClick(MouseEvent e) {
				// on double click advance wizard
				AdvanceableWizard.advance(getWizard());
			}
        };
        selectionPart.addMouseSelectionListener(listener);
        IWizardContainer wc = getContainer();
        // For a ChainedWizard the wrapped container is used instead of getContainer(). dispose
        // repeats the same lookup, so removal targets the container the listener was added to.
        if (getWizard() instanceof ChainedWizard) {
        	ChainedWizard cw = (ChainedWizard)getWizard();
        	wc = cw.getWrappedContainer();
        }
        if (wc instanceof IPageChangeProvider) {
        	IPageChangeProvider pageChangeProvider = (IPageChangeProvider)wc;
        	pageChangeProvider.addPageChangedListener(pageChangedListener);
        }
        GridLayoutFactory.fillDefaults().applyTo(parent);
    }
    
    /**
     * Returns only the first entry even when several are selected.
     */
    public IComponent getSelection() {
    	if(selectedItems.length > 0) {
    		return selectedItems[0].getComponent();
    	}
    	return null;
    }
    
    public IComponent[] getMultiSelection() {
    	IComponent[] result = new IComponent[selectedItems.length];
    	for(int i = 0; i < selectedItems.length; i++) {
    		result[i] = selectedItems[i].getComponent();
    	}
    	return result;
    }
    
    public ITeamRepository getRepository() {
    	return repo;
    }
    
    /**
     * Ignores the stored completeness flag. For example, two selected entries give true and none
     * give false.
     */
    public boolean isPageComplete() {
    	if(selectedItems.length > 0) {
    		return true;
    	}
    	return false;
    }
    
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && selectionPart != null)
			selectionPart.grabFocus();
	}
	
	public void dispose() {
		IWizardContainer wc = getContainer();
        if (getWizard() instanceof ChainedWizard) {
        	ChainedWizard cw = (ChainedWizard)getWizard();
        	wc = cw.getWrappedContainer();
        }
        if (wc instanceof IPageChangeProvider) {
        	IPageChangeProvider pageChangeProvider = (IPageChangeProvider)wc;
        	pageChangeProvider.removePageChangedListener(pageChangedListener);
        }
		// The listener is removed first, then any running jobs are stopped before the page's own
		// disposal.
		stopAllJobs();
		super.dispose();
	}

	public void stopAllJobs() {
		// The part exists only after createBody, so calls made earlier do nothing.
		if (selectionPart != null) {
			selectionPart.stopAllJobs();
		}
	}
    
}

/*
 * Hosts one section supplied by a contributed provider. The provider's children are loaded in a
 * background Job, then the edit part refreshes on the UI thread. While loading, it shows a LOADING
 * label; when the provider or its postProcess returns nothing, it shows a NO_RESULTS label. The
 * part listens to the provider's display state. A change re-runs postProcess on the cached
 * children without reloading them.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.userdashboard.IUserDashboardSectionProvider;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class ContributedSectionEditPart extends AbstractGraphicalEditPart
		implements UserDashboardSettings.DisplayStateListener {

	/**
	 * Sentinel model objects; equals on a plain Object compares identity, so only these exact
	 * instances match in createChild.
	 */
	public static final Object NO_RESULTS = new Object();
	
	public static final Object LOADING = new Object();
	
	private IUserDashboardSectionProvider sectionProvider;
	
	private Repository repository;
	
	/**
	 * Created on the first reload and reused for every later one.
	 */
	Job job;
	
	/**
	 * Raw provider result; null means loading. It is written by the job thread and read on the UI
	 * thread.
	 */
	List children;
	
	private Object displayState;

	public ContributedSectionEditPart(IUserDashboardSectionProvider sectionProvider, Repository repo) {
		this.sectionProvider = sectionProvider;
		repository = repo;
		displayState = sectionProvider.getDisplayState();
		sectionProvider.addDisplayStateListener(this);
	}

	/**
	 * Revalidates the parent figure so the column relayouts after the number of children changes.
	 */
	protected void superRefreshChildren() {
		super.refreshChildren();
		getFigure().getParent().revalidate();
	}
	
	public void refreshChildren() {
		refreshChildren(true);
	}
	
	/**
	 * With reload true, the cached children are cleared and the job is rescheduled. With false,
	 * only the UI refresh runs, reusing the cached children. In both cases one refresh is queued
	 * on the UI thread.
	 */
	public void refreshChildren(boolean reload) {
		if(reload){
		  if (job != null) {
			  	  // An existing job is cancelled and then scheduled again below, rather than
			  	  // replaced by a new one.
			  	  job.cancel();
		  }
		  else {
			  job = new Job(getClass().getName()) {
				  protected IStatus run(IProgressMonitor monitor) {
					  // Runs off the UI thread; the edit part refresh is posted back to the
					  // display thread with asyncExec.
					  children = sectionProvider.provideChildren(repository);
					  Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							superRefreshChildren();
						}
					  });
					  return new Status(IStatus.OK,RDMUIExplorerPlugin.getPluginId(),null);
				  }
			  };
		  }
		  // Clearing the children makes the asynchronous refresh below show the LOADING label
		  // until the job finishes.
		  children = null;
		  job.schedule();
		}
		Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
					superRefreshChildren();
	   		 }
	     });
	}
	
	
	protected List noResultsChildren() {
		List list = new ArrayList();
		list.add(NO_RESULTS);
		return list;
	}
	
	protected List loadingChildren(){
		List list = new ArrayList();
		list.add(LOADING);
		return list;
	}
	
	protected List getModelChildren() {
		if (children == null) {
			return loadingChildren();
		}
		else if (children.size() == 0) {
			return noResultsChildren();
		}
		else {
			// A non-empty raw result that postProcess reduces to an empty list is still shown as
			// no results.
			List postProcessed = sectionProvider.postProcess(children, repository);
			return postProcessed.size() == 0 ? noResultsChildren() : postProcessed;	
		}
	}
	
	protected EditPart createChild(Object model) {
		if (NO_RESULTS.equals(model)) {
			return createStatusEditPart(ExplorerMessages.FeedBasedEditPart_0);
		}
		
		if(LOADING.equals(model)){
			return createStatusEditPart(ExplorerMessages.FeedBasedEditPart_1);
		}
		
		// Every other model is turned into an edit part by the provider.
		return sectionProvider.provideChild(model, this);
	}
	
	protected EditPart createStatusEditPart(final String status){
		return new AbstractGraphicalEditPart() {

			protected IFigure createFigure() {
				return new Label (status);
			}

			protected void createEditPolicies() {
			}
			
		};
	}
	
	protected IFigure createFigure() {
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure,
				getViewer().getResourceManager());
		return sectionProvider.createSectionFigure(this, boldFont);
	}

	/**
	 * Children go into the inner contents of the section figure, so createSectionFigure must
	 * return a SectionFigure.
	 */
	public IFigure getContentPane() {
		return ((SectionFigure)getFigure()).getSectionContents();
	}
	
	public void removeNotify() {
		sectionProvider.removeDisplayStateListener(this);
		super.removeNotify();
	}

	protected void createEditPolicies() {
		// not required
	}

	public void displayStateChanged(Object newValue) {
		// Compares by reference, then re-filters the cached children without starting the job.
		if (newValue != displayState) {
			displayState = newValue;
			refreshChildren(false);
		}
	}
}

/*
 * Builds a vertical list of link figures for one link type of a resource. It shows a loading label
 * first. On the first attach, a background job fetches the links, and then, on the UI thread, it
 * swaps the label for one figure per link and asks for compact renderings of all targets in a
 * single batch. Figures are grouped by the repository that serves their target, so a reconnect
 * re-requests renderings only for that repository's figures. Repository listeners are added when
 * figures are created, dropped on removeNotify or control disposal, and added again on later
 * attaches.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.integration.calm.ICalmRepositoryListener;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class CalmDashboardColumnFigure extends Figure {
	
	private OSLCLinkType linkType;
	
	/**
	 * Keyed by the repository found for each link's first target URL. The key may be null when no
	 * repository matches, which is why every loop over the keys skips null.
	 */
	private Map<CalmRepository, List<CalmLinkFigure>> repoToLinkFigures;
	
	private ResourceManager resourceManager;
	
	private IFigure loadingFigure;
	
	/**
	 * Set on the first addNotify, so links are fetched at most once per instance.
	 */
	private boolean linksJobScheduled;
	
	private URL resourceUrl;
	
	private Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks;
	
	private Control control;
	
	/**
	 * If the control is already gone, the listener unregisters itself from every known repository
	 * and does nothing else. On a reconnect, it puts that repository's figures back into the
	 * loading state and requests their renderings in one call.
	 */
	private ICalmRepositoryListener calmRepositoryListener = new ICalmRepositoryListener() {
		
		public void connectionChanged(CalmRepository repository,
				boolean connected) {

			// Remove all listeners if this column is disposed.
			if (control == null || control.isDisposed()) {
				for (CalmRepository repo : repoToLinkFigures.keySet()) {
					if (repo != null) {
						repo.removeCalmRepositoryListener(this);
					}
				}
				return;
			}
			
			if (connected) {
				List<URI> uris = new LinkedList<URI>();
				List<CalmLinkFigure> figures = repoToLinkFigures.get(repository);
				if (figures != null) {
					for (CalmLinkFigure figure : figures) {
						figure.setLoadingRender();
						uris.add(figure.getTargetURI());
					}
				}
				if (!uris.isEmpty()) {
					CompactRenderingService.getInstance().fetchCompactRendering(linkType, uris.toArray(new URI[uris.size()]));
				}
			}
		}
	};
	
	/**
	 * Ties listener cleanup to the hosting control's lifetime as well as to removeNotify.
	 */
	private DisposeListener disposeListener = new DisposeListener() {
		public void widgetDisposed(DisposeEvent e) {
			removeListeners();
		}
	};
	
	public CalmDashboardColumnFigure(OSLCLinkType linkType, URL resourceUrl, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks, Control control, ResourceManager resourceManager) {
		
		this.linkType = linkType;
		this.resourceUrl = resourceUrl;
		this.filteredLinks = filteredLinks;
		this.control = control;
		this.resourceManager = resourceManager;
		setLayoutManager(new ToolbarLayout());
		
		control.addDisposeListener(disposeListener);
		
		repoToLinkFigures = new HashMap<CalmRepository, List<CalmLinkFigure>>();

		// add the loading figure.
		loadingFigure = new Label(CalmMessages.CalmOutgoingLinkCompositeFigure_LoadingLinks);
		loadingFigure.setForegroundColor(ColorConstants.lightGray);
		
		// As the first child, the loading label has no predecessor, so it gets no divider. The job
		// removes it before any link figure is added.
		add(loadingFigure);
	}
	
	/**
	 * Gives the child just before the insertion point a one-pixel bottom separator, which produces
	 * dividers between items. For example, adding with index -1 to a figure with 2 children yields
	 * actualIndex 2, so child 1 gets the border. An existing border is kept by compounding it with
	 * the separator on the outside.
	 */
	@Override
	public void add(IFigure figure, Object constraint, int index) {
		
		int actualIndex = index;
		if (index == -1) {
			// simulate the superclass.
			actualIndex = getChildren().size();
		}
		
		// add a divider border to the bottom of the preceding figure.
		if (actualIndex >= 1) {
			// add the border to the previous child
			IFigure previousChild = (IFigure)getChildren().get(actualIndex - 1);
			Border existingBorder = previousChild.getBorder();
			Border newBorder = new OneLineBorder(
				getResourceManager().createColor(GroupFigure.CONTENT_SEPARATOR_COLOR),
				1,
				PositionConstants.BOTTOM);
			
			if (existingBorder == null) {
				previousChild.setBorder(newBorder);
			} else {
				previousChild.setBorder(new CompoundBorder(newBorder, existingBorder));
			}
		}
		
		// The original index, including -1, is passed on; actualIndex is used only to locate the
		// preceding child.
		super.add(figure, constraint, index);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Links are loaded on the first attach only; later attaches register again the listeners
		// that removeNotify dropped.
		if (linksJobScheduled) {
			for (CalmRepository repo : repoToLinkFigures.keySet()) {
				if (repo != null) {
					repo.addCalmRepositoryListener(calmRepositoryListener);
				}
			}
		} else {
			linksJobScheduled = true;
			new LoadingLinksJob().schedule();
		}
	}
	
	@Override
	public void removeNotify() {
		// Listeners are dropped on every detach; addNotify adds them again if the figure is
		// reattached.
		removeListeners();
		super.removeNotify();
	}
	
	protected void removeListeners() {
		for (CalmRepository repo : repoToLinkFigures.keySet()) {
			if (repo != null) {
				repo.removeCalmRepositoryListener(calmRepositoryListener);
			}
		}
	}
	
	private class LoadingLinksJob extends Job {
		
		private List<ClientLink> links;
		
		public LoadingLinksJob() {
			super(CalmMessages.CalmOutgoingLinkCompositeFigure_LoadingLinks);
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			
			// Runs off the UI thread; the figure tree is changed only inside the asyncExec below.
			links = CalmLinkUtil.getLinksForResourceURL(resourceUrl, linkType);
			
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					//remove 'Loading...' figure
					remove(loadingFigure);
					
				
					for (ClientLink link : links) {
						
						// Only the first target URL chooses the repository. A link with no
						// repository is still grouped under a null key, so it is rendered in the
						// batch below but gets no listener for reconnects.
						CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(URI.create(link.getTargetURLs().get(0)), linkType);
						if (repo != null) {
							repo.addCalmRepositoryListener(calmRepositoryListener);
						}
						
						CalmLinkFigure figure = new CalmLinkFigure(link, linkType, control, resourceManager, getFilter(filteredLinks, link));
						figure.setBorder(new MarginBorder(1));
						

						List<CalmLinkFigure> figures = repoToLinkFigures.get(repo);
						if (figures == null) {
							figures = new LinkedList<CalmLinkFigure>();
							repoToLinkFigures.put(repo, figures);
						}
						figures.add(figure);
						
						add(figure);
					}
					
					// Gathers every grouped target, including the null-key group, so one batch
					// call covers all links just added.
					List<URI> uris = new LinkedList<URI>();
					for (List<CalmLinkFigure> figures : repoToLinkFigures.values()) {
						for (CalmLinkFigure figure : figures) {
							figure.setLoadingRender();
							uris.add(figure.getTargetURI());
						}
					}
					if (!uris.isEmpty()) {
						CompactRenderingService.getInstance().fetchCompactRendering(linkType, uris.toArray(new URI[uris.size()]));
					}
					
					// Because run returns ASYNC_FINISH, the job only counts as finished once this
					// UI work completes.
					done(Status.OK_STATUS);
				}
			});
			
			return Job.ASYNC_FINISH;
		}
	 
		/**
		 * Returns the first filter, in the map's key order, whose links share any target URL with
		 * the given link. Returns null if the map is null or nothing matches.
		 */
		private CalmLinkUtil.CalmFilter getFilter(Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks, ClientLink link) {
			if (filteredLinks != null) {
				for (CalmLinkUtil.CalmFilter filter : filteredLinks.keySet()) {
					for (ClientLink currLink : filteredLinks.get(filter)) 
						for (Object url : link.getTargetURLs()) {
							if (currLink.getTargetURLs().contains(url)) {
								return filter;
							}
						}
				}
			}
			return null;
		}
	}
	
	/**
	 * Runs on the UI thread and acts only when a repository is found for the figure's target. When
	 * its last figure leaves, the repository's listener and map entry are removed.
	 */
	public void removeFigure(final CalmLinkFigure figure) {

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(figure.getTargetURI(), linkType);
				if (repo != null) {
					List<CalmLinkFigure> figures = repoToLinkFigures.get(repo);
					figures.remove(figure);
					if (figures.isEmpty()) {
						repo.removeCalmRepositoryListener(calmRepositoryListener);
						repoToLinkFigures.remove(repo);
					}
					remove(figure);
					
					// need to layout the parent after removing the figure
					getParent().getLayoutManager().layout(getParent());
				}
			}
		});
	}
	
	private ResourceManager getResourceManager() {
		return resourceManager;
	}
}

/*
 * Shows one row per outgoing link of the provider's link type in a sidebar group, starting with a
 * grey loading label. refresh cancels the previous job, puts the loading label back on the UI
 * thread and schedules a background job. That job reads the links from the links model, then on
 * the UI thread rebuilds the rows, subscribes to each target's repository and requests compact
 * renderings for every target in one batch. Model events add or remove single rows, and a
 * repository reconnect re-requests renderings. Listeners live from addNotify until removeNotify or
 * disposal of the section control.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.integration.calm.ICalmRepositoryListener;
import com.ibm.rdm.integration.calm.ui.AbstractCalmLinkSidebarSectionProvider;
import com.ibm.rdm.integration.calm.ui.CalmLinksModel;
import com.ibm.rdm.integration.calm.ui.ICalmLinksModelListener;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.ui.figures.GroupDescriptionFigure;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

public class CalmOutgoingLinkCompositeFigure extends GroupDescriptionFigure {
	
	/**
	 * The last scheduled refresh job, kept so the next refresh can cancel it.
	 */
	private RefreshLinksJob refreshLinksJob;

	private AbstractCalmLinkSidebarSectionProvider provider;

	private Label loadingFigure;

	public CalmOutgoingLinkCompositeFigure(AbstractCalmLinkSidebarSectionProvider provider){
		super(provider.getResourceManager());
		this.provider = provider;
		// disposeListener is already assigned here because field initializers run before the
		// constructor body.
		provider.getLinksSidebarComposite().getSection().getControl().addDisposeListener(disposeListener);		
		// The same label instance is re-added by refresh and removed by the job when the model
		// returns no links.
		loadingFigure = new Label(CalmMessages.CalmOutgoingLinkCompositeFigure_LoadingLinks);
		loadingFigure.setLabelAlignment(PositionConstants.LEFT);
		loadingFigure.setForegroundColor(ColorConstants.lightGray);
		loadingFigure.setBorder(new MarginBorder(5));
		add(loadingFigure);
	}	
	
	private ICalmLinksModelListener calmLinksModelListener = new ICalmLinksModelListener() {
		
		@Override
		public void linkAdded(OSLCLinkType linkType, final OutgoingLink link) {
			// Events for other link types are ignored, since each composite shows a single type.
			if (provider.getLinkType().equals(linkType)){
				// Figure changes are posted to the UI thread with asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						CalmOutgoingLinkFigure figure = createCalmOutgoingLinkFigure(link, provider.getLinkType());						
						if( figure != null ){ 
							add(figure);
							layout();
							provider.getLinksSidebarComposite().setLinksTitles();
							// The new row is a rendering-service listener, so this request lets it
							// replace its label with the preview.
							CompactRenderingService.getInstance().fetchCompactRendering(provider.getLinkType(), URI.create(link.target.getLink().getHref().toString()));
						}
					}
				});
			}
		}
		
		@Override
		public void linkRemoved(OSLCLinkType linkType, final OutgoingLink link) {
			if (provider.getLinkType().equals(linkType)){
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						// Rows are matched on both source and target href, and only the first
						// match is removed.
						for (Object child: getChildren()){
							if( !(child instanceof CalmOutgoingLinkFigure) ){
								continue;
							}
 							CalmOutgoingLinkFigure figure = (CalmOutgoingLinkFigure)child;
							OutgoingLink outlink = figure.getLink();
							if (outlink.source.getLink().getHref().equals(link.source.getLink().getHref()) &&
									outlink.target.getLink().getHref().equals(link.target.getLink().getHref())){
								remove(figure);
								layout();
								provider.getLinksSidebarComposite().setLinksTitles();
								break;
							}
						}						
					}
				});
			}
		}
	};
	
	private ICalmRepositoryListener calmRepositoryListener = new ICalmRepositoryListener() {
		@Override
		public void connectionChanged(CalmRepository repository, boolean connected) {
			// Once the sidebar is disposed, the listener unregisters itself from the repository
			// that fired.
			if (provider.getLinksSidebarComposite().isDisposed()) {
				repository.removeCalmRepositoryListener(this);
			} else if (connected) {
				// A connected event gathers the target URIs of the current links; a disconnected
				// event does nothing.
				List<URI> uris = new LinkedList<URI>();
				for (OutgoingLink link : getCalmLinksModel().getLinks(provider.getLinkType(), false)) {
					uris.add(URI.create(link.target.getLink().getHref().toString()));
				}
				// With no links there is nothing to re-fetch, so the listener detaches from this
				// repository.
				if (uris.isEmpty()) {
					repository.removeCalmRepositoryListener(this);
					return;
				}
				// Matching rows switch to the loading state before the batch request goes out.
				for (Object figure : getChildren()) {
					if (figure instanceof CalmOutgoingLinkFigure) {
						CalmOutgoingLinkFigure linkFigure = (CalmOutgoingLinkFigure) figure;
						URI uri = URI.create(linkFigure.getLink().target.getLink().getHref().toString());
						if (uris.contains(uri)) {
							linkFigure.setLoadingRendering();
						}
					}
				}
				CompactRenderingService.getInstance().fetchCompactRendering(provider.getLinkType(), uris.toArray(
						new URI[uris.size()]));
			}
		}
	};

	private DisposeListener disposeListener = new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			removeListeners();
		}
	};

	/**
	 * Builds a row that forwards target and source clicks to the sidebar's shared outgoing
	 * listeners.
	 */
	protected CalmOutgoingLinkFigure createCalmOutgoingLinkFigure(OutgoingLink outgoingLink, OSLCLinkType linkType) {
		CalmOutgoingLinkFigure linkFigure = new CalmOutgoingLinkFigure(outgoingLink, provider.getLinksSidebarComposite(),
				URI.create(provider.getResourceURL().toString()), getCalmLinksModel(), linkType, provider.getResourceManager());
		linkFigure.getTargetFigure().addActionListener(provider.getLinksSidebarComposite().getOutgoingTargetListener());
		linkFigure.getSourceFigure().addActionListener(provider.getLinksSidebarComposite().getOutgoingSourceListener());
		return linkFigure; 
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// The model listener is attached only while the figure is in a hierarchy.
		getCalmLinksModel().addCalmLinksModelListener(calmLinksModelListener);
	}
	
	@Override
	public void removeNotify() {
		removeListeners();
		super.removeNotify();
	}
	
	/**
	 * The repository listener is removed from every registered repository because the job may have
	 * added it to several.
	 */
	protected void removeListeners(){
		getCalmLinksModel().removeCalmLinksModelListener(calmLinksModelListener);
		for (CalmRepository repo : CalmRepositoryRegistry.getRepositories()) {
			repo.removeCalmRepositoryListener(calmRepositoryListener);
		}
	}	
	
	public void refresh() {
		if (refreshLinksJob != null) {
			refreshLinksJob.cancel();
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				removeAll();
				add(loadingFigure);
			}
		});
		refreshLinksJob = new RefreshLinksJob();
		refreshLinksJob.schedule();
	}

	/**
	 * Looks the model up as an adapter of the section on each call rather than caching it.
	 */
	public CalmLinksModel getCalmLinksModel() {
		return provider.getLinksSidebarComposite().getSection().findAdapter(CalmLinksModel.class);
	}
	
	
	/**
	 * run returns ASYNC_FINISH, and done is called from the UI runnable, so the job finishes only
	 * once the rows are rebuilt.
	 */
	private class RefreshLinksJob extends Job {
		private List<OutgoingLink> links;
		
		public RefreshLinksJob() {
			super(CalmMessages.CalmOutgoingLinkCompositeFigure_RefreshLinks);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			links = getCalmLinksModel().getLinks(provider.getLinkType(), true);
			// A null result only removes the loading label and leaves the group empty.
			if( links != null ){
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Removes the loading label and any old rows before the new ones are
						// added.
						removeAll();
						List<URI> uris = new LinkedList<URI>();
						for (final OutgoingLink outgoingLink : links) {									
							CalmOutgoingLinkFigure figure = createCalmOutgoingLinkFigure(outgoingLink, provider.getLinkType());
							if( figure != null ){
								add(figure);
								URI uri = URI.create(outgoingLink.target.getLink().getHref().toString());
								// Subscribing to the target's repository lets a later reconnect
								// trigger a re-fetch for these links.
								CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(uri,provider.getLinkType());							
								repo.addCalmRepositoryListener(calmRepositoryListener);
								uris.add(uri);
							}
						}
						// Titles are refreshed once, after all rows are in place.
						provider.getLinksSidebarComposite().setLinksTitles();
						CompactRenderingService service = CompactRenderingService.getInstance();
						// One batch request covers every target that received a row.
						service.fetchCompactRendering(provider.getLinkType(), uris.toArray(new URI[uris.size()]));
						done(Status.OK_STATUS);
					}
				});
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						remove(loadingFigure);
						done(Status.OK_STATUS);
					}
				});
			}
			return ASYNC_FINISH;
		}
	}
}

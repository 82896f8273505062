/*
 * Supplies a version-history view with the versions of one artifact URL, plus the tooltip, context
 * menu, click handling and drawing for each version entry. getRevisionObjects builds the list and
 * caches it. It first decides whether the resource still exists at head, then fetches every
 * revision with the baselines each belongs to. Each revision yields one snapshot entry per
 * baseline, and one plain entry when the resource exists at head. The cached list and project
 * travel to opened versions inside a memento. clearRevisions drops the cache, and existsInHead,
 * recomputed on every load, later decides whether the restore action is offered.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.actions.OpenSnapshotAction;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.history.HistoryInput;
import com.ibm.rdm.ui.history.VersionImageHelper;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class ArtifactVersionHistoryInput extends HistoryInput.Stub<ArtifactVersionInfo> {
	
	/**
	 * Carries the loaded version list and project from this input to a version opened from it;
	 * getAdapter answers only Project and returns null for every other class, including this
	 * memento's own class.
	 */
	public static class ArtifactVersionHistoryInputMemento implements IAdaptable {
		Project project;
		List<ArtifactVersionInfo> versionInfos;
		
		@SuppressWarnings("unchecked")
		public Object getAdapter(Class adapter) {
			if (Project.class == adapter) {
				return this.project;
			}
			return null;
		}
		
		/**
		 * Takes the input's list reference and project as they are, so a list not yet loaded stays
		 * null in the memento.
		 */
		static ArtifactVersionHistoryInputMemento create(ArtifactVersionHistoryInput input) {
			ArtifactVersionHistoryInputMemento token = new ArtifactVersionHistoryInputMemento();
			token.versionInfos = input.versionInfos;
			token.project = input.project;
			return token;
		}
	}
	
	private URL url;
	private List<ArtifactVersionInfo> versionInfos;
	private Project project;
	/**
	 * True when the URL has no query or a HEAD on the base URL returns 200; reset and recomputed
	 * at the start of every getRevisionObjects call, including when the list is already cached.
	 */
	private boolean existsInHead;
	
	public ArtifactVersionHistoryInput(URL url) {
		this(url, null);
	}
	
	/**
	 * The token is optional; a memento found through it supplies an already-built list so
	 * getRevisionObjects skips fetching, and the project is read separately through the Project
	 * adapter and may stay null.
	 */
	public ArtifactVersionHistoryInput(URL url, IAdaptable inputToken) {
		this.url = url;

		if (inputToken != null) {
			ArtifactVersionHistoryInputMemento memento = inputToken.getAdapter(ArtifactVersionHistoryInputMemento.class);
			if (memento != null) {
				this.versionInfos = memento.versionInfos;
			}
			project = inputToken.getAdapter(Project.class);
		}
	}

	public List<ArtifactVersionInfo> getRevisionObjects() {
		this.existsInHead = false;
		// For a URL like base?revision=3 the query is revision=3 and baseUrl is everything before
		// '?'; with no '?' the whole URL is the base.
		String query = url.getQuery();
		int queryIndex = url.toString().indexOf('?');
		String baseUrl = queryIndex < 0 ? url.toString() : url.toString().substring(0, queryIndex);
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(baseUrl).getJFSRepository();
		// A URL without a query is treated as the head resource itself, so no request is made to
		// confirm it exists.
		if (query == null)
			existsInHead = true;
		else {
			// Any IOException leaves existsInHead false, which hides the restore action and all
			// plain entries.
			try {
				RestResponse head = CachingRRCRestClient.INSTANCE.performHead(repository, baseUrl);
				existsInHead = 200 == head.getResponseCode();
	
			} catch (IOException e) {
			}
		}
		if (versionInfos == null) {
			// The revision is stripped first so that all revisions of the artifact are listed,
			// whichever revision the input URL names.
			List<Entry> versionEntries = RevisionUtil.getRevisions(ResourceUtil.getUriWithoutRevision(url.toString()));
			Map<String,List<RevisionUtil.Baseline>> baselinesMap;
			// With no revisions the baseline query is skipped and an empty map yields no snapshot
			// entries.
			if (versionEntries == null || versionEntries.isEmpty()) {
				baselinesMap = Collections.emptyMap();
			}
			else {
				baselinesMap = RevisionUtil.getBaselines(versionEntries, project);
			}
			
			versionInfos = new ArrayList<ArtifactVersionInfo>();
			
			if (versionEntries != null) {
				for (Iterator<Entry> iter = versionEntries.iterator(); iter.hasNext();) {
					Entry versionEntry = iter.next();
					
					// Baselines are keyed by revision URL string; a revision contained in two
					// baselines produces two snapshot entries here, besides any plain entry below.
					List<RevisionUtil.Baseline> baselines = baselinesMap.get(versionEntry.getUrl().toString());
					if (baselines != null) {
						for (RevisionUtil.Baseline baseline : baselines) {
							versionInfos.add(ArtifactVersionInfo.create(versionEntry, baseline));
						}
					}
					// The snapshot infos created above hold this same Entry object, so the
					// property and repository set here reach them as well as the plain entry.
					if (project != null) {
						// add the resource context id and repository of the project to the entry
						versionEntry.setProperty(ResourceProperties.RESOURCE_CONTEXT_ID,
								ProjectUtil.getInstance().getResourceContextId(project));
						versionEntry.setRepository(project.getRepository());
					}
					// Plain entries are added only when the resource exists at head, and only the
					// last revision in the iteration gets the extra content check below.
					boolean add = existsInHead;
					if (add && !iter.hasNext()) {
						try {

							RestResponse performHead = CachingRRCRestClient.INSTANCE.performHead(repository, versionEntry.getResourceUrl());
							String contentLength = performHead.getResponseHeaders().get("Content-Length");
							// A missing Content-Length or a length of exactly 42 triggers a full
							// GET, and the entry is kept only if that GET returns 200 with a body
							// that is not all whitespace.
							if (contentLength == null || 42 ==  Integer.parseInt(contentLength) ) {
								add = false;
								Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
								RestResponse performGet = CachingRRCRestClient.INSTANCE.performGet(repository, versionEntry.getResourceUrl(), requestHeaderAttributes);
								if (200 == performGet.getResponseCode()) {
									String readStream = StreamUtil.readStream(performGet.getStream());
									add = readStream.trim().length() != 0;
								}
							}
						} catch (IOException e) {
							// Any I/O failure during the check drops the last revision's plain
							// entry.
							add = false;
						}
					}
					if (add) {
						versionInfos.add(ArtifactVersionInfo.create(versionEntry));
					}
				}
			}
		}
		// Returns the cached list itself, so every caller shares one list instance until
		// clearRevisions is called.
		return versionInfos;
	}

	public void clearRevisions() {
		// Forces the next getRevisionObjects call to fetch revisions and baselines again.
		versionInfos = null;
	}

	public boolean areRevisionsLoaded() {
		if (versionInfos != null) 
			return true;
		return false;
	}

	public Date getLastModifiedDate(ArtifactVersionInfo entry) {
		return entry.getLastModifiedDate();
	}

	/**
	 * The first line shows the date in the default locale's medium date-time format and the last
	 * modifier's name; a second line appears only for snapshot entries and gives the baseline name
	 * and creation date.
	 */
	public IFigure createTooltipFigure(ArtifactVersionInfo entry, ResourceManager resourceManager) {
		TooltipFigure tooltip = new TooltipFigure(resourceManager);
		DateFormat modDateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		String lastModified = modDateFormatter.format(entry.getLastModifiedDate());
	
		ImageDescriptor imageDesc = null;
		tooltip.clearLines();
		tooltip.addLine(imageDesc, "", NLS.bind(Messages.VersionEntryGroupFigure_LastModifiedDateAndByWhom,
				lastModified, RepositoryUtil.getInstance().getLastModifiedByUserName(entry.getRevisionEntry())));
	
		RevisionUtil.Baseline baseline = entry.getSnapshot();
		if (baseline != null) {
			String baselineNameAndCreationDateString = BaselineUtil.getBaselineNameAndCreationDateString(baseline.name, baseline.created);
			tooltip.addLine(null, "", NLS.bind(Messages.VersionEntryGroupFigure_InSingleSnapshot, baselineNameAndCreationDateString));
		}
		
		return tooltip;
	}

	/**
	 * An exact string comparison: snapshot entries carry an extra '&' and baseline query, so they
	 * match only an input URL carrying that same suffix.
	 */
	public boolean matches(ArtifactVersionInfo entry) {
		return entry.getUrl().equals(url.toString());
	}

	private interface ShowMenuHelper {
		void fillMenuManager(MenuManager menuManager,Control control);
	}

	/**
	 * The view action is offered only for an unselected entry; restore depends on existsInHead
	 * from the latest load; snapshot entries add an open-snapshot action, preceded by a separator
	 * only when an item is already in the menu.
	 */
	public void doRightClick(MouseEvent me, final ArtifactVersionInfo entry, final boolean isSelected, final Control control,
			final IFigure entryFigure) {
		showMenu(me, new ShowMenuHelper() {
			
			public void fillMenuManager(MenuManager mm,final Control c) {
				RevisionUtil.Baseline snapshot = entry.getSnapshot();
				
				if (!isSelected) {
					mm.add(new ViewVersionAction(entry.getUrl(), snapshot == null ? NLS.bind(Messages.ViewVersionAction_View, 
								new SimpleDateFormat("MMMMM dd, yyyy hh:mm").format(entry.getLastModifiedDate())) : 
									NLS.bind(Messages.ViewVersionAction_ViewInSnapshot, new SimpleDateFormat("MMMMM dd, yyyy hh:mm").format(entry.getLastModifiedDate()), snapshot.name), ArtifactVersionHistoryInputMemento.create(ArtifactVersionHistoryInput.this))); 
				}
				if (existsInHead) {
					mm.add(new RestoreVersionAction(entry.getRevisionEntry(), control.getShell())); 
				}
				
				if (snapshot != null) {
					if (mm.getItems().length != 0)
						mm.add(new Separator());
					mm.add(new OpenSnapshotAction(snapshot.url, snapshot.name, snapshot.created));
				}
			}
		}, control, entryFigure);
	}

	/**
	 * The version opens from a job scheduled 100 ms later, and the job hands the work back to the
	 * display thread with asyncExec because the action opens UI; no label text is passed, unlike
	 * the menu variant.
	 */
	public void doLeftClick(MouseEvent me, final ArtifactVersionInfo entry, final boolean isSelected, Control control, IFigure entryFigure) {
		if (!isSelected) {
			// open the version asynchronously after a short delay
			final Job job = new Job(RDMUIMessages.Loading) {
				protected IStatus run(IProgressMonitor monitor) {
					Display.getDefault().asyncExec(new Runnable() {

						public void run() {
							ViewVersionAction action = new ViewVersionAction(entry.getUrl(), null, ArtifactVersionHistoryInputMemento.create(ArtifactVersionHistoryInput.this));
							action.run();
						}

					});
					return Status.OK_STATUS;
				}

			};
			job.schedule(100);
		}
	}

	/**
	 * The mouse location is relative to the entry figure: translateToAbsolute first maps it into
	 * the control's coordinates, then toDisplay maps it to screen coordinates for the menu, and
	 * swapping these steps would misplace the menu.
	 */
	private void showMenu(MouseEvent me, ShowMenuHelper helper, Control control, IFigure entryFigure) {
		MenuManager menuManager = new MenuManager();
		helper.fillMenuManager(menuManager,control);

		Menu menu = menuManager.createContextMenu(control);
		Point p = me.getLocation();
		entryFigure.translateToAbsolute(p);
		org.eclipse.swt.graphics.Point translated = control.toDisplay(p.x, p.y);
		menu.setLocation(translated.x, translated.y);
		menu.setVisible(true);
	}

	/**
	 * Only plain entries get the default background; snapshot entries instead receive the baseline
	 * overlay in decorateEntryFigure.
	 */
	public boolean shouldDrawBackgroundForFigure(ArtifactVersionInfo entry) {
		if (entry.getSnapshot() == null) {
			return true;
		}
		return false;
	}

	public void decorateEntryFigure(ArtifactVersionInfo entry, Graphics graphics, VersionImageHelper imageHelper, Rectangle entryFigureBounds) {
		if (entry.getSnapshot() != null) {
			Image baselineImage = imageHelper.createImage(Icons.HEADER_BASELINE_OVERLAY);
			Point topLeft = entryFigureBounds.getTopLeft();
			// The overlay is drawn 3 pixels right of and 4 pixels below the figure's top-left
			// corner.
			graphics.drawImage(baselineImage, topLeft.x + 3, topLeft.y + 4);
		}
	}
}

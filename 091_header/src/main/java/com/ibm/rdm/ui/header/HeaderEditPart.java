/*
 * Builds the header shown above an artifact editor: an icon, a title with a dropdown menu, a
 * description, summary and information figures, and a refresh/save button. Data comes from
 * getResource, which fetches a repository Entry for the subclass's getURL and caches it.
 * isRevision, getResourceURI and getEntry cache values derived from that Entry, and isRevision
 * decides the layout: revision headers get flat colours and a revision label, and they drop the
 * refresh button, summary, information figure and rename. addNotify registers dependency and
 * resource-change listeners, and removeNotify unregisters them; it also runs when the viewer
 * control is disposed. The refresh button's action switches between refresh and save as the
 * editor's dirty state changes. While the editor is active, a background thread compares ETags
 * from HEAD requests to flag concurrent revisions.
 */
package com.ibm.rdm.ui.header;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.dependency.DependencyPlugin;
import com.ibm.rdm.core.dependency.IDependencyListener;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.tag.util.FolderEvent;
import com.ibm.rdm.tag.util.TagEvent;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.CopyAsWebLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.actions.EmailEntry;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.figures.AbstractHeaderFigure;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.header.customizations.DefaultHeaderCustomization;
import com.ibm.rdm.ui.header.customizations.IHeaderActionContributor;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.figures.CustomDropdownActionConfigurator;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabItem;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.tag.figures.CommonHeaderGeneralFigure;
import com.ibm.rdm.ui.utils.ActionUtil;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Base edit part for headers
 * 
 * 
 * @param <T>
 *            the type of the model
 */
@SuppressWarnings("restriction")
public abstract class HeaderEditPart<T> extends AbstractGraphicalEditPart implements IDependencyListener {

	/**
	 * Left margin, in pixels, that createFigure puts before the description figure.
	 */
	protected static final int LEFT_PADDING = 7;
	/**
	 * 1512000 ms is 1512 s, or 25.2 minutes, between server checks; stopPolling's notify ends a
	 * wait early.
	 */
	protected static final long POLLING_DELAY = 1512000L; // background concurrency check interval in milliseconds

	/**
	 * Path marker used by getArtifactIdForDisplay; only the text after its last occurrence is
	 * shown.
	 */
	private final static String RESOURCE_ID_PREFIX = "/resources/rrc"; //$NON-NLS-1$

	/**
	 * Used when the constructor receives a null customization. It is an instance field, not
	 * static, because its overrides read titleFigure and getResource of the enclosing edit part;
	 * everything else comes from DefaultHeaderCustomization.
	 */
	private final IHeaderCustomization DEFAULT_HEADER_CUSTOMIZATION = new DefaultHeaderCustomization() {
		// A null revisionText, which getRevisionText returns when no matching revision entry is
		// found, adds nothing. The label takes its colour from titleFigure, so createFigure calls
		// this only after titleFigure has been assigned.
		public void createRevisionLabel(HeaderFigure figure, Color foregroundColor, ResourceManager resourceManager,
				String revisionText) {
			if (revisionText != null) {
				Label revisionFigure = new Label(revisionText);
				revisionFigure.setFont(JFaceResources.getDefaultFont());
				revisionFigure.setForegroundColor(titleFigure.getForegroundColor());
				revisionFigure.setLabelAlignment(PositionConstants.LEFT);
				revisionFigure.setBorder(new MarginBorder(0, 100, 0, 0));
				figure.addTopCenter(revisionFigure);
			}
		}

		// The revision overlay takes precedence over the read-only overlay, so at most one is
		// applied; with no resource the image comes back unchanged. The overlaid image is created
		// through the viewer's resource manager.
		public Image decorateMainImage(Image retImage, ResourceManager resourceManager) {
			if (getResource() != null) {
				URI uri = getResourceURI();
				if (ResourceUtil.isRevision(uri.toString())) {
					DecorationOverlayIcon headerDesc = new DecorationOverlayIcon(retImage, Icons.HEADER_REVISION_OVERLAY,
							IDecoration.TOP_RIGHT);
					retImage = resourceManager.createImage(headerDesc);
				} else if (EditorUtil.calculateIsReadOnly(uri)) {
					DecorationOverlayIcon headerDesc = new DecorationOverlayIcon(retImage,
							Icons.HEADER_READ_ONLY_OVERLAY, IDecoration.TOP_RIGHT);
					retImage = resourceManager.createImage(headerDesc);
				}
			}
			return retImage;
		}
	};

	/**
	 * Action behind the header button, registered as a property listener on the editor. The two
	 * flags select one of four icon/tooltip pairs: clean shows refresh, dirty shows save, and red
	 * switches to the variant marking a concurrent revision on the server.
	 */
	protected class RefreshOrSaveAction extends Action implements IPropertyListener {
		boolean refresh = true; // when clean, show refresh
		boolean red = false; // when true use alternate icon for dirty
		
		public RefreshOrSaveAction() {
			super(HeaderUIMessages.HeaderEditPart_Refresh, Icons.REFRESH);
			setToolTipText(HeaderUIMessages.HeaderEditPart_Refresh);
		}

		/**
		 * Example: dirty (refresh false) with a detected concurrent revision (red true) gives
		 * SAVE_RED. REFRESH_RED is reachable because signalRed can set red while the editor is
		 * clean.
		 */
		private ImageDescriptor computeImageDescriptor() {
			if (this.red) {
				return this.refresh ? Icons.REFRESH_RED : Icons.SAVE_RED;
			}
			return refresh ? Icons.REFRESH : Icons.SAVE;
		}
		
		private String computeTooltip() {
			if (this.red) {
				return this.refresh ? HeaderUIMessages.HeaderEditPart_Refresh_Revised :
					HeaderUIMessages.HeaderEditPart_Save_Revised;
			}
			return this.refresh ? HeaderUIMessages.HeaderEditPart_Refresh : HeaderUIMessages.HeaderEditPart_Save;
		}
		
		/**
		 * Runs as a Job because checkForConcurrentRevision issues a network HEAD request. The
		 * flags are set on the job thread, and the icon and tooltip are applied on the display
		 * thread through asyncExec. A clean editor always clears red.
		 */
		private void updateVisuals(final boolean dirty) {
			Job job = new Job("Update Visuals") { //$NON-NLS-1$ 
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					refresh = !dirty;
					if (dirty) {
						red = checkForConcurrentRevision();
					} else {
						red = false;	
					}
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							setImageDescriptor(computeImageDescriptor());
							setToolTipText(computeTooltip());
					    }});
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}

		/**
		 * Refresh closes and reopens the editor from the server; save saves the editor through its
		 * page.
		 */
		public void run() {
			if (refresh) {
				refreshEditorContent();
			} else {
				saveEditorContent();
			}
		}
		
		/**
		 * Called from the polling thread, so the flag and visuals change on the display thread.
		 * Red stays set until a later clean transition in updateVisuals clears it.
		 */
		public synchronized void signalRed() {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					red = true;
					setImageDescriptor(computeImageDescriptor());
					setToolTipText(computeTooltip());
			    }});
		}

		/**
		 * Only PROP_DIRTY events coming from editor parts are handled; other properties and
		 * sources are ignored.
		 */
		public void propertyChanged(Object source, int propId) {
			if (propId == IEditorPart.PROP_DIRTY) {
				if (source instanceof IEditorPart) {
					boolean dirty = ((IEditorPart)source).isDirty();
					if (!dirty) {
						// After a save, the next getResource call fetches again, so the title and
						// the ETag used by checkForConcurrentRevision reflect the saved state. The
						// uri, entry and revision caches are not reset here.
						resource = null; // update title if necessary
					}
					updateVisuals(dirty);
				}
			}
		}	
	}
	
	/**
	 * Static customization shared by every revision header and chosen in newHeaderFigure. All four
	 * gradient colours are the same history-editor background, so the gradient renders flat.
	 */
	protected static final AbstractHeaderFigure.HeaderFigureCustomization REVISION_HEADER_FIGURE_CUSTOMIZATION = new AbstractHeaderFigure.DefaultHeaderFigureCustomization() {
		private ColorDescriptor LIGHTSTROKE = ColorDescriptor.createFrom(new RGB(163, 164, 159));
		public ColorDescriptor getBottomGradientBackground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.historyEditorSelectedBackground);
		}
		public ColorDescriptor getBottomGradientForeground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.historyEditorSelectedBackground);
		}
		public ColorDescriptor getTopGradientBackground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.historyEditorSelectedBackground);
		}
		public ColorDescriptor getTopGradientForeground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.historyEditorSelectedBackground);
		}

		/**
		 * Get the background color of the 1 pixel border between the revision header and its editor in
		 * an <em>active</em> editor.
		 */
		public ColorDescriptor getBottomLineColor2() {
			return LIGHTSTROKE;
		}
	};
	/**
	 * The summary and information figures are added only when their flag is set and the header is
	 * not a revision.
	 */
	protected boolean showInformationFigure = true;
	protected boolean showSummaryFigure = true;
	protected boolean showPromotedAttributes = true;

	protected MenuManager menuManager;
	/**
	 * Boxed so that null means "not yet computed"; isRevision fills it once and never recomputes
	 * it.
	 */
	protected Boolean revision = null;
	/**
	 * Matching revision entry cached by getEntry(URI) after its first successful lookup.
	 */
	protected Entry entry = null;
	/**
	 * Filled lazily by getResourceURI from the resource URL.
	 */
	protected URI uri = null;
	/**
	 * Copied Entry cached by getResource; RefreshOrSaveAction resets it to null when the editor
	 * becomes clean.
	 */
	protected Entry resource;
	/**
	 * Assigned in createFigure before the revision label is created, because
	 * DEFAULT_HEADER_CUSTOMIZATION reads its colour.
	 */
	protected Label titleFigure;
	/**
	 * Stays null unless createFigure adds the information figure, so the change listener checks it
	 * first.
	 */
	protected CommonHeaderGeneralFigure informationFigure;

	/**
	 * Extension-point factories, loaded once on the first getAdditionalActions call and reused for
	 * every later menu build.
	 */
	private List<ActionFactory> contributedActionFactories;

	protected IHeaderCustomization headerCustomization;
	
	/**
	 * A rename whose URL string equals getURL updates the title on the display thread, because
	 * events may arrive off it. Tag and folder events go to the information figure when one
	 * exists. With no URL the listener does nothing.
	 */
	protected ResourceChangeListener resourceChanges = new ResourceChangeListener.ResourceChangeListenerAdapter() {
		@Override
		public void repositoryChanged(ResourceEvent event) {
			URL temp = getURL();
			if (temp == null) {
				return;
			}
			String url = temp.toString();
			if (event instanceof RenameEvent && event.url.toString().equals(url)) {
				RenameEvent rename = (RenameEvent) event;
				final String newName = rename.getName();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						((HeaderFigure) getFigure()).setText(newName);
					}
				});
			} 
			else {
				if (informationFigure != null) {
					if (event instanceof TagEvent)
						informationFigure.updateTags((TagEvent) event);
					else if (event instanceof FolderEvent){
						informationFigure.updateFolders((FolderEvent) event);
					}
				}
			}
		}
	};

	/**
	 * Created on first use by getHeaderValidator and then reused.
	 */
	private ICellEditorValidator validator = null;
	
	/**
	 * Volatile because the polling thread reads it outside the lock while UI-thread code writes
	 * it.
	 */
	private volatile boolean polling = false;
	
	/**
	 * Monitor the polling thread waits on; stopPolling notifies it to wake the thread early.
	 */
	private Object poller = new Object();

	/**
	 * Get the URL of the artifact, because multiple objects have different way to artifacts
	 * (namespace, resource, annotation, ...) we force a method to return the proper URL.
	 */
	public abstract URL getURL();

	protected abstract ImageDescriptor getHeaderImageDescriptor();

	protected abstract String getTitleText();

	protected abstract AbstractGraphicalEditPart getDescriptionEditPart();

	protected abstract void createMenuContribution();

	protected abstract boolean canRenameArtifact();

	protected abstract void performDirectEdit(Request request);

	public HeaderEditPart(boolean showInformationFigure) {
		this(showInformationFigure, null);
	}

	/**
	 * A null customization falls back to DEFAULT_HEADER_CUSTOMIZATION, so headerCustomization is
	 * never null after construction.
	 */
	public HeaderEditPart(boolean showInformationFigure, IHeaderCustomization headerCustomization) {
		super();
		this.showInformationFigure = showInformationFigure;
		this.headerCustomization = headerCustomization == null ? DEFAULT_HEADER_CUSTOMIZATION : headerCustomization;		
	}

	@Override
	public void addNotify() {
		super.addNotify();
		DependencyPlugin.getService().addDependencyListener(this);
		
		ResourceChangeNotifier.getInstance().addListener(resourceChanges);
		getViewer().getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				removeNotify();
			}
		});
	}

	/**
	 * Blank or whitespace-only text gets the empty-title message, and names rejected by
	 * ResourceUtil get the invalid-title message. Non-String values, and any text that passes both
	 * checks, return null, which means valid.
	 */
	protected ICellEditorValidator getHeaderValidator() {
		if (validator == null) {
			validator = new ICellEditorValidator() {
				public String isValid(Object value) {
					if (value instanceof String) {
						String text = (String) value;
						if (text == null || text.trim().length() == 0)
							return HeaderUIMessages.RenameArtifactCommand_Empty_Title;
						if (!ResourceUtil.isValidResourceName(text))
							return HeaderUIMessages.RenameArtifactCommand_InvalidTitle;
					}
					return null;
				}
			};
		}
		return validator;
	}

	/**
	 * Hook to remove the dependency listener when the editor is disposed.
	 */
	protected void removeDependencyListener() {
		DependencyPlugin.getService().removeDependencyListener(this);
	}

	@Override
	public void removeNotify() {
		if (getParent() != null)
			super.removeNotify();
		ResourceChangeNotifier.getInstance().removeListener(resourceChanges);
		removeDependencyListener();
	}

	/**
	 * Reacts only by unregistering itself once the part is no longer active; affected URIs are not
	 * inspected.
	 */
	public void notifyAffected(URI[] affectedURIs) {
		if (!isActive()) {
			DependencyPlugin.getService().removeDependencyListener(this);
		}
	}

	/**
	 * Fetches with TOLERATE_STALENESS, so a cached server entry may be used. The fetched entry is
	 * copied before the URL property is set, so the override applies to this part's copy. The
	 * lookup needs a non-null getURL and a repository that can be found for it.
	 */
	protected Entry getResource() {
		if (resource == null) {
			resource = headerCustomization.getFetchPropertiesHelper().fetch(
					RepositoryList.getInstance().findRepositoryForResource(getURL()).getJFSRepository(),
					getURL().toString(), FetchProperties.CachingPolicy.TOLERATE_STALENESS);
			resource = resource.copy();
			resource.setProperty(ResourceProperties.URL, java.net.URI.create(getURL().toString()), true);
		}
		return resource;
	}

	@Override
	protected IFigure createFigure() {
		HeaderFigure headerFigure = newHeaderFigure();
		headerFigure.setIcon(decorateIcon(getIconImage()));
 		if (!isRevision()) {
 			addRefreshFigure(headerFigure);
 		}
		AbstractGraphicalEditPart editPart = getDescriptionEditPart();
		if (editPart != null) {
			IFigure descriptionImage = editPart.getFigure();
			if (descriptionImage != null) {
				if (isRevision()) {
					// Removes direct editing from the description edit part so a revision's
					// description cannot be edited in place.
					getDescriptionEditPart().removeEditPolicy(EditPolicy.DIRECT_EDIT_ROLE);
				}
				descriptionImage.setBorder(new MarginBorder(0, LEFT_PADDING, 0, 0));
				headerFigure.addBottomCenter(descriptionImage);
			}
		}
		
		if (showSummaryFigure && !isRevision()) {
			headerFigure.addTopRight(getSummaryFigure());
		}
		if (showInformationFigure && !isRevision()) {
			informationFigure = getInformationFigure();
			headerFigure.addTopRight(informationFigure);
		}
		createMenuContribution();
		
		titleFigure = headerFigure.getTitleFigure();
		// Builds the title dropdown; it shows the artifact id from getArtifactIdForDisplay and
		// opens the menu from getMenuManager.
		IFigure titleDropdown = CustomDropdownActionConfigurator.configure(titleFigure, getArtifactIdForDisplay(), getViewer().getResourceManager(), getMenuManager(), getViewer().getControl());
		headerFigure.addTopCenter(titleDropdown);
		if (isRevision()) {
			headerCustomization.createRevisionLabel(headerFigure, titleFigure.getForegroundColor(),getViewer().getResourceManager(), getRevisionText());
		}

		setFigure(headerFigure);
		return headerFigure;
	}

	/**
	 * Example: a path of "/ctx/resources/rrcAB12?x=1" is cut after the marker to "AB12?x=1", the
	 * query is dropped to give "AB12", and the result is "(AB12)". A null URL, or a path without
	 * the marker, gives null.
	 */
	protected String getArtifactIdForDisplay() {
		URL url = getURL();
		if (url != null){
			String file = url.getFile();
			if (file != null){
				int indexOf = file.lastIndexOf(RESOURCE_ID_PREFIX);
				if (indexOf != -1){
					file = file.substring(indexOf + RESOURCE_ID_PREFIX.length(), file.length());
					indexOf = file.indexOf('?');
					file = indexOf == -1 ? file : file.substring(0,indexOf);
					StringBuffer sb = new StringBuffer();
					sb.append('(');
					sb.append(file);
					sb.append(')');
					return sb.toString();
				}
			}
		}
		return null;
	}

	protected HeaderFigure newHeaderFigure() {
		// Revision headers use the static flat-colour customization; all other headers use the
		// default figure.
		return isRevision() ? new HeaderFigure(REVISION_HEADER_FIGURE_CUSTOMIZATION) : new HeaderFigure();
	}

	/**
	 * Stays null while getResource returns null; once set, it is reused even if the resource is
	 * later fetched again.
	 */
	protected URI getResourceURI() {
		if (uri == null && getResource() != null) {
			uri = URI.createURI(getResource().getResourceUrl());
		}
		return uri;
	}

	/**
	 * Calls getResource, which may fetch; only non-revision URLs allow direct editing.
	 */
	public boolean canPerformDirectEdit() {
		return !ResourceUtil.isRevision(getResource().getResourceUrl());
	}

	/**
	 * Returns null when no revision entry matches. Otherwise it formats the last-modified date
	 * with medium date and time styles for the default locale and binds that date and the last
	 * modifier's user name into the message. It reads the field entry that getEntry filled.
	 */
	protected String getRevisionText() {
		String retString = null;
		if (getEntry() != null){
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			String dateString = dateFormat.format(entry.getLastModifiedDate());
			retString = NLS.bind(HeaderUIMessages.HeaderEditPart_RevisionText,
					dateString, RepositoryUtil.getInstance().getLastModifiedByUserName(entry));
		}
		return retString;
	}

	/**
	 * Builds the URI from the current resource URL on each call, but the overload returns the
	 * cached entry after its first match.
	 */
	protected Entry getEntry() {
		return getEntry(URI.createURI(getResource().getResourceUrl()));
	}

	/**
	 * Get the revision entry matching the given URI; the result is cached after the first match.
	 */
	protected Entry getEntry(URI uri) {
		// A cached match short-circuits the lookup; while there is no match, every call repeats
		// the server query.
		if (entry != null) {
			return entry;
		}
		List<Entry> versionEntries = null;
		try {
			// The revision part is stripped so the revision list covers the base resource, not
			// just one revision.
			URL trunctedUrl = new URL(ResourceUtil.getUriWithoutRevision(uri.toString()));
			versionEntries = RevisionUtil.getRevisions(trunctedUrl);
		} catch (MalformedURLException e) {
			// A malformed base URL is logged, leaves versionEntries null and yields a null result.
			RDMPlatform.log(HeaderUIPlugin.getPluginId(), e);
		}

		if (versionEntries != null) {
			URL urlForResource = null;
			try {
				// RRC parameters are trimmed so the URI compares equal to the URLs in the revision
				// entries.
				urlForResource = new URL(DocumentUtil.trimRRCParameters(uri).toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(HeaderUIPlugin.getPluginId(), e);
			}
			for (Entry ent : versionEntries) {
				if (ent.getUrl().equals(urlForResource)) {
					entry = ent;
					break;
				}
			}
		}
		return entry;
	}

	/**
	 * Returns a horizontal toolbar-layout container with 20-pixel spacing and a 5-pixel top and
	 * 7-pixel left margin, and adds no children. It calls getResource, so the resource cache is
	 * filled as a side effect.
	 */
	protected IFigure getPromotedAttributesFigure() {
		Figure promotedAttrs = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(20);
		promotedAttrs.setLayoutManager(layout);
		promotedAttrs.setBorder(new MarginBorder(5, 7, 0, 0));

		AttributeGroupStyleQueryManager.getInstance();

		getResource();
		EObject model = (EObject) getModel();
		Element element = null;
		if (model instanceof Element) {
			element = (Element) model;
		}
		if (element != null && element.getAnnotations().isEmpty() && model.eContainer() instanceof Element || model.eContainer() instanceof Element) {
			element = (Element) model.eContainer();
		}
		return promotedAttrs;
	}

	protected SummaryLinksFigure getSummaryFigure() {
		// The editor comes from the parent context of this viewer's context, and the model must be
		// an Element for the cast.
		UIContext<?> context = GraphicalViewerContext.contextFor(getViewer()).getParent();
		IEditorPart editorPart = context.findAdapter(IEditorPart.class);
		return new SummaryLinksFigure(editorPart, (Element) getModel(), this);
	}

	protected boolean isRevision() {
		// Computed once. A missing resource or resource URL caches false, and later resource
		// refetches do not change the cached value.
		if (revision != null) {
			return revision;
		}
		revision = getResource() != null && getResource().getResourceUrl() != null
				&& ResourceUtil.isRevision(getResource().getResourceUrl());
		return revision;
	}

	protected CommonHeaderGeneralFigure getInformationFigure() {
		return new CommonHeaderGeneralFigure(getResource(), this);
	}

	protected IAction findAction(String actionID) {
		// Returns null when the viewer has no context or the context has no ActionService.
		UIContext<?> context = (UIContext<?>) GraphicalViewerContext.contextFor(getViewer());
		if (context != null) {
			ActionService service = context.findService(ActionService.class);
			if (service != null) {
				return service.findAction(actionID);
			}
		}
		return null;
	}

	protected MenuManager getMenuManager() {
		// Built once. The menu holds a separator, rename (only when renaming is allowed and the
		// header is not a revision), copy as link, email, the additional actions with each null
		// turned into a separator, and a closing separator. Every action passes through the
		// customization filter in addAction.
		if (menuManager == null) {
			menuManager = new MenuManager();
			menuManager.add(new Separator());
			if (canRenameArtifact() && !isRevision()) {
				addAction(menuManager, getRenameArtifactAction());
			}
			addAction(menuManager, getCopyAsLinkAction());

			addAction(menuManager, getEmailArtifactAction());
			List<IAction> actions = getAdditionalActions();
			for (IAction action : actions) {
				if (action == null) {
					menuManager.add(new Separator());
				} else {
					addAction(menuManager, action);
				}
			}
			menuManager.add(new Separator());
		}
		return menuManager;
	}
	
	private void addAction(MenuManager menuManager, IAction action) {
		if (!headerCustomization.filterOutAction(action)) {
			menuManager.add(action);
		}
	}

	/**
	 * Null entries act as separator markers for getMenuManager. Example: two enabled extension
	 * actions A and B plus one customization action C give [null, A, null, B, null, C]. Extension
	 * actions are kept only when enabled, while customization and contributor actions are kept as
	 * returned.
	 */
	protected List<IAction> getAdditionalActions() {
		List<IAction> actions = new ArrayList<IAction>();		

		// add all enabled actions contributed via the header action contribution extension point
		if (contributedActionFactories == null) {
			contributedActionFactories = getContributedActionFactories();
		}
		for (int i = 0; i < contributedActionFactories.size(); i++) {
			IAction action = createAction(contributedActionFactories.get(i));
			if (action.isEnabled()) {
				actions.add(null);
				actions.add(action);
			}
		}
		
		// add all actions contributed via the header customization
		List<ActionFactory> customizationFactories = headerCustomization.getAdditionalActionFactories();
		// The customization group gets a single leading separator; each editor contributor below
		// gets its own.
		if (!customizationFactories.isEmpty()) {
			actions.add(null);
			for (int i = 0; i < customizationFactories.size(); i++) {
				actions.add(createAction(customizationFactories.get(i)));
			}
		}
		
		// add all actions contributed via the header action contributor editor customization
		IEditorPart editorPart = getEditorPart();
		// With no editor part, as in the base getEditorPart, editor contributors are skipped;
		// getContributedActionFactories also returns an empty list then.
		if (editorPart != null) {
			List<IHeaderActionContributor> actionContributors = EditorUtil.getEditorCustomizations(editorPart.getEditorInput(),
					IHeaderActionContributor.class);
			if (!actionContributors.isEmpty()) {
				for (IHeaderActionContributor contributor : actionContributors) {
					actions.add(null);
					for (IAction action : contributor.createActions(editorPart, getEntry(), getSelectionProvider())) {
						actions.add(action);
					}
				}
			}
		}
		
		return actions;
	}
	
	private IAction createAction(ActionFactory actionFactory) {
		// SelectionAction.update recomputes enablement from the selection provider, so
		// getAdditionalActions reads an up-to-date isEnabled.
		IAction action = actionFactory.createAction(getEditorPart(), getSelectionProvider());
		if (action instanceof SelectionAction) {
			((SelectionAction) action).update();
		}
		return action;
	}

	protected IAction getRenameArtifactAction() {
		// Enablement is evaluated each time the action is queried, not fixed when the action is
		// created; running it starts a direct edit with no request.
		IAction action = new Action() {
			public void run() {
				performDirectEdit(null);
			}

			public boolean isEnabled() {
				return canRenameArtifact();
			}
		};
		action.setText(HeaderUIMessages.HeaderEditPart_RenameActionText);
		return action;
	}

	protected EmailArtifactAction getEmailArtifactAction() {
		
		// The selection provider always returns one adaptable answering URL and Entry. The
		// listener and setSelection methods are empty because the selection never changes.
		EmailArtifactAction act = new EmailArtifactAction (
				(IEditorPart) ((UIContext)GraphicalViewerContext.contextFor(getViewer())).findAdapter (IEditorPart.class), new ISelectionProvider() {
			
			public ISelection getSelection () {
				return new StructuredSelection(
						new IAdaptable() {
							public Object getAdapter(Class adapter) {
								if (adapter == URL.class) {
									return getURL();
								}
								if (adapter == Entry.class) {
									// For a revision, the name is fetched from the base URL with
									// the revision stripped; otherwise it is fetched from getURL.
									if (isRevision()) {
										URL baseUrl = null;
										try {
											baseUrl = new URL(ResourceUtil.getUriWithoutRevision(getURL().toString()));
										} catch (MalformedURLException e) {
											RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
										}
										return FetchProperties.fetch(baseUrl, null, new QueryProperty[] { ResourceProperties.NAME });
									}
									return FetchProperties.fetch(getURL(), null, new QueryProperty[] { ResourceProperties.NAME });
								}
								return null;
							}
						});
			}
			
			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {}
			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {}
			public void setSelection(ISelection selection) {}
		}) {
			@Override
			protected boolean calculateEnabled() {
				return getRepository().getJFSRepository().isMailConfigured();
			}
			@Override
			public void run () {
				// The subject is the localized prefix followed by the title, and the message
				// carries exactly one entry: the title and URL of this artifact.
				IEmailProvider act = getEmailAction(HeaderUIMessages.HeaderEditPart_Email_Subject + getTitleText());
				List<EmailEntry> entries = new ArrayList<EmailEntry> ();
				entries.add(new EmailEntry(getTitleText(), getURL ()));
 				act.setEntries(entries);
				act.run();
			}
		};
		
		// Computes the initial enablement before the action is added to the menu.
		act.update();
		return act;
	}
	
	/**
	 * Loads an IEmailProvider adapter for the repository through the platform adapter manager and
	 * presets its subject.
	 */
	private IEmailProvider getEmailAction(String title) {
		IEmailProvider action = (IEmailProvider) Platform.getAdapterManager().loadAdapter(
				getRepository(), IEmailProvider.class.getName());
		
		action.setSubject(title);
		return action;
	}
	
	/**
	 * Get the repository for the URL adapter of this object
	 */
	protected Repository getRepository() {
		// Resolved through getAdapter, which maps URL.class to getURL.
		URL url = (URL) getAdapter(URL.class);
		return RepositoryList.getInstance().findRepositoryForResource(url);
	}
	
	private CopyAsLinkAction getCopyAsLinkAction() {
		
		final UIContext context =  (UIContext) GraphicalViewerContext.contextFor(getViewer());
		IEditorPart editorPart = (IEditorPart) context.findAdapter(IEditorPart.class);
		CopyAsLinkAction action = doCreateCopyAsLinkAction(editorPart);
		action.update();
		return action;
	}
	
	protected CopyAsLinkAction doCreateCopyAsLinkAction(IEditorPart editorPart) {
		// Overridable factory. For a non-revision, the Entry adapter returns the cached
		// getResource value instead of a fresh fetch. The customization decides whether copied
		// links are converted.
		return new CopyAsLinkAction(editorPart,
		        new ISelectionProvider() {
			public ISelection getSelection() {
				return new StructuredSelection(
						new IAdaptable() {
							public Object getAdapter(Class adapter) {
								if (adapter == URL.class) {
									return getURL();
								}
								if (adapter == Entry.class) {
									if (isRevision()) {
										URL baseUrl = null;
										try {
											baseUrl = new URL(ResourceUtil.getUriWithoutRevision(getURL().toString()));
										} catch (MalformedURLException e) {
											RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
										}
										return FetchProperties.fetch(baseUrl, null, new QueryProperty[] { ResourceProperties.NAME });
									}
									return getResource();
								}
								return null;
							}
						});
			}

			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			public void setSelection(ISelection selection) {
			}
		},headerCustomization.shouldConvertLinksForCopyToRPC());
	}
	
	private CopyAsWebLinkAction getCopyAsWebLinkAction() {
		
		UIContext context =  (UIContext) GraphicalViewerContext.contextFor(getViewer());
		IEditorPart editorPart = (IEditorPart) context.findAdapter(IEditorPart.class);
		// Same fixed selection as the email action: the Entry adapter fetches the name, using the
		// base URL for a revision.
		CopyAsWebLinkAction action = new CopyAsWebLinkAction(editorPart,
		        new ISelectionProvider() {
			public ISelection getSelection() {
				return new StructuredSelection(
						new IAdaptable() {
							public Object getAdapter(Class adapter) {
								if (adapter == URL.class) {
									return getURL();
								}
								if (adapter == Entry.class) {
									if (isRevision()) {
										URL baseUrl = null;
										try {
											baseUrl = new URL(ResourceUtil.getUriWithoutRevision(getURL().toString()));
										} catch (MalformedURLException e) {
											RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
										}
										return FetchProperties.fetch(baseUrl, null, new QueryProperty[] { ResourceProperties.NAME });
									}
									return FetchProperties.fetch(getURL(), null, new QueryProperty[] { ResourceProperties.NAME });
								}
								return null;
							}
						});
			}

			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			public void setSelection(ISelection selection) {
			}
		});
		
		action.update();
		return action;
	}

	/**
	 * Uses the menuManager field directly, so the menu must already exist; an ID that findAction
	 * cannot resolve adds nothing.
	 */
	protected void addActionContributionItem(String actionID) {
		IAction action = findAction(actionID);
		if (action != null) {
			ActionContributionItem actionContribuitionItem = new ActionContributionItem(action);
			actionContribuitionItem.setVisible(true);
			menuManager.add(actionContribuitionItem);
		}
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		((HeaderFigure) getFigure()).setText(getTitleText());
		((HeaderFigure) getFigure()).setIcon(decorateIcon(getIconImage()));
	}


	protected Image decorateIcon(Image retImage) {
		// Decoration is delegated to the customization, with images owned by the viewer's resource
		// manager.
		return headerCustomization.decorateMainImage(retImage, getViewer().getResourceManager());
	}

	protected Image getIconImage() {
		// The image is created through the viewer's resource manager from the subclass descriptor.
		return getViewer().getResourceManager().createImage(getHeaderImageDescriptor());
	}

	public Object getAdapter(Class key) {
		// Answers URL and IEditorPart directly; every other key goes to the GEF default.
		if (key == URL.class) {
			return getURL();
		}
		if (key == IEditorPart.class) {
			return getEditorPart();
		}
		return super.getAdapter(key);
	}

	protected IEditorPart getEditorPart() {
		// Returns null here. Contributed actions, editor contributors, the refresh action and
		// saving all depend on an override.
		return null;
	}
	
	protected ISelectionProvider getSelectionProvider() {
		return null;
	}
	
	private List<ActionFactory> getContributedActionFactories() {
		// Factories are looked up by the editor site's ID only when both an editor and a selection
		// provider exist; otherwise the list is empty.
		IEditorPart part = getEditorPart();
		ISelectionProvider selectionProvider = getSelectionProvider();
		if (part != null && selectionProvider != null) {
			String editorID = part.getSite().getId();
			return ActionUtil.getHeaderActionFactories(editorID);
		}
		return new ArrayList<ActionFactory>();
	}
	
	/**
	 * Fetches with FORCE_REFRESH, which goes to the server, so it belongs off the UI thread; only
	 * the title update is posted to the display thread.
	 */
	protected void updateTitleFromBackgroundThread () {
		try {
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(new URL (
					getResourceURI().toString()
			));
			final Entry nameEntry = FetchProperties.fetch(repo.getJFSRepository(), getResourceURI().toString(), FetchProperties.CachingPolicy.FORCE_REFRESH);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					((HeaderFigure)getFigure()).setText(nameEntry.getShortName());
				}
			});
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
		} 
	}

	protected void addRefreshFigure(HeaderFigure figure) { 
		figure.addTopRight(createRefreshFigure());
    }

	/**
	 * Checking the flag before locking avoids locking when no poller runs; notify wakes the
	 * waiting loop so it sees polling false and returns.
	 */
	protected final void stopPolling() {
		if (this.polling) {
			synchronized(this.poller) {
				this.polling = false;
				this.poller.notify();
			}
		}
	}
	
	protected final void startPolling(final RefreshOrSaveAction action) {
		// The flag keeps one poller per part. The first check runs right away, then each cycle
		// waits POLLING_DELAY or until stopPolling notifies the monitor.
		if (!this.polling) {
			this.polling = true;
			Runnable runnable = new Runnable() {
			    public void run () { 
			    	// this runs detached from the GUI thread
				        while (polling) {
			        		try {
			        			// When the server ETag differs, the button turns red; the loop
			        			// keeps polling regardless of the result.
			        			boolean modified = checkForConcurrentRevision();
								if (modified) {
									action.signalRed();
			        			}
			        			synchronized(poller) {
			        			// Checked again under the lock, so a stop issued just before the
			        			// wait does not leave the thread sleeping for the full delay.
			        			if (polling) {
			        				poller.wait(POLLING_DELAY);
			        			}
			        			}
			        		} catch (InterruptedException e) {
			        			// An interrupt ends the loop, just as stopPolling does.
			        			polling = false;
			        		}
				        }
			     }
			};
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Check if there is a concurrent revision by doing a HEAD
	 * against the server.
	 * 
	 * @return {@code true} if a concurrent revision is detected.
	 */
	protected boolean checkForConcurrentRevision() {
		// Compares the cached entry's ETag with the one returned by a HEAD request. Example:
		// cached "a1" and server "b2" give true. Any exception is logged and gives false, so
		// failures never flag a revision.
		try {
			Entry entry = getResource();
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
			RestResponse response = CachingRRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), entry.getUrl().toString());
			String eTag = response.getETag();
			return !entry.getETag().equals(eTag);
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
		}
		return false;
	}

	protected IFigure createRefreshFigure() {
		// Wraps the action in an ActionButton that uses the viewer's resource manager.
		Action action = createRefreshAction();
		return new ActionButton(action, getViewer().getResourceManager());
	}

	protected Action createRefreshAction() {
		// Needs a non-null getEditorPart and an active workbench window. Activating or opening the
		// editor starts polling, and deactivating it stops polling. Closing it also removes the
		// property listener and this part listener.
		final RefreshOrSaveAction action = new RefreshOrSaveAction();
		getEditorPart().addPropertyListener(action);
		final IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService();

		IPartListener editorListener = new IPartListener() {

			public void partActivated(IWorkbenchPart part) {
				if (part == getEditorPart()) {
					startPolling(action);
				}
			}

			public void partBroughtToTop(IWorkbenchPart part) {
			}

			public void partClosed(IWorkbenchPart part) {
				if (part == getEditorPart()) {
					stopPolling();
					part.removePropertyListener(action);
					partService.removePartListener(this);
				}
			}

			public void partDeactivated(IWorkbenchPart part) {
				if (part == getEditorPart()) {
					stopPolling();
				}
			}

			public void partOpened(IWorkbenchPart part) {
				if (part == getEditorPart()) {
					startPolling(action);
				}
			}
		};
		partService.addPartListener(editorListener);
		return action;
	}

	protected void saveEditorContent() {
		IEditorPart part = getEditorPart();
		if (part != null) {
	    	IWorkbenchPage page = part.getSite().getPage();
			// Passing false as the confirm flag saves without prompting the user.
			page.saveEditor(part, false);
		}
	}
	
	protected void refreshEditorContent() {
		// The resource URI is computed inside the job, since getResource may fetch from the
		// server. Closing and reopening happen on the display thread.
		Job job = new Job("Refresh Editor Content") { //$NON-NLS-1$ 
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				final URI uri = URI.createURI(getResource().getResourceUrl());
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// close the current editor
						IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
								.getActiveEditor();
						// Acts on the workbench's active editor. The wait cursor is shown while
						// the editor closes, which prompts to save if needed, and reopens from the
						// URI.
						editorPart.getSite().getShell().setCursor(Cursors.WAIT);
						editorPart.getSite().getPage().closeEditor(editorPart, true);
						// and open a new one
						EditorInputHelper.openEditor(uri);
						// Clears the wait cursor once the editor has been reopened.
						editorPart.getSite().getShell().setCursor(null);
				    }});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}

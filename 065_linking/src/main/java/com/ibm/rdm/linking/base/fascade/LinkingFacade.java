/*
 * getInstance resolves one shared linking implementation through the Eclipse adapter manager and
 * caches it, falling back to an anonymous subclass that overrides no method. Every method has a
 * working body, so the fallback does nothing useful: lookups return null, zero or false,
 * link-changing calls hand back the link they were given, and action hooks do nothing. The two
 * dialog factories build facades that show a single label and pass OK and sizing back to the
 * owning dialog.
 */
package com.ibm.rdm.linking.base.fascade;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.requirements.ui.ExtractRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class 
	LinkingFacade 
{
	private static final String DEFAULT_NAME_FOR_REVIEW = "???"; //$NON-NLS-1$
	/**
	 * Holds the cached result of getInstance and is null only until the first call.
	 */
	private static LinkingFacade INSTANCE = null;
	private static LinkingFacade DEFAULT = new LinkingFacade() {
		protected static final String ERROR = "An adapter for com.ibm.rdm.linking.base.LinkingFacade is required."; //$NON-NLS-1$
	};
	public static LinkingFacade getInstance() {
		// Asks the adapter manager for a LinkingFacade adapter on a plain new Object, so only
		// factories registered against Object can supply it. loadAdapter may activate the
		// contributing plug-in and returns null if none exists.
		if( INSTANCE == null)
			INSTANCE = (LinkingFacade)
				Platform.getAdapterManager().loadAdapter(
					new Object(), LinkingFacade.class.getName());
		// Once DEFAULT is stored, INSTANCE is no longer null, so later calls return it without
		// retrying the adapter lookup, even if an adapter appears later.
		if( INSTANCE == null)
			INSTANCE = DEFAULT;
		return INSTANCE;
	}
		
	/**
	 * Despite its name this yields an ILink, and the base version returns null.
	 */
	public ILink getLinkTargetURI(Shell shell) {
		return null;
	}

	public void createTraceableElementLink(Shell shell, String locationId, String targetURI) { }

	public ILink createDomainSpecificElementLink(
		Shell shell, 
		String elementId, 
		String linkTitle,
		String linkType,
		boolean forceTraceable,
		Map<String,String> selectOptions)
	{
		return null;
	}	
	
	public int getLinkCount(Shell shell, String artifactId) {
		return 0;
	}

	public ILink getLinkProperties(
		Shell shell, 
		String elementId, 
		String linkId ) 
	{
		return null;
	}
	
	public IHighlightCountProvider createHighlightCountProvider(IAdaptable adapter) {
		return null;
	}	

	public ImageDescriptor getSourceImageDescriptor(OutgoingLinksHelper helper, Element target, ILink adapter) {
		return null;
	}

	/**
	 * Returns the given link untouched and ignores the edit part and options. defineLinkTarget
	 * below keeps the same pass-through rule.
	 */
	public ILink modifyLink(EditPart editPart, ILink link, Map<Object, Object> selectOptions) {
		return link;
	}
	
	public IInformationControl createManageRequirementsControl(Shell parent, boolean hasCustomizedStyle) {
		return null;
	}
	
	public void addDecoratorActionIds(List<String> decorationIds) { }
	
	public void contributeActions( 
		ActionService actionService, 
		IEditorPart editorPart,
		GraphicalViewer graphicalViewer) { }

	/**
	 * The anonymous facade fills in the four methods the base class leaves open: a plain label as
	 * the dialog area, a null target URI, and okPressed and getInitialSize, which call the
	 * dialog's superOkPressed and superGetInitialSize.
	 */
	public CreateLinkDialogFacade createCreateLinkDialogFacade(final CreateLinkDialog createLinkDialog) {
		return new CreateLinkDialogFacade.AbstractCreateLinkDialogFacade() {
			public Control createDialogArea(Composite parent) {
				Label label = new Label(parent, SWT.NONE);
				label.setText("Subclass of LinkingFacade must provide a dialog.");
				return label;
			}

			public URI getLinkTargetURI() {
				return null;
			}

			// Hands OK straight back to the dialog, and no perform method is called here.
			public void okPressed() {
				createLinkDialog.superOkPressed();
			}

			public Point getInitialSize() {
				return createLinkDialog.superGetInitialSize();
			}};
	}

	/**
	 * Follows the same pattern, plus the two requirement-specific methods: getFinalStateInfo
	 * returns null and init ignores all nine arguments.
	 */
	public CreateRequirementDialogFacade createCreateRequirementDialogFacade(final CreateRequirementDialog createRequirementDialog) {
		return new CreateRequirementDialogFacade.AbstractCreateRequirementDialogFacade() {
			public CreateRequirementDialog.FinalStateInfo getFinalStateInfo() {
				return null;
			}

			public Control createDialogArea(Composite parent) {
				Label label = new Label(parent, SWT.NONE);
				label.setText("Subclass of LinkingFacade must provide a dialog.");
				return label;
			}

			public URI getLinkTargetURI() {
				return null;
			}

			public void okPressed() {
				createRequirementDialog.superOkPressed();
			}

			public void init(String title, String description, URI rootURI, IRepository defaultDefinedRepository, CreateLinkDialog.LinkCreateType type, URI selectedResource, boolean isDocument, boolean updateLinks, boolean isPrimaryDocument) { }

			public Point getInitialSize() {
				return createRequirementDialog.superGetInitialSize();
			}};
	}

	/**
	 * The create and extract methods from here on return null, so callers must treat null as no
	 * result.
	 */
	public URI createImageLink(Shell shell, String elementId, String description, boolean usePicker, Map<String, String> properties) {
		return null;
	}

	public ILink createGenericElementLink(Shell shell, String elementId, String description, Map<String, String> selectOptions) {
		return null;
	}

	public URI createElementLink(Shell shell, String sourceElementId, String title, String description, String objectURI, String linkType) {
		return null;
	}

	public URI extractArtifact(
		Shell shell, 
		String artifactFormat,
		String artifactFormatForUri,
		String linkType,
		String sourceElementId, 
		String linkTitle) 
	{
		return null;
	}

	/**
	 * Gives the same fixed text for every entry and never reads the entry, so null is accepted.
	 */
	public String getNameForReview(Entry entry) {
		return DEFAULT_NAME_FOR_REVIEW ;
	}

	/**
	 * Delegates to ExtractRequirementDialogFacade.getDefault, which ignores the dialog it is
	 * given.
	 */
	public ExtractRequirementDialogFacade createExtractRequirementDialogFacade( ExtractRequirementDialog extractRequirementDialog) {
		return ExtractRequirementDialogFacade.getDefault(extractRequirementDialog);
	}

	/**
	 * This and the hooks down through addActionsToRegistry leave the registry, menu, dialog and
	 * selection list unchanged.
	 */
	public void registerAddLinkAction(
		IWorkbenchPart workbenchPart, 
		GraphicalViewer graphicalViewer,
		ActionRegistry actionRegistry, 
		List selectionActions) 
	{ }
	

	public void registerManageRequirementsAction(
		IWorkbenchPart workbenchPart, 
		GraphicalViewer graphicalViewer,
		ActionRegistry actionRegistry, 
		List selectionActions) 
	{ }

	public void initCreateLinkDialog(CreateLinkDialog dialog, URI defaultURI) {}

	public void appendActions(IMenuManager menu, ActionRegistry actionRegistry) {}

	public void addActionsToRegistry(
		IWorkbenchPart part,
		EditPartViewer viewer, 
		ActionRegistry registry, 
		List selectionActions) 
	{}

	public boolean isRequirementLink(ILink link) {
		return false;
	}

	public void fireHighlightCountChanged(IHighlightCountProvider provider, Highlight highlight) { }

	public String getHttpContentType(URI uri) {
		return null;
	}

	public ILink defineLinkTarget(AbstractLinksOutgoingHelper helper, ILink link) {
		return link;
	}

	/**
	 * Returns null for any link, as getTargetName below does.
	 */
	public ImageDescriptor getTargetImageDescriptor(AbstractLinksHelper helper, ILink link) {
		return null;
	}

	public String getTargetName(AbstractLinksHelper helper, ILink link) {
		return null;
	}

}

package com.ibm.sid.ui.storyboard.contexts;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.RevisionContainerRootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.ui.storyboard.actions.EditFrameAction;
import com.ibm.sid.ui.storyboard.actions.GoHomePageAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

/**
 * The root context of the storyboard editor: the current frame's viewer or the storyboard's home
 * page, one at a time; a revision shows its frame beside.
 */
public class RootStoryboardContext extends RevisionContainerRootContext {

	private FrameDiagramContext frameContext;
	private HomePageContext homePageContext;
	private Frame currentFrame;
	private Composite pages;
	private StackLayout pagesLayout;
	private boolean homePageShown;

	public RootStoryboardContext(IEditorPart editor) {
		super(editor);
	}

	protected FrameDiagramContext createFrameDiagramContext() {
		return new FrameDiagramContext();
	}

	protected HomePageContext createHomePageContext() {
		return new HomePageContext();
	}

	protected void buildActions(ActionService service) {
		super.buildActions(service);
		service.registerAction(new GoHomePageAction(this));
		service.registerAction(new EditFrameAction(this));
	}

	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		add(frameContext = createFrameDiagramContext());
		add(homePageContext = createHomePageContext());
	}

	public void init(EditModel input) {
		super.init(input);
		// Without an input there is no storyboard, so the adapter is not registered and the child
		// contexts are not initialised.
		if (getInput() == null)
			return;
		// Registered so the home page can find this context when it opens a frame.
		putAdapter(RootStoryboardContext.class, this);
		Storyboard storyboard = getStoryboard();
		// Starts on the first frame, or on none for an empty storyboard.
		currentFrame = storyboard.getFrames().isEmpty() ? null : storyboard.getFrames().get(0);
		frameContext.init(currentFrame);
		homePageContext.init(storyboard);
	}

	public Storyboard getStoryboard() {
		return getStoryboard(getInput());
	}

	/**
	 * The storyboard the given edit model (the document or a revision of it) holds.
	 */
	public Storyboard getStoryboard(EditModel model) {
		// The storyboard is the first child of the resource's first root. An empty resource, or a
		// root with no children, fails here.
		return (Storyboard) model.getResource().getContents().get(0).eContents().get(0);
	}

	public Frame getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * The frame of the given storyboard (the document's or a revision's) that matches the current
	 * frame, or its first frame.
	 */
	public Frame getCurrentFrame(Storyboard storyboard) {
		// The document's own storyboard keeps the current frame as it is, even when null. A
		// revision is matched by frame id, falling back to its first frame, or null when it has no
		// frames.
		if (storyboard == getStoryboard())
			return currentFrame;
		Frame frame = currentFrame == null ? null : storyboard.getFrameById(currentFrame.getId());
		if (frame == null && !storyboard.getFrames().isEmpty())
			frame = storyboard.getFrames().get(0);
		return frame;
	}

	public void setCurrentFrame(Frame frame) {
		currentFrame = frame;
		// Before the frame viewer exists, only the field changes.
		if (frameContext.getGraphicalViewer() != null)
			frameContext.getGraphicalViewer().setContents(frame);
	}

	public boolean isHomePageShown() {
		return homePageShown;
	}

	public void showHomePage(boolean show) {
		// The flag is kept even before the controls exist, so primCreateControl opens on the page
		// chosen last.
		homePageShown = show;
		if (pages != null && !pages.isDisposed()) {
			pagesLayout.topControl = show ? homePageContext.getControl() : frameContext.getControl();
			pages.layout();
		}
	}

	protected Control doCreatePartControl(Composite parent) {
		return primCreateControl(parent);
	}

	/**
	 * Makes the controls of the frame viewer and the home page, stacked.
	 */
	protected Control primCreateControl(Composite parent) {
		pages = new Composite(parent, SWT.NONE);
		pagesLayout = new StackLayout();
		pages.setLayout(pagesLayout);
		frameContext.createPartControl(pages);
		homePageContext.createPartControl(pages);
		// Opens on the page showHomePage last chose; the frame viewer is the default.
		pagesLayout.topControl = homePageShown ? homePageContext.getControl() : frameContext.getControl();
		return pages;
	}

	/**
	 * Shows the matching frame of the revision, read only, beside the document's.
	 */
	protected void createRevisionContexts(EditModel revision) {
		FrameDiagramContext revisionFrame = createFrameDiagramContext();
		add(revisionFrame);
		revisionContentContext = revisionFrame;
		// The revision shows the frame matching the current one by id, or its first frame.
		revisionFrame.init(getCurrentFrame(getStoryboard(revision)));
	}
}

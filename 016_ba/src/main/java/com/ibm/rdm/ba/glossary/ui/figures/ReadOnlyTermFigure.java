/*
 * Builds a read-only Draw2D card for one glossary term, reading the term from the parent figure's
 * edit part each time it is needed. The constructor first rewrites the hrefs of related-term and
 * synonym links to sit beside the term's own resource. It then loads the status images and
 * assembles the layout: a header on top with the title, status and external links, the description
 * in the centre and the links panel at the bottom. Later calls to updateTerm or reloadFromTerm
 * push new term values into those same child figures, and the show methods toggle their
 * visibility.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import java.util.List;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * Contains figures for displaying the read only view of a term. 
 */
public class ReadOnlyTermFigure extends AbstractTermFigure {

	/**
	 * All three flags start true, so the constructor always creates the description, status and
	 * links figures, and the show methods below can rely on them existing.
	 */
	private boolean showDefinition = true;
	private boolean showStatus = true;
	private boolean showDetails = true;

	private Figure statusFigure;
	private Label statusIconLabel;
	private Label statusStateLabel;
	private Label title;
	private Figure titleFigure;
	private EMFGlossaryEditor glossaryEditor;
	private final GlossaryTermFigure parentTermFigure;
	private EMFTextFlow descriptionTextFigure;
	private GlossaryReadOnlyTermBottomFigure termLinksFigure;
	private GlossaryTermLinksRightFigure termExtLinksFigure;
	/**
	 * Background saved by setColorBackground and restored by setSelected(false); it is null until
	 * setColorBackground is called.
	 */
	private Color orig_bgColor;
	/**
	 * Tooltip shown while hovering over the card; refreshed together with the other children
	 * whenever the term is reloaded.
	 */
	private GlossaryTermTooltipFigure gTTF;
	/**
	 * Shell of the editor site; it is used to build the tooltip helper and to read the cursor
	 * position from its display.
	 */
	private Control control;

	public ReadOnlyTermFigure(final GlossaryTermFigure parentTermFigure, EMFGlossaryEditor parentEditor) {
		this.parentTermFigure = parentTermFigure;		
		glossaryEditor = parentEditor;
		control = parentEditor.getSite().getShell();
		
		// Get the term being rendered
		Term entry = parentTermFigure.getParentEditPart().getTerm();
		
		// for the Link of related terms and synonym terms, the href field 
		//should only be the relative link to current resource. This way atleast 
		//the link title should properly display
		    if (!GlossaryUtil.isNewTerm(entry)) {
			 Term term = entry;
			 if (term != null) {
	
				//set related terms to relative
				if (term.getRelatedTerms() != null) {
		            // Each href keeps only its last segment, appended to the folder of the term's
		            // resource. For example, resource .../glossary/a.term and href
		            // .../other/b.term give .../glossary/b.term. This needs the term to be
		            // attached to a resource.
		            List<Link> relatedTerms = term.getRelatedTerms();
		            for (Object obj: relatedTerms) {
		            	 URI relativeUri = ((Link)obj).getHref();
		            	 URI termURI = term.eResource().getURI();
				            relativeUri.resolve(termURI);
				            relativeUri = termURI.trimSegments(1).appendSegment(relativeUri
				                    .lastSegment());
				            ((Link)obj).setHref(relativeUri);
						}
		  
				  }
		            //set synonym terms to relative
		            if (term.getSynonyms() != null) {
				            // Same rewrite as for related terms, applied to the synonym links.
				            List<Link> synonyms = term.getSynonyms();
				            for (Object obj: synonyms) {
				            	 URI relativeUri = ((Link)obj).getHref();
				            	 URI termURI = term.eResource().getURI();
						            relativeUri.resolve(termURI);
						            relativeUri = termURI.trimSegments(1).appendSegment(relativeUri
						                    .lastSegment());
						            ((Link)obj).setHref(relativeUri);
								}		  
		            }
			}
			
        }
		
		// Filled without outline, so the colours set by setColorBackground and setSelected show
		// through. loadResources has to run before createFigure because the status figure uses the
		// images it creates.
		setOutline(false);
		setFill(true);
		setLineWidth(1);

		// Create resources
		loadResources();

		// Initialize the drawing Figure 
		createFigure();
		
		
	}
	private Figure createDescriptionFigure() {
		// Description
		
        
		descriptionTextFigure = new EMFTextFlow();
		// A missing term or a missing description gives empty text; otherwise the description is
		// trimmed.
		Term term = getTerm();
		
		// load from term
		descriptionTextFigure.setText((term == null || term.getDescriptionAsText() == null ) ? "" //$NON-NLS-1$
		        : term.getDescriptionAsText().trim());
		
		descriptionTextFigure.setForegroundColor(GlossaryColorConstants.DEFINITION_TEXT_FOREGROUND);
		
		return descriptionTextFigure;
	}

	
	private Term getTerm() {

		return parentTermFigure.getParentEditPart().getTerm();

	}

	/**
	 * The BorderLayout has zero spacing and a margin of 10, 10, 10, 8 (top, left, bottom, right).
	 * The header goes at TOP, the description at CENTER and the links panel at BOTTOM; the last
	 * two are added only when their flags are set.
	 */
	private void createFigure() {
		// Main panel to hold the title bar and the content
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHorizontalSpacing(0);
		borderLayout.setVerticalSpacing(0);

		setOpaque(true);
		setLayoutManager(borderLayout);
		// Margin around the content
		setBorder(new MarginBorder(10, 10, 10, 8));

		// append title bar
		add(createTermHeader(), BorderLayout.TOP);

		if (showDefinition) {
			add(createDescriptionFigure(), BorderLayout.CENTER);
		}
		if (showDetails) {
			termLinksFigure = new GlossaryReadOnlyTermBottomFigure(this);
			add(termLinksFigure, BorderLayout.BOTTOM);
		}
	}

	/**
	 * Icon and text sit side by side, 3 px apart. Both labels must exist before setTermsStatus
	 * runs, because it writes to both of them.
	 */
	private Figure createStatusFigure() {
		// Figure to hold status
		statusFigure = new Figure();
		ToolbarLayout toolBarLayout = new ToolbarLayout(true);
		toolBarLayout.setSpacing(3);
		statusFigure.setLayoutManager(toolBarLayout);

		// Add status icon
		statusIconLabel = new Label();
		statusFigure.add(statusIconLabel);

		// Add status Text
		statusStateLabel = new Label();
		statusStateLabel.setForegroundColor(ColorConstants.black);
		Term term = getTerm();
		// Without a term, the icon and text labels stay empty.
		if (term != null) {
			setTermsStatus(getTerm().getStatus().getLiteral());
		}
		statusFigure.add(statusStateLabel);
		return statusFigure;
	}

	/**
	 * The title goes on the left. The right side holds the status figure (when shown) and the
	 * external-links figure, 12 px apart.
	 */
	private Figure createTermHeader() {
		final Figure headerFigure = new Figure();
		headerFigure.setBackgroundColor(ColorConstants.listBackground);
		BorderLayout borderLayout = new BorderLayout();
		headerFigure.setLayoutManager(borderLayout);

		titleFigure = createTitleFigure(headerFigure);

		headerFigure.add(titleFigure, BorderLayout.LEFT);
		

		// Add hover tooltip when moving mouse over title text
		
		
		gTTF = new GlossaryTermTooltipFigure(getTerm());
	
		final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper(control);
		// The listener is attached to the whole card, not just the header. Hovering anywhere over
		// the card shows the tooltip near the header at the current cursor location, and leaving
		// the card hides it.
		addMouseMotionListener(new MouseMotionListener.Stub() {
		
			public void mouseExited(MouseEvent me) {
				toolTipHelper.popdown();
			}			
			public void mouseHover(MouseEvent me) {		
				toolTipHelper.displayToolTipNear(headerFigure, gTTF, control.getDisplay().getCursorLocation().x, control.getDisplay().getCursorLocation().y);
				}
		});
	
		
		Figure rightSideFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(12);
		rightSideFigure.setLayoutManager(toolbarLayout);
		
		if (showStatus) {
			rightSideFigure.add(createStatusFigure());
		}
		
		// The external-links figure is refreshed with the term by updateTerm and reloadFromTerm,
		// and with no argument whenever the card becomes visible.
		termExtLinksFigure = new GlossaryTermLinksRightFigure(parentTermFigure.getParentEditPart(), getParentTermFigure().getTerm(), false, glossaryEditor.getResourceSet());
		rightSideFigure.add(termExtLinksFigure);		
		headerFigure.add(rightSideFigure, BorderLayout.RIGHT);
		return headerFigure;
	}

	private Figure createTitleFigure(Figure headerFigure) {
		Figure titleFigure = new Figure();
		ToolbarLayout toolBarLayout = new ToolbarLayout(true);
		titleFigure.setLayoutManager(toolBarLayout);
		title = new Label();
		title.setFont(JFaceResources.getBannerFont());
		title.setForegroundColor(GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND);
		Term term = getTerm();
		// A null term gives an empty title.
		title.setText(term != null ? term.getName() : "");//$NON-NLS-1$
	
		titleFigure.add(title);
		
		return titleFigure;
	}
	public GlossaryTermFigure getParentTermFigure() {
		return parentTermFigure;
	}
	private void loadResources() {
		// Images come from a local resource manager layered on JFace's shared resources; one image
		// is loaded for each of the three status states.
		termsFigureResourceManager = new LocalResourceManager(JFaceResources.getResources());
		publishedImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(
		        GlossaryUIFormPlugin.getDefault(), "icons/", "published")); //$NON-NLS-1$ //$NON-NLS-2$
		draftImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(
		        GlossaryUIFormPlugin.getDefault(), "icons/", "draft")); //$NON-NLS-1$ //$NON-NLS-2$
		deprecatedImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(
		        GlossaryUIFormPlugin.getDefault(), "icons/", "deprecated")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Selection paints a fixed light blue (216, 224, 240); deselection restores the colour last
	 * passed to setColorBackground.
	 */
	public void setSelected(boolean isSelected) {
		if (isSelected) {
			setBackgroundColor(new Color(null, 216, 224, 240));			
		} else {
			setBackgroundColor(orig_bgColor);
		}
	}

	/**
	 * A null status is treated as an old term and shown with the draft icon. Strings equal to the
	 * toString of DRAFT or DEPRECATED pick those states, and any other value shows as published.
	 */
	private void setTermsStatus(String status) {

		// Loading draft image in case of old term
		if (status == null) {
			statusIconLabel.setIcon(draftImage);
			statusStateLabel.setText(Messages.OLD_TERM_LABEL);
			return;
		}
		if (status.equals(Status.DRAFT.toString())) {
			statusIconLabel.setIcon(draftImage);
			statusStateLabel.setText(Messages.DRAFT_LABEL);
		} else if (status.equals(Status.DEPRECATED.toString())) {
			statusIconLabel.setIcon(deprecatedImage);
			statusStateLabel.setText(Messages.DEPRECATED_LABEL);
		} else {
			statusIconLabel.setIcon(publishedImage);
			statusStateLabel.setText(Messages.PUBLISHED_LABEL);
		}
	}

	/**
	 * Each show method stores the flag and toggles visibility on a child built by the constructor.
	 */
	public void showDefinition(boolean showDefinition) {
		this.showDefinition = showDefinition;
		descriptionTextFigure.setVisible(showDefinition);
	}

	public void showDetails(boolean showDetails) {
		this.showDetails = showDetails;
		termLinksFigure.setVisible(showDetails);
	}

	public void showStatus(boolean showStatus) {
		this.showStatus = showStatus;
		statusFigure.setVisible(showStatus);
	}
	
	/**
	 * Re-reads the term from the edit part and pushes its name, status, description and links into
	 * the existing children and the tooltip. With no term, the card keeps its last values.
	 */
	public void updateTerm() {
	      Term term = getTerm();
           //e.g. if term has been deleted
	      if (term != null){
	            title.setText(term.getName());
	            setTermsStatus(term.getStatus().getLiteral());
	            descriptionTextFigure.setText(term.getDescriptionAsText());
	            termLinksFigure.refresh(term);
	            termExtLinksFigure.refresh(term);
	            gTTF.refresh(term);
	        }
    }
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// refresh the links when the figure becomes visible
		if (visible) {
			// The no-argument refresh makes the links re-read each time the card is shown again.
			termExtLinksFigure.refresh();
		}
	}
	
	/**
	 * keeps term color for use when selecting/deselecting
	 */
	public void setColorBackground(Color bg){
		orig_bgColor = bg;
		setBackgroundColor(bg); 
	}
	
	/**
	 * Reload term name, status, desc, links
	 * @param term
	 */
	public void reloadFromTerm(Term term){
		// Same refresh as updateTerm, but it uses the given term and takes the status from the
		// Status toString form that setTermsStatus compares against.
		if (term != null){
			title.setText(term.getName());
			setTermsStatus(term.getStatus().toString());
			descriptionTextFigure.setText(term.getDescriptionAsText());
			termLinksFigure.refresh(term);
			termExtLinksFigure.refresh(term);			
			gTTF.refresh(term);
		}		
	}
}

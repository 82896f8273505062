/*
 * Draws one glossary term as a filled rounded box: a header row with the term name on the left and
 * the status caption, icon and state on the right, sitting above the term's description text. The
 * constructor stores the entry, resource manager and control first, because building the child
 * figures reads all three. Hovering anywhere over the box pops up a term tooltip and leaving the
 * box hides it. setSelected recolors the box either for selection or by its row position.
 */
package com.ibm.rdm.ba.glossary.ui.ga.figures;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.figures.EMFTextFlow;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermTooltipFigure;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public class TermFigure extends RoundedRectangle {

	/**
	 * Selection highlight color; it is turned into a real color through the supplied
	 * ResourceManager, which owns that color.
	 */
	private static final ColorDescriptor BACKGROUND_COLOR = ColorDescriptor.createFrom(new RGB(224, 233, 246));

	private Figure statusFigure;
	private Label statusIconLabel;
	private Label statusNameLabel;
	private Label statusStateLabel;
	private Label title;
	private Figure titleFigure;
	private TermEntry entry;
	private ResourceManager resourceManager;
	/**
	 * Tooltip figure built once in createTermHeader and reused on every hover.
	 */
	private GlossaryTermTooltipFigure gTTF;
	private Control control;
	
	/**
	 * The control is the SWT widget that hosts the tooltip and gives the cursor position; all
	 * setup finishes before createFigure so the header and description can read the entry.
	 */
	public TermFigure( TermEntry entry, ResourceManager resourceManager, Control control )
	{
		this.entry = entry;
		this.resourceManager = resourceManager;
		this.control = control;
		setOutline( false );
		setFill( true );
		setCornerDimensions( new Dimension(2,2));
		setLineWidth( 1 );
		createFigure();
	}			

	/**
	 * The description is an EMFTextFlow holding the entry's term description and is placed in the
	 * center region below the header.
	 */
	private Figure createDescriptionFigure( )
	{
		EMFTextFlow descriptionTextFigure = new EMFTextFlow();
		descriptionTextFigure.setText(entry.getTermDescription() );		
		descriptionTextFigure.setForegroundColor( GlossaryColorConstants.DEFINITION_TEXT_FOREGROUND );
		return descriptionTextFigure;
	}
	
	private void createFigure() {

		BorderLayout borderLayout = new BorderLayout();
		// A vertical spacing of 0 keeps the description directly under the header, while 25 only
		// separates any left or right children.
		borderLayout.setHorizontalSpacing( 25 );
		borderLayout.setVerticalSpacing( 0 );
		setOpaque( true );
		setLayoutManager( borderLayout );
		add( createTermHeader( ), BorderLayout.TOP );
		add( createDescriptionFigure( ), BorderLayout.CENTER );		
	}
	
	/**
	 * Builds the figure showing the term's status label, icon and state.
	 */
	private Figure createStatusFigure( )
	{

		// The status row is laid out horizontally, in the order caption label, icon label, state
		// label, with 3 pixels between them; the icon and state stay empty until setTermsStatus
		// fills them.
		statusFigure = new Figure();
		ToolbarLayout toolBarLayout = new ToolbarLayout( true );
		toolBarLayout.setSpacing( 3 );
		statusFigure.setLayoutManager( toolBarLayout );

		statusNameLabel = new Label();
		statusNameLabel.setForegroundColor( GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND );
		// The caption text comes from Messages.TermFigure_0 and stays fixed; only the icon and
		// state change with the term.
		statusNameLabel.setText( Messages.TermFigure_0 );				
		statusFigure.add( statusNameLabel );

		statusIconLabel = new Label( );					
		statusFigure.add( statusIconLabel );
		
		statusStateLabel = new Label();
		statusStateLabel.setForegroundColor( GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND );		
		statusFigure.add( statusStateLabel );
		
		return statusFigure;
	}	
	
	private Figure createTermHeader() {
		final Figure headerFigure = new Figure( );
		headerFigure.setBorder( new MarginBorder(2,2,0,0) );		
		headerFigure.setBackgroundColor( GlossaryColorConstants.TERM_BACKGROUND );
		BorderLayout bl = new BorderLayout();
		bl.setHorizontalSpacing( 5 );			
		headerFigure.setLayoutManager( bl );
		
		titleFigure = createTitleFigure( headerFigure );
		headerFigure.add( titleFigure, BorderLayout.LEFT );
		gTTF = new GlossaryTermTooltipFigure( entry);
		
		final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper( control );
		// The listener is attached to the whole term figure, not just the header, so a hover over
		// the description also shows the tooltip.
		this.addMouseMotionListener( new MouseMotionListener.Stub() {

			public void mouseExited( MouseEvent me )
			{
				toolTipHelper.popdown( );
			}

			// The tooltip is anchored near the header and placed at the current screen cursor
			// location read from the control's display.
			public void mouseHover(MouseEvent me) {
				toolTipHelper.displayToolTipNear( headerFigure, gTTF, control.getDisplay().getCursorLocation().x, control.getDisplay().getCursorLocation().y );
			}
		} );
		
		Figure rightSideFigure = new Figure();
		ToolbarLayout tl = new ToolbarLayout( true );
		tl.setSpacing( 10 );
		rightSideFigure.setLayoutManager( tl );
		rightSideFigure.add( createStatusFigure( ) );
		headerFigure.add( rightSideFigure, BorderLayout.RIGHT );
		
		// This must run after createStatusFigure has created statusIconLabel and statusStateLabel;
		// called earlier, those fields would still be null.
		setTermsStatus( );		
		
		return headerFigure;
	}
	
	/**
	 * The headerFigure parameter is not read; the returned figure holds only the term name in the
	 * banner font.
	 */
	private Figure createTitleFigure( Figure headerFigure )
	{
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager( new BorderLayout());
		
		title = new Label();
		title.setFont( JFaceResources.getBannerFont( ) );
		title.setForegroundColor( GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND );		 

		title.setText( entry.getTermName() );
		titleFigure.add( title, BorderLayout.CENTER );
		return titleFigure;
	}
	
	/**
	 * This records whether the term is selected; setSelected updates it together with the
	 * background color.
	 */
	protected boolean selected = false;
	public boolean isSelected( ) {
		return selected;
	}
	
	/**
	 * Must be called only after the figure has been added to a parent, since deselecting looks up
	 * this figure's index among its siblings.
	 */
	public void setSelected(boolean isSelected) {
		selected = isSelected;
		if ( isSelected )
		{
			setBackgroundColor( resourceManager.createColor( BACKGROUND_COLOR ) );
		} else {
			// alternate row colors by position in the parent
			if (this.getParent().getChildren().indexOf(this)%2 == 0) {
				setBackgroundColor(GlossaryColorConstants.TERM_BACKGROUND );
			} else {
				setBackgroundColor(GlossaryColorConstants.ALTERNATE_TERM_BACKGROUND );
			}
		
		}
	}
	
	private void setTermsStatus( )
	{
		// The entry's stored status value is mapped to a Status literal; an unknown value yields
		// null.
		Status status = Status.get( entry.getTermStatus() );
		if (status == null ) {
			// The fallback is the default value declared for the term status attribute in the
			// model, so the icon and label always get some status.
			status = (Status) TermPackage.Literals.TERM__STATUS.getDefaultValue();
		}
		statusIconLabel.setIcon(Images.getStatusImage( status ));
		statusStateLabel.setText( Messages.getStatusLabel( status ) );	
	}

}

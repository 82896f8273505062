/*
 * Draw2d figure for one outgoing link row: an optional gray prefix, a clickable target hyperlink
 * and, when the link has a source, a gray clickable source part. Hovering over the target shows an
 * OutgoingTooltipFigure through a tooltip helper bound to the SWT control, and moving off the
 * target hides it. getTargetFigure creates the target figure lazily, and both the constructor and
 * the hover listener call it, so they share one instance. After construction, refreshSource
 * rewrites the source name text from a cached link.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper.CachedLink;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingSource;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingTarget;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class OutgoingLinkFigure extends Figure {
	
	/**
	 * Clickable part showing the target's name and image. Rollover is on but focus is off, so it
	 * reacts to the mouse without taking keyboard focus.
	 */
	public class LinkTargetFigure extends Clickable {
		
		public HyperlinkLabel targetLabel;

		protected OutgoingTarget target;
		
		public LinkTargetFigure (OutgoingTarget target) {
			this.target = target;
			setBorder(new MarginBorder(0,0,0,0));
			setCursor(Cursors.HAND);
			FlowLayout layout = new FlowLayout();
			layout.setMinorAlignment(FlowLayout.ALIGN_LEFTTOP);
			setLayoutManager(layout);
			targetLabel = new HyperlinkLabel(getName(), getImage());
			targetLabel.setForegroundColor(ColorConstants.black);
			targetLabel.setTextAlignment(PositionConstants.CENTER);
			targetLabel.setIconAlignment(PositionConstants.CENTER);
			add(targetLabel);
			setRequestFocusEnabled(false);
			setFocusTraversable(false);
			setRolloverEnabled(true);
		}
		
		public String getName() {
			return target.getName();
		}
		public Image getImage() {
			return target.getImage();
		}
		public OutgoingTarget getDataModel() {
			return target;
		}
	}
	
	/**
	 * Clickable source part laid out left to right with 1 pixel minor spacing. It holds a gray
	 * opening parenthesis, a from-label naming the source, the source icon with a 4 pixel left
	 * margin, and a closing parenthesis.
	 */
	public class LinkSourceFigure extends Clickable {
	
		OutgoingSource source;
		
		HyperlinkLabel fromStart;
		
		public LinkSourceFigure (OutgoingSource source) {
			this.source = source;
			setBorder(new MarginBorder(0,0,0,0));
			setCursor(Cursors.HAND);
			FlowLayout layout = new FlowLayout();
			layout.setMinorSpacing(1);
			layout.setMinorAlignment(FlowLayout.ALIGN_LEFTTOP);
			setLayoutManager(layout);
			Label label = new Label("("); //$NON-NLS-1$
			label.setForegroundColor(ColorConstants.gray);
			add(label);
			fromStart = new HyperlinkLabel(NLS.bind(Messages.OutgoingLinkFigure_From, source.getName()));
			fromStart.setForegroundColor(ColorConstants.gray);
			fromStart.setTextAlignment(PositionConstants.CENTER);
			add(fromStart);
			HyperlinkLabel sourceLabel = new HyperlinkLabel("", source.getImage()); //$NON-NLS-1$
			sourceLabel.setForegroundColor(ColorConstants.gray);
			sourceLabel.setBorder(new MarginBorder(0,4,0,0));
			sourceLabel.setIconAlignment(PositionConstants.CENTER);
			sourceLabel.setTextAlignment(PositionConstants.CENTER);
			add(sourceLabel);
			label = new Label(")"); //$NON-NLS-1$
			label.setForegroundColor(ColorConstants.gray);		
			label.setTextAlignment(PositionConstants.CENTER);
			add(label);
			setRequestFocusEnabled(false);
			setFocusTraversable(false);
			setRolloverEnabled(true);
		}
		
		public OutgoingSource getDataModel() {
			return source;
		}
		
		/**
		 * Only the from-text is rewritten with the cached source name; the icon stays as it was
		 * built.
		 */
		public void refresh(CachedLink cachedLink) {
			fromStart.setText (NLS.bind(Messages.OutgoingLinkFigure_From, cachedLink.sourceName));
		}
	}

	protected OutgoingLink link;
	protected LinkTargetFigure linkTarget;
	protected LinkSourceFigure linkSource;
	protected Control control;
	
	/**
	 * One static border instance shared by every link figure, giving a 2 pixel margin on each
	 * side.
	 */
	final static Border MARGIN= new MarginBorder(2, 2, 2, 2);
	
	/**
	 * Same as the three-argument constructor with no prefix label.
	 */
	protected OutgoingLinkFigure(OutgoingLink link, Control control) {
		this(link, control, null);
	}
	
	
	protected OutgoingLinkFigure(OutgoingLink link, Control control, String prefix) {
		this.link= link;
		this.control = control;
		setBorder(MARGIN);
		FlowLayout layout = new FlowLayout();
		layout.setMinorAlignment(FlowLayout.ALIGN_LEFTTOP);
		setLayoutManager(layout);
		if (prefix != null) {
			Label label = new Label(prefix);
			label.setForegroundColor(ColorConstants.gray);
			add(label);
		}
		// Children are added in row order: prefix, target, source. Calling getTargetFigure here
		// creates the target, so addHover below reuses that same figure.
		add(getTargetFigure());
		addHover();
		// A link without a source gets no source figure, so getSourceFigure returns null and
		// refreshSource does nothing.
		if (link.source != null) {
			linkSource = new LinkSourceFigure(link.source);
			add(linkSource);
		}
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
	}

	/**
	 * Builds one tooltip figure per link figure. It is shown near the current cursor position on
	 * hover and popped down when the mouse leaves the target.
	 */
	protected void addHover() {
		OutgoingTooltipFigure toolTipFigure = new OutgoingTooltipFigure(link);
		final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper(control);
		getTargetFigure().addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseExited(MouseEvent me) {
				toolTipHelper.popdown();
			}
			@Override
			public void mouseHover(MouseEvent me) {
				toolTipHelper.displayToolTipNear(getTargetFigure(), toolTipFigure, control.getDisplay().getCursorLocation().x, control.getDisplay().getCursorLocation().y);
			}
		});
	}

	/**
	 * Creates the target figure on first call only, so repeated calls return the same child that
	 * was added to this figure.
	 */
	public LinkTargetFigure getTargetFigure() {
		if(linkTarget==null)
			linkTarget = new LinkTargetFigure(link.target);
		return linkTarget;
	}
	
	public LinkSourceFigure getSourceFigure() {
		return linkSource;
	}
	public OutgoingLink getLink(){
		return link;
	}


	public void refreshSource(CachedLink cachedLink) {
		if (linkSource != null) {
			linkSource.refresh(cachedLink);
		}
	}
	
}

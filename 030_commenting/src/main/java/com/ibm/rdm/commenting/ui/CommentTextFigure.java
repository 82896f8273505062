/*
 * Renders a comment's rich-text body as flow figures inside a FlowPage. The body is cut off at 300
 * characters and followed by a "more" marker. When text is cut, a hover figure is also built
 * showing the subject, the byline and the full text in a size-limited scroll pane, and it is
 * displayed through ToolTipHelperEx when the mouse rests on the text. getRichText parses the
 * comment XML afresh on every call, and both the constructor and refresh turn its result into
 * child figures with spacing borders and the resolved colour. The selection and mouse-over flags
 * decide whether a translucent overlay is painted over the content.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsXMLProcessor;
import com.ibm.rdm.ui.helper.ToolTipHelperEx;
import com.ibm.rdm.ui.richtext.editparts.RichTextFigureFactory;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class CommentTextFigure extends FlowPage{
	
	public static final Font SMALL_BODY_FONT = new Font(null, "Tahoma", 8, SWT.NORMAL);

	private ResourceManager resourceManager;
	private boolean commentSelected = false;
	private boolean commentMouseOver = false;
	private ToolTipHelperEx toolTip;
	private Control control;
	/**
	 * Assigned only when the text was truncated, so it stays null for short comments.
	 */
	private Figure hoverFigure;
	private EditPartViewer viewer;
	
	public static final int HOVER_MARGIN = 8;
	private static final RGBColor ELLIPSES_COLOR = new RGBColor(67, 117, 197);
	private static final Color TOOLTIP_COLOR = new Color(null, 255, 255, 255);
	/**
	 * MAX_WIDTH and MAX_HEIGHT bound the hover scroll pane, while MAX_COMMENT_LENGTH counts leaf
	 * text characters in the inline view.
	 */
	private static final int MAX_WIDTH = 300;
	private static final int MAX_HEIGHT = 100;
	private static final int MAX_COMMENT_LENGTH = 300;
	
	public CommentTextFigure(Comment comment, String resourceUrl, Control control, EditPartViewer viewer, ResourceManager resourceManager){
		this.viewer = viewer;
		this.control = control;
		this.resourceManager = resourceManager;
		setOpaque(true);
		setFont(SMALL_BODY_FONT);
		// Passing true truncates the inline view, which may also build the hover figure as a side
		// effect.
		List richTextContents = getRichText(comment, resourceUrl, true);
		for(int i=0; i< richTextContents.size(); i++){
			IFigure figure = RichTextFigureFactory.buildFigure((FlowType)richTextContents.get(i), this, resourceManager);
			setFigureBorder(figure, i);
			if (comment.isResolved) {
				figure.setForegroundColor(CommentFigure.CLR_RESOLVED);
			}
		}
		// Ties the tooltip's lifetime to the control, since the tooltip is only disposed from
		// here.
		control.addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
	}
	
	public void dispose() {
		if (toolTip != null) {
			this.toolTip.dispose();
		}
	}
	
	/**
	 * First converts a plain-text comment to rich text on the comment itself, then parses
	 * comment.text as UTF-8 XML and gives the resource the group's URI. An IOException is logged
	 * at INFO level and yields an empty list.
	 */
	private List getRichText(Comment comment, String resourceUrl, boolean truncate) {
		CommentHelper.getInstance().convertPlainTextCommentToRichText(comment);
		String body = comment.text;
		URI uri = comment.getGroup().resourceURI;
		RichExtensionsXMLProcessor processor = new RichExtensionsXMLProcessor();
		Resource resource = null;
		try {
			resource = processor.load(new ByteArrayInputStream(body.getBytes("UTF-8")), null);
			resource.setURI(uri);
		} catch (IOException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e.getMessage(), e, IStatus.INFO);
		}
		
		if (resource != null && resource.isLoaded()) {
			// The first root object is expected to be a DocumentRoot holding the text body.
			DocumentRoot de = (DocumentRoot)resource.getContents().get(0);
			Body bodyModel = de.getText().getBody();			
			if (truncate) {
				// A non-null result holds the leaf that crosses the limit in obj[0] and, in
				// obj[1], the offset inside that leaf where the limit falls.
				Object[] obj = findMaxLengthFlow((FlowType)bodyModel, 0);
				if (obj != null) {
					FlowType flowType = (FlowType)obj[0];
					Table table = TableUtil.getTable(flowType);
					//TODO: Handle case when first cell has a nested table
					if (table == null) {
						// The node returned by the split is the part starting at the offset, and
						// the loop below looks for it among the body's direct children.
						FlowType type = flowType.split((Integer)obj[1],(FlowContainer)bodyModel);
						// The last leaf before the cut, which receives the "more" marker.
						FlowType preceedingNode = type.getPrecedingLeafNode(false,false);	
						// drop every node from the end up to and including the split-off part
						List<FlowType> children = new LinkedList<FlowType>(bodyModel.getChildren());
						Collections.reverse(children);
						// For example, children [A,B,C,D] with C split off are reversed to
						// D,C,B,A. D and C are removed, and reversing again leaves [A,B].
						Iterator<FlowType> i = children.iterator();
						while (i.hasNext()) {
							FlowType curr = i.next();
							i.remove();
							if (curr == type)
								break;
						}
						if (preceedingNode != null)
							appendEllipses(preceedingNode);
						
						// rebuild the body's children from the truncated list
						Collections.reverse(children);
						bodyModel.getChildren().clear();
						i = children.iterator();
						for(FlowType flow : children)
							bodyModel.getChildren().add(flow);
						// This branch is the only place the hover figure is built, so table
						// content that crosses the limit gets no truncation or hover.
						addHoverFigure(comment, resourceUrl);
					}
				}
			}
			// Returns the model's own children list, not a copy.
			return bodyModel.getChildren();
		}				
		return Collections.emptyList();
	}
	
	private void addHoverFigure(Comment comment, String resourceUrl){
		hoverFigure = new Figure();
		hoverFigure.setOpaque(true);		
		hoverFigure.setBackgroundColor(TOOLTIP_COLOR);
		hoverFigure.setLayoutManager(new BorderLayout());
		// create SubjectFigure and Byline the hover figure shown on mouse over
		GradientHeaderFigure header = new GradientHeaderFigure();
		CommentSubjectFigure subject = new CommentSubjectFigure(comment, resourceManager, false);
		subject.setBorder(new MarginBorder(HOVER_MARGIN, HOVER_MARGIN, 0, 0));
		CommentBylineFigure byline = new CommentBylineFigure(comment, resourceUrl, subject.getHorizontalIndent(), control, viewer, resourceManager);
		byline.setBorder(new MarginBorder(0, HOVER_MARGIN, 0, 0));
		header.add(subject);
		header.add(byline);
		hoverFigure.add(header, BorderLayout.TOP);
		
		// limit the width / height of the tooltip		
		ScrollPane scrollPane = new ScrollPane(){
			// The width is fixed at 300 and the height is capped at 100, so longer text scrolls.
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension d = super.getPreferredSize(wHint, hHint);
				d.width = MAX_WIDTH;
				d.height = Math.min(d.height, MAX_HEIGHT);
				return d;
			}
		};
		scrollPane.setHorizontalScrollBarVisibility(ScrollPane.AUTOMATIC);
		Figure pageContainer = new Figure();
		pageContainer.setBorder(new MarginBorder(0,0,0,HOVER_MARGIN ));
		pageContainer.setLayoutManager(new BorderLayout() {
			protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
				// Wraps the text to the pane width minus both margins, 300 - 16 = 284.
				return super.calculatePreferredSize(container, MAX_WIDTH - (2 * HOVER_MARGIN), hHint);
			}
		});
		FlowPage page = new FlowPage();
		page.setBorder(new MarginBorder(4, HOVER_MARGIN, HOVER_MARGIN, HOVER_MARGIN));
		page.setOpaque(false);
		page.setFont(CommentTextFigure.SMALL_BODY_FONT);
		// Passing false gives the full, untruncated text and does not build another hover figure.
		List richTextContents = getRichText(comment, resourceUrl, false);
		for(int i=0; i< richTextContents.size(); i++){
			IFigure figure = RichTextFigureFactory.buildFigure((FlowType)richTextContents.get(i), page, resourceManager);
			setFigureBorder(figure, i);			
		}
		pageContainer.add(page, BorderLayout.CENTER);
		scrollPane.setContents(pageContainer);
		hoverFigure.add(scrollPane, BorderLayout.CENTER);
		
		// setup the behaviour of the tooltip on mouse overs and mouse outs
		this.toolTip = new ToolTipHelperEx(this.control);
		this.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseExited(MouseEvent me) {
				 toolTip.shouldHide();
			}

			public void mouseHover(MouseEvent me) {
				toolTip.displayToolTipNearMouse(CommentTextFigure.this, hoverFigure, -1);
			}
		});

	}
	
	
	/**
	 * The Span is appended to the leaf's parent container, so the "more" text follows the last
	 * node kept in that container.
	 */
	private void appendEllipses(FlowType type){
		TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
		textRun.setText(Messages.CommentTextFigure_More);
		Span span = RichtextFactory.eINSTANCE.createSpan();
		span.setFontColor(ELLIPSES_COLOR);
		span.getChildren().add(textRun);
		type.getParent().getChildren().add(span);
	}
	
	/**
	 * Searches depth-first and adds the lengths of earlier siblings as it goes. It returns the
	 * first leaf whose end passes the limit, or null when the whole text fits. For example, leaves
	 * of 120, 150 and 80 characters give 270 + 80 = 350 > 300 at the third leaf, with offset 30.
	 */
	private Object[] findMaxLengthFlow(FlowType flow, int currentLength){		
		Object[] retObject = (Object[])null;
		if(flow instanceof FlowContainer){
			Iterator flowIt = ((FlowContainer)flow).getChildren().iterator();
			while(flowIt.hasNext()){
				FlowType type = (FlowType) flowIt.next();
				Object[] currFlow = findMaxLengthFlow(type, currentLength);
				if(currFlow!=null){	
					retObject = currFlow;
					break;
				}
				else{
					currentLength += getFlowLength(type);
				}
			}
		}
		else if(flow instanceof FlowLeaf){
			if(currentLength+((FlowLeaf)flow).getText().length() > MAX_COMMENT_LENGTH ){
				retObject = new Object[]{flow, MAX_COMMENT_LENGTH - currentLength};
			}
		}
		
		return retObject;
	}
	
	/**
	 * Sums leaf text lengths recursively. Nodes that are neither containers nor leaves count as 0.
	 */
	private int getFlowLength(FlowType flow){
		int retLength = 0;
		if(flow instanceof FlowContainer){
			Iterator flowIt = ((FlowContainer)flow).getChildren().iterator();
			while(flowIt.hasNext()){
				retLength += getFlowLength((FlowType)flowIt.next());
			}
		}
		else if(flow instanceof FlowLeaf){
			retLength = ((FlowLeaf)flow).getText().length();
		}
		
		return retLength;
	}
	
	protected void paintFigure(Graphics g){
		super.paintFigure(g);
		// The overlay, at alpha 185 of 255, appears only while hovered and not selected.
		if(commentMouseOver && !commentSelected){
			g.setAlpha(185);
			g.setBackgroundColor(CommentFigure.CLR_HOVER);
			Rectangle r = this.getBounds();
			g.fillRectangle(r);
		}
	}

	protected void setSelected(boolean selected) {
		this.commentSelected = selected;
		repaint();
	}

	protected void setMouseOver(boolean mouseOver) {
		this.commentMouseOver = mouseOver;
		repaint();

	}
	
	/**
	 * The first figure gets no top gap. Later figures keep their existing top inset, or get 8
	 * pixels if they have no border. Tables also get a line border inside the margin.
	 */
	private void setFigureBorder(IFigure figure, int i){
		int t = 0;
		Border b = figure.getBorder();
		if(i!=0){
			if(b!=null){
				t = b.getInsets(figure).top;
			}
			else{
				t = 8;
			}
		}
		if(figure instanceof FlowTable){
			figure.setBorder(new CompoundBorder(new MarginBorder(t, 0, 0, 0), new LineBorder()));
		}
		else{
			figure.setBorder(new MarginBorder(t, 0, 0, 0));
		}
	}
	
	protected void refresh(Comment comment, String resourceUrl){
		// Clears all children and rebuilds them from freshly parsed text, applying the same
		// truncation as the constructor.
		this.removeAll();
		List richTextContents = getRichText(comment, resourceUrl, true);
		for(int i=0; i< richTextContents.size(); i++){
			IFigure figure = RichTextFigureFactory.buildFigure((FlowType)richTextContents.get(i), this, resourceManager);
			setFigureBorder(figure, i);			
			if (comment.isResolved) {
				figure.setForegroundColor(CommentFigure.CLR_RESOLVED);
			}
		}
	}
}

/*
 * A header figure with a bold title label above a wrapping message, both drawn in the
 * customization's title font colour at a fixed 10-point size derived from the JFace default font.
 * The constructor builds the plain message font, creates the title, and places the title at the
 * top of a BorderLayout and the message in the centre, inside a one-column GridLayout plate. The
 * fonts and colours are created through the inherited localResourceManager.
 */
package com.ibm.rdm.ui.gef.figures;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class MergeHeaderFigure extends AbstractHeaderFigure {
	private final static int FONT_HEIGHT = 10;
	private Label title;
	private Font font;
	public MergeHeaderFigure() {
		super(new AbstractHeaderFigure.DefaultHeaderFigureCustomization());

		// The default font's data entries are changed to the fixed height and then turned into a
		// new font through a FontDescriptor; createMessageFigure uses the result.
		FontData[] fDatas = JFaceResources.getDefaultFont().getFontData();
		for (FontData fData : fDatas) {
			fData.setHeight(FONT_HEIGHT);
		}
		font = localResourceManager.createFont(FontDescriptor.createFrom(fDatas));
		BorderLayout layout = new BorderLayout();
		layout.setHorizontalSpacing(10);
		this.setLayoutManager(layout);
		// The title must be created before getTitleFigure is called, because title is null until
		// createTitleFigure runs.
		createTitleFigure();
		getTitleFigure().setText(Messages.MergeHeaderFigure_Title);
		add(getTitleFigure(), BorderLayout.TOP);
		IFigure messagePlate = new Figure();
		messagePlate.setLayoutManager(new GridLayout(1, true));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The message cell fills the plate in both directions, with a height hint of 30 pixels.
		data.heightHint = 30;
		messagePlate.add(createMessageFigure(), data);
		add(messagePlate, BorderLayout.CENTER);
	}

	public Label getTitleFigure() {
		return title;
	}

	protected void createTitleFigure() {
		title = new Label();
		FontData[] fDatas = JFaceResources.getDefaultFont().getFontData();
		for (FontData fData : fDatas) {
			// The bold style is OR-ed into the existing style bits, so an italic default font
			// stays italic.
			fData.setStyle(fData.getStyle() | SWT.BOLD);
			fData.setHeight(FONT_HEIGHT);
		}
		title.setForegroundColor(localResourceManager.createColor(customization.getTitleFontColor()));
		title.setFont(localResourceManager.createFont(FontDescriptor.createFrom(fDatas)));
		title.setLabelAlignment(PositionConstants.LEFT);
	}
	protected FlowPage createMessageFigure(){
		// Newlines in the message are replaced by spaces so the text wraps as one paragraph, while
		// the tooltip below keeps the original line breaks.
		TextFlow message = new TextFlow(Messages.MergeHeaderFigure_Message.replace('\n', ' '));
		message.setForegroundColor(localResourceManager.createColor(customization.getTitleFontColor()));
		message.setFont(font);
		message.setToolTip(new Label(Messages.MergeHeaderFigure_Message));
		FlowPage fp = new FlowPage();
		fp.add(message);
		return fp;
	}
	/**
	 * Each call also replaces the title's tooltip with a new label holding the same text, so a
	 * long title can be read in full on hover.
	 */
	public void setText(String text) {
		title.setText(text);
		Label label = new Label();
		label.setText(title.getText());
		title.setToolTip(label);
	}
}

/*
 * The base for connection panels: a filled rectangle laid out as a vertical stack, plus an inner
 * contentsFigure with the content background color. Subclasses build their own content in
 * createFigure and report through isConnectionPopulated whether connection details are present.
 * createDefaultFigure supplies the unconnected view, a title and a create-connection link in a
 * 15/85 column row, and puts contentsFigure first in this figure. The bold title font is created
 * lazily through the resource manager, which then owns it.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.ui.RequisiteProConnectionSection;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.ui.figures.HyperlinkLabel;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.PlatformUI;

/**
 * Figure that handles connection buttons within the integration UI.
 * 
 * 
 */
public abstract class AbstractConnectionFigure extends RectangleFigure {
    protected static final Color DEFAULT_LINK_COLOR = new Color(null, 49, 106, 197);

    /**
     * Owns resources created here, such as the title font, so they are released along with the
     * manager.
     */
    protected ResourceManager resourceManager;
    protected RectangleFigure contentsFigure;
    protected ConnectionLink editLink;
    private Font titleFont;
    /**
     * Shown by getTitleLabel; set once in the constructor.
     */
    protected String title;

    public AbstractConnectionFigure(String title, ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.title = title;

        setFill(true);
        setOpaque(true);
        setOutline(false);
        // This figure and contentsFigure each get their own layout instance with the same
        // spacing and stretch.
        setLayoutManager(createLayout());

        // The constructor only prepares contentsFigure; it joins this figure when
        // createDefaultFigure, or a subclass, adds it.
        contentsFigure = new RectangleFigure();
        contentsFigure.setBackgroundColor(RequisiteProConnectionSection.CONTENT_COLOR);
        contentsFigure.setFill(true);
        contentsFigure.setOpaque(true);
        contentsFigure.setOutline(false);
        contentsFigure.setLayoutManager(createLayout());
    }

    /**
     * A vertical ToolbarLayout that stretches children to full width, with 5 pixels between them;
     * each call returns a new instance because a layout can serve only one figure.
     */
    private static ToolbarLayout createLayout() {
        ToolbarLayout layout = new ToolbarLayout();
        layout.setStretchMinorAxis(true);
        layout.setSpacing(5);
        return layout;
    }

    protected abstract void createFigure();

    /**
     * With the 15/85 column layout, a 400-pixel-wide row gives the title 60 pixels and the link
     * 340 pixels.
     */
    protected void createDefaultFigure() {
        Figure defaultFigure = new Figure();
        ColumnLayout columnLayout = new ColumnLayout(15, 85);
        defaultFigure.setLayoutManager(columnLayout);

        // the page is not connected yet
        defaultFigure.add(getTitleLabel());

        editLink = new ConnectionLink(Messages.AbstractConnectionFigure_CreateConnection);
        editLink.setLabelAlignment(PositionConstants.LEFT);
        defaultFigure.add(editLink);

        contentsFigure.add(defaultFigure);
        // Index 0 makes the contents the first child, ahead of anything already added to this
        // figure.
        add(contentsFigure, 0);
    }

    protected Label getTitleLabel() {
        Label defaultLabel = new Label(title);
        defaultLabel.setFont(getTitleFont());
        defaultLabel.setLabelAlignment(PositionConstants.LEFT);
        return defaultLabel;
    }

    /**
     * Made once and cached; later calls return the same font.
     */
    protected Font getTitleFont() {
        if (titleFont == null) {
            FontData fd = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getFont().getFontData()[0];
            // Takes the workbench shell's first font entry, raises it one point and adds bold, so
            // a 9-point normal font becomes 10-point bold.
            FontData newData = new FontData(fd.getName(), fd.getHeight() + 1, fd.getStyle() | SWT.BOLD);
            titleFont = resourceManager.createFont(FontDescriptor.createFrom(newData));
        }
        return titleFont;
    }

    public ConnectionLink getEditLink() {
        return editLink;
    }

    public abstract boolean isConnectionPopulated();

    /**
     * A hyperlink-style clickable label whose hand cursor follows its enabled state.
     */
    public class ConnectionLink extends Clickable {
        private HyperlinkLabel label;

        public ConnectionLink(String name) {
            this(name, true);
        }

        public ConnectionLink(String name, boolean enabled) {
            label = new HyperlinkLabel(name);
            label.setOpaque(false);
            label.setLabelAlignment(PositionConstants.LEFT);
            label.setForegroundColor(AbstractConnectionFigure.DEFAULT_LINK_COLOR);

            setOpaque(false);
            setContents(label);
            // The enabled flag only picks the starting cursor; it does not disable the link.
            if (enabled) {
                setCursor(Cursors.HAND);
            }
            setRequestFocusEnabled(false);
            setFocusTraversable(false);
            setRolloverEnabled(true);

            // Passes mouse motion on to the parent, so the parent still sees enter, exit and hover
            // while the pointer is over the link.
            addMouseMotionListener(new MouseMotionListener() {

                public void mouseEntered(MouseEvent me) {
                    getParent().handleMouseEntered(me);
                }

                public void mouseExited(MouseEvent me) {
                    getParent().handleMouseExited(me);
                }

                public void mouseDragged(MouseEvent me) {
                    getParent().handleMouseDragged(me);
                }

                public void mouseHover(MouseEvent me) {
                    getParent().handleMouseHover(me);
                }

                public void mouseMoved(MouseEvent me) {
                    getParent().handleMouseMoved(me);
                }

            });
        }

        /**
         * Keeps the cursor in step with the enabled state: a hand when clickable, an arrow when
         * not.
         */
        @Override
        public void setEnabled(boolean value) {
            super.setEnabled(value);
            if (value) {
                setCursor(Cursors.HAND);
            } else {
                setCursor(Cursors.ARROW);
            }
        }

        public void setLabelAlignment(int align) {
            label.setLabelAlignment(align);
        }
    }

    /**
     * True only for a non-null string of length at least one; a string of spaces counts as filled.
     */
    protected boolean notNull(String value) {
        if (value != null && value.length() > 0) {
            return true;
        }

        return false;
    }

    public RectangleFigure getContentsFigure() {
        return contentsFigure;
    }
}

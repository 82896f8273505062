/*
 * Draws one node of a flow diagram as a rounded, gradient-shaded Draw2D panel that stacks a title
 * label, a toolbar row and an optional scrollable list of component figures. The title carries a
 * rich tooltip showing name, owner and a wrapped description. The constructor picks colours from
 * the stream and remote flags, builds the children in stacking order, and hands three paint
 * callbacks to GradientPaint, which paintFigure delegates to. Callers then drive the node through
 * setters for counts, titles, expansion and busy state. The highlight and hover flags each trigger
 * a repaint and make the last paint step draw a PaintHover outline.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.figures;

import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.gradient.GradientPaint;
import com.ibm.team.internal.filesystem.ui.views.flowvis.gradient.PaintRunnable;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;

public class FlowNodeFigure extends Figure implements IHighlightableFigure {
    /**
     * Icons for the incoming and outgoing drop-down labels built in createToolbar; both decorate
     * the workspace image.
     */
    public static final ImageDescriptor INCOMING = new DecorationImageDescriptor(ImagePool.WORKSPACE, 4096, 0);
    public static final ImageDescriptor OUTGOING = new DecorationImageDescriptor(ImagePool.WORKSPACE, 8192, 0);

    /**
     * Corner radius for the filled shapes and the outer keyline. INSIDE_CORNER (6) is the radius
     * for the inner keyline and also the default margin.
     */
    private static final int CORNER = 8;
    private static final int INSIDE_CORNER = CORNER - 2;

    /**
     * bgColor ends the header fade and fills the body; bgColor2 starts the toolbar fade. lineColor
     * draws the keylines and is the figure's foreground.
     */
    private Color bgColor;
    private Color bgColor2;
    private Color lineColor;
    private Figure componentsFigure;
    private ScrollPane componentsScrollPane;
    private Image expandComponentsIcon;
    private Image collapseComponentsIcon;
    /**
     * Final, so setBusy can find this same instance among the children and remove it.
     */
    private final Label loadingLabel = new Label(Messages.FlowNodeFigure_0);
    private Label titleLabel;
    private Label expandCollapseLabel;
    private Label expandIncomingConnectionsLabel;
    private Label expandOutgoingConnectionsLabel;
    private DropDown incomingDropDown;
    private DropDown outgoingDropDown;
    private IFigure toolbar;

    // Title Label's toolTip
    private static class TitleToolTip extends Figure {
        private Label name;
        private Label owner;
        private TextFlow description;
        /**
         * Two columns: a bold right-aligned caption on the left and its value on the right.
         */
        private GridLayout layout = new GridLayout(2, false);
        private FlowPage flowPage;
        public TitleToolTip(ResourceManager resourceManager) {
            layout.verticalSpacing = 0;
            setLayoutManager(layout);

            // Marks every FontData bold before the font is created through the resource manager,
            // so all three captions share one bold font.
            FontData[] fontData = JFaceResources.getDefaultFont().getFontData();
            for (FontData data : fontData) {
                data.setStyle(SWT.BOLD);
            }
            Font f = resourceManager.createFont(FontDescriptor.createFrom(fontData));

            Label nameLabel = new Label(Messages.FlowNodeFigure_2);
            nameLabel.setFont(f);
            nameLabel.setLabelAlignment(PositionConstants.RIGHT);
            add(nameLabel);
            name = new Label();
            name.setFont(JFaceResources.getDefaultFont());
            name.setLabelAlignment(PositionConstants.LEFT);
            // Only the value cells get the grabbing constraint, so the value column takes whatever
            // width is left over.
            layout.setConstraint(name, newGridData());
            add(name);

            Label ownerLabel = new Label(Messages.FlowNodeFigure_3);
            ownerLabel.setFont(f);
            ownerLabel.setLabelAlignment(PositionConstants.RIGHT);
            add(ownerLabel);
            owner = new Label();
            owner.setFont(JFaceResources.getDefaultFont());
            owner.setLabelAlignment(PositionConstants.LEFT);
            layout.setConstraint(owner, newGridData());
            add(owner);

            // The description is a TextFlow inside a FlowPage so it can wrap to the width hint
            // that setDescription sets.
            flowPage = new FlowPage();
            Label descriptionLabel = new Label(Messages.FlowNodeFigure_4);
            descriptionLabel.setFont(f);
            descriptionLabel.setLabelAlignment(PositionConstants.RIGHT);
            // The caption is top-aligned so it stays level with the first line of a description
            // that wraps onto several lines.
            layout.setConstraint(descriptionLabel, new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            add(descriptionLabel);
            description = new TextFlow();
            description.setFont(JFaceResources.getDefaultFont());
            flowPage.add(description);
            layout.setConstraint(flowPage, newGridData());
            add(flowPage);
        }

        /**
         * Returns a fresh GridData on each call because each cell needs its own constraint object,
         * and setDescription replaces the FlowPage's constraint.
         */
        private GridData newGridData() {
            GridData gridData = new GridData();
            gridData.verticalAlignment = SWT.BEGINNING;
            gridData.grabExcessHorizontalSpace = true;
            gridData.grabExcessVerticalSpace = true;
            return gridData;
        }

        public void setName(String text) {
            name.setText(text);
        }

        public void setOwner(String text) {
            owner.setText(text);
        }

        /**
         * The wrap width comes from a throwaway Label measuring the text unwrapped, capped at 200
         * pixels but never narrower than the name or owner rows. For example, a 350-pixel
         * description with a 120-pixel name gives 200 and wraps; an 80-pixel description gives
         * 120. The name and owner widths are read now, so they must be set first.
         */
        public void setDescription(String text) {
            description.setText(text);
            GridData gridData = newGridData();
            Label temp = new Label(text);
            temp.setFont(JFaceResources.getDefaultFont());

            int descriptionWidth = temp.getPreferredSize().width;
            if (descriptionWidth > 200) {
                descriptionWidth = 200;
            }
            gridData.widthHint = Math.max(descriptionWidth, Math.max(name.getPreferredSize().width, owner.getPreferredSize().width));
            layout.setConstraint(flowPage, gridData);
        }
    }

    private TitleToolTip titleTooltip;

    private GradientPaint gradientPaint;

    /**
     * Sets titleLabel and titleTooltip, which setTitle, getTitle and setTitleTooltip depend on, so
     * this has to run in the constructor.
     */
    private IFigure createHeader(ResourceManager resourceManager, ImageDescriptor imageDesc) {
        titleLabel = new Label(resourceManager.createImageWithDefault(imageDesc));
        titleLabel.setLabelAlignment(PositionConstants.LEFT);
        titleLabel.setForegroundColor(ColorConstants.black);
        titleLabel.setBorder(new MarginBorder(2, 0, 0, 2));
        titleTooltip = new TitleToolTip(resourceManager);
        titleLabel.setToolTip(titleTooltip);
        return titleLabel;
    }

    /**
     * Reuses an existing Label tooltip and only updates its text. Otherwise it installs a new
     * Label with a 2-pixel margin, so repeated count updates don't pile up tooltip figures.
     */
    private static void setToolTip(IFigure figure, String text) {
        IFigure tooltip = figure.getToolTip();
        Label tooltipLabel = null;
        if (tooltip instanceof Label) {
            tooltipLabel = (Label) tooltip;
        } else {
            tooltipLabel = new Label();
            tooltipLabel.setBorder(new MarginBorder(2));
            figure.setToolTip(tooltipLabel);
        }
        tooltipLabel.setText(text);
    }

    /**
     * Lays the count label and the two drop-downs out horizontally with 8 pixels of spacing. All
     * three use one font at 0.875 of the default size: a 10-point default gives (int) 8.75 = 8
     * points.
     */
    private IFigure createToolbar(ResourceManager resourceManager) {
        IFigure toolbar = new Figure();
        toolbar.setBorder(new MarginBorder(0, 2, 0, 1));
        ToolbarLayout layout = new ToolbarLayout(true);
        layout.setStretchMinorAxis(true);
        layout.setSpacing(8);
        toolbar.setLayoutManager(layout);
        expandCollapseLabel = new Label();
        expandCollapseLabel.setForegroundColor(ColorConstants.black);
        FontDescriptor dfd = scaleFont(JFaceResources.getDefaultFont().getFontData(), 0.875f);
        Font countFont = resourceManager.createFont(dfd);
        expandCollapseLabel.setFont(countFont);
        expandCollapseLabel.setLabelAlignment(PositionConstants.LEFT);
        toolbar.add(expandCollapseLabel);

        expandIncomingConnectionsLabel = new Label(resourceManager.createImage(INCOMING));
        expandIncomingConnectionsLabel.setForegroundColor(ColorConstants.black);
        expandIncomingConnectionsLabel.setFont(countFont);
        expandIncomingConnectionsLabel.setTextPlacement(PositionConstants.EAST);
        // The toolbar holds the DropDown wrappers rather than the labels. The count setters put
        // their tooltips on these wrappers but write their text into the wrapped labels.
        incomingDropDown = new DropDown(expandIncomingConnectionsLabel);
        toolbar.add(incomingDropDown);

        expandOutgoingConnectionsLabel = new Label(resourceManager.createImage(OUTGOING));
        expandOutgoingConnectionsLabel.setForegroundColor(ColorConstants.black);
        expandOutgoingConnectionsLabel.setFont(countFont);
        expandOutgoingConnectionsLabel.setTextPlacement(PositionConstants.EAST);
        outgoingDropDown = new DropDown(expandOutgoingConnectionsLabel);
        toolbar.add(outgoingDropDown);
        return toolbar;
    }

    /**
     * Changes the heights in the given array in place, truncating toward zero; for example, 9 *
     * 0.875 = 7.875 becomes 7.
     */
    private FontDescriptor scaleFont(FontData[] dataArray, float scale) {
        for (FontData data : dataArray) {
            data.setHeight((int) (data.getHeight() * scale));
        }
        return FontDescriptor.createFrom(dataArray);
    }

    /**
     * Builds an opaque vertical list, stretched to full width, inside a ScrollPane that never
     * shows a horizontal bar. The scroll pane is the child that setComponentsExpanded adds and
     * removes; the inner figure is what getComponentsFigure hands to callers to fill.
     */
    private IFigure createComponentsFigure() {
        componentsFigure = new Figure() {
            @Override
            protected void paintFigure(Graphics graphics) {
                super.paintFigure(graphics);
            }
        };
        ToolbarLayout layout = new ToolbarLayout();
        layout.setStretchMinorAxis(true);
        componentsFigure.setLayoutManager(layout);
        componentsFigure.setBorder(new MarginBorder(2));
        componentsFigure.setOpaque(true);

        componentsScrollPane = new ScrollPane();
        componentsScrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
        componentsScrollPane.setContents(componentsFigure);
        return componentsScrollPane;
    }

    public FlowNodeFigure(ResourceManager resourceManager, boolean isStream, boolean isRemote) {
        // For streams the grey is darker when the node is remote. FormColors.blend weights the
        // first colour by the given percentage, so bgColor is 70% list background and bgColor2 is
        // only 30%, which makes the toolbar start of the fade the darker one.
        if (isStream) {
            Color grey = resourceManager.getDevice().getSystemColor(SWT.COLOR_GRAY);
            if (isRemote) {
                grey = resourceManager.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY);
            }
            RGB rgbGrey = grey.getRGB();
            RGB rgbListbg = ColorConstants.listBackground.getRGB();
            bgColor = resourceManager.createColor(FormColors.blend(rgbListbg, rgbGrey, 70));
            bgColor2 = resourceManager.createColor(FormColors.blend(rgbListbg, rgbGrey, 30));
            lineColor = grey;
        } else {
            // Non-stream nodes use dark cyan: 10% of it in bgColor, 30% in bgColor2 and
            // half-and-half with white for the keyline.
            Color darkCyan = resourceManager.getDevice().getSystemColor(SWT.COLOR_DARK_CYAN);
            RGB rgbDarkCyan = darkCyan.getRGB();
            RGB rgbListbg = ColorConstants.listBackground.getRGB();
            RGB rgbWhite = new RGB(255, 255, 255);
            bgColor = resourceManager.createColor(FormColors.blend(rgbListbg, rgbDarkCyan, 90));
            bgColor2 = resourceManager.createColor(FormColors.blend(rgbListbg, rgbDarkCyan, 70));
            lineColor = resourceManager.createColor(FormColors.blend(rgbWhite, rgbDarkCyan, 50));
        }

        ImageDescriptor image = isStream ? ImagePool.STREAM : ImagePool.WORKSPACE;

        expandComponentsIcon = resourceManager.createImageWithDefault(com.ibm.team.jface.internal.ImagePool.CHEVRON_DN);
        collapseComponentsIcon = resourceManager.createImageWithDefault(com.ibm.team.jface.internal.ImagePool.CHEVRON_UP);

        // The vertical stack observes visibility and stretches every child to the full width. Its
        // order is header, toolbar, components pane, with the loading label appended when busy.
        ToolbarLayout layout = new ToolbarLayout(false);
        layout.setObserveVisibility(true);
        layout.setStretchMinorAxis(true);
        layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        setLayoutManager(layout);

        // The margin keeps children clear of the drawn keylines: 6 pixels normally and CORNER + 2
        // = 10 for remote nodes.
        int border = INSIDE_CORNER;
        if (isRemote) {
            border = CORNER + 2;
        }
        setBorder(new MarginBorder(border));

        final IFigure header = createHeader(resourceManager, image);
        add(header);

        toolbar = createToolbar(resourceManager);
        add(toolbar);

        add(createComponentsFigure());
        setForegroundColor(lineColor);
        // Starts with the highlight flag cleared. This only stores the flag and requests a
        // repaint; paintHover is read during painting, and only when a flag is set.
        setHighlight(false);

        // The hover outline is drawn with a radius of CORNER + 2 = 10.
        paintHover = new PaintHover(resourceManager, CORNER + 2);

        // Three paint steps: the header and toolbar fades with the seam between them, a plain
        // bgColor fill of the body, and the keylines, components area and hover outline in
        // paintFigure2.
        gradientPaint = new GradientPaint(
                new PaintRunnable() {
                    @Override
                    public void paint(Graphics g) {
                        Rectangle b = getBounds();

                        // fill white
                        g.setBackgroundColor(ColorConstants.listBackground);
                        // Insets 4 pixels at the top left and 3 at the bottom right; bounds of
                        // (0,0,100,60) give (4,4,93,53), which sits just inside the outer keyline.
                        Rectangle insideKeyline = new Rectangle(b.x + 4, b.y + 4, b.width - 7, b.height - 7);
                        g.fillRoundRectangle(insideKeyline, CORNER, CORNER);

                        // transparent background for rounded fade
                        int x = b.x + 3;
                        int y = b.y + 3;
                        int width = b.width - 6;
                        // The header band fades from list background at the top to bgColor at the
                        // header's bottom edge. The pattern is cleared from the graphics before it
                        // is disposed, since an SWT Pattern holds a native resource.
                        Rectangle r = new Rectangle(x, y, width, header.getBounds().height + 3);
                        Pattern headerPattern = new Pattern(Display.getCurrent(), b.x, y, b.x, header.getBounds().bottom() - 1, ColorConstants.listBackground, bgColor);
                        g.setBackgroundPattern(headerPattern);
                        g.fillRoundRectangle(r, CORNER, CORNER);
                        g.setBackgroundPattern(null);
                        headerPattern.dispose();

                        // transparent background for rounded fade
                        r = new Rectangle(x, header.getBounds().bottom() - 1, width, toolbar.getBounds().height + 2);
                        Pattern toolbarPattern = new Pattern(Display.getCurrent(), b.x, header.getBounds().bottom() - 1, b.x, toolbar.getBounds().bottom() + 2, bgColor2, ColorConstants.listBackground);
                        g.setBackgroundPattern(toolbarPattern);
                        g.fillRoundRectangle(r, CORNER, CORNER);
                        g.setBackgroundPattern(null);
                        toolbarPattern.dispose();

                        // A 3-pixel band across the header bottom blends bgColor into bgColor2.
                        // This hides the rounded corners where the two round rectangles above
                        // meet.
                        Pattern seamPattern = new Pattern(Display.getCurrent(), b.x, header.getBounds().bottom() - 2, b.x, header.getBounds().bottom() + 1,
                                bgColor, bgColor2);
                        g.setBackgroundPattern(seamPattern);
                        g.fillRectangle(x, header.getBounds().bottom() - 2, width, 3);
                        g.setBackgroundPattern(null);
                        seamPattern.dispose();
                    }
                },
                new PaintRunnable() {
                    @Override
                    public void paint(Graphics g) {
                        fillRectangle(g);
                    }
                },
                new PaintRunnable() {
                    @Override
                    public void paint(Graphics g) {
                        paintFigure2(g);
                    }
                }
        );

    }

    @Override
    protected void paintFigure(Graphics graphics) {
        gradientPaint.paint(graphics);
    }

    /**
     * Draws the lines over the fills: a light inner keyline, then, only while the components pane
     * is a child, the list background and separator, then the outer keyline and the optional hover
     * outline.
     */
    private void paintFigure2(Graphics graphics) {

        Rectangle b = getBounds();
        graphics.setLineWidth(1);

        Rectangle insideKeyline = new Rectangle(b.x + 4, b.y + 4, b.width - 8, b.height - 8);

        // outer border
        graphics.setForegroundColor(ColorConstants.listBackground);
        graphics.drawRoundRectangle(insideKeyline, INSIDE_CORNER, INSIDE_CORNER);

        if (getChildren().contains(componentsScrollPane)) {
            Rectangle componentsBounds = componentsScrollPane.getBounds();
            graphics.setBackgroundColor(componentsFigure.getBackgroundColor());

            // fill area under components list
            graphics.fillRectangle(b.x + 4, componentsBounds.y - 1, b.width - 7, b.bottom() - componentsBounds.y - CORNER);

            // stamp out bottom corners
            int insetX = 5;
            // Repaints the strip and the two 8x8 corner ovals at the bottom (ovals at x=4 and x=89
            // for a 100-wide node) in the list colour so the list area follows the rounded
            // outline.
            graphics.fillRectangle(b.x + insetX, b.bottom() - CORNER - 3, b.width - insetX * 2, CORNER);
            graphics.fillOval(b.x + 4, b.bottom() - CORNER - 3, CORNER, CORNER);
            graphics.fillOval(b.right() - CORNER - 3, b.bottom() - CORNER - 3, CORNER, CORNER);

            // inner borders
            graphics.setForegroundColor(ColorConstants.listBackground);
            graphics.drawRoundRectangle(insideKeyline, INSIDE_CORNER, INSIDE_CORNER);
            // A light line and then a lineColor line, one pixel apart, separate the toolbar from
            // the list.
            graphics.drawLine(b.x + 3, componentsBounds.y - 2, b.right() - 4, componentsBounds.y - 2);
            graphics.setForegroundColor(lineColor);
            graphics.drawLine(b.x + 3, componentsBounds.y - 1, b.right() - 4, componentsBounds.y - 1);
        }

        // outer keyline
        Rectangle outline = new Rectangle(b.x + 3, b.y + 3, b.width - 6, b.height - 6);
        graphics.setForegroundColor(lineColor);
        graphics.drawRoundRectangle(outline, CORNER, CORNER);

        // The hover shape is painted twice, inside and then outside. The graphics state is pushed
        // and popped so its settings don't carry into later painting.
        if (isHighlighted() || isHover()) {
            graphics.pushState();
            paintHover.setBounds(getBounds());
            paintHover.setSelected(isHighlighted());
            paintHover.setInside(true);
            paintHover.paint(graphics);

            paintHover.setInside(false);
            paintHover.paint(graphics);
            graphics.popState();
        }

    }

    private void fillRectangle(Graphics graphics) {
        Rectangle b = getBounds();
        graphics.setBackgroundColor(bgColor);
        Rectangle insideKeyline = new Rectangle(b.x + 4, b.y + 4, b.width - 7, b.height - 7);
        graphics.fillRoundRectangle(insideKeyline, CORNER, CORNER);
    }

    public IFigure getComponentsFigure() {
        return componentsFigure;
    }

    /**
     * Expanding adds the pane at the end of the stack and gives the toolbar a 4-pixel bottom
     * margin. Collapsing only removes the pane while it is a child. The chevron points up while
     * expanded and down while collapsed.
     */
    public void setComponentsExpanded(boolean expanded) {
        if (expanded) {
            toolbar.setBorder(new MarginBorder(0, 2, 4, 1));
            add(componentsScrollPane);
        } else {
            toolbar.setBorder(new MarginBorder(0, 2, 0, 1));
            if (getChildren().contains(componentsScrollPane)) {
                remove(componentsScrollPane);
            }
        }
        Image icon = expanded ? collapseComponentsIcon : expandComponentsIcon;
        expandCollapseLabel.setIcon(icon);
    }

    /**
     * A null count shows message text in place of a number, with a matching tooltip.
     */
    public void setComponentCount(Integer count) {
        if (count != null) {
            expandCollapseLabel.setText(count.toString());
            setToolTip(expandCollapseLabel, NLS.bind(Messages.FlowNodeFigure_9, count));
        } else {
            expandCollapseLabel.setText(Messages.FlowNodeFigure_10);
            setToolTip(expandCollapseLabel, Messages.FlowNodeFigure_11);
        }
    }

    /**
     * The label shows the total, while the tooltip is formatted with the visible number as
     * argument {0} and the total as {1}.
     */
    public void setOutgoingCount(int count, int visible) {
        expandOutgoingConnectionsLabel.setText(Integer.toString(count));
        setToolTip(outgoingDropDown, NLS.bind(Messages.FlowNodeFigure_12, visible, count));
    }

    public void setIncomingCount(int count, int visible) {
        expandIncomingConnectionsLabel.setText(Integer.toString(count));
        setToolTip(incomingDropDown, NLS.bind(Messages.FlowNodeFigure_15, visible, count));
    }

    /**
     * The loading label goes at the bottom of the stack. Removal is guarded by a check that it is
     * currently a child.
     */
    public void setBusy(boolean busy) {
        if (busy) {
            add(loadingLabel);
        } else if (getChildren().contains(loadingLabel)) {
            remove(loadingLabel);
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /**
     * The order is required, because setDescription sizes the wrapped text using the name and
     * owner widths set just before it.
     */
    public void setTitleTooltip(String name, String owner, String description) {
        titleTooltip.setName(name);
        titleTooltip.setOwner(owner);
        titleTooltip.setDescription(description);
    }

    /**
     * Read by paintFigure2 to decide whether to paint PaintHover in its selected state.
     */
    private boolean highlight;

    @Override
    public boolean isHighlighted() {
        return highlight;
    }

    @Override
    public void setHighlight(final boolean highlight) {
        // The repaint is what makes a changed flag show up.
        this.highlight = highlight;
        repaint();
    }

    public IFigure getExpandCollapseLabel() {
        return expandCollapseLabel;
    }

    public IFigure getIncomingButton() {
        return incomingDropDown;
    }

    public IFigure getOutgoingButton() {
        return outgoingDropDown;
    }

    /**
     * Together with highlight, this decides whether paintFigure2 draws the hover outline.
     */
    private boolean hover;

    private PaintHover paintHover;

    @Override
    public boolean isHover() {
        return hover;
    }

    @Override
    public void setHover(final boolean hover) {
        // The repaint is what makes a changed flag show up.
        this.hover = hover;
        repaint();
    }

}

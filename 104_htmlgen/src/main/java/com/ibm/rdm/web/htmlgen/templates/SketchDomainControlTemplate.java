/*
 * Turns a GEF edit part into an HTML div fragment. Connection parts become a "connectionElement"
 * div that carries its polyline points. Other graphical parts become a "diagramElement" div whose
 * bounds are made relative to the parent container, followed by the divs of their widget and
 * activity children, which SketchDomainControlGen.generate2 produces. Both paths write the opening
 * tag through appendDivElementStart and close it through appendDivElementEnd. The line separator
 * is fixed per instance through the static nl handoff in create.
 */
package com.ibm.rdm.web.htmlgen.templates;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.diagram.internal.ModelElementImpl;
import com.ibm.sid.model.flow.UIActivity;
import com.ibm.sid.model.parts.Reuse;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.ui.figures.ColumnHeaderFigure;
import com.ibm.sid.ui.figures.RowItemFigure;
import com.ibm.sid.ui.figures.TreeFigure;
import com.ibm.sid.ui.screenflow.editparts.UIActivityEditPart;
import com.ibm.sid.ui.sketch.editparts.ColumnHeaderEditPart;
import com.ibm.sid.ui.sketch.editparts.RowEditPart;
import com.ibm.sid.ui.sketch.editparts.SketchUILayerEditPart;
import com.ibm.sid.ui.sketch.editparts.TreeTableEditPart;
import com.ibm.sid.ui.sketch.editparts.WidgetEditPart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Generates the HTML div element for a sketch control or connection, including its nested children.
 * 
 * @see SketchDomainControlGen
 * 
 */
public class SketchDomainControlTemplate implements Template
{
    /**
     * Amount in px by which connector bounds are expanded, so that connectors with 0 height or width
     * still get a visible area.
     */
    private final static int CONNECTOR_MIN_WIDTH_OR_HEIGHT = 10;
    
    /**
     * Holds the separator only while create runs, so the NL field initializer of the new instance
     * can read it.
     */
    protected static String nl;

    /**
     * @return an instance of this template
     */
    public static synchronized SketchDomainControlTemplate create(String lineSeparator)
    {
        // create is synchronized because nl is shared static state. Setting it before construction
        // lets NL pick it up, and resetting it to null afterwards makes a plain constructor call
        // fall back to the system line.separator.
        nl = lineSeparator;
        SketchDomainControlTemplate result = new SketchDomainControlTemplate();
        nl = null;
        return result;
    }

    /**
     * Evaluated once per instance when it is constructed, so later changes to nl do not affect
     * existing templates.
     */
    public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;

    public SketchDomainControlTemplate()
    {
        super();
    }

    public String generate(Object argument)
    {
        // Any argument that is not a connection is cast to GraphicalEditPart, so other types raise
        // ClassCastException.
        if (argument instanceof AbstractConnectionEditPart)
        {
            return generateConnection((AbstractConnectionEditPart) argument);
        }
        else
        {
            return generateNode((GraphicalEditPart) argument);
        }
    }

    /**
     * Generate html for a connection
     * 
     * @param editPart
     * @return
     */
    private String generateConnection(AbstractConnectionEditPart editPart)
    {
        StringBuffer stringBuffer = new StringBuffer();
        ModelElement model = (ModelElement) editPart.getModel();
        IFigure figure = editPart.getFigure();
        Rectangle bounds = null;

        String id = model.getId();
        String className = "connectionElement";
        String controlType = model.getClassDisplayName();
        String controlLabel = model.getName();
        String controlDesc = "";
        List<ILink> links = null;
        URI resourceURI = null;
        StringBuffer elementSpecificAttributes = new StringBuffer();

        if (figure instanceof PolylineConnection)
        {
            // do for connection elements
            //
            PointList points = ((PolylineConnection) figure).getPoints();

            // expand the bounds of the points so that a purely vertical or horizontal
            // connection still has a non-zero width/height
            bounds = points.getBounds().getCopy();
            // expand grows each side by 10, so width and height both gain 20. A flat horizontal
            // line of height 0 ends up 20 px tall, with its top moved up 10 px.
            bounds.expand(CONNECTOR_MIN_WIDTH_OR_HEIGHT, CONNECTOR_MIN_WIDTH_OR_HEIGHT);
            // Only the div box is shifted by the offset from SketchDomainControlGen.getOffset; the
            // connectionPoints written below keep the figure's raw coordinates.
            bounds.translate(SketchDomainControlGen.getOffset(editPart));

            // append the points of the connection as a list of {x,y} objects
            //
            elementSpecificAttributes.append("connectionPoints=\"[");
            // Produces, for example, connectionPoints="[{x:5,y:7},{x:20,y:7}]" for two points,
            // followed by NL as appendDivElementStart expects.
            int len = points.size();
            for (int i = 0; i < len; i++)
            {
                Point point = points.getPoint(i);
                elementSpecificAttributes.append("{x:");
                elementSpecificAttributes.append(point.x);
                elementSpecificAttributes.append(",y:");
                elementSpecificAttributes.append(point.y);
                elementSpecificAttributes.append('}');
                if (i < len - 1)
                    elementSpecificAttributes.append(',');
            }
            elementSpecificAttributes.append("]\"");
            elementSpecificAttributes.append(NL);
        }

        // get description
        controlDesc = model.getDescriptionAsText();
        // Without a resource the URI stays null, and link hrefs are then written without being
        // resolved.
        if (model.eResource() != null)
        {
            resourceURI = model.eResource().getURI();
        }
        links = AbstractLinksHelper.toILinks(model.getLinks());

        appendDivElementStart(resourceURI, stringBuffer, id, className, controlType, controlLabel, controlDesc, links,
            elementSpecificAttributes, bounds.x, bounds.y, bounds.width, bounds.height);
        appendDivElementEnd(stringBuffer);
        return stringBuffer.toString();
    }

    /**
     * Generate html for a node
     * 
     * @param editPart
     * @return
     */
    private String generateNode(GraphicalEditPart editPart)
    {
        StringBuffer stringBuffer = new StringBuffer();
        ModelElementImpl modelElement = (ModelElementImpl) editPart.getModel();
        IFigure figure = editPart.getFigure();
        // A copy is taken so the translations below never move the live figure.
        Rectangle bounds = figure.getBounds().getCopy();
        bounds.translate(SketchDomainControlGen.getOffset(editPart));

        String id = modelElement.getId();
        String controlType = modelElement.getClassDisplayName();
        String controlLabel = "";
        String controlDesc = "";
        List<ILink> links = new ArrayList<ILink>(2); // 2 is initial size just as big enough
        URI resourceURI = null;
        if (modelElement instanceof Widget)
        {
            // The label is the widget text or the activity display name; any other element gets an
            // empty label.
            controlLabel = ((Widget) modelElement).getText();
        }
        else if (modelElement instanceof UIActivity)
        {
            controlLabel = ((UIActivity) modelElement).getDisplayName();
        }
        // get description
        controlDesc = modelElement.getDescriptionAsText();

        if (modelElement.eResource() != null)
        {
            resourceURI = modelElement.eResource().getURI();
        }
        links = AbstractLinksHelper.toILinks(modelElement.getLinks());

        // For images, reuse parts, diagrams and activities, the element itself is adapted to a
        // link and appended, so the resource it refers to appears in the link list. A null adapter
        // result is skipped.
        if ((Object) modelElement instanceof UserImage || (Object) modelElement instanceof Reuse
            || (Object) modelElement instanceof UIDiagram || modelElement instanceof UIActivity)
        {
            ILink link = ILinkAdapterFactory.INSTANCE.adapt(modelElement);
            if (link != null)
            {
                links.add(link);
            }
        }

        String className = "diagramElement";
        // if this diagram element has a parent that is not a column header element
        IFigure parentFigure = figure.getParent();
        // Children of a column header keep their offset-translated bounds with no further
        // adjustment.
        if (parentFigure != null && !(parentFigure instanceof ColumnHeaderFigure))
        {
            if (parentFigure instanceof RowItemFigure)
            {
                // Makes the position relative to the row item. For example, a child at (120,40) in
                // a row at (100,30) becomes (20,10).
                Rectangle parentBounds = parentFigure.getBounds();
                bounds.translate(-parentBounds.x, -parentBounds.y);
            }
            else if (parentFigure instanceof TreeFigure)
            {
                // The parent edit part is assumed to be a TreeTableEditPart. The content pane
                // origin is subtracted, then the position is pushed down by the header height:
                // bounds at (55,90), a pane at (50,60) and a header 20 tall give (5,50).
                ColumnHeaderEditPart headerEditPart = (ColumnHeaderEditPart) ((TreeTableEditPart) editPart.getParent())
                    .getHeaderEditPart();
                Point location = ((GraphicalEditPart) editPart.getParent()).getContentPane().getBounds()
                    .getLocation();
                location = bounds.getLocation().translate(
                    -location.x,
                    -location.y);
                bounds.setLocation(location.x, location.y);

                if (headerEditPart != null)
                {
                    Rectangle headerBounds = headerEditPart.getFigure().getBounds();
                    bounds.translate(0, headerBounds.height);
                }
            }
            else
            {
                // Gets the upper left coordinates of the parent's content pane
                Point location = ((GraphicalEditPart) editPart.getParent()).getContentPane().getBounds().getLocation();
                // only a non-negative location is subtracted from the bounds
                if (location.x >= 0)
                    location.x = -location.x;
                else
                    location.x = 0;
                if (location.y >= 0)
                    location.y = -location.y;
                else
                    location.y = 0;
                // For example, a content pane at (30,-5) yields an adjustment of (-30,0), so the
                // bounds move 30 px left and keep their y.
                location = bounds.getLocation().translate(location);
                bounds.setLocation(location);
            }
        }

        int left = bounds.x;
        int top = bounds.y;

        // adjust widget bounds to be relative to the client area of the parent figure
        if (editPart.getParent() instanceof SketchUILayerEditPart)
        {
            // Only left and top are adjusted, by the client-area origin of the parent figure;
            // bounds, width and height stay as they are.
            Point offset = figure.getParent().getClientArea().getLocation();
            left -= offset.x;
            top -= offset.y;
        }

        int width = bounds.width;
        int height = bounds.height;

        StringBuffer elementSpecificAttributes = new StringBuffer();
        // do for subflow elements
        if (modelElement instanceof UIActivity)
        {
            // get the URI
            URI path = ((UIActivity) modelElement).getPath();
            if (path != null)
            {
                // the first child figure is used as the diagram thumbnail
                IFigure thumbnailFigure = (IFigure) figure.getChildren().get(0);
                Dimension thumbnailSize = thumbnailFigure.getSize();

                // Offsets are measured against the activity figure's own untranslated bounds, so
                // they are relative to the activity div rather than the page.
                int thumbnailOffsetX = thumbnailFigure.getBounds().x - figure.getBounds().x;
                int thumbnailOffsetY = thumbnailFigure.getBounds().y - figure.getBounds().y;
                // The subflow path is escaped like other attribute values. Each attribute ends
                // with a closing quote and NL, which the style attribute appended later relies on.
                elementSpecificAttributes.append("resourceURI=\"" + escapeAttribute(path.toString()) + "\"" + NL);
                elementSpecificAttributes.append("thumbnailOffsetX=\"" + thumbnailOffsetX + "\"" + NL);
                elementSpecificAttributes.append("thumbnailOffsetY=\"" + thumbnailOffsetY + "\"" + NL);
                elementSpecificAttributes.append("thumbnailWidth=\"" + thumbnailSize.width + "\"" + NL);
                elementSpecificAttributes.append("thumbnailHeight=\"" + thumbnailSize.height + "\"" + NL);
            }
        }

        // The opening tag is written before the children so their divs nest inside this one.
        appendDivElementStart(resourceURI, stringBuffer, id, className, controlType, controlLabel, controlDesc, links,
            elementSpecificAttributes, left, top, width, height);

        // for tree table
        //
        if(editPart instanceof TreeTableEditPart)
        {
            // do for tree column header elements
            EditPart headerEditPart = ((TreeTableEditPart)editPart).getHeaderEditPart();
            // Header children are each cast to WidgetEditPart and emitted before the table's
            // ordinary children.
            if(headerEditPart != null)
            {
        	List children = headerEditPart.getChildren();
        	for (Object o : children) 
        	{
        	 	stringBuffer.append(SketchDomainControlGen.generate2((WidgetEditPart)o));
        	}
            }
        }
        
        // Children that are neither widgets nor activities produce no output.
        for (Object o : editPart.getChildren())
        {
            if (o instanceof WidgetEditPart)
            {
                stringBuffer.append(SketchDomainControlGen.generate2((WidgetEditPart) o));
            }
            else if (o instanceof UIActivityEditPart)
            {
                stringBuffer.append(SketchDomainControlGen.generate2((UIActivityEditPart) o));
            }
        }

        if (editPart instanceof RowEditPart)
        { // for tree and grid
            // Rows also emit their secondary children, after the primary ones.
            for (Object o : ((RowEditPart) editPart).getSecondaryChildren())
            {
                // only widget children of the row are generated
                if (o instanceof WidgetEditPart)
                {
                    stringBuffer.append(SketchDomainControlGen.generate2((WidgetEditPart) o));
                }
            }
        }
        // Closed only after every descendant, so the div wraps the whole subtree.
        appendDivElementEnd(stringBuffer);
        return stringBuffer.toString();
    }

    private void appendDivElementStart(URI resourceURI, StringBuffer stringBuffer, String id, String className,
        String controlType, String controlLabel, String controlDesc, List<ILink> links,
        StringBuffer elementSpecificAttributes, int left, int top, int width, int height)
    {
        String encodedLabel = null;
        String encodedDesc = null;

        try
        {
            // The description is trimmed and URL-encoded as UTF-8, so "Log in" becomes "Log+in".
            // Quotes and angle brackets are percent-encoded, so the value cannot break the
            // attribute.
            encodedDesc = URLEncoder.encode(controlDesc.trim(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            encodedDesc = controlDesc;
        }
        // A null label leaves encodedLabel null, which omits the controlLabel attribute entirely.
        // An empty label still writes it, with an empty value.
        if (controlLabel != null)
        {
            try
            {
                encodedLabel = URLEncoder.encode(controlLabel.trim(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                encodedLabel = controlLabel;
            }
        }

        // Each append closes the previous attribute's quote and opens the next, so every attribute
        // sits on its own line.
        stringBuffer.append(NL + "<div id=\"");
        stringBuffer.append(escapeAttribute(id));
        stringBuffer.append("\"" + NL + "class=\"");
        // className is written unescaped; both callers pass fixed literals.
        stringBuffer.append(className);
        stringBuffer.append("\"" + NL + "controlType=\"");
        stringBuffer.append(escapeAttribute(controlType));
        if (encodedLabel != null)
        {
            stringBuffer.append("\"" + NL + "controlLabel=\"");
            stringBuffer.append(encodedLabel.trim());
        }
        stringBuffer.append("\"" + NL + "controlDesc=\"");
        stringBuffer.append(encodedDesc);
        stringBuffer.append("\"" + NL);
        // The extra attributes are inserted between controlDesc and style, so their text must
        // already end with a closing quote and NL.
        if (elementSpecificAttributes != null)
        {
            stringBuffer.append(elementSpecificAttributes.toString());
        }
        // The box is written as pixel offsets, for example style="left:5px; top:50px; width:80px;
        // height:20px;".
        stringBuffer.append("style=\"left:");
        stringBuffer.append(left);
        stringBuffer.append("px; top:");
        stringBuffer.append(top);
        stringBuffer.append("px; width:");
        stringBuffer.append(width);
        stringBuffer.append("px; height:");
        stringBuffer.append(height);
        stringBuffer.append("px;\">");
        stringBuffer.append(NL);
        // An empty or null list writes no ul at all. Entries that are null or have no href are
        // skipped, so the ul can still end up empty.
        if (links != null && !links.isEmpty())
        {
            stringBuffer.append("<ul class=\"elementLinks\" ");
            stringBuffer.append("style=\"display:none;\">");
            stringBuffer.append(NL);
            for (int i = 0; i < links.size(); i++)
            {
                ILink link = links.get(i);
                if (link != null && link.getHref() != null)
                {
                    URI uri = link.getHref();
                    // Hrefs are resolved against the element's resource only when that URI is
                    // absolute. Otherwise the href is written exactly as stored.
                    if (resourceURI != null && !resourceURI.isRelative())
                    {
                        uri = uri.resolve(resourceURI);
                    }
                    // The anchors have no text; each carries only its escaped href inside the
                    // hidden list.
                    stringBuffer.append("<li><a href=\"");
                    stringBuffer.append(escapeAttribute(uri.toString()));
                    stringBuffer.append("\"");
                    stringBuffer.append(">");
                    stringBuffer.append("</a></li>");
                    stringBuffer.append(NL);
                }
            }
            stringBuffer.append("</ul>");
        }
    }

    /**
     * Escapes the five HTML-significant characters so a value cannot end its attribute. For
     * example, a"b<c becomes a&quot;b&lt;c. Null passes through as null, and append then writes
     * the text "null".
     */
    private static String escapeAttribute(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void appendDivElementEnd(StringBuffer stringBuffer)
    {
        // Written after any link list or child divs, so the closing tag sits on its own line.
        stringBuffer.append(NL);
        stringBuffer.append("</div>");
        stringBuffer.append(NL);
    }

    /**
     * A new empty set is returned on each call, so this template never embeds script files.
     */
    public Set<String> getEmbedList()
    {
        return new HashSet<String>();
    }

    /**
     * The argument is ignored, so getEmbedList stays empty whatever is passed here.
     */
    public void setEmbedList(Set<String> embedList)
    {
    }
}

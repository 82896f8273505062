package com.ibm.rdm.web.htmlgen.templates;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SequenceFlowEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.sid.ui.editor.SIDGraphicalViewerHandle;
import com.ibm.sid.ui.screenflow.editparts.ActivitiesLayerEditPart;
import com.ibm.sid.ui.screenflow.editparts.TransitionEditPart;
import com.ibm.sid.ui.sketch.editparts.UILayerEditPart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableRootEditPart;

public class ResourceDiagramPageTemplate implements Template
{
	
	/**
	 * Shared by every instance and written by create, so a template built later with a different
	 * separator changes what the next constructed instance sees; create is synchronized so the
	 * write and the constructor run as one step.
	 */
	protected static String nl;
	public static synchronized ResourceDiagramPageTemplate create(String lineSeparator)
	{
		nl = lineSeparator;
		return new ResourceDiagramPageTemplate();
	}
	
	/**
	 * Read once at construction: a null separator passed to create falls back to the platform line
	 * separator, otherwise the value given to create is used.
	 */
	protected final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl; //$NON-NLS-1$
	
	private String imageFilename;
	private int imageWidth;
	private int imageHeight;
	private boolean doSuppressCommentingDivCreation;
	
	private Set<String> embedList;
	
	/**
	 * Expects a GraphicalViewerHandle; the root's first child is taken as the diagram content, so
	 * a root without children throws IndexOutOfBoundsException. Later keys overwrite earlier ones
	 * on duplicates.
	 */
	public Map<String, EditPart> getEmbeddedNodes(Object object)
	{
		GraphicalViewerHandle viewerHandle = (GraphicalViewerHandle)object;
		EditPart rootEditPart = viewerHandle.getRootEditPart();
		Map<String, EditPart> embeddedNodesList = new HashMap<String, EditPart>();
		embeddedNodesList.putAll(processEmbeddedNodes((EditPart)rootEditPart.getChildren().get(0)));
		
		return embeddedNodesList;
	}
	
	/**
	 * Walks only shape parts: top-level shapes, their direct shape children, and recursively any
	 * shape compartments; other child types are skipped at both levels.
	 */
	private Map<String, EditPart> processEmbeddedNodes(EditPart part)
	{
		Map<String, EditPart> embeddedNodesList = new HashMap<String, EditPart>();
		for (Object child : part.getChildren())
		{
			if ( !(child instanceof DecoratedElementShapeEditPart) )
				continue;
			
			embeddedNodesList.putAll(BAWDomainControlGen.getEmbeddedNodes((DecoratedElementShapeEditPart)child));
			for (Object grandchild : ((EditPart)child).getChildren())
			{
				if (grandchild instanceof DecoratedElementShapeEditPart)
				{
					embeddedNodesList.putAll(BAWDomainControlGen.getEmbeddedNodes((DecoratedElementShapeEditPart)grandchild));
				}
				else if (grandchild instanceof BAShapeCompartmentEditPart)
				{			
					embeddedNodesList.putAll(processEmbeddedNodes((EditPart)grandchild));
				}	
			}
		}
		
		return embeddedNodesList;
	}
	
	public String generate(Object htmlContent)
	{
		GraphicalViewerHandle viewerHandle = (GraphicalViewerHandle)htmlContent;
		
		StringBuffer buf = new StringBuffer();
		EditPart rootEditPart = viewerHandle.getRootEditPart();

		// add the basic html header
		buf.append("<html>").append(NL). //$NON-NLS-1$
				append("<head>").append(NL). //$NON-NLS-1$
				append("<style type=\"text/css\">").append(NL). //$NON-NLS-1$
				append("body { margin:0px; }").append(NL). //$NON-NLS-1$
				append("div.diagramElement { position: absolute; }").append(NL).//$NON-NLS-1$	
				append("div.connectionElement { position: absolute; }").append(NL).//$NON-NLS-1$
				append("</style>").append(NL).	//$NON-NLS-1$
				append("</head>").append(NL).  //$NON-NLS-1$
				append("<body>").append(NL).toString(); //$NON-NLS-1$
		
		// root div: start, set image with given image height
		buf.append("<div style=\"background-image:url(").append(StringEscapeUtils.escapeHtml(imageFilename)).append("); ").append( //$NON-NLS-1$ //$NON-NLS-2$
				"background-repeat:no-repeat; width:").append(imageWidth).append("px ! important; ").append( //$NON-NLS-1$ //$NON-NLS-2$
						"height:").append(imageHeight).append("px  ! important;\">").append(NL).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		// When suppressed, the page still holds the background-image div with the diagram size,
		// only the per-element divs are left out.
		if (!doSuppressCommentingDivCreation) // only do content generation if not suppressed
		{
			// differentiate to supported domain
			if (viewerHandle instanceof SIDGraphicalViewerHandle) // then it is from UI Domain (UI Model Type Diagram)
			{
				generateSketchingDomainHtmlContent(buf, rootEditPart);
			} else // it is BA Domain
			{
				generateBAWDomainHtmlContent(buf, rootEditPart);
			}
		}
	
		// close html
		buf.append("</div>").append(NL); //$NON-NLS-1$
		buf.append("</body>").append(NL).append("</html>").toString(); //$NON-NLS-1$ //$NON-NLS-2$

		return buf.toString();
	}

	/**
	 * The connection layer is read through a DiagramRootEditPart cast, so a BA root of another
	 * type throws ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	private void generateBAWDomainHtmlContent(StringBuffer buf, EditPart rootEditPart)
	{
		// Connections are rendered first as the order in the children list also represents their draw order.
		// This leads to the result that connections overlap activities. Since the hover divs can be overwritten there no text will be appear.
		// So just render them at first
		for (Object connection : ((ConnectionLayer)((DiagramRootEditPart)rootEditPart).getLayer(LayerConstants.CONNECTION_LAYER)).getChildren())
		{
			// Only these two figure types are mapped back to edit parts; other figures on the
			// connection layer, such as handles or feedback, are ignored.
			if (!(connection instanceof BAPolylineConnectionEx) && !(connection instanceof SequenceFlowEditPart.SequenceFlowFigure))
				continue;
			
			Object connEditPart = rootEditPart.getViewer().getVisualPartMap().get(connection);
			// A figure with no registered edit part, or one of another kind, yields null or a
			// different type and is skipped rather than cast.
			if (connEditPart instanceof DecoratedElementConnectionEditPart)
				buf.append(BAWDomainControlGen.generate((DecoratedElementConnectionEditPart)connEditPart, embedList));
		}
		
		// Records groups already written so the second pass does not emit them twice.
		Set<Object> previouslyParsedEditParts = new HashSet<Object>();

		// At first we search for the groups and write their divs to the buffer.
		// Then we have the ability to overwrite them by the other elements.
		// Start with the parents root editpart and go one level deep.
		for (Object child : ((EditPart) (rootEditPart.getChildren().get(0))).getChildren())
		{
			// Groups go first so later element divs come after them in the document and sit on
			// top, keeping element hovers reachable.
			if (child instanceof GroupEditPart)
			{
				// get the needed data and write them to the buffer
				previouslyParsedEditParts.add(child);
				buf.append(BAWDomainControlGen.generate((DecoratedElementShapeEditPart)child, embedList));
			}
		}

		// now all other elements are walked trough and appended to the end of the div.
		for (Object child : ((EditPart) (rootEditPart.getChildren().get(0))).getChildren())
		{
			if ((!previouslyParsedEditParts.contains(child)) && (child instanceof DecoratedElementShapeEditPart)) {

				// write the new data to the end of the pages body
				buf.append(BAWDomainControlGen.generate((DecoratedElementShapeEditPart)child, embedList));
			}
		}
	}
	
	/**
	 * Needs a ScalableRootEditPart root for the connection-layer cast in the screen flow branch.
	 */
	@SuppressWarnings("unchecked")
	private void generateSketchingDomainHtmlContent(StringBuffer buf, EditPart rootEditPart)
	{
		// go one layer deep into the children to get all children of this parent
		for (Object child : ((EditPart) rootEditPart.getChildren().get(0)).getChildren())
		{
			if (child instanceof UILayerEditPart) // generate content for UI Diagram (design Layer)
			{
				buf.append(SketchDomainControlGen.generate((UILayerEditPart)child));
			}else if (child instanceof ActivitiesLayerEditPart) // generate content for Screen Flow Diagram (screen flow layer)
			{
			
				// Connections are rendered first as the order in the children list also represents their draw order.
				// This leads to the result that connections overlap activities. Since the hover divs can be overwritten there no text will be appear.
				// So just render them at first
				ConnectionLayer connectionLayer = (ConnectionLayer)((ScalableRootEditPart)rootEditPart).getLayer(LayerConstants.CONNECTION_LAYER);
				
				for (Object connection : connectionLayer.getChildren())
				{
					// Every child of the connection layer is cast to TransitionEditPart, so any
					// other connection figure there throws ClassCastException.
					TransitionEditPart transitionEditPart = (TransitionEditPart)rootEditPart.getViewer().getVisualPartMap().get(connection);
					buf.append(SketchDomainControlGen.generate(transitionEditPart));
				}
				// Activities follow their transitions so activity divs end up above the connection
				// divs.
				buf.append(SketchDomainControlGen.generate((ActivitiesLayerEditPart)child));
				
				
			}
		}
	}

	public void setImageFilename(String imageFilename)
	{
		this.imageFilename = imageFilename;
	}
	
	public void setImageDimensions(int width, int height)
	{
		this.imageWidth = width;
		this.imageHeight = height;
	}
	
	public void setSuppressCommeningDivCreation(boolean doSuppressCommentingDivCreation)
	{
		this.doSuppressCommentingDivCreation = doSuppressCommentingDivCreation;
	}
	
	public Set<String> getEmbedList() 
	{
		return embedList;
	}

	public void setEmbedList(Set<String> embedList) 
	{
		this.embedList = embedList;
	}

}

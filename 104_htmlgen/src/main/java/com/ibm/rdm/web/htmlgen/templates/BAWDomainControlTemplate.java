/*
 * Turns GEF/GMF diagram edit parts into absolutely positioned HTML div markup, one div per shape
 * or connection, each carrying id, type, URL-encoded label and description attributes and a hidden
 * list of link targets. generate sends four connection part types to generateConnection and
 * everything else to generateNode. generateNode opens a div, appends the markup of child shapes
 * and compartments through BAWDomainControlGen.generate, and then closes the div, so child divs
 * end up nested inside their parent's div. While rendering, the shared embedList set collects URIs
 * of called processes, use cases and actors, so setEmbedList must supply a set before nodes of
 * those kinds are generated.
 */
package com.ibm.rdm.web.htmlgen.templates;

import com.ibm.bpmn20.CallActivity;
import com.ibm.rdm.ba.bpmn.extensions.impl.AnnotationElementImpl;
import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataAssociationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.MessageFlowEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SequenceFlowEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.AssociationEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.SystemBoundaryCompartmentEditPart;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.impl.ElementWithIDImpl;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.rrcx.ui.npapi.CallbackLinkInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gmf.runtime.notation.impl.EdgeImpl;
import org.eclipse.gmf.runtime.notation.impl.NodeImpl;

public class BAWDomainControlTemplate implements Template {
	
	/**
	 * Each of these offsets is a device-pixel amount divided by the map-mode scale and floored,
	 * which turns it into logical units; they are added only in
	 * calculateDivParentOffsetInLogicalUnits. For example, a scale of 0.05 would give floor(7 /
	 * 0.05) = 140 logical units.
	 */
	private static final int COMPONENT_IN_LANE_X_FUDGE_FACTOR = (int) Math.floor(7 / HiMetricMapMode.INSTANCE.getScale());
	
	private static final int COMPONENT_IN_LANE_Y_FUDGE_FACTOR = (int) Math.floor(6 / HiMetricMapMode.INSTANCE.getScale());
	
private static final int COMPONENT_IN_POOL_X_FUDGE_FACTOR = (int) Math.floor(6 / HiMetricMapMode.INSTANCE.getScale());
	
	private static final int COMPONENT_IN_POOL_Y_FUDGE_FACTOR = (int) Math.floor(6 / HiMetricMapMode.INSTANCE.getScale());

	private static final int COMPONENT_IN_SYSTEM_BOUNDARY_X_FUDGE_FACTOR = (int) Math.floor(5 / HiMetricMapMode.INSTANCE.getScale());
	
	private static final int COMPONENT_IN_SYSTEM_BOUNDARY_Y_FUDGE_FACTOR = (int) Math.floor(4 / HiMetricMapMode.INSTANCE.getScale());
	
	/**
	 * Pools and lanes sit at 0, below connections at 1, which sit below ordinary nodes at 2.
	 * appendDivElementStart writes any z-index above -1, so all three values appear in the style.
	 */
	private static final int POOL_OR_LANE_ELEMENT_ZINDEX = 0;

	private static final int CONNECTION_ELEMENT_ZINDEX = 1;
	
	private static final int NODE_ELEMENT_ZINDEX = 2;

	/**
	 * Given in device pixels. generateConnection divides it by the scale and expands the
	 * connection bounds by that amount on every side, so even a perfectly horizontal or vertical
	 * line gets a div about 20 pixels tall or wide.
	 */
	private static final int CONNECTOR_MIN_WIDTH_OR_HEIGHT = 10;
	/**
	 * Shared with BAWDomainControlGen for child parts, and filled during generateNode with the
	 * URIs of embedded targets; it stays null until setEmbedList is called.
	 */
	private Set<String> embedList=null;
	
  public BAWDomainControlTemplate()
  {
  }

  /**
   * Synchronized so that storing the static separator and constructing the instance, which copies
   * it into NL, happen together with respect to other create calls.
   */
  public static synchronized BAWDomainControlTemplate create(String lineSeparator)
  {
    nl = lineSeparator;
    return new BAWDomainControlTemplate();
  }

  protected static String nl;
  /**
   * Read once when the instance is built, so a later create call with a different separator does
   * not change instances that already exist.
   */
  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;

  /**
   * Any argument that is not one of the four connection types must be an
   * AbstractGraphicalEditPart, or the cast throws ClassCastException.
   */
  public String generate(Object argument)
  {
	    if( argument instanceof SequenceFlowEditPart ||
	    	argument instanceof MessageFlowEditPart  ||
	    	argument instanceof AssociationEditPart  ||
	    	argument instanceof DataAssociationEditPart ){
	        DecoratedElementConnectionEditPart decConn = (DecoratedElementConnectionEditPart)argument;
	    	  return generateConnection(decConn);
	    }else{
	    	AbstractGraphicalEditPart shape = (AbstractGraphicalEditPart)argument;
	    	return generateNode(shape);
	    }
  }
  
  /**
   * generates HTML for connection edit part
   * 
   * @param connEditpart
   * @return the generated div element
   */
  private String generateConnection(DecoratedElementConnectionEditPart connEditpart)
  {
	    final StringBuffer stringBuffer = new StringBuffer();
	    
		  // The model must be a notation EdgeImpl and the figure a BAPolylineConnectionEx; other
		  // kinds fail on these casts.
		  EdgeImpl modelObject = (EdgeImpl)connEditpart.getModel();
		  BAPolylineConnectionEx polyLineFig = (BAPolylineConnectionEx)connEditpart.getFigure();
		  PointList figPointList = polyLineFig.getPolygonPoints();
		  Rectangle connBounds;
		  double scale = HiMetricMapMode.INSTANCE.getScale();
		  
		  int x = 0;
		  int y = 0;
		  int w = 0;
		  int h = 0;
		  String cssClass = "connectionElement";
		  // get the edge points to use as style.left,top,width,height
     
		  String id = "";
		  String controlType = "";
		  String controlLabel = "";
		  String controlDesc = "";
		  List<ILink> links = null;                              // rendered as a hidden list of links inside the div
		  
		  // determine target-specific information (view or edit URLs, etc.)
		  URI resourceURI = null;
		  // When the edge has no semantic element, id, type, label and description stay empty and
		  // links stays null, so the div gets no link list.
		  EObject source = modelObject.getElement();
		  if (source != null) {
			  controlType = source.eClass().getName();
			  if (source.eResource() != null) {
				  resourceURI = source.eResource().getURI();
			  }
		  }
		  
		  if (source instanceof ElementWithIDImpl) {
    			ElementWithIDImpl element = (ElementWithIDImpl)source;
    			id = element.getId();
    			controlLabel = element.getName();
    			controlDesc = element.getDescriptionAsText();
    			links = AbstractLinksHelper.toILinks(element.getLinks());
    			
    		}
    		else if (source instanceof Proxy) {
    			Element element = (Element)ElementProxyUtil.INSTANCE.getElementProxy(source);
    
    			id = element.getId();
    			controlLabel = element.getName();
    			controlDesc = element.getDescriptionAsText();
    			links = AbstractLinksHelper.toILinks(element.getLinks());
    		}
	      
	      // Collects the connectionPoints attribute. It stays empty when the figure has no point
	      // list, and in that case it adds nothing to the tag.
	      StringBuffer otherAttributes = new StringBuffer();
	      
	      
	      // Without a point list, x, y, w and h keep their initial 0, giving a zero-sized div at
	      // the origin.
	      if(figPointList != null){

	    	  // The expansion below works on a copy, so the rectangle returned by the point list
	    	  // is not changed.
	    	  connBounds = figPointList.getBounds().getCopy();
	    	  // For example, with scale 0.5, translateFactor is 20 logical units. Expanding by 20
	    	  // on each side and then multiplying by 0.5 gives 10 extra pixels on each side.
	    	  int translateFactor = (int) (CONNECTOR_MIN_WIDTH_OR_HEIGHT/scale);
	    	  connBounds.expand(translateFactor, translateFactor);
	    	  
	          x = (int)Math.round(connBounds.x * scale);
	          y = (int)Math.round(connBounds.y * scale);
	          w = (int)Math.round(connBounds.width * scale);
	          h = (int)Math.round(connBounds.height * scale);
		      
	          
			  int len = figPointList.size();
			  // Emits absolute scaled coordinates, not coordinates relative to the div. With scale
			  // 0.5, points (0,0) and (100,0) become connectionPoints="[{x:0,y:0},{x:50,y:0}]".
			  otherAttributes.append("connectionPoints=\"[");

			  for(int i=0;i<len;i++){
					Point point = figPointList.getPoint(i);
					int pointX = (int) Math.round(point.x * scale); 
					int pointY = (int) Math.round(point.y * scale);
					otherAttributes.append("{x:");
					otherAttributes.append(pointX);
					otherAttributes.append(",y:");
					otherAttributes.append(pointY);
					otherAttributes.append('}');
					if(i<(len-1))   /*do not add ',' at the end*/
						otherAttributes.append(',');
			  }
			  otherAttributes.append("]\"");
			  otherAttributes.append(NL);
			  
	      }

     // Connections have no child parts, so the div is closed straight after it is opened.
     appendDivElementStart(resourceURI, stringBuffer,               /*resourceURI*/
        		 id, 				      /*id*/
        		 cssClass, 					  /*cssClass*/
        		 controlType, 				  /*controlType*/
        		 controlLabel, 				  /*controlLabel*/
        		 controlDesc, 				  /*controlDesc*/
        		 links, 				  /*links*/
        		 otherAttributes,                     /*elementSpecificAttributes*/
        		 x,                            /* x*/
        		 y,                            /* y*/
        		 w,                            /* w*/
        		 h,
        		 CONNECTION_ELEMENT_ZINDEX     /* z-index */
     );
     
     
     appendDivElementEnd(stringBuffer);
     
     return stringBuffer.toString();          
  }
 
  
  /**
   * A div is opened only for selectable parts. Compartments get no div of their own, but their
   * children are still rendered, so those children nest inside the div of the shape that owns the
   * compartment.
   */
  private String generateNode(AbstractGraphicalEditPart shape) {
	  
	  final StringBuffer stringBuffer = new StringBuffer();
	  
	  NodeImpl modelObject = (NodeImpl) shape.getModel();
	  
	  boolean createDivElement = isPartSelectableForCommenting("", shape);

	  if (createDivElement) {
		  IFigure figure = shape.getFigure();
		  double scale = HiMetricMapMode.INSTANCE.getScale();

		  Rectangle bounds = figure.getBounds();
		  // Work on a copy so the translations below do not move the figure itself.
		  bounds = bounds.getCopy();
		  
		  String id = "";
		  String controlType = "";
		  String controlLabel = "";
		  String controlDesc = "";
		  // Starts empty rather than null, so an element without links simply produces no list.
		  List<ILink> links = new ArrayList<ILink>(2);                              // rendered as a hidden list of links inside the div
		  
		  // determine target-specific information (view or edit URLs, etc.)
		  URI resourceURI = null;
		  if (modelObject != null & modelObject.eResource() != null) {
			  resourceURI = modelObject.eResource().getURI();
		  }
		  
		  // lanes and groups carry their details in an annotation element
			  if (shape instanceof LaneEditPart || shape instanceof GroupEditPart) {
				  // Only the first AnnotationElementImpl found supplies the details, because of
				  // the break. The type comes from the notation node's type, not from an EClass
				  // name.
				  EList<EAnnotation> eAnnotations = modelObject.getEAnnotations();
				  for (EAnnotation eAnnotation : eAnnotations) {
					  if (eAnnotation instanceof AnnotationElementImpl) {
						  AnnotationElementImpl annotationElement = (AnnotationElementImpl)eAnnotation;

						  id = annotationElement.getId();
						  controlType = modelObject.getType();
						  controlLabel = annotationElement.getName();
						  controlDesc = annotationElement.getDescriptionAsText();
						  links.addAll(AbstractLinksHelper.toILinks(annotationElement.getLinks()));
						  break;
					  }
				  }
				  
			  }
			  else {
				  // Other shapes read their details from the semantic element, using the same
				  // direct-or-proxy handling as connections.
				  EObject source = modelObject.getElement();
				  
				  if (source != null) {
					  controlType = source.eClass().getName();
				  }
				  if (source instanceof ElementWithIDImpl) {
		    			ElementWithIDImpl element = (ElementWithIDImpl)source;
		    			id = element.getId();
		    			controlLabel = element.getName();
		    			controlDesc = element.getDescriptionAsText();
		    			links.addAll(AbstractLinksHelper.toILinks(element.getLinks()));
		    			
		    		}
		    		else if (source instanceof Proxy) {
		    			Element element = (Element)ElementProxyUtil.INSTANCE.getElementProxy(source);
		    
		    			id = element.getId();
		    			controlLabel = element.getName();
		    			controlDesc = element.getDescriptionAsText();
		    			links.addAll(AbstractLinksHelper.toILinks(element.getLinks()));
		    		}
				  
				  // A call activity adds its adapter link to the hidden list. The URI of the
				  // called process goes into embedList; if that URI is relative, it is first
				  // resolved against the activity's own resource URI.
				  if (source instanceof CallActivity) {
					  CallActivity activity = (CallActivity)source;
					  
						 ILink link = ILinkAdapterFactory.INSTANCE.adapt(activity);
				         if (link != null) {
				            links.add(link);
				            com.ibm.bpmn20.Process src = activity != null ? (com.ibm.bpmn20.Process)activity.getCalledElement() : null;
				                   
				            if (src != null) {
				               URI uri = EcoreUtil.getURI(src);
				   			   if (uri != null) {
				   				   if (uri.isRelative()) {
				   					   Resource resource = activity.eResource();
				   					   uri = uri.resolve(resource.getURI());
				   				   }
				   				embedList.add(uri.toString());
				   		   }
				            }
				         }
				  }
				  else if (source instanceof UsecaseRef) {
					  // Use case and actor references add their href both as a callback link for
					  // the div and as an entry in embedList.
					  Link link = ((UsecaseRef)source).getUsecase();
					  if (link != null && link.getHref() != null) {
						  links.add(new CallbackLinkInfo(link.getHref().toString(), link.getTitle()));
						  embedList.add(link.getHref().toString());
					  }
				  }
				  else if (source instanceof ActorRef) {
					  Link link = ((ActorRef)source).getActor();
					  if (link != null && link.getHref() != null) {
						  links.add(new CallbackLinkInfo(link.getHref().toString(), link.getTitle()));
						  embedList.add(link.getHref().toString());
					  }
				  }
			  }
		  
		  // get node's bounds
		  
		  int x;
		  int y;
		  int w;
		  int h;
		  String cssClass = "diagramElement";
		  
		  // top-level shapes are positioned relative to the primary layer
		  if (shape.getParent() instanceof ProcessDiagramEditPart) {	  		  
			  // Top-level shapes are shifted from the diagram figure's origin to the primary
			  // layer's origin. For example, with the diagram figure at (100,50) and the layer at
			  // (0,0), bounds at (300,200) become (200,150).
			  Point p = ((GraphicalEditPart)shape.getParent()).getFigure().getBounds().getLocation();
			  bounds.translate(-p.x, -p.y);
			  RootEditPart root = shape.getRoot();
	          DiagramRootEditPart diagramRoot = (DiagramRootEditPart)root;
	          Layer primaryLayer = (Layer)diagramRoot.getLayer(LayerConstants.PRIMARY_LAYER);
			  bounds.translate(primaryLayer.getBounds().getLocation());
		  }
		  // Adds the offset of the enclosing compartment so the position becomes relative to the
		  // parent shape's div; for any other parent the offset is (0,0).
		  Point p = calculateDivParentOffsetInLogicalUnits(shape);
		  bounds.x += p.x;
		  bounds.y += p.y;
		  
		  // Positions go through LPtoDP, while sizes are scaled and floored directly.
		  x = HiMetricMapMode.INSTANCE.LPtoDP(bounds.x);
		  y = HiMetricMapMode.INSTANCE.LPtoDP(bounds.y);
		  w = (int)Math.floor(scale * bounds.width);
		  h = (int)Math.floor(scale * bounds.height);
		  
		  /*
	       * put pool/lane div on a lower z-index so they don't obstruct use of other divs on a page 
	       */
	      boolean isPoolOrLane = (shape instanceof PoolEditPart || shape instanceof LaneEditPart);
	    

		  // No element-specific attributes are passed for nodes, so node divs never carry
		  // connectionPoints.
		  appendDivElementStart(resourceURI, stringBuffer, id, cssClass, controlType, controlLabel, controlDesc, links, null, x, y, w, h, isPoolOrLane ? POOL_OR_LANE_ELEMENT_ZINDEX : NODE_ELEMENT_ZINDEX);
	  } 
	  
	  // Child markup is appended before the closing tag, which makes children nested divs. The
	  // same embedList is passed down so every level adds to one set.
	  for (Iterator iter = shape.getChildren().iterator(); iter.hasNext();) {
		  Object childPart = iter.next();
		  if (childPart instanceof BAShapeCompartmentEditPart) {
			  stringBuffer.append(BAWDomainControlGen.generate((BAShapeCompartmentEditPart) childPart,embedList));
		  }
		  else if (childPart instanceof DecoratedElementShapeEditPart) {
			  stringBuffer.append(BAWDomainControlGen.generate((DecoratedElementShapeEditPart)childPart,embedList));
		  }
		  
	  }
	 
	  // The closing tag is added only if a div was opened above, which keeps the markup balanced
	  // for compartments and text annotations.
	  if (createDivElement) {
	 	appendDivElementEnd(stringBuffer);
	  }
	  
	  return stringBuffer.toString();
  }
  

  /**
   * If the parent is a system boundary, lane or pool compartment, calculate the location
   * of the compartment relative to its owning shape's border. This is so that we can do the reverse 
   * calculation and determine the shape's location relative to its parent's border.
   * @param part GraphicalEditPart
   * @return the offset point of the shape from the parent of the parent div in logical units
   */
  private Point calculateDivParentOffsetInLogicalUnits(GraphicalEditPart part) {
	  // The result is the compartment's location minus its owning shape's location, plus that
	  // parent kind's constant offset. For example, a lane at (1000,500) whose compartment is at
	  // (1200,500) gives (200 + lane X offset, 0 + lane Y offset).
	  GraphicalEditPart parentPart;
	  Point parentBoundaryOffsetFromClientArea = new Point(0,0);
	  
	  if (part.getParent() instanceof SystemBoundaryCompartmentEditPart) {
		  parentPart = (GraphicalEditPart)part.getParent(); // cast to SystemBoundaryCompartmentEditPart
		  Point parentBoundaryFigureClientAreaOffset = parentPart.getFigure().getBounds().getLocation();
		  Point boundaryFigurePoint= ((GraphicalEditPart)parentPart.getParent()).getFigure().getBounds().getLocation();
		  parentBoundaryOffsetFromClientArea.setLocation(COMPONENT_IN_SYSTEM_BOUNDARY_X_FUDGE_FACTOR + parentBoundaryFigureClientAreaOffset.x-boundaryFigurePoint.x, COMPONENT_IN_SYSTEM_BOUNDARY_Y_FUDGE_FACTOR + parentBoundaryFigureClientAreaOffset.y-boundaryFigurePoint.y);
	  }
	  else if (part.getParent() instanceof LaneCompartmentEditPart) {
		  parentPart = (GraphicalEditPart)part.getParent();
		  GraphicalEditPart laneFigure = (GraphicalEditPart)parentPart.getParent();
		  
		  Point parentLaneFigureClientAreaOffset = parentPart.getFigure().getBounds().getLocation();
		  Point laneFigurePoint = laneFigure.getFigure().getBounds().getLocation();
		  parentBoundaryOffsetFromClientArea.setLocation(
				  				COMPONENT_IN_LANE_X_FUDGE_FACTOR + parentLaneFigureClientAreaOffset.x-laneFigurePoint.x, 
				  				COMPONENT_IN_LANE_Y_FUDGE_FACTOR + parentLaneFigureClientAreaOffset.y - laneFigurePoint.y);
	  }
	  else if (part.getParent() instanceof PoolCompartmentEditPart) {
		  Point compartmentFigureClientAreaOffset = ((GraphicalEditPart)part.getParent()).getFigure().getBounds().getLocation();
			  
		  Point poolFigureClientAreaOffset = ((GraphicalEditPart)part.getParent().getParent()).getFigure().getBounds().getLocation();
		  parentBoundaryOffsetFromClientArea.setLocation(
				  				COMPONENT_IN_POOL_X_FUDGE_FACTOR + compartmentFigureClientAreaOffset.x-poolFigureClientAreaOffset.x, 
				  				COMPONENT_IN_POOL_Y_FUDGE_FACTOR + compartmentFigureClientAreaOffset.y - poolFigureClientAreaOffset.y);
	  }
	  return parentBoundaryOffsetFromClientArea;
  }

  /**
   * A part gets its own div only when it is graphical and is not a pool, lane or system-boundary
   * compartment or a text annotation; the cssClass argument is not consulted.
   */
  private boolean isPartSelectableForCommenting(String cssClass, EditPart part) {
	  boolean create =  part instanceof GraphicalEditPart && 
	  	!(part instanceof PoolCompartmentEditPart) && 
	  	!(part instanceof LaneCompartmentEditPart) &&
	  	!(part instanceof TextAnnotationEditPart) &&
	  	!(part instanceof SystemBoundaryCompartmentEditPart);
	  
	  return create;
  }
  
	private void appendDivElementStart(URI resourceURI, final StringBuffer stringBuffer, String id, String cssClass,
			String controlType, String controlLabel, String controlDesc, List<ILink> links,
			StringBuffer elementSpecificAttributes, int x, int y, int w, int h, int zIndex) {
		
		String encodedControlLabel=null;
		String encodedControlDesc=null;
		
		 try{
			 // The label and description are URL-encoded and then escaped for HTML, so the page
			 // must URL-decode them. A null label or description is encoded as an empty string.
			 encodedControlLabel = URLEncoder.encode(controlLabel == null ? "" : controlLabel.trim(),"UTF-8");
		 } catch(UnsupportedEncodingException e){
			 // UTF-8 is a charset every Java platform must support, so this fallback is not
			 // reached in practice.
			 encodedControlLabel = controlLabel;  /* use original string */
		 }
		 
		 try{
			 encodedControlDesc = URLEncoder.encode(controlDesc == null ? "" : controlDesc.trim(),"UTF-8");
		 } catch(UnsupportedEncodingException e){
			 encodedControlDesc = controlDesc;  /* use original string */
		 }
      // Each attribute goes on its own line, separated by NL. The id, type, label and description
      // are HTML-escaped, while cssClass is appended as given.
      stringBuffer .append(new StringBuilder(String.valueOf(NL)).append("<div id=\"").toString());
	  stringBuffer .append(escapeAttribute(id));
	 stringBuffer.append(new StringBuilder("\"").append(NL).append("class=\"").toString());
	  stringBuffer.append(cssClass);
	  stringBuffer.append(new StringBuilder("\"").append(NL).append("controlType=\"").toString());
	  stringBuffer.append(escapeAttribute(controlType));
	  stringBuffer.append(new StringBuilder("\"").append(NL).append("controlLabel=\"").toString());
	  stringBuffer.append(escapeAttribute(encodedControlLabel));
	  stringBuffer.append(new StringBuilder("\"").append(NL).append("controlDesc=\"").toString());
	  stringBuffer.append(escapeAttribute(encodedControlDesc));
	  stringBuffer.append(new StringBuilder("\"").append(NL).toString());
	  // Connection points, when present, are placed between controlDesc and style.
	  if(elementSpecificAttributes != null){
		  stringBuffer.append(elementSpecificAttributes.toString());
	  }
      // For example, x=10, y=20, w=100, h=40 and zIndex=2 produce style="left:10px; top:20px;
      // width:100px; height:40px; z-index:2">.
      stringBuffer.append(new StringBuilder("style=\"left:").append(x).append("px; top:").append(y).append("px; width:").append(w).append("px; height:")
				.append(h).append("px;").append(zIndex > -1 ? new StringBuilder(" z-index:").append(zIndex).toString() : "").append("\">").append(NL).toString());
      // Links with no href are skipped. A relative href is resolved against the resource URI only
      // when that URI is absolute; otherwise it is written unchanged.
      if (links != null && !links.isEmpty()) {
    	  stringBuffer.append(new StringBuilder("<ul class=\"elementLinks\" style=\"display:none;\">").append(NL).toString());
    	  for (int i = 0; i < links.size(); i++) {
    		  ILink link = links.get(i);
    		  if (link != null && link.getHref() != null) {
    			  URI linkUri = link.getHref();
    			  if (resourceURI != null && !resourceURI.isRelative()) {
    				  linkUri = linkUri.resolve(resourceURI);
    			  }
		    		   stringBuffer .append(new StringBuilder("<li><a href=\"").append(escapeAttribute(linkUri.toString())).append("\"")
					              .append("></a></li>").append(NL).toString());
    		  }
    	  }
    	  
    	  // The list is closed without a separator, because appendDivElementEnd starts by writing
    	  // NL before </div>.
    	  stringBuffer .append("</ul>"); 

      }
  }
  
  private void appendDivElementEnd(StringBuffer stringBuffer){
	  stringBuffer.append(NL);
      stringBuffer.append("</div>");
      stringBuffer .append(NL);
  }

  /**
   * Replaces the five HTML-special characters with entities and leaves everything else as it is;
   * null comes back as null. For example, a "b" & c becomes a &quot;b&quot; &amp; c.
   */
  private static String escapeAttribute(String value) {
	  if (value == null) {
		  return null;
	  }
	  StringBuilder sb = new StringBuilder(value.length());
	  for (int i = 0; i < value.length(); i++) {
		  char c = value.charAt(i);
		  switch (c) {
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
	/**
	 * Builds an href-to-shape map for a single shape, covering the same three element kinds as
	 * generateNode, so the map holds at most one entry and embedList is not touched. For a call
	 * activity the key is the adapter link's href, not the called process URI that generateNode
	 * adds to embedList.
	 */
	public Map<String, EditPart> getEmbeddedNodes(AbstractGraphicalEditPart shape) {
		Map<String,EditPart> embeddedNodesList=new HashMap<String,EditPart>();
		NodeImpl modelObject = (NodeImpl) shape.getModel();
	  if (!(shape instanceof LaneEditPart) && !(shape instanceof GroupEditPart)) 
		  {
			  // A shape whose model has no semantic element matches none of the branches and
			  // yields an empty map.
			  EObject source = modelObject.getElement();
	  
			  if (source instanceof CallActivity) {
				  CallActivity activity = (CallActivity)source;
						 ILink link = ILinkAdapterFactory.INSTANCE.adapt(activity);
				         if (link != null) {
						  embeddedNodesList.put(link.getHref().toString(), shape);

				         }
			  }else if (source instanceof UsecaseRef) {
					  Link link = ((UsecaseRef)source).getUsecase();
					  if (link != null && link.getHref() != null) {

						  embeddedNodesList.put(link.getHref().toString(), shape);
					  }
				  }
				  else if (source instanceof ActorRef) {
					  Link link = ((ActorRef)source).getActor();
					  if (link != null && link.getHref() != null) {
						  embeddedNodesList.put(link.getHref().toString(), shape);
					  }
				  }
			  }
	  return embeddedNodesList;
	}

/**
 * Returns the same set that was passed to setEmbedList, including any URIs added during
 * generation.
 */
public Set<String> getEmbedList() {
	return embedList;
}

/**
 * The set is kept by reference and written to by generateNode and by the child generation it
 * calls.
 */
public void setEmbedList(Set<String> embedList) {
	this.embedList = embedList;
}
  
}

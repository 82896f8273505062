/*
 * Supplies the actor node's SVG images and default creation size for the use-case diagram, filling
 * the inherited image map with reuse, hover and broken-link variants and switching creation
 * feedback to the reuse-creation image when the create request marks the element as shared.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;

import java.net.URL;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class ActorElementProperties extends SVGElementProperties implements UsecaseSVGConstants {
	public ActorElementProperties(){
		// Default size is 25 by 50 device pixels, converted to logical HiMetric units.
		super(UsecasePropertiesUtil.lookup("icons/dgm/Actor.svg"),UsecasePropertiesUtil.lookup("icons/dgm/Actor-hov.svg"), new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(50)));  
		imageMap.put(REUSE, UsecasePropertiesUtil.lookup("icons/dgm/Actor.svg"));
		imageMap.put(REUSE_CREATE, UsecasePropertiesUtil.lookup("icons/dgm/Actor-reuse.svg"));
		imageMap.put("REUSE_HOVER", UsecasePropertiesUtil.lookup("icons/dgm/Actor-hov.svg"));
		imageMap.put(REUSE_BROKEN, UsecasePropertiesUtil.lookup("icons/dgm/Actor-reuse-error.svg"));
		imageMap.put("REUSE_BROKEN_HOVER", UsecasePropertiesUtil.lookup("icons/dgm/Actor-reuse-error-hov.svg"));
	}	
	
	public URL getSVGFeedbackURL(CreateRequest request) {		
		request.getNewObject();
		//shared element
		Map options = request.getExtendedData();
		// Only the Boolean.TRUE instance stored under "isSharedElement" selects the reuse image;
		// an absent key or any other value falls through to the inherited feedback.
		if (options.get("isSharedElement") == Boolean.TRUE) {
			return imageMap.get(REUSE_CREATE);
		}
		return super.getSVGFeedbackURL(request);
	}	
}

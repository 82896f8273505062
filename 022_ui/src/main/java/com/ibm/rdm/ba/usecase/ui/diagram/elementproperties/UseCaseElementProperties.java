/*
 * Supplies the use-case node's SVG images and default creation size, registering reuse,
 * reuse-creation, hover and broken-link image variants in the inherited map and switching creation
 * feedback to the reuse image when the request is flagged as a shared element.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;

import java.net.URL;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class UseCaseElementProperties extends SVGElementProperties implements UsecaseSVGConstants {

	public UseCaseElementProperties() {
		// Default size is 75 by 40 device pixels, wider than tall, converted to logical units.
		super(UsecasePropertiesUtil.lookup("icons/dgm/UseCase.svg"), UsecasePropertiesUtil.lookup("icons/dgm/UseCase-hov.svg"), new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(75), HiMetricMapMode.INSTANCE.DPtoLP(40)));
		imageMap.put(REUSE, UsecasePropertiesUtil.lookup("icons/dgm/UseCase.svg"));
		imageMap.put(REUSE_CREATE, UsecasePropertiesUtil.lookup("icons/dgm/UseCase-reuse.svg"));
		imageMap.put("REUSE_HOVER", UsecasePropertiesUtil.lookup("icons/dgm/UseCase-hov.svg"));
		imageMap.put(REUSE_BROKEN, UsecasePropertiesUtil.lookup("icons/dgm/UseCase-reuse-error.svg"));
		imageMap.put("REUSE_BROKEN_HOVER", UsecasePropertiesUtil.lookup("icons/dgm/UseCase-reuse-error-hov.svg"));
	}

	public URL getSVGFeedbackURL(CreateRequest request) {
		request.getNewObject();
		// shared element
		Map options = request.getExtendedData();
		// Only the Boolean.TRUE instance stored under "isSharedElement" picks the reuse image;
		// otherwise the superclass chooses the feedback URL.
		if (options.get("isSharedElement") == Boolean.TRUE) {
			return imageMap.get(REUSE_CREATE);
		}
		return super.getSVGFeedbackURL(request);
	}
}

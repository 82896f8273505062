package com.ibm.team.workitem.web.ui.internal.view.template.editor;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.util.JSArrays;

/**
 * Link endpoint ids whose targets are shown as nested tree nodes in the template editor.
 */
public class TreeEndPoints extends DojoObject {
	
	/** The children endpoint id. */
	static final String CHILDREN_ENDPOINT_ID      = "children"; //$NON-NLS-1$
	
	/** The dependson endpoint id. */
	static final String DEPENDSON_ENDPOINT_ID     = "dependsOn"; //$NON-NLS-1$
	
	/** The related endpoint id. */
	static final String RELATED_ENDPOINT_ID       = "related"; //$NON-NLS-1$
	
	/** The resolvedby endpoint id. */
	static final String RESOLVEDBY_ENDPOINT_ID    = "resolvedBy"; //$NON-NLS-1$
	
	/** The successor endpoint id. */
	static final String SUCCESSOR_ENDPOINT_ID     = "successor"; //$NON-NLS-1$
	
	private static final String[] endPointIds = new String[]
	   {CHILDREN_ENDPOINT_ID, DEPENDSON_ENDPOINT_ID, RELATED_ENDPOINT_ID, RESOLVEDBY_ENDPOINT_ID, SUCCESSOR_ENDPOINT_ID};
	
	/**
	 * returns true if the endPointId parameter is a tree EndPoint else false 
	 */
	public static boolean isTreeEndpointId(String endPointId) {
		return JSArrays.indexOf(endPointIds,endPointId)!=-1;
	}
}

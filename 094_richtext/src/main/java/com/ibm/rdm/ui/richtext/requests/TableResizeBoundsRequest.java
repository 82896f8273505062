/*
 * A bounds-change request for the table as a whole, typed by its caller.
 */
package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.requests.ChangeBoundsRequest;

public class TableResizeBoundsRequest extends ChangeBoundsRequest {

	public TableResizeBoundsRequest(Object type) {
		super(type);
	}

}

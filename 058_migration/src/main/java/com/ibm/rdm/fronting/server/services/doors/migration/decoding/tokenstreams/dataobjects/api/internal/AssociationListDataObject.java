/*
 * Consumes one association list from the shared tokenizer with a single getTokenbyBalancedClose
 * call and keeps only the returned token's text.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;

public class AssociationListDataObject extends AbstractDoorsDataObject {
	
	/**
	 * Raw text of the consumed list; public, so callers read it directly.
	 */
	public String cheating;
	
	public AssociationListDataObject(DoorsTokenizer doorsTokenizer) throws IOException {

		this.tokenizer = doorsTokenizer;
		Token t = null;
		t = tokenizer.getTokenbyBalancedClose();
		cheating = t.s;
	}

}

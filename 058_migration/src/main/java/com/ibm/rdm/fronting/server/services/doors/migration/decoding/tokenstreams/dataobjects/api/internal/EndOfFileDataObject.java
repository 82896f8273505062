/*
 * Consumes one close from the given tokenizer at construction; it keeps no reference to the
 * tokenizer and stores no data.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;

public class EndOfFileDataObject extends AbstractDoorsDataObject {

	public EndOfFileDataObject(DoorsTokenizer doorsTokenizer) throws IOException {
		doorsTokenizer.consumeClose();
	}

}

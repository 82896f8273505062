/*
 * Builds data objects from the tokenizer's stream one at a time. Each object must open with a
 * NEW_TOKEN, and the token's name picks the class: Node, TreeData or End. The chosen constructor
 * receives the same shared tokenizer, positioned just after the name. A null token means the input
 * is exhausted and yields null. getFileHeader wraps the header text the tokenizer captured when it
 * was built.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsDataObject;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal.DataFileHeader;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal.EndOfFileDataObject;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal.NodeDataObject;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal.TreeDataDataObject;

import java.io.IOException;

public class DoorsDataObjectBuilder {

	
	
	private DoorsTokenizer tokenizer = null;	
	
	public DoorsDataObjectBuilder(DoorsTokenizer dt) {
		tokenizer = dt;
	}
	
	public DoorsDataObject nextObject() throws Exception {
		Token t = tokenizer.getToken();
		DoorsDataObject result;
		// The tokenizer returns null only once the input is exhausted.
		if (t == null)
			return null;		
		// A close token, a byte sequence or a stray word at the start of an object is an error;
		// the message includes the token's text.
		if (t.type == TokenType.NEW_TOKEN) {
			result = buildNewObject(t); 
			return result;
		}
		else
			throw new IOException(Messages.getString("DoorsDataObjectBuilder.StartedBuildingNewObjectButEncounteredWrongTokenType") + t); //$NON-NLS-1$
	}
	
	public DataFileHeader getFileHeader() throws Exception {
		return new DataFileHeader(tokenizer.getFileHeader());
	}


	/**
	 * Unrecognised names throw IOException, so only these three tags can begin a top-level object.
	 */
	private DoorsDataObject buildNewObject(Token t) throws IOException {
		String tName = t.s;
		DoorsDataObject result;
		if (Token.NODE_TNAME.equals(tName)) {
			result = new NodeDataObject(tokenizer);
		}
		else if (Token.TREEDATA_TNAME.equals(tName)) {
			result =  new TreeDataDataObject(tokenizer);
		}
		else if (Token.END_TNAME.equals(tName)) {
			return new EndOfFileDataObject(tokenizer);
		}
		else
			throw new IOException(Messages.getString("DoorsDataObjectBuilder.UnrecognisedTokenName") + tName); //$NON-NLS-1$
		return result;
	}

}

package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.TokenType;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the folder's access control header and number, then one node for each NEW_TOKEN that
 * follows.
 */
public class TreeDataDataObject extends AbstractDoorsDataObject {
	String number;
	NodeDataObject ndo;
	List<NodeDataObject> nodes = new ArrayList<NodeDataObject>();
	
	public TreeDataDataObject(DoorsTokenizer doorsTokenizer) throws IOException {
		this.tokenizer = doorsTokenizer;
		Token t = null;
		t = nextToken(); //Should Be AccessControl
		t = nextToken(); //Should Be The Folder Number
		setNumber(t.s);
		
		// Both closes must be consumed before the node loop, or the first token read will not be a
		// NEW_TOKEN.
		tokenizer.consumeClose(); //close for Foldernumber
		tokenizer.consumeClose(); //close for Access Control list
		t = nextToken();
		// A null token, taken as end of stream, or any non-NEW_TOKEN stops the loop; that token is
		// already consumed.
		while (t != null && t.type == TokenType.NEW_TOKEN) {
			// Every node is kept in order; ndo holds the most recent one.
			ndo = new NodeDataObject(doorsTokenizer);
			nodes.add(ndo);
			t = nextToken();
		}

	}

	private void setNumber(String s) {
		this.number = s;
	}
}

/*
 * Parses an access control list from the shared tokenizer into id and permission pairs. It reads
 * fixed-size token groups until a close token ends the list.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.TokenType;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class AclDataObject extends AbstractDoorsDataObject{

	private class AclEntry{
		public String id;
		public String perms;
		public AclEntry(String id, String perms){
			this.id = id;
			this.perms = perms;
		}
	}
	
	/**
	 * Entries are held by identity because AclEntry does not override equals, so repeated id and
	 * permission pairs are all stored.
	 */
	private Set<AclEntry> aclEntries;
	
	public AclDataObject(DoorsTokenizer doorsTokenizer) throws IOException {
		aclEntries = new HashSet<AclEntry>();
		
		this.tokenizer = doorsTokenizer;
		
		Token t = null;
		Token permsToken;
		// This first token is only checked by the loop condition; a close token here means an
		// empty list.
		t = nextToken();
		
		// Each pass reads eight tokens. The id is the second, the permission text is the fifth,
		// and the eighth decides whether another entry follows.
		while(t.type != TokenType.CLOSE_TOKEN){
			
			t = nextToken(); // AccessControl
			t = nextToken(); // ANObjectIdStr
			permsToken = nextToken();
			permsToken = nextToken();
			permsToken = nextToken();
			
			AclEntry e = new AclEntry(t.s, permsToken.s);
			aclEntries.add(e);
			
			permsToken = nextToken(); // close
			permsToken = nextToken(); // next AccessControl
			
			t = nextToken();
		}
	}
}

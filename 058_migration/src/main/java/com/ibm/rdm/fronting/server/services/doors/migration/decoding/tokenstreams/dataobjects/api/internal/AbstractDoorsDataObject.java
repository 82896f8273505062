/*
 * Base for the data objects that parse themselves from a shared DoorsTokenizer. Subclass
 * constructors assign tokenizer, and some assign type, then pull tokens through nextToken, which
 * just delegates to getToken. The tokenizer must be set before nextToken is called.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsDataObject;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;

public abstract class AbstractDoorsDataObject implements DoorsDataObject {
	
	/**
	 * Stays null unless a subclass constructor assigns it; getType returns it as is.
	 */
	DoorsDataObject.ObjectType type;
	DoorsTokenizer tokenizer;
	
	public AbstractDoorsDataObject(){
		
	}

	@Override
	public ObjectType getType() {
		return type;
	}
	
	Token nextToken() throws IOException{
		return tokenizer.getToken();
	}
	
	
	
}

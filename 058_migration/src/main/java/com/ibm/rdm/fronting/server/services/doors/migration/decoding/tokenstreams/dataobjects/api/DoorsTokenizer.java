/*
 * Token source shared by the data-object parsers: it yields the file header, single tokens, tokens
 * taken by length or by balanced close, skips closes, and reports a token depth.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;

import java.io.IOException;

public interface DoorsTokenizer {
	
	public String getFileHeader() throws IOException;
	
	public Token getToken() throws IOException;
	
	public Token getTokenbyLength(int length) throws IOException;
	
	public Token getTokenbyBalancedClose() throws IOException;
	
	public void consumeClose() throws IOException;
	
	public int getTokenDepth();
}

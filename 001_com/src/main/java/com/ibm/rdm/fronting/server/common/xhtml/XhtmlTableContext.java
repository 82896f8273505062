package com.ibm.rdm.fronting.server.common.xhtml;

/**
 * This xhtml utilities class provides a factory context to interact with the
 * xhtml table xml data structures. Currently this class provides methods to
 * read an xhtml table string into rich table representation data structure and
 * to build an xhtml table string from a rich table representation data
 * structure.
 */
public class XhtmlTableContext {

	public XhtmlTableContext() {
	}

	/**
	 * This method provides functionality to read an xhtml table string into
	 * rich table representation data structure.
	 * 
	 * @param xhtmlString
	 * 
	 * @return RrsRichTable
	 */
	public RrsRichTable parse(String xhtmlString) {
		// Returns null instead of throwing when the string cannot be parsed or holds no table at
		// the expected place.
		return XhtmlTableReader.parse(xhtmlString);
	}

	/**
	 * This method provides functionality to build an xhtml table string from a
	 * rich table representation data structure.
	 * 
	 * @param richTable
	 * 
	 * @return String
	 */
	public String createTableXhtml(RrsRichTable richTable) throws Exception {
		// Any failure while writing propagates to the caller as an exception.
		return MigrationXhtmlTableWriter.createTableXhtml(richTable);
	}

}

/*
 * Round-trips an XHTML table through the rich-table reader and writer: the inline sample is parsed
 * into a table model, written back as XHTML, and the output is only checked for being non-null,
 * then printed.
 */
package com.ibm.rdm.unit.tests.reqif;

import com.ibm.rdm.fronting.server.common.xhtml.ReqIFXhtmlTableWriter;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTable;
import com.ibm.rdm.fronting.server.common.xhtml.XhtmlTableReader;

import org.junit.Assert;

public class ReqIfRrsRichTableTests extends ReqIfUnitTestCase {
	public static final String REQIF_DATA_DIR = "data/reqif/";

	public ReqIfRrsRichTableTests(){
	}
	public ReqIfRrsRichTableTests(String name){
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void test_parseTableWithLineBreaks() throws Exception {
		RrsRichTable richTable = XhtmlTableReader.parse(inputData1);
		String updatedXhtml = ReqIFXhtmlTableWriter.createTableXhtml(richTable);
		Assert.assertNotNull(updatedXhtml);
		System.out.println(updatedXhtml);
	}
	
	/**
	 * Both rows are the same; each first cell splits its text with a br element and each second
	 * cell uses a plain space, so both forms go through one parse.
	 */
	String inputData1 = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><table>\r\n"
			 + "<tr>\r\n"
			 + "<td>Row1<br/>Row2</td>\r\n"
			 + "<td>Row3 Row4</td>\r\n"
			 + "</tr>\r\n"
			 + "<tr>\r\n"
			 + "<td>Row1<br/>Row2</td>\r\n"
			 + "<td>Row3 Row4</td>\r\n"
			 + "</tr>\r\n"
			 + "</table>\r\n"
			 + "</div>"; 
	
}

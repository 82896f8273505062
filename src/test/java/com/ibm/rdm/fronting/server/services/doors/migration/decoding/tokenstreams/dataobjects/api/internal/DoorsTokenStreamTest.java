/*
 * Runs text through the whole decoding chain. builder deflates and escapes the text behind 8 zero
 * header bytes; DoorsBinaryDecompressInputStream undoes that and SimpleTokenizer splits the
 * result. DoorsDataObjectBuilder then gives the file header, and each nextObject call returns one
 * data object up to the End object, after which it returns null.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.DoorsBinaryDecompressInputStream;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.DoorsDataObjectBuilder;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.SimpleTokenizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class DoorsTokenStreamTest {

	private static DoorsDataObjectBuilder builder(String text) throws Exception {
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(deflated);
		// ISO-8859-1 turns each character into exactly one byte.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[8]);
		for (byte b : deflated.toByteArray()) {
			// The same escaping as the decode test: 0x01 becomes 01 01, 0x1a becomes 01 02, and
			// 0x0a becomes 0d 0a.
			if (b == 0x01 || b == 0x1a) {
				file.write(0x01);
				file.write(b == 0x01 ? 0x01 : 0x02);
			} else if (b == 0x0a) {
				file.write(0x0d);
				file.write(0x0a);
			} else {
				file.write(b);
			}
		}
		DoorsBinaryDecompressInputStream in = new DoorsBinaryDecompressInputStream(new ByteArrayInputStream(file.toByteArray()));
		return new DoorsDataObjectBuilder(new SimpleTokenizer(in));
	}

	@Test
	void aDataFileIsReadIntoItsObjects() throws Exception {
		// One TreeData object holding an AccessControl number and a nested Node with parent,
		// brother, soft-delete flag and a rich attribute, then End.
		DoorsDataObjectBuilder builder = builder("DOORS data 6.0\n"
				+ "<TreeData <AccessControl 12>>\n"
				+ "<Node 5 x <Parent <3>> <LastBrother <4>> <SoftDeleted > <AttrRich Object Text <b>hi</b>>>\n"
				+ ">\n"
				+ "<End>");

		// The header is the first line, kept with its newline.
		assertEquals("DOORS data 6.0\n", builder.getFileHeader().getFileHeader());
		TreeDataDataObject tree = (TreeDataDataObject) builder.nextObject();
		assertEquals("12", tree.number);
		NodeDataObject node = tree.ndo;
		assertEquals("5", node.absNo);
		assertEquals("3", node.parentId);
		assertEquals("4", node.brotherId);
		assertTrue(node.softDeleted);
		// The rich attribute keeps everything after AttrRich, including the leading space and the
		// inner tags.
		assertEquals(" Object Text <b>hi</b>", node.richAttrs.iterator().next().cheating);
		assertTrue(builder.nextObject() instanceof EndOfFileDataObject);
		// Past the End object the builder has nothing left and returns null.
		assertNull(builder.nextObject());
	}

	@Test
	void anUnknownObjectIsRefused() throws Exception {
		// Module is not an object the builder knows, so nextObject throws an IOException.
		DoorsDataObjectBuilder builder = builder("hdr\n<Module 3>");

		assertThrows(IOException.class, builder::nextObject);
	}
}

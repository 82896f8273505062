/*
 * Static factory for the two decoding levels. getCompressedByteStream only undoes the escape
 * encoding and still yields compressed bytes. getUncompressedByteStream also consumes the 8-byte
 * header and inflates the data.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DoorsBinaryStreamFactory {
	
	public static DoorsBinaryDecodeInputStream getCompressedByteStream(InputStream in)  throws FileNotFoundException {
		return new DoorsBinaryDecodeInputStream(in);
	}
	
	public static DoorsBinaryDecompressInputStream getUncompressedByteStream(InputStream in) throws IOException {
		return new DoorsBinaryDecompressInputStream(in);
	}
	
}

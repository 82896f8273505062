/*
 * Checks the decoding of legacy binary data files. DoorsBinaryDecodeInputStream undoes the byte
 * escapes and doubled line ends; the factory's DoorsBinaryDecompressInputStream also inflates the
 * data after an 8 byte header and counts raw and inflated bytes. doorsFile builds such a file from
 * plain content, and readAll reads it through a 7 byte buffer so reads split the data at odd
 * points.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class DoorsBinaryDecodeInputStreamTest {

	/** A DOORS data file as the decoder reads it: an 8 byte header, then the escaped deflated data. */
	static byte[] doorsFile(byte[] content) throws Exception {
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(deflated);
		out.write(content);
		// Closing finishes the deflater, so the deflated bytes are complete before they are
		// escaped.
		out.close();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write("DOORSV6\0".getBytes("ISO-8859-1"));
		// The inverse of the decoder's rules: 0x01 becomes 01 01, 0x1a becomes 01 02, and 0x0a
		// becomes 0d 0a.
		for (byte b : deflated.toByteArray()) {
			if (b == 0x01) {
				file.write(0x01);
				file.write(0x01);
			} else if (b == 0x1a) {
				file.write(0x01);
				file.write(0x02);
			} else if (b == 0x0a) {
				file.write(0x0d);
				file.write(0x0a);
			} else {
				file.write(b);
			}
		}
		return file.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 7 byte buffer makes reads end between escape pairs and across line ends.
		byte[] buffer = new byte[7];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void escapesAndLineEndsAreUndone() throws Exception {
		// Traced: 01 01 gives 01, 01 02 gives 1a, 0d 0a gives 0a, and a lone 0d before d stays 0d.
		byte[] raw = { 'a', 0x01, 0x01, 'b', 0x01, 0x02, 0x0d, 0x0a, 'c', 0x0d, 'd' };

		byte[] decoded = readAll(new DoorsBinaryDecodeInputStream(new ByteArrayInputStream(raw)));

		assertArrayEquals(new byte[] { 'a', 0x01, 'b', 0x1a, 0x0a, 'c', 0x0d, 'd' }, decoded);
	}

	@Test
	void aCompressedFileIsInflatedAndTheRawBytesCounted() throws Exception {
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			// Multiples of 7 cut to a byte give every byte value, escape bytes included.
			content[i] = (byte) (i * 7);
		}
		byte[] file = doorsFile(content);

		DoorsBinaryDecompressInputStream in = DoorsBinaryStreamFactory.getUncompressedByteStream(new ByteArrayInputStream(file));

		assertArrayEquals(content, readAll(in));
		// The raw count covers the escaped deflated bytes only, not the 8 header bytes.
		assertEquals(file.length - 8, in.getRawBytecount());
		assertEquals(content.length, in.getDecompressedByteCount());
	}

	@Test
	void aReadAtAnOffsetFillsTheBufferFromThere() throws Exception {
		byte[] raw = { 'a', 0x01, 0x01, 'b' };
		byte[] buffer = { '-', '-', '-', '-' };

		// Reading 3 bytes at offset 1 leaves buffer[0] untouched, and the escape pair 01 01 counts
		// as one byte.
		int n = new DoorsBinaryDecodeInputStream(new ByteArrayInputStream(raw)).read(buffer, 1, 3);

		assertEquals(3, n);
		assertArrayEquals(new byte[] { '-', 'a', 0x01, 'b' }, buffer);
	}

	@Test
	void anEscapeAtTheEndIsACorruptStream() {
		// A trailing 01 has no second byte to pair with, so reading fails with a RuntimeException.
		byte[] raw = { 'a', 0x01 };

		assertThrows(RuntimeException.class, () -> readAll(new DoorsBinaryDecodeInputStream(new ByteArrayInputStream(raw))));
	}
}

/*
 * Tests a content delta facility: it builds target bytes by randomly editing a base, computes a
 * delta with ContentStorageDelta.computeDelta, applies that delta to the base with
 * ContentStorageDelta.apply, and checks byte by byte that the result equals the target. Each test
 * edits its base the same way: each byte is kept with probability about 0.99 (0.9 in one test),
 * and independently a random byte is inserted after it with the matching small probability. Every
 * delta is disposed only after its stream has been fully read by apply or by pump. One test keeps
 * the delta in memory between writing and reading, and one uses file-backed sources.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.internal.content.ByteArrayContentSource;
import com.ibm.team.repository.common.internal.content.FileContentSource;
import com.ibm.team.repository.service.internal.db.filestorage.ContentStorageDelta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Random;

import junit.framework.Assert;
import junit.framework.TestCase;

public class XDeltaTest extends TestCase {
	
	/**
	 * Builds five versions in a chain, each an edit of the one before, and writes version1 to
	 * version5 as Java array literals to a temporary file that is deleted afterwards; it makes no
	 * assertions.
	 */
	public void testWriteVersionData() throws IOException {
		byte[] version0 = new byte[2000]; // basic version, random data
		
		Random r = new Random();
		r.nextBytes(version0);
		ByteArrayOutputStream v1out = new ByteArrayOutputStream();
		for (int i = 0; i < version0.length; i++) {
			// The keep check and the insert check are independent, so a byte can be dropped and
			// replaced, kept with an insert after it, or dropped with nothing inserted; write(int)
			// keeps only the low 8 bits of nextInt.
			if (r.nextFloat() > .01) {
				v1out.write(version0[i]);
			}
			
			if (r.nextFloat() < .01) {
				v1out.write(r.nextInt());
			}
		}
		v1out.close();
		byte[] version1 = v1out.toByteArray();
		
		// make next version, from version 1
		ByteArrayOutputStream v2out = new ByteArrayOutputStream();
		for (int i = 0; i < version1.length; i++) {
			if (r.nextFloat() > .01) {
				v2out.write(version1[i]);
			}
			
			if (r.nextFloat() < .01) {
				v2out.write(r.nextInt());
			}
		}
		v2out.close();
		byte[] version2 = v2out.toByteArray();
		
		// make next version, from version 2
		ByteArrayOutputStream v3out = new ByteArrayOutputStream();
		for (int i = 0; i < version2.length; i++) {
			if (r.nextFloat() > .01) {
				v3out.write(version2[i]);
			}
			
			if (r.nextFloat() < .01) {
				v3out.write(r.nextInt());
			}
		}
		v3out.close();
		byte[] version3 = v3out.toByteArray();
		
		// make next version, from version 3
		ByteArrayOutputStream v4out = new ByteArrayOutputStream();
		for (int i = 0; i < version3.length; i++) {
			if (r.nextFloat() > .01) {
				v4out.write(version3[i]);
			}
			
			if (r.nextFloat() < .01) {
				v4out.write(r.nextInt());
			}
		}
		v4out.close();
		byte[] version4 = v4out.toByteArray();
		
		
		// make next version, from version 4
		ByteArrayOutputStream v5out = new ByteArrayOutputStream();
		for (int i = 0; i < version4.length; i++) {
			if (r.nextFloat() > .01) {
				v5out.write(version4[i]);
			}
			
			if (r.nextFloat() < .01) {
				v5out.write(r.nextInt());
			}
		}
		v5out.close();
		byte[] version5 = v5out.toByteArray();
		
		File tmpFile = File.createTempFile("deltatestdata", ".txt");
		PrintWriter pwout = new PrintWriter(new FileWriter(tmpFile));
		printByteStreamAsJava(version1, "v1content", pwout);
		printByteStreamAsJava(version2, "v2content", pwout);	
		printByteStreamAsJava(version3, "v3content", pwout);	
		printByteStreamAsJava(version4, "v4content", pwout);	
		printByteStreamAsJava(version5, "v5content", pwout);
		
		pwout.close();
		tmpFile.delete();
		
	}
	
	/**
	 * The separator is printed before the line break, so every element whose index is a multiple
	 * of 30 starts a new line with the comma left on the line above; for example {5, -3} named x
	 * gives a first line "\tbyte[] x = new byte[] {" and a second line "\t\t5, -3};".
	 */
	public void printByteStreamAsJava(byte[] bytes, String name, PrintWriter out) {
		out.print("\tbyte[] " + name + " = new byte[] {");
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				out.print(", ");
			}
			
			if (i % 30 == 0) {
				out.print("\n\t\t");
			}
			out.print(bytes[i]);
		}
		out.println("};");
	}
	
	public void testComputeKnownDelta() throws IOException {
		// Compared with v1instr, v2instr drops the 5, repeats the 19, turns the second run 11..19
		// into 111..119 and appends 124, so the delta needs copies, inserts and a deletion.
		byte v1instr[] = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 11, 12, 13, 14, 15, 16, 17, 18, 19, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 126, 125};
		byte v2instr[] = new byte[] {1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 111, 112, 113, 114, 115, 116, 117, 118, 119, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 126, 125, 124};

		ByteArrayContentSource orig = new ByteArrayContentSource(v1instr);
		ByteArrayContentSource mod = new ByteArrayContentSource(v2instr);
		

		ContentStorageDelta delta = ContentStorageDelta.computeDelta(orig, mod, new File(System.getProperty("java.io.tmpdir")));


		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ContentStorageDelta.apply(orig, delta.getDeltaInputStream(), out);


		// dispose comes only after apply has read the whole delta stream.
		delta.dispose();


		// applying the delta to the original must reproduce the modified content
		byte[] applied1 = out.toByteArray();
		// Length is checked first, because the byte loop runs only over applied1 and would not
		// notice target bytes missing from its end.
		Assert.assertTrue(applied1.length == mod.getLength());
		for (int i = 0; i < applied1.length; i++) {
			Assert.assertTrue(applied1[i] == mod.getByte(i));
		}


	}
	
	public void testReadAndWriteDeltas() throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		Random r = new Random();
		
		
		// base is never filled, so every byte is zero; it stays unchanged across all 50 rounds,
		// and each round makes a different random edit of it.
		byte[] base = new byte[50000];
		for (int j = 0; j < 50; j++) {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < base.length; i++) {
				if (r.nextFloat() > .01) {
					out.write(base, i, 1);
				}
				if (r.nextFloat() < .01) {
					out.write(r.nextInt());
				}
				
				
			}
			out.close();
			byte[] newbytes = out.toByteArray();
			ByteArrayContentSource baseContent = new ByteArrayContentSource(base);
			
			// WRITE DELTA

			ContentStorageDelta delta = ContentStorageDelta.computeDelta(new ByteArrayContentSource(base), new ByteArrayContentSource(newbytes), tmpDir);
			
			
			ByteArrayOutputStream deltaOut = new ByteArrayOutputStream();
			// The whole delta is copied into memory before dispose, so apply then reads a
			// ByteArrayInputStream that does not depend on the delta object.
			pump(delta.getDeltaInputStream(), deltaOut);
			
			delta.dispose();
			
			
			
			
			// READ DELTA
			byte[] deltaBytes = deltaOut.toByteArray();
			ByteArrayOutputStream appliedOut = new ByteArrayOutputStream();
			ContentStorageDelta.apply(baseContent, new ByteArrayInputStream(deltaBytes), appliedOut);
			
			byte[] applied = appliedOut.toByteArray();
			Assert.assertTrue("Length of applied delta should match target", applied.length == newbytes.length);
			for (int i = 0; i < applied.length; i++) {
				Assert.assertTrue("Bytes in applied delta and target should match", applied[i] == newbytes[i]);
			}
			
		}
	}
	
	/**
	 * Copies the stream in 8192-byte chunks until read returns -1; neither stream is closed here.
	 */
	private static void pump(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		while ( true) {
			int read = in.read(buf);
			if (read == -1) {
				break;
			}
			out.write(buf, 0, read);
		}
	}
	
	public void testComputeRandomDeltas() throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		Random r = new Random();
		
		
		// Here the base is random and the edit rate is ten times higher, so the delta has far
		// fewer long matching runs to copy.
		byte[] base = new byte[5000];
		r.nextBytes(base);
		for (int j = 0; j < 50; j++) {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < base.length; i++) {
				if (r.nextFloat() > .1) {
					out.write(base, i, 1);
				}
				if (r.nextFloat() < .1) {
					out.write(r.nextInt());
				}
				
				
			}
			out.close();
			byte[] newbytes = out.toByteArray();
			ByteArrayContentSource baseContent = new ByteArrayContentSource(base);
			ByteArrayContentSource targetContent = new ByteArrayContentSource(newbytes);


			ContentStorageDelta delta = ContentStorageDelta.computeDelta(baseContent, targetContent, tmpDir);


			
			ByteArrayOutputStream appliedOut = new ByteArrayOutputStream();
			ContentStorageDelta.apply(baseContent, delta.getDeltaInputStream(), appliedOut);

			delta.dispose();


			// applying the delta to the base must reproduce the target
			byte[] applied = appliedOut.toByteArray();
			Assert.assertTrue("Length of applied delta should match target", applied.length == newbytes.length);
			for (int i = 0; i < applied.length; i++) {
				Assert.assertTrue("Bytes in applied delta and target should match", applied[i] == newbytes[i]);
			}
		}
	}
	
	
	public void testComputeRandomDeltaSequences() throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		Random r = new Random();
		
		
		byte[] base = new byte[50000];
		// prevbytes is the zero-filled 50000-byte base, and each of the ten rounds edits it and
		// checks the round trip.
		byte[] prevbytes = base;
		for (int j = 0; j < 10; j++) {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < prevbytes.length; i++) {
				if (r.nextFloat() > .01) {
					out.write(prevbytes, i, 1);
				}
				if (r.nextFloat() < .01) {
					out.write(r.nextInt());
				}
				
				
			}
			out.close();
			byte[] newbytes = out.toByteArray();
			ByteArrayContentSource baseContent = new ByteArrayContentSource(prevbytes);
			ByteArrayContentSource targetContent = new ByteArrayContentSource(newbytes);


			ContentStorageDelta delta = ContentStorageDelta.computeDelta(baseContent, targetContent, tmpDir);
			
			
			ByteArrayOutputStream dout = new ByteArrayOutputStream();
			ContentStorageDelta.apply(baseContent, delta.getDeltaInputStream(), dout);
			delta.dispose();


			// applying the delta to the base must reproduce the target
			byte[] applied = dout.toByteArray();
			Assert.assertTrue("Length of applied delta should match target", applied.length == newbytes.length);
			for (int i = 0; i < applied.length; i++) {
				Assert.assertTrue("Bytes in applied delta and target should match", applied[i] == newbytes[i]);
			}
		}
	}
	
	
	public void testComputeRandomDeltasFromFiles()  throws IOException {
		Random r = new Random();
		
		// createTempFile creates both files, so the later createNewFile finds basefile already
		// there.
		File basefile = File.createTempFile("testbase", null);
		File deltaFile = File.createTempFile("delta", null);
		
		try {
			basefile.createNewFile();
			
			FileOutputStream baseout = new FileOutputStream(basefile);
			byte[] base = new byte[5000];
			r.nextBytes(base);
			baseout.write(base);
			baseout.close();
			
			FileContentSource basecontent = new FileContentSource(basefile);
			
			// write a randomly modified copy of the base file
			FileOutputStream dout = new FileOutputStream(deltaFile);
			// The target is built by reading bytes back through FileContentSource.getByte, so the
			// delta is computed between two file-backed sources.
			for (int i = 0; i < basecontent.getLength(); i++) {
				if (r.nextFloat() > .01) {
					byte b = basecontent.getByte(i);
					
					dout.write(b);
				}
				if (r.nextFloat() < .01) {
					dout.write(r.nextInt());
				}
				
				
			}
			dout.close();
			
			FileContentSource deltaContent = new FileContentSource(deltaFile);
			
			
			
			ContentStorageDelta delta = ContentStorageDelta.computeDelta(basecontent, deltaContent, new File(System.getProperty("java.io.tmpdir")));


			ByteArrayOutputStream appliedOut = new ByteArrayOutputStream();
			ContentStorageDelta.apply(basecontent, delta.getDeltaInputStream(), appliedOut);
			delta.dispose();

			// applying the delta to the base must reproduce the modified file
			byte[] applied = appliedOut.toByteArray();
			Assert.assertTrue("Length of applied delta should match target", applied.length == deltaContent.getLength());
			for (int i = 0; i < applied.length; i++) {
				Assert.assertTrue("Bytes in applied delta and target should match", applied[i] == deltaContent.getByte(i));
			}

			basecontent.close();
			deltaContent.close();
		} finally {
			// The finally block deletes both temporary files even when an assertion fails.
			basefile.delete();
			deltaFile.delete();
		}
	}

}

/*
 * Standalone diagnostic entry points that open one local binary file and dump it at different
 * stages: decoded bytes as hex, decompressed bytes as characters, the token stream, or the data
 * objects built from those tokens. Each method opens its own stream on the shared filename, and
 * main runs only the hex dump followed by the decompressed dump.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.DoorsBinaryDecodeInputStream;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.DoorsBinaryDecompressInputStream;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.DoorsDataObjectBuilder;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.SimpleTokenizer;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.TokenType;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsDataObject;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal.EndOfFileDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokenizerHarness
{

	private static Log logger = LogFactory.getLog(TokenizerHarness.class);
	/**
	 * Shared read buffer used by both dump methods; each read fills at most 4096 bytes, and only
	 * the first count entries are printed.
	 */
	public static byte[] bytes = new byte[4096];
	/**
	 * The name is resolved against the process working directory, so the file must be there when
	 * main runs.
	 */
	public static String filename = "v6data.users.userlist.dtc"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception
	{
		dumpbytes();
		printDecompressedFile();
	}

	public static void buildDataObjects() throws Exception
	{
		File file = new File(filename);
		FileInputStream fis = new FileInputStream(file);
		DoorsBinaryDecompressInputStream input = new DoorsBinaryDecompressInputStream(
				fis);
		DoorsTokenizer tokenizer = new SimpleTokenizer(input);
		DoorsDataObjectBuilder objectBuilder = new DoorsDataObjectBuilder(
				tokenizer);

		logger.debug(Messages.getString("TokenizerHarness.FileHeaderInfo") + objectBuilder.getFileHeader().getFileHeader()); //$NON-NLS-1$

		DoorsDataObject dataObject = null;
		boolean done = false;
		// The loop stops on an end-of-file object or a null result, and that final object is still
		// logged.
		while (!done)
		{
			dataObject = objectBuilder.nextObject();
			done = dataObject instanceof EndOfFileDataObject
					|| dataObject == null;
			logger.debug(Messages.getString("TokenizerHarness.MakeDDO") + dataObject); //$NON-NLS-1$
		}

		logger.info(Messages.getString("TokenizerHarness.FinishedBuildingDDOs")); //$NON-NLS-1$

	}

	public static void printTokenisation() throws Exception
	{
		File file = new File(filename);
		FileInputStream fis = new FileInputStream(file);
		DoorsBinaryDecompressInputStream input = new DoorsBinaryDecompressInputStream(
				fis);
		SimpleTokenizer tokenizer = new SimpleTokenizer(input);

		while (true)
		{
			Token token = tokenizer.getToken();
			// A null token is the only way out of this loop.
			if (token == null)
			{
				break;
			}
			// Token types not matched below keep this empty prefix.
			String prefix = ""; //$NON-NLS-1$
			if (token.type == TokenType.BAD_THING_HAPPENED)
			{
				prefix = "BadThing\t"; //$NON-NLS-1$
			}
			if (token.type == TokenType.NEW_TOKEN)
			{
				prefix = "TokenStart\t"; //$NON-NLS-1$
			}
			if (token.type == TokenType.CLOSE_TOKEN)
			{
				prefix = "TokenEnd\t"; //$NON-NLS-1$
			}
			if (token.type == TokenType.BYTE_SEQUENCE)
			{
				prefix = "FixedLength\t"; //$NON-NLS-1$
			}
			logger.debug(prefix + "\t" + token.s); //$NON-NLS-1$
		}

		// Logs the depth the tokenizer reports after the final token.
		logger.debug(Messages.getString("TokenizerHarness.FinishingDepthIs") + tokenizer.getTokenDepth()); //$NON-NLS-1$
		input.close();
	}

	public static void printDecompressedFile() throws Exception
	{
		File file = new File(filename);
		FileInputStream fis = new FileInputStream(file);
		InputStream input = new DoorsBinaryDecompressInputStream(fis);

		int count = 0;

		// count starts at 0 so that the first read happens; at end of stream read returns -1,
		// which also skips the inner loop.
		while (!(count == -1))
		{
			count = input.read(bytes);

			for (int i = 0; i < count; i++)
			{
				logger.info((char) bytes[i]);
			}
		}
		input.close();

	}

	public static void dumpbytes() throws Exception
	{
		byte[] header = new byte[8];

		File file = new File(filename);
		FileInputStream fis = new FileInputStream(file);
		// This reads through the decoding stream rather than the decompressing one, so the bytes
		// shown are decoded but not decompressed; the first 8 go into header and are never
		// printed.
		InputStream input = new DoorsBinaryDecodeInputStream(fis);

		// skip the file header
		input.read(header);

		int count = 0;

		while (!(count == -1))
		{
			count = input.read(bytes);

			for (int i = 0; i < count; i++)
			{
				// The mask turns a signed byte into 0 to 255, so byte -1 gives 255 and prints ff:.
				logger.info(Integer.toHexString(0xFF & bytes[i]) + ":"); //$NON-NLS-1$
			}
		}

		input.close();
	}
}

/*
 * Emulates z/OS data set access on the local file system below SCMEEFileStorage.SIMULER_AREA: a
 * data set name becomes a path there, and a member becomes a file inside that data set's
 * directory. Each instance resolves its own location to one File in the constructor, and stream,
 * delete, rename and copy operations then act on that File. A static map from DD names to
 * directory paths is shared by all instances: the allocate methods add entries, freeByDDname
 * removes them, and getSimulerFile reads them. A "//DD:" name can therefore only be resolved after
 * its DD name has been allocated and before it is freed.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.scmee.common.SCMEEFileStorage;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.binary.BinaryConverterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimulatedZFileInterface extends ZFileInterface {
	/**
	 * Static and unsynchronized, so a DD name registered by one instance is visible to every other
	 * instance.
	 */
	private static Map<String, String> ddNameToCanonicalPathMap = new HashMap<String, String>();
	
	private File file; 
	
	/**
	 * Turns a formatted name into a File. For example, "//'HLQ.DS(MEM)'" has its paren at index 9,
	 * which gives directory "HLQ.DS" and child "MEM". "//'HLQ.DS'" gives the file "HLQ.DS"
	 * directly under the simulation area.
	 */
	public static File getSimulerFile(String formattedMember) throws ZFileException {
		int indexOfParen = formattedMember.indexOf("("); //$NON-NLS-1$
		if (formattedMember.startsWith("//'") && formattedMember.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (indexOfParen < 0) {
				 return new File(SCMEEFileStorage.SIMULER_AREA, formattedMember.substring(3, formattedMember.length() - 1));
			} 
			return new File(new File(SCMEEFileStorage.SIMULER_AREA, formattedMember.substring(3, indexOfParen)), 
											formattedMember.substring(indexOfParen + 1, formattedMember.indexOf(")"))); //$NON-NLS-1$
			} else if (formattedMember.startsWith("//DD:") && indexOfParen > 0) { //$NON-NLS-1$
			String ddname = formattedMember.substring(5, indexOfParen);
			String memberName = formattedMember.substring(indexOfParen + 1, formattedMember.indexOf(")")); //$NON-NLS-1$
			String canonicalPath = ddNameToCanonicalPathMap.get(ddname);
			return new File(canonicalPath, memberName);
		} 
		throw new ZFileException(formattedMember, "Unexpected formattedMember " + formattedMember, 0);		 //$NON-NLS-1$
	}
	
	
	public SimulatedZFileInterface(DataSetLocation fullPath, SCMEELoadTracing lt) throws FileSystemException {
		super(fullPath, lt);
		// Uses the full dotted name from getDatasetName, e.g. "HLQ.DS", as a single path segment
		// rather than splitting it on dots.
		file = new File(SCMEEFileStorage.SIMULER_AREA, fullPath.getDatasetName());
		String member = fullPath.getMember();
		if (member != null) {
			file = new File(file, member);
		}	
	}
	
	@Override
	public boolean exists() throws ZFileException {
		return file.exists();
	}

	@Override
	protected boolean ddExists(String ddName) throws ZFileException {
		return false;
	}

	@Override
	public void allocateDatasetByDDname(IDataSetDefinition dsdef, String ddName) throws ZFileException {
		// A data set is modeled as a directory, so an existing plain file at this path cannot be
		// allocated.
		if (file.isFile()) {
			throw new ZFileException(file.getAbsolutePath(), "Tried to allocated dataset on a file", 0);  //$NON-NLS-1$
		} 
		// A directory that already exists is reused as is.
		if (!file.exists() && !file.mkdirs()) {
			throw new ZFileException(file.getAbsolutePath(), "Failed to mkdirs", 0);  //$NON-NLS-1$
		}
		// allocateDataset passes null here, which allocates the directory without registering a DD
		// name.
		if (ddName != null) {
			try {
				ddNameToCanonicalPathMap.put(ddName, file.getCanonicalPath());
			} catch (IOException ex) {
				throw new ZFileException(file.getAbsolutePath(), ex.getMessage(), 0);
				
			}
		}
	}

	@Override
	public void allocateDataset(IDataSetDefinition dsdef) throws ZFileException {
		allocateDatasetByDDname(dsdef, null);
	}

	@Override
	protected String instantAllocateByDDName() throws FileSystemException, ZFileException {
		// Maps the temporary DD name to the parent directory. For a member location, that parent
		// is its data set directory, so "//DD:name(MEMBER)" resolves to a sibling member file.
		String tempDDName = getUniqueDDName4Update();
		try {
			ddNameToCanonicalPathMap.put(tempDDName, file.getParentFile().getCanonicalPath());
			return tempDDName;
		} catch (IOException e) {
			throw new ZFileException(file.getParentFile().getAbsolutePath(), e.getMessage(), 0);	
		}
	}

	@Override
	protected PDSInfo getPDSInfo() throws PDSManagerException {
		return new PDSInfo();
	}

	@Override
	protected OutputStream getOutputStream(String formattedMember, String options) throws ZFileException {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException ex) {
			throw new ZFileException(file.getAbsolutePath(), ex.getMessage(), 0);
		}
	}

	@Override
	protected Reader getRemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
		return wrapped;
	}

	@Override
	public void remove() throws ZFileException {
		// Throws on failure, unlike removeZFile, which does not check the result of delete.
		if (!file.delete()) {
			throw new ZFileException(file.getAbsolutePath(), "Delete failed", 0);  //$NON-NLS-1$	
		}
	}

	@Override
	protected IZFile createZFile(String formattedMember, String options)
			throws ZFileException {
		return new SimulatedZFile(formattedMember, options);
	}

	@Override
	protected long getNumberOfLine(String formattedMember)
			throws ZFileException {
		return -1;
	}

	@Override
	public void freeByDDname(String ddName) {
		ddNameToCanonicalPathMap.remove(ddName);
	}

	@Override
	protected void convertXMITFile(String xmitFile) throws BinaryConverterException {
		FileChannel out = null;
		FileChannel in = null;
		try {
			// The target's parent directory is created first so that a member file can be written
			// into a data set directory that does not exist yet.
			File parent = file.getParentFile();
			if (!parent.exists() && !parent.mkdirs()) {
				throw new BinaryConverterException("Failed to mkdirs for " + parent.getAbsolutePath());
			} 
			out = new FileOutputStream(file).getChannel();
			in = new FileInputStream(new File(SCMEEFileStorage.SIMULER_AREA, xmitFile)).getChannel();
			out.transferFrom(in, 0, in.size());
		} catch (IOException ex) {
			throw new BinaryConverterException(ex);
		} finally {
		    // Both channels are closed even if the copy fails, and a failure to close is reported
		    // as a BinaryConverterException.
		    try {
		    	if (out != null) {
		    		out.close();
		    	}
		    	if (in != null) {
		    		in.close();
		    	}
		    } catch (IOException ex) {
		    	throw new BinaryConverterException(ex);
		    }
		}
		
	}

	@Override
	protected void removeZFile(String formatted) throws ZFileException {
		getSimulerFile(formatted).delete();
	}


	@Override
	protected InputStream getInputStream(String member, String options) throws ZFileException {
		try {
			return new FileInputStream(file);
		} catch (IOException ex) {
			throw new ZFileException(file.getAbsolutePath(), ex.getMessage(), 0);
		}
	}


	@Override
	public InputStream getBinaryContents() throws ZFileException {
		try {
			return new FileInputStream(file);
		} catch (IOException ex) {
			throw new ZFileException(file.getAbsolutePath(), ex.getMessage(), 0);
		}
	}	
	

	@Override
	public InputStream transmitBinaryContents() throws BinaryConverterException, ZFileException {
		try {
			return new FileInputStream(file);
		} catch (IOException ex) {
			throw new ZFileException(file.getAbsolutePath(), ex.getMessage(), 0);
		}
	}


	@Override
	public ArrayList<String> getMemberNames() throws IOException{
		// Member names are the entries of the data set directory.
		return new ArrayList<String>(Arrays.asList(file.list()));
	}


	@Override
	public void rename(ZFileInterface target) throws ZFileException {
		// The target must also be a SimulatedZFileInterface, or the cast throws
		// ClassCastException; the boolean result of renameTo is not checked.
		file.renameTo(((SimulatedZFileInterface)target).file);
	}


	@Override
	protected IISPFStatistics getMemberStatistics() {
		return new SimulatedISPFStatistics(file);
	}

	
	
	
}

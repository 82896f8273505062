package com.ibm.rdm.tim.timinput;

/**
 * File-system helpers of the image input modules. ParseKeyValuePairFile, the only user among the
 * classes built here, holds one but calls none of its helpers, so none is written yet.
 */
public class IMFileSystem {

	/**
	 * Keeps no state, so any instance serves as well as another.
	 */
	public IMFileSystem() {
	}
}

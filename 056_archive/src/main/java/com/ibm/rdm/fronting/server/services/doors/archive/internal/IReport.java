/*
 * Collects text lines and raw bytes into one buffer whose content becomes the response body.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import java.io.IOException;

public interface IReport {

	void report(String msg) throws IOException;
	void report(byte[] bytes) throws IOException;
	byte[] getBytes();

}

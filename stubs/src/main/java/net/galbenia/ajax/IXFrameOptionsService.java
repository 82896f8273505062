/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): the service the web UI asks for the
 * X-Frame-Options values of its pages (the application supplies the implementation).
 */
package net.galbenia.ajax;

public interface IXFrameOptionsService {

	/**
	 * @return the X-Frame-Options value of the application's pages, or null when none is configured
	 */
	String getApplicationXFrameOption();

	/**
	 * @return the X-Frame-Options value of the module pages, or null when none is configured
	 */
	String getModuleXFrameOption();
}

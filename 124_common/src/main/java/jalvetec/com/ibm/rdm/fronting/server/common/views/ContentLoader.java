/*
 * Contract for fetching content by URL in a requested content type, returned as an untyped object.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

public interface ContentLoader {
	Object getContent(String url, String contentType);
}

package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface should be implemented by every IBM Rational RDM Team Server to get the
 * basic information about the resource and to perform different operations to perform.
 * The getter methods are defined to get the resource information.
 *
 */
public interface IClientResource {

	/**
	 * Get contents of the URI.
	 * 
	 * @return ResourceContent byte array
	 * @throws IOException 
	 */
	public ResourceContent getContents() throws IOException; 

	/**
	 * Delete URI
	 * @throws IOException 
	 */
	public int delete() throws IOException;
	
	/**
	 * Create resource
	 * @throws IOException 
	 */
	public int create() throws IOException;

	/**
	 * Update content of URI.
	 * @throws IOException 
	 */
	public int updateContent(ResourceContent resource) throws IOException;
	
	/**
	 * The content type of the Resource
	 */
	public String getContentType();
	
	/**
	 * The project of the Resource
	 */
	public String getProject();
	
	/**
	 * The resource self url
	 */
	public String getResourceUrl();
	
	/**
	 * The resource repository
	 */
	public Repository getRepository();

	/**
	 * The resource name
	 */
	public String getName();
	
	/**
	 * Get links pointing to this resource
	 */
	public String[] getIncomingLinks();

	/**
	 * Get folder's containing resource
	 */
	public String getParentFolderUrl();
	
	/**
	 * Gets a string representation of the folder's hierarchy, beginning with the folder as root, in the format: /resType/folderID/resType2/folderID2... e.g. /Collections/345/Collections/2211/Folder/334
	 * @throws IOException 
	 */
	public String getFolderHierarchy(String folderUrl) throws IOException;

	/**
	 * Change the resource's parent folder
	 * @param folder the ref url of the folder to move the resource to
	 * @throws IOException 
	 */
	public int updateParentFolder(String folder) throws IOException;

	/**
	 * Gets identifiers of the comments on the current revision of the resource
	 */
	public String[] getComments();
	
	/**
	 * Object holder to combine the Http Header entity tag as well as content 
	 */
	public class ResourceContent
	{
		//either content or stream is set
		private byte[] content;
		/**
		 * May be null; only the token-taking constructors set it.
		 */
		private Token token;
		private InputStream stream;
		/**
		 * -1 means unknown; getContentLength may later fill it in by draining the stream.
		 */
		private int contentLength;
		
		/**
		 * Throws NullPointerException for null content, unlike the token constructor, which
		 * tolerates null.
		 */
		public ResourceContent( byte[] content ) {
			this.content = content;
			this.contentLength = content.length;
		}
		
		public ResourceContent( byte[] content, Token token ) {
			this.content = content;
			this.token = token;
			// A null content leaves contentLength at 0, not -1, so getContentLength then reports 0
			// instead of trying to measure.
			if (content != null) {
			  this.contentLength= content.length;
			}
		}
		
		/**
		 * Closes and drops any stream so getStream returns the new bytes; null content throws
		 * before anything changes.
		 */
		public void setContent(byte[] content){
			this.content = content;
			this.contentLength = content.length;
			if(this.stream != null){
				try {
					this.stream.close();
				} catch (IOException e1) {
					// ignore
				}
				this.stream = null;
			}
		}

		

		public ResourceContent( InputStream stream ) {
			this.stream = stream;
			this.contentLength = -1;
		}

		public ResourceContent( InputStream stream, Token token ) {
			this.stream = stream;
			this.token = token;
			this.contentLength = -1;
		}
		
		public ResourceContent( InputStream stream, Token token, int contentLength ) {
			this(stream, token);
			this.contentLength = contentLength;
		}
		
		/**
		 * Returns the stream if set, otherwise a new stream over the content.
		 */
		public InputStream getStream(){
			// A set stream is returned as the same object every time and can be read only once;
			// content yields a fresh stream per call.
			if(this.stream != null){
				return this.stream;
			}else if(this.content != null){
				return new ByteArrayInputStream(this.content);
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Sets the stream to be returned by subsequent calls to getStream().
		 * 
		 * Note: the contentLength property will not be updated by calling this method.
		 */
		public void setStream(InputStream stream)
		{
			// contentLength is not touched, so a length from earlier content may be reported for
			// the new stream.
			this.stream = stream;
		}
		
		public Token getToken(){
			return token;
		}
		
		/**
		 * Returns the content length or -1 if it as not set and could not be determined based on content.
		 */
		public int getContentLength()
		{
			if(this.contentLength != -1)
			{
				return contentLength;
			}
			// Reads the whole stream into memory and switches the object to byte mode; after this
			// getStream returns a copy over those bytes.
			if(this.stream != null)
			{
				try
				{
					this.content = StreamUtil.toBytes(stream);
					stream= null;
					this.contentLength = this.content.length;
					return contentLength;
				}
				catch(IOException e)
				{
					// On a read failure the stream is left partly consumed and still set, so later
					// reads see only the remainder.
					return -1;
				}
			}
			return -1;
		}
	}
}

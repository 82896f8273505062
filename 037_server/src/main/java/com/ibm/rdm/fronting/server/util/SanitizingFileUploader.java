package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.WordConverter;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemHeadersSupport;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.util.EntityUtils;
import org.eclipse.osgi.util.NLS;

/*
 * A file uploader overwriting various file upload functionalities in order to provide
 * html sanitazion capabilities to commons file upload.
 * 
 */
public final class SanitizingFileUploader extends FileUpload {
    /**
     * Log entries go under the WordConverter category, not under this class.
     */
    private static Log log = LogFactory.getLog(WordConverter.class);

	private static List<String> htmlContentTypes = Arrays.asList(
		"application/vnd.pwg-xhtml-print+xml",	// xHTML + XML
		"image/svg+xml",						// SVG
        "text/xsl",								// XML Style Language Transformations
		"application/beep+xml",					// BEEP
		"application/docbook+xml",				// docBook
		"application/vnd.irepository.package+xml", // vendor specific
		"application/vnd.mozilla.xul+xml",		// XUL
		"application/vnd.pwg-xhtml-print+xml", 	// xHTML Print
		"text/vnd.wap.wml"						// wml
    );

	private static List<String> jsonContentTypes = Arrays.asList("text/javascript");

	private class InputContext implements RequestContext {
	    private HttpEntity entity;

	    /*
	     * Default constructor, accepts an entity containing
	     * the incoming HTTP request.
	     * @param entity the entity with the HTTP request
	     */
	    public InputContext(HttpEntity entity) {
	        if (entity == null)
	            throw new IllegalArgumentException("entity may not be null");

	        this.entity = entity;
	    }

        public String getCharacterEncoding() {
            return EntityUtils.getContentCharSet(entity);
        }

        public int getContentLength() {
            // An entity length above Integer.MAX_VALUE makes parseInt throw NumberFormatException,
            // and an unknown length of -1 is passed on as -1.
            String len = Long.toString(entity.getContentLength());
            return Integer.parseInt(len);
        }

        public String getContentType() {
        	if (entity.getContentType() == null){
        		return null;
        	}
            return entity.getContentType().getValue();
        }

        public InputStream getInputStream() throws IOException {
            return entity.getContent();
        }
	}

    /*
     * Constructor without name override.
     */
    public SanitizingFileUploader() {
    	// Null means uploaded file names are kept as sent.
    	this(null);
    }

    /*
     * Internal file item implementation -
     * allowing to modify the content type of a file
     *
     */
    private class SanitizedFileItem extends DiskFileItem {

		private static final long serialVersionUID = 4855705441552229636L;

		/**
		 * This shadows the content type held by DiskFileItem so it can be changed after the item
		 * is created. Sanitizing and getContentType both use this copy.
		 */
		private String contentType;

    	public SanitizedFileItem(String fieldName, String contentType,
				boolean isFormField, String fileName, int sizeThreshold,
				File repository) {
			super(fieldName, contentType, isFormField, fileName, sizeThreshold,
					repository);
	    	setContentType(contentType);
		}

    	public void setContentType(String contentType){
    		this.contentType = contentType;
    	}

    	public String getContentType(){
    		return contentType;
    	}

    	/*
    	 * mime type specific sanitazion (0..1).
    	 */
		@Override
		public InputStream getInputStream() throws IOException {
	    	InputStream in = super.getInputStream();

	    	// do sanitazion only for are files, no fields.
	    	if (isFormField()) {
	        	return in;
	    	}

	    	// "choose" sanitazion on the expected content type of the file.
        	HeaderElement ct = (contentType == null) ? null : BasicHeaderValueParser.parseHeaderElement(contentType, null);
        	if (ct != null) {
				try {
					// The whole sanitized file is held in memory, and the sanitizer runs again on
					// every call, each time returning a new stream.
					byte[] b = sanitizeUploadedHtmlFiles(ct.getName(),in);
					return new ByteArrayInputStream(b);
				} catch (ContentTypeNotSupportedException e) {
		            log.debug(NLS.bind("Content filter does not support content type: {0}  for file {1}", contentType, getName()));
		            // An unsupported type returns the stream from DiskFileItem unfiltered.
		            return in;
				}
	        }
        	// Files without a content type are returned unfiltered.
        	log.debug(NLS.bind("Content filter does not support content type: {0}  for file {1}", "null", getName()));
            return in;
        }

    	/**
    	 * The returned bytes are the sanitized content, so getString and write see the filtered
    	 * data. Returns null if reading fails.
    	 */
    	public byte[] get() {
    		try {
				return StreamUtil.toBytes(getInputStream());
			} catch (IOException e) {
				return null;
			}
	    }
    }

    /*
     * Constructor with name override.
     * @param fileNameOverride file name overwrite, if null this value is ignored.
     */
	public SanitizingFileUploader(final String fileNameOverride) {
        // this is the main "vertical" hook-point. According its properties, this factory
    	// lets us create custom file objects.
    	setFileItemFactory(new DiskFileItemFactory() {
            public FileItem createItem(String fieldName, String contentType,
            		boolean isFormField, String fileName) {
        		// When set, the override replaces the name of every item, form fields included.
        		String name = (fileNameOverride==null)?fileName:fileNameOverride;
            	return new SanitizedFileItem(fieldName, contentType, isFormField, name, getSizeThreshold(), getRepository());
            }
        });
	}

	/*
	 * find item iterator overide for "object" like requests.
	 */
	@Override
	public FileItemIterator getItemIterator(RequestContext ctx)	throws FileUploadException, IOException {
		final RequestContext context = ctx;
		final String contentType = ctx.getContentType();
	    // backwards compatible with standard file uploads...
	    if (contentType == null || contentType.toLowerCase().startsWith("multipart/")) {
	    	return super.getItemIterator(ctx);
	    }

	    // In case in none multi part requests we only need to support one parameter for ACF.
	    // No need for a list here
		return new FileItemIterator() {
			boolean done=false;
		    // A non-multipart body yields exactly one stream: the raw request body, with a null
		    // name and field name. That item is never a form field, so it is always sanitized.
		    public FileItemStream next() throws FileUploadException, IOException {
		    	done = true;
		    	return new FileItemStream() {
		    		private FileItemHeaders headers;
					public void setHeaders(FileItemHeaders headers) {
		    			this.headers = headers;
		    		}
					public FileItemHeaders getHeaders() {
		    			return headers;
		    		}
					public InputStream openStream() throws IOException {
		        		return context.getInputStream();
					}
					public boolean isFormField() {
		        		return false;
					}
					public String getName() {
			        	return null;
					}
					public String getFieldName() {
			        	return null;
						}
					public String getContentType() {
						return contentType;
						}
				};
		    }

		    public boolean hasNext() throws FileUploadException, IOException {
				return !done;
		    }
		};
	}

	// wrap between http entities and requests context.
	public List<FileItem> parseRequest(HttpEntityEnclosingRequest request) throws FileUploadException
    {
        // Items come from the constructor's factory, so they are sanitized on read just like dojo
        // requests.
        return super.parseRequest(new InputContext(request.getEntity()));
    }

	/*
	 * dojo "like" request parser
	 * - provides html sanitazion capabilities
	 */
	public List<FileItem> parseDojoRequest(HttpEntityEnclosingRequest request) throws FileUploadException {
		RequestContext ctx = new InputContext(request.getEntity());
        try {
            // This goes through the overridden iterator, so a non-multipart body becomes a single
            // file item.
            FileItemIterator iter = getItemIterator(ctx);
            List<FileItem> items = new ArrayList<FileItem>();
            FileItemFactory fac = getFileItemFactory();
            if (fac == null) {
                throw new NullPointerException(
                        "No FileItemFactory has been set.");
            }

            // transform file items into processed stream based ones
            while (iter.hasNext()) {
                FileItemStream item = iter.next();

                FileItem fileItem = fac.createItem(item.getFieldName(),
                    item.getContentType(), item.isFormField(),
                    item.getName());
                try {
                    OutputStream outputStream = fileItem.getOutputStream();
                    try {
                        StreamUtil.copyStreams(item.openStream(), outputStream);
                    }
                    // if a parsing error occurs, we can wrap it
                    finally {
                    	// The stream must be closed before the item is read or its headers are
                    	// set, otherwise the stored content may be incomplete.
                    	outputStream.close();
                	}
                } catch (FileUploadIOException e) {
                    // let the outer catch clause handle it
                    throw (FileUploadException) e.getCause();
                } catch (IOException e) {
                    // wrap it and let the outer catch clause do the rest
                    throw new FileUploadBase.IOFileUploadException(
                            "Processing of multipart/form-data request failed. "
                                    + e.getMessage(), e);
                }

                // For the single non-multipart stream the headers are null, because nothing sets
                // them.
                if (fileItem instanceof FileItemHeadersSupport) {
                    final FileItemHeaders fih = item.getHeaders();
                    ((FileItemHeadersSupport) fileItem).setHeaders(fih);
                }
                items.add(fileItem);
            }

            // do a couple of dojo specific things
            int fileCount = 0;
            FileItem file = null;
            String userMimeType = null;
            for ( FileItem fileItem : items ){
            	if (fileItem.isFormField()){
            		// update mime type specific mime type
            		if ("userMimeType".equals(fileItem.getFieldName())){
            			// If several "userMimeType" fields arrive, the last one wins.
            			userMimeType = fileItem.getString();
            		}
            	} else {
            		fileCount++;
            		file = fileItem;
            	}
            }
            // a single file with a "userMimeType" field:
        	// --> the file's content type becomes the provided one, keeping its charset
            if (fileCount==1 && userMimeType != null){
            	// This cast holds because the factory installed by the constructor creates only
            	// SanitizedFileItem instances.
            	String ct = ((SanitizedFileItem)file).getContentType();
            	BasicHeaderElement element = null;
            	if (ct != null) {
	            	try {
						HeaderElement old = BasicHeaderValueParser.parseHeaderElement(ct, null);
						NameValuePair charSet = old.getParameterByName("charset");
						if (charSet!=null){
							element = new BasicHeaderElement(userMimeType, null, new NameValuePair[]{charSet});
						}
					} catch (ParseException e) {/* simply ignore. */}
            	}
            	if (element == null) {
            		element = new BasicHeaderElement(userMimeType,null);
            	}
            	((SanitizedFileItem)file).setContentType(element.toString());
            }

            return items;
        } catch (FileUploadIOException e) {
            // the cause has to be a FileUploadException!
            throw (FileUploadException) e.getCause();
        } catch (IOException e) {
            throw new FileUploadException(e.getMessage(), e);
        }
    }


    /**
     * Sanitize the given uploaded file using the active content processor for its content type.
     */
	private byte[] sanitizeUploadedHtmlFiles(String contentType, InputStream content) throws IOException, ContentTypeNotSupportedException {
        try {
	        ByteArrayOutputStream processedContent = new ByteArrayOutputStream();
	
	        // check if the content type is supported
	        ActiveContentProcessor processor = null;
			// The content types are registered again on every call. A failed registration is only
			// logged, and the lookup below still runs.
			ActiveContentProcessorFactory factory = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();
			try {
				for (String ct : htmlContentTypes){
					factory.registerContentType("html", ct);
				}
				for (String ct : jsonContentTypes){
					factory.registerContentType("json", ct);
				}
			} catch (Exception e) {
				log.warn("Errors configuring santizing processors", e);
			}
	
		    processor = factory.getActiveContentProcessor(contentType);
		    // UTF-8 is always passed to the processor, whatever charset the file declared.
		    processor.process(content, processedContent, CharSet.Utf8.toString());
	        return processedContent.toByteArray();
        } catch (IOException e){
        	// IOException and ContentTypeNotSupportedException pass through unchanged. Any other
        	// exception is wrapped as the cause of an IOException.
        	throw e;
        } catch (ContentTypeNotSupportedException e){
        	throw e;
        } catch (Exception e){
        	IOException ee = new IOException();
        	ee.initCause(e);
        	throw ee;
        }
     }
}

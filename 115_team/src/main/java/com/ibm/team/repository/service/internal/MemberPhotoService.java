package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.ImageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves requests to upload images associated with Users(TeamMember).
 */
public class MemberPhotoService extends TeamRawService implements IMemberPhotoService , ImageHelper.ITempFileCreationHelper{
	
	/**
	 * Marks the end of a part header.
	 */
	private static final String EOL_CHARS = "\r\n\r\n";
	/**
	 * This value is used to process chunks of the uploaded image.
	 */
    private static final int BUFFER_LENGTH = 8 * 1024;
    /**
    * A maximum number of bytes read while searching for the boundary and the
    * end of the first part header.
    */
    private static final int MAXIMUM_HEADER_LENGTH = 2 * BUFFER_LENGTH;
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String BOUNDARY_EQUAL = "boundary=";
    private static final String CONTENT_DISPOSITION_FORM_DATA = "Content-Disposition: form-data";
    private static final String CONTENT_TYPE_COLON = "Content-Type: ";
    private static final String CONTRIB_ITEM_ID = "contributorItemId";
	private static final String DASH_DASH = "--";
	private static final String EBODY_EHTML = "</body></html>";
	private static final String EMPTY_STRING = "";
	private static final String END_LINE = "\n";
	private static final String FILE_UPLOAD_RESPONSE_PREFIX = "File Upload Response:";
	private static final String FILENAME_EQUALS = "filename=\"";
	private static final String HTML_BODY = "<html><body>";
	private static final String IMAGE_JPEG = "image/jpeg";
	private static final String PHOTO_FILE_LOCATION = "photoFileLocation";
    private static final String PHOTO_LOC = "photoLocation";
	/**
	 * the default prefix to use when creating temp files
	 */
	private static final String TEMP_UPLOAD = "temp-upload-";
	private static final String TEXT_HTML = "text/html";
	
	private static final String SCALE_HEIGHT_PROPERTY = "memberPhoto.scaleHeight"; //$NON-NLS-1$
	private static final String SCALE_WIDTH_PROPERTY = "memberPhoto.scaleWidth"; //$NON-NLS-1$
	
	private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&#[0-9]{1,5};");
	
	private class SeamlessStream {
		long fMaxSize = -1;
		long fFileSize = 0;
		private byte[] fSeamlessBuffer;
		int fIndexOfNextWrite = 0;
		FileOutputStream fOutStream;
		byte [] fSearchBytes;
		int fIndexOfSearchString;
		// Larger than the largest search string to ensure that it fits between buffer writes.  Also 
		// must be less than the fSeamlessBuffer length.
		int fSeamlessSearchLength;
		
		public SeamlessStream(int length, FileOutputStream fileStream, String searchString, long maxSize) throws Exception {
			fMaxSize = maxSize;
			fSeamlessBuffer = new byte[length];
			fOutStream = fileStream;
			fSearchBytes = searchString.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString());
			// Twice the search length plus 10 bytes of overlap. For example, a 42-byte boundary
			// keeps a 94-byte tail between writes. This must not exceed the buffer, which the
			// check below enforces.
			fSeamlessSearchLength = (searchString.length() * 2) + 10;
			if (fSeamlessSearchLength > fSeamlessBuffer.length) {
				throw new Exception(Messages.getClientString("MemberPhotoService.SearchStringExceedsBufferLength"));
			}
		}
		
		/**
		 * Naive byte matcher over the first length bytes. After a mismatch it restarts only if the
		 * current byte equals the first search byte. Returns the start index of the first full
		 * match, or -1.
		 */
		public int indexOfSearchString(int length) {
			int matchCursor = 0;
			int indexOfString = -1;
			for (int i = 0; i < length; i++) {
				if (fSeamlessBuffer[i] == fSearchBytes[matchCursor]) {
					matchCursor++;
					if (indexOfString == -1) {
						indexOfString = i;
					}
				} 
				else {
					if (fSeamlessBuffer[i] == fSearchBytes[0]) {
						matchCursor = 1;
						indexOfString = i;
					} 
					else {
						matchCursor = 0;
						indexOfString = -1;
					}
				}
				if (matchCursor == fSearchBytes.length) {
					return indexOfString;
				}	
			}
			return -1;
		}
		
		
		/**
		 * This method is used to write buffered data to a storage file.  The methodology used 
		 * within this method is a seamless byte search.  Otherwise, say if bytes 
		 * are searched in real time, if the search bytes are split between write buffers
		 * they will not be found.  So, this method uses a slightly larger buffer to search it
		 * before writing out a smaller portion.  As subsequent write operations occur some 
		 * of the previously written data will be used to begin the second search.  This use of
		 * buffering along with a searched buffer seamlessly allows searched bytes to be found
		 * when they fall between buffer writes.  
		 * 
		 * @param inbuffer - the incoming bytes to write to storage
		 * @param length - the length to search or write; this value represents the size 
		 * 		of inbuffer
		 * @return the index of the search string in the buffer, or -1 if not found
		 * @throws IOException
		 */
		public int write(byte[] inbuffer, int length) throws IOException {
	
			// Fill the seamless buffer.
			if (fIndexOfNextWrite + length < fSeamlessBuffer.length ) {
				// The kept tail plus the new chunk must fit in the buffer, or this copy throws
				// IndexOutOfBoundsException. With the 24576-byte buffer from uploadPart and reads
				// of at most 8192 bytes, this holds.
				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite += length;
			}
			else {
				// Holds back the last fSeamlessSearchLength bytes so that a boundary split across
				// two reads is still seen whole on the next scan. Everything before that tail is
				// flushed to the file.
				int lengthToKeep = Math.min(fIndexOfNextWrite, fSeamlessSearchLength);
				int lengthToWrite = fIndexOfNextWrite - lengthToKeep;
				// write the stuff we know is not the end of the stream
				writeToStream(lengthToWrite);
				// copy the end of the buffer to the beginning
				System.arraycopy(fSeamlessBuffer, lengthToWrite, fSeamlessBuffer, 0, lengthToKeep);
				fIndexOfNextWrite -= lengthToWrite;
				
				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite += length;
			}
			// Rescans the whole buffer each time, so the index is relative to the buffer's current
			// start. flush() relies on that when it cuts at the boundary.
			fIndexOfSearchString = indexOfSearchString(fIndexOfNextWrite);
			return fIndexOfSearchString;
		}
		
		/**
		 * This method writes the buffer to the specified stream
		 */
		private void writeToStream(int lengthToWrite) throws IOException {
			// The size is checked before writing, so no bytes beyond the limit reach the file. A
			// limit of -1 means unlimited, which is the value uploadPart always passes.
			fFileSize += lengthToWrite;
			if (fMaxSize > -1 && fFileSize > fMaxSize) {
				throw new IOException(NLS.bind(Messages.getClientString("MemberPhotoService.FileExceedsMaxSize"), Long.valueOf(fMaxSize)));
			}
			fOutStream.write(fSeamlessBuffer, 0, lengthToWrite);
		}

		/**
		 * Writes out what remains in the buffer, stopping before the boundary if it was found.
		 */
		public void flush() throws IOException {
			if (fIndexOfSearchString == -1) {
				writeToStream(fIndexOfNextWrite);
			} else {
				// don't keep the boundary or the CRLF preceding it
				writeToStream(fIndexOfSearchString - 2);
			}
		}
	}

	/**
	 * Serves a stored photo either by contributor id or by content location. The contributor id
	 * takes precedence when both are given.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		String contribItemId = request.getParameter(CONTRIB_ITEM_ID);
		String photoLoc      = request.getParameter(PHOTO_LOC);
		
		if ((contribItemId == null) && (photoLoc == null)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		IContent photoContent = null;
        
		if (contribItemId != null) {
		    try {
                UUID contribUUID;
                try {
                    contribUUID = UUID.valueOf(contribItemId);
                }
                catch (IllegalArgumentException e) {
                    ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("MemberPhotoService.InvalidContribItemId"));
                    return;
                }
                // Builds a handle only. The contributor and its details are each fetched in full
                // below.
                IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contribUUID, null);
                if (handle == null) {
                    ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("MemberPhotoService.InvalidContribItemId"));
                    return;
                }
                IContributor member = (IContributor) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        		IContributorDetailsHandle detailsHandle = member.getDetails();
                if (detailsHandle == null) {
                    ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("MemberPhotoService.NoPhoto"));
                    return;
                }
                IContributorDetails details = (IContributorDetails) getRepoItemService().fetchItem(detailsHandle, IRepositoryItemService.COMPLETE);
        		
        		photoContent = details.getPhoto();
		    } catch (TeamRepositoryException e) {
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
                return;
            }
		}
		else if (photoLoc != null) {
		    try {
		        Location loc = Location.location(new URI(photoLoc));
		        photoContent = loc.getContent();
		    } 
		    catch (URISyntaxException e){
	                ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
	                return;                
		    }
		    catch (IllegalArgumentException e) {
		        ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
		        return;
		    } 
		}
        // The whole image is read into memory so it can be validated before any bytes are sent.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
        	getContentService().retrieveContent(photoContent, bout);
        } catch (TeamRepositoryException e) {
            ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
            return;
        }
        byte[] imageContents = bout.toByteArray();
        // Invalid stored content is signalled by an unchecked exception rather than an error
        // status.
        if ( ! ImageHelper.validate(imageContents, this) ) {
        	throw new IllegalStateException( Messages.getClientString("MemberPhotoService.InvalidImageFile") ); //$NON-NLS-1$
        }

        response.setContentType(IMAGE_JPEG);
        
        // Check for etag to support caching of the images
        String etag = request.getParameter("etag");
        if (etag != null) {
            // 604800 seconds is seven days. "private" keeps shared caches from storing a user's
            // photo.
            response.addHeader("Cache-Control", 
            		"private, max-age=604800");
            response.addHeader("ETag", "\""+etag+"\"");
            String ifNoneMatch = request.getHeader("If-None-Match");
            // The etag is sent quoted but compared with If-None-Match as given.
            if (etag.equals(ifNoneMatch)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
        }

        // Marks the image as a download rather than for inline display.
        response.setHeader("Content-Disposition", "attachment");
        response.getOutputStream().write(imageContents);
        response.flushBuffer();
	}
	
	@Override
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		try {
		
			IContentService contentService = getService(IContentService.class);
			
			String contentType = request.getHeader(CONTENT_TYPE);
			// For "multipart/form-data; boundary=XYZ" the boundary becomes "--XYZ", the form it
			// takes inside the body.
			int headerIndexOfBoundary = contentType.lastIndexOf(BOUNDARY_EQUAL);
			String boundary = EMPTY_STRING;
			if (contentType.length() > headerIndexOfBoundary + BOUNDARY_EQUAL.length()) {
				boundary = 
					new StringBuilder(DASH_DASH).append(contentType.substring(
						headerIndexOfBoundary + BOUNDARY_EQUAL.length(), 
						contentType.length())).toString();
			}
	
			byte[] boundaryBytes = boundary.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString());
			int bufferLengthOfBytesRead = 0;
			byte[] buffer = new byte[BUFFER_LENGTH];
			byte[] totalBytesRead = new byte[0]; // used to read the full request in for processing
			int totalLengthOfBytesRead = 0;
			int totalIndexOfBoundary = 0;
			int totalIndexOfPartStart = 0;
			int totalIndexOfHeaderEnd = 0;
			BufferedInputStream iStream = new BufferedInputStream(request.getInputStream());
			boolean partFound =false;
			
			
			// Reads until the first file part has been handled or the input ends. An empty body
			// writes no response at all.
			while (!partFound && 
					(bufferLengthOfBytesRead = iStream.read(buffer)) != -1) {
				totalLengthOfBytesRead += bufferLengthOfBytesRead;
				// Caps how much is buffered before the first part header is found: 2 * 8192 =
				// 16384 bytes. Past that, an error page is written instead of reading on.
				if (totalLengthOfBytesRead > MAXIMUM_HEADER_LENGTH) {
					writeResult(response, Messages.getClientString("MemberPhotoService.MissingBoundaryFormHeaderEnd"));
					return;
				}
				byte[] prevBytesRead = totalBytesRead;
				totalBytesRead = new byte[totalLengthOfBytesRead];
				System.arraycopy(prevBytesRead, 0, totalBytesRead, 0, prevBytesRead.length);
				System.arraycopy(buffer, 0, totalBytesRead, prevBytesRead.length, bufferLengthOfBytesRead);
				
				// get the index of the boundary in the whole content
				totalIndexOfBoundary = searchBytesForString(totalBytesRead, bufferLengthOfBytesRead, boundaryBytes);
				
				if (totalIndexOfBoundary != -1) {
					// has found the word '--' and the bountary string in the entire bytes read so far
					// so, the search for the file part start begins now.  When it is found, a marker 
					// will be used to store its starting location in reference to the current read
					// buffer.
					
					totalIndexOfPartStart = 
						totalIndexOfBoundary + boundary.length() + DASH_DASH.length();
					
					totalIndexOfHeaderEnd = totalIndexOfPartStart;  
					// initialize the landmark variables to signal processing
					byte[] remainingBytes = 
						new byte[totalLengthOfBytesRead - totalIndexOfPartStart];
					System.arraycopy(totalBytesRead, totalIndexOfPartStart, remainingBytes, 0, remainingBytes.length);
					boolean found = false;
					
					boolean missingEndOfHeader = false;
					// make sure the current boundary is followed by the end of a header (\r\n\r\n)
					int remainingIndexOfHeaderEnd = -1;
					while (!found && !missingEndOfHeader) {
						remainingIndexOfHeaderEnd = 
							searchBytesForString(remainingBytes, remainingBytes.length, EOL_CHARS.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString())) ;
						// An index of 0, meaning the part has no header lines, counts as not
						// found, so reading continues.
						found = remainingIndexOfHeaderEnd > 0;
						
						// didn't find it, read more 
						if (!found) {
							bufferLengthOfBytesRead = iStream.read(buffer);
							if (bufferLengthOfBytesRead == -1) {
								missingEndOfHeader = true;
								continue;
							}
							
							// remainingBytes and totalBytesRead grow together, so offsets from
							// totalIndexOfPartStart stay valid in both.
							byte[] newRemainingBytes = new byte[remainingBytes.length + bufferLengthOfBytesRead];
							System.arraycopy(remainingBytes, 0, newRemainingBytes, 0, remainingBytes.length);
							System.arraycopy(buffer, 0, newRemainingBytes, remainingBytes.length, bufferLengthOfBytesRead);
							remainingBytes = newRemainingBytes; 
							
							totalLengthOfBytesRead += bufferLengthOfBytesRead;
							// The same 16384-byte cap applies while looking for the header end, so
							// an endless header cannot grow these arrays without limit.
							if (totalLengthOfBytesRead > MAXIMUM_HEADER_LENGTH) {
								writeResult(response, Messages.getClientString("MemberPhotoService.MissingBoundaryFormHeaderEnd"));
								return;
							}
							byte[] prevTotalBytes = totalBytesRead;
							totalBytesRead = new byte[totalLengthOfBytesRead];
							System.arraycopy(prevTotalBytes, 0, totalBytesRead, 0, prevTotalBytes.length);
							System.arraycopy(buffer, 0, totalBytesRead, prevTotalBytes.length, bufferLengthOfBytesRead);

						} 
						else {
							// Index of the first body byte within totalBytesRead. For example, a
							// part start of 7 and a header end at 40 give 7 + 40 + 4 = 51.
							totalIndexOfHeaderEnd = 
								totalIndexOfPartStart +
								remainingIndexOfHeaderEnd +
								EOL_CHARS.length();
						}
					}
					if (missingEndOfHeader) {
						writeResult(response, Messages.getClientString("MemberPhotoService.MissingFormHeaderEnd"));
						return;
					}

					String partFileName = EMPTY_STRING;
					String partContentType = EMPTY_STRING;
					// parse the part header for the file name and content type
					byte[] line = new byte[totalIndexOfHeaderEnd - totalIndexOfPartStart];
					System.arraycopy(totalBytesRead, totalIndexOfPartStart, line, 0, line.length);
					String lineOfText = 
						HttpUtil.CharsetEncoding.ISO8859.toCharset().decode(ByteBuffer.wrap(line)).toString();
					BufferedReader partHeaderReader = new BufferedReader(new StringReader(lineOfText));

					found = false;
					// Header lines are read only up to the first blank line. A file name is taken
					// only from a form-data line that names photoFileLocation.
					for (String ln = partHeaderReader.readLine(); ln != null && !found; ln = partHeaderReader.readLine()) {
						if (ln.indexOf(CONTENT_DISPOSITION_FORM_DATA) != -1) {
							if (ln.indexOf(PHOTO_FILE_LOCATION) != -1) {
								int index = ln.indexOf(FILENAME_EQUALS);
								if (index != -1) {
									String restOfLine = ln.substring(index + FILENAME_EQUALS.length(), ln.length());
									index = restOfLine.indexOf('\"');
									if (index != -1) {
										partFileName = restOfLine.substring(0, index);
									}
									// Decodes numeric HTML entities in the name, for example
									// "&#233;" to 'é'. Up to five digits are accepted, and the
									// cast to char keeps only the low 16 bits.
									if (partFileName.indexOf("&#") != -1) {
										StringBuffer newName = new StringBuffer();
										Matcher matcher = HTML_ENTITY_PATTERN.matcher( partFileName );
										for ( ; matcher.find() ; ) {
											String htmlEntity = matcher.group();
											String intString = htmlEntity.substring( 2, htmlEntity.length() - 1 );
											Integer charValue = new Integer(intString);
											char c = (char)charValue.intValue();
											matcher.appendReplacement( newName, c + "" );
										}
										matcher.appendTail( newName );
										partFileName = newName.toString();
									}

									if (partFileName.length() == 0) {
										writeResult(response, Messages.getClientString("MemberPhotoService.InvalidFileName"));
										return;
									} 
									// A name containing ':' is treated as a full Windows path and
									// cut after the last backslash. For example, "C:\pics\me.jpg"
									// becomes "me.jpg".
									if (partFileName.indexOf(':') != -1) {
										index = partFileName.lastIndexOf('\\');
										if (index != -1) {
											partFileName = partFileName.substring(index + 1, partFileName.length());
										}
									}
								}
							}
						}
						if (ln.indexOf(CONTENT_TYPE_COLON) != -1) {
							// Takes everything after the 14-character "Content-Type: " prefix as
							// the part's content type.
							partContentType = ln.substring(CONTENT_TYPE_COLON.length(), ln.length());
						}					
						if (ln.length() == 0) {
							found = true;
						}
					}
					// Only the first part is handled. Setting partFound ends the read loop once it
					// is uploaded.
					if (partFileName.length() > 0) {
						uploadPart(contentService, response, iStream,
								totalBytesRead, totalIndexOfHeaderEnd,
								boundary, partFileName, partContentType);
						partFound = true;
					} else if (partFileName.length() == 0) {
						writeResult(response, Messages.getClientString("MemberPhotoService.InvalidFileName"));
						return;
					}

				}					
				totalIndexOfPartStart += bufferLengthOfBytesRead;
			}

		} catch (EOFException e) {
			// do nothing
		}
	}
	/**
	 * Writes the result as a small HTML page prefixed with the upload response marker.
	 * 
	 * @param response - the response object to write to
	 * @param messageOrUuid - the message or uuid of a result
	 * @throws IOException
	 */
	private void writeResult (HttpServletResponse response, String messageOrUuid ) throws IOException {
		writeResult( response, messageOrUuid, -1 );
	}

	
	/**
	 * Writes the result as a small HTML page prefixed with the upload response marker.
	 * 
	 * @param response - the response object to write to
	 * @param uuid - uuid of a result
	 * @param length - if uuid is a file content id, the original size of the file`
	 * @throws IOException
	 */
	private void writeResult (HttpServletResponse response, String uuid,  long length) throws IOException {
		// The result always goes in the HTML body, after the "File Upload Response:" prefix. The
		// status code is left unchanged, so failures also arrive as page text.
		response.setContentType( TEXT_HTML );
		response.getWriter().write( HTML_BODY ); //$NON-NLS-1$
		response.getWriter().write( FILE_UPLOAD_RESPONSE_PREFIX ); //$NON-NLS-1$
		if (length > -1) {
			response.getWriter().write(uuid+","+length);
		} else {
			response.getWriter().write( uuid );
		}
		response.getWriter().write( EBODY_EHTML ); //$NON-NLS-1$
	}

	/**
	 * Searches through bytes within buffer for searchBytes.  If found, this method will
	 * return where the bytes where found.  Otherwise, it will return -1.
	 * @param buffer - A buffer of bytes to search through
	 * @param length - the number of bytes of buffer to search
	 * @param searchBytes - A byte array to search for in buffer
	 * @return - This method will return the index of the first found searchBytes within buffer.
	 */
	public int searchBytesForString(byte[] buffer, int length, byte[] searchBytes) {			
		int matchCursor = 0;
		int indexOfString = -1;
		for (int i = 0; i < length; i++) {
			if (buffer[i] == searchBytes[matchCursor]) {
				matchCursor++;
				if (indexOfString == -1) {
					indexOfString = i;
				}
			} 
			else {
				if (buffer[i] == searchBytes[0]) {
					matchCursor = 1;
					indexOfString = i;
				} 
				else {
					matchCursor = 0;
					indexOfString = -1;
				}
			}
			
			if (matchCursor == searchBytes.length) {
				return indexOfString;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the text after the last dot, so "a.b.png" gives "png". Returns null if there is no
	 * dot. Used only as a format hint for resizing.
	 */
	private String determineExtension( String fileName ) {
		int idx = fileName.lastIndexOf('.');
		if ( idx > -1 )
			return fileName.substring(idx + 1);
		return null;
	}
	
	/**
	 * @param contentService
	 * @return
	 * @throws IOException
	 */
	private File createTempFile(IContentService contentService) throws IOException {
		String dir = contentService.getTemporaryDirectoryPath();
		File tempDir = new File( dir );
		File tempFile = null;
		try {
			// If the content service's temporary directory cannot be used, the platform default
			// directory is tried with a prefix that includes the path.
			tempFile = File.createTempFile(TEMP_UPLOAD, EMPTY_STRING, tempDir);
		} catch (IOException e) {
			// fall back to the default temporary directory
			try {
				tempFile = File.createTempFile(TEMP_UPLOAD+tempDir, EMPTY_STRING);
			} catch (IOException ioex) {
				String msg = Messages.getClientString("MemberPhotoService.CouldNotCreateTempFile") +
				END_LINE + TEMP_UPLOAD + tempDir + END_LINE; //$NON-NLS-1$
				throw new IOException(msg);
			}
		}
		// Cleanup at JVM exit backs up the explicit deletes in uploadPart.
		tempFile.deleteOnExit();		
		return tempFile;
	}

	private void uploadPart(IContentService contentService,
			HttpServletResponse response, BufferedInputStream iStream,
			byte[] totalBytesRead, int totalIndexOfHeaderEnd, String boundary,
			String partFileName, String partContentType) throws IOException {
		// -1 means the upload size is not limited.
		long maxSize = -1;
		File tempFile = null;
		try {
			try {
				tempFile = createTempFile(contentService);
			} catch (IOException e) {
				writeResult( response, e.getMessage() );
				throw e;
			}
			
			int boundaryIndex = -1;		
			FileOutputStream tempFileStream = new FileOutputStream(tempFile);
			try {
				SeamlessStream seamlessStream = 
					new SeamlessStream(3 * BUFFER_LENGTH, tempFileStream, boundary, maxSize);
				// Body bytes already read while parsing the header go in first, or the start of
				// the image would be lost.
				if (totalBytesRead.length - totalIndexOfHeaderEnd > 0) {
					byte[] partBuffer = 
						new byte[totalBytesRead.length - totalIndexOfHeaderEnd];
					System.arraycopy(totalBytesRead, totalIndexOfHeaderEnd, partBuffer, 0, partBuffer.length);
					boundaryIndex = seamlessStream.write(partBuffer, partBuffer.length);
				}
				byte[] partBuffer = new byte[BUFFER_LENGTH];
				int bufferLengthOfBytesRead = 0;
				
				// Stops at the first boundary. Any input after it is left unread.
				while (boundaryIndex == -1 && 
						(bufferLengthOfBytesRead = iStream.read(partBuffer)) != -1) {
					boundaryIndex = seamlessStream.write(partBuffer, bufferLengthOfBytesRead);
				}
				// flush() writes the held-back tail, cut before the boundary if one was found.
				seamlessStream.flush();
				tempFileStream.flush();
			} finally {
				tempFileStream.close();
			}
			
			if (boundaryIndex != -1) {			
				// The format is validated before resizing, so only readable images reach
				// ImageHelper.resizeImage.
				if( ! isValidPhotoFormat( tempFile ) ) {
					writeResult( response, Messages.getClientString("MemberPhotoService.InvalidImageFile") );
					return;
				}
				

				String formatHint = determineExtension( partFileName );
				tempFile = 
					ImageHelper.resizeImage( tempFile, formatHint, getScaleWidthProperty(), getScaleHeightProperty(), this  );
					
				InputStream tempInputStream = new FileInputStream(tempFile);
				Content content;
				try {
					// A second stream is opened because computing the hash consumes its input, and
					// storeContent3 needs the file from the start.
					InputStream hashStream = new FileInputStream(tempFile);
					try {
						HashCode contentHashCode = HashCode.createHashCode(hashStream);
						content = (Content) contentService.storeContent3(partContentType, 
							"UTF-8", LineDelimiter.LINE_DELIMITER_NONE, 
							tempInputStream, tempFile.length(), null, contentHashCode);
						tempFile.delete();
					}
					finally {
						hashStream.close();
					}
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				} finally {
					tempInputStream.close();
					tempFile.delete();
				}

				Location photoLocation = Location.contentLocation(content, null );				
				// Reply payload: relative URI, raw length, content type and checksum, joined by
				// commas.
				String s =  photoLocation.toRelativeUri().toString() + ","+content.getRawLength()+","+content.getContentType()+","+content.getChecksum();
				writeResult( response, s );  
			} else {
				// the boundary was never found; discard the partial upload
				tempFile.delete();
			}
		} catch (IOException e) {
			// Writing may fail if the response is already committed, so that failure is ignored
			// and the original error is rethrown as an IOException.
			try {
				if (e.getMessage() != null && e.getMessage().length() > 0 ) {
					writeResult( response, e.getMessage() );
				}
				else {
					writeResult( response, Messages.getClientString("MemberPhotoService.UnknownIOError"));
				}
			} catch (IOException ioe) {
				// we tried, not our fault
			}
			throw new IOException(e.getMessage());
		} catch (TeamRepositoryException e) {
			try {
				writeResult( response, Messages.getClientString("MemberPhotoService.UnknownRepositoryError"));
			} catch (IOException ioe) {
				// we tried, not our fault
			}
			throw new IOException(e.getMessage());
		}
		catch (Exception e1) {
			try {
				writeResult( response, Messages.getClientString("MemberPhotoService.UnknownRepositoryError"));
			} catch (IOException ioe) {
				// we tried, not our fault
			}
			throw new IOException(e1.getMessage());
		}
	}

	
	/**
	 * @throws IOException 
	 */
	private boolean isValidPhotoFormat( File tempFile ) throws IOException {
		return ImageHelper.validate(tempFile);
	}

	
	private IRepositoryItemService getRepoItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IContentService getContentService() {
		return getService(IContentService.class);		
	}
	
	private int getScaleHeightProperty() {
		return getIntegerConfigProperty(SCALE_HEIGHT_PROPERTY);
	}
	
	private int getScaleWidthProperty() {
		return getIntegerConfigProperty(SCALE_WIDTH_PROPERTY);
	}


	/**
	 * Callback for ImageHelper, so resized images land in the same temporary directory as uploads.
	 */
	@Override
	public File createTempFile() throws IOException {
		return createTempFile(getContentService());
	}
}

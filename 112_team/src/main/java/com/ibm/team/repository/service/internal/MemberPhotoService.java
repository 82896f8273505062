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
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
 * Serves member photos on GET and stores an uploaded photo from a multipart form POST, answering
 * the upload with a small HTML page whose text starts with FILE_UPLOAD_RESPONSE_PREFIX.
 */
public class MemberPhotoService extends TeamRawService implements IMemberPhotoService {

	private static final String EOL_CHARS = "\r\n\r\n";
	private static final int BUFFER_LENGTH = 8192;
	private static final int MAXIMUM_HEADER_LENGTH = 16384;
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
	private static final String TEMP_UPLOAD = "temp-upload-";
	private static final String TEXT_HTML = "text/html";
	
    /**
     * Matches decimal character references of one to five digits, e.g. "&#233;", which are turned
     * back into characters in uploaded file names.
     */
    private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&#[0-9]{1,5};");
	
    /****************************************************
     * Get Method                                       *
     ****************************************************/
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// When both parameters are given, contributorItemId wins and photoLocation is ignored.
		String contribItemId = request.getParameter(CONTRIB_ITEM_ID);
		String photoLoc = request.getParameter(PHOTO_LOC);

		// first check for at least one of the parameters
		if ((contribItemId == null) && (photoLoc == null)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		IContent photoContent = null;

		// try getting the photo reference from the passed contributor item id
		if (contribItemId != null) {
			try {
				// A contributorItemId that is not a valid UUID surfaces as an exception, not as a
				// null handle.
				IContributorHandle handle = (IContributorHandle) 
						IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contribItemId), null);
				if (handle ==  null) {
					ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
							Messages.getClientString("MemberPhotoService.InvalidContribItemId")); //$NON-NLS-1$
					return;
				}
				IContributor member = (IContributor) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
				IContributorDetailsHandle detailsHandle = member.getDetails();
				// A contributor without a details item has no photo to serve.
				if (detailsHandle == null) {
					ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
							Messages.getClientString("MemberPhotoService.NoPhoto")); //$NON-NLS-1$
					return;
				} 
				IContributorDetails details = (IContributorDetails) getRepoItemService().fetchItem(detailsHandle, IRepositoryItemService.COMPLETE);
				// photoContent may still be null here if the details item holds no photo.
				photoContent = details.getPhoto();
			} catch (TeamRepositoryException e) {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
				return;
			}
			
		// try getting the photo reference from the passed location string
		} else if (photoLoc != null) {
			try {
				// photoLocation must parse as a URI; a syntax error is answered with 400 rather
				// than 500.
				Location loc = Location.location(new URI(photoLoc));
				photoContent = loc.getContent();
			} catch (URISyntaxException e) {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
				return;
			} catch (TeamRepositoryException e) {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
				return;
			}
		}

		// The content is resolved before this check, so a bad id or location is reported even to
		// requests that would then be shown the warning.
		if (!SecurityHelper.isSafeToAllowDirectContentFetch(request)) {
			// show warning to user
			SecurityHelper.showContentWarningDialog(request, response);
			return;
		}

	    // set the response headers
	    response.setHeader("Content-Disposition", "attachment");	
		// The photo is always labelled as JPEG, whatever content type it was stored with.
		response.setContentType(IMAGE_JPEG);	
		try {
			getContentService().retrieveContent(photoContent, response.getOutputStream());
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
			return;
		}
	}

	/****************************************************
	 * Post Method                                      *
	 ****************************************************/
	@Override
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			// Get the ContentService
			IContentService contentService = (IContentService)getService(IContentService.class);

			//Determine how long the boundary is and extract it.
			String contentType = request.getHeader(CONTENT_TYPE);
			// The boundary is taken as everything after the last "boundary=" in the Content-Type
			// header.
			int headerIndexOfBoundary = contentType.lastIndexOf(BOUNDARY_EQUAL);
			String boundary = EMPTY_STRING;
			if(contentType.length() > (headerIndexOfBoundary + BOUNDARY_EQUAL.length()))
				//Note that boundary is always preceded by two dashes
				boundary = DASH_DASH + contentType.substring(headerIndexOfBoundary + BOUNDARY_EQUAL.length(),contentType.length());
			// ISO-8859-1 maps each char to one byte, so boundary.length() equals
			// boundaryBytes.length in the offsets below.
			byte[] boundaryBytes = boundary.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString());
		
			//Create an input stream for reading the post data
			int bufferLengthOfBytesRead = 0;
			byte [] buffer = new byte[BUFFER_LENGTH];
			byte [] totalBytesRead = new byte[0];
			int totalLengthOfBytesRead = 0;
			int totalIndexOfBoundary = 0;
			int totalIndexOfPartStart = 0;
			int totalIndexOfHeaderEnd = 0;
			BufferedInputStream iStream = new BufferedInputStream (request.getInputStream());

			boolean partFound = false;
			
			// Reads until the first file part has been handled; partFound stops the loop after
			// uploadPart.
			while(!partFound && (bufferLengthOfBytesRead = iStream.read(buffer)) != -1)
			{
				totalLengthOfBytesRead = totalLengthOfBytesRead + bufferLengthOfBytesRead;
				
				// avoid obvious DOS attack by putting some limit to the amount of bytes we would
				// read for the form header.
				if(totalLengthOfBytesRead > MAXIMUM_HEADER_LENGTH){
					writeResult(response, Messages.getClientString("MemberPhotoService.MissingBoundaryFormHeaderEnd")); //$NON-NLS-1$
					return;
				}
				
				byte[] prevBytesRead = totalBytesRead;
				// totalBytesRead holds every byte read so far, so offsets found later are relative
				// to the start of the body.
				totalBytesRead = new byte[totalLengthOfBytesRead];
				System.arraycopy(prevBytesRead, 0, totalBytesRead, 0, prevBytesRead.length);
				System.arraycopy(buffer, 0, totalBytesRead, prevBytesRead.length, bufferLengthOfBytesRead);
				
				totalIndexOfBoundary = searchBytesForString(totalBytesRead, bufferLengthOfBytesRead, boundaryBytes);
				
				if (totalIndexOfBoundary != -1){
					//We have found a boundary.  The part starts after the boundary string and
					//the line break that follows it.
					totalIndexOfPartStart = totalIndexOfBoundary + boundary.length() + 2;

					// The header end is searched for starting at the part start
					totalIndexOfHeaderEnd = totalIndexOfPartStart;
					
					byte [] remainingBytes = new byte[totalLengthOfBytesRead - totalIndexOfPartStart];
					System.arraycopy(totalBytesRead, totalIndexOfPartStart, remainingBytes, 0, remainingBytes.length);

					boolean found = false;
					boolean missingEndOfHeader = false;
					// Float search positions
					int remainingIndexOfHeaderEnd = -1;
					
					// Search for the end of the header (need CR LF CR LF to ensure not fooled by CRLF that might be in content description
					while (!found && !missingEndOfHeader) {
						remainingIndexOfHeaderEnd = searchBytesForString(remainingBytes, remainingBytes.length, EOL_CHARS.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString()));
						// Requires an index above 0, so a blank line right at the part start does
						// not count as the header end.
						found = remainingIndexOfHeaderEnd > 0;
						if (!found) {
							bufferLengthOfBytesRead = iStream.read(buffer);
							if (bufferLengthOfBytesRead != -1) {
								byte [] newRemainingBytes = new byte[remainingBytes.length + bufferLengthOfBytesRead];
								System.arraycopy(remainingBytes, 0, newRemainingBytes, 0, remainingBytes.length);
								System.arraycopy(buffer, 0, newRemainingBytes, remainingBytes.length, bufferLengthOfBytesRead);
								remainingBytes = newRemainingBytes;

								totalLengthOfBytesRead = totalLengthOfBytesRead + bufferLengthOfBytesRead;

								// avoid obvious DOS attack by putting some limit to the amount of bytes we would
								// read for the form header.
								if(totalLengthOfBytesRead > MAXIMUM_HEADER_LENGTH){
									writeResult(response, Messages.getClientString("MemberPhotoService.MissingBoundaryFormHeaderEnd")); //$NON-NLS-1$
									return;
								}
								
								prevBytesRead = totalBytesRead;
								totalBytesRead = new byte[totalLengthOfBytesRead];
								System.arraycopy(prevBytesRead, 0, totalBytesRead, 0, prevBytesRead.length);
								System.arraycopy(buffer, 0, totalBytesRead, prevBytesRead.length, bufferLengthOfBytesRead);
							} else {
								missingEndOfHeader = true;
							}
						} else {
							// Offset of the first content byte in totalBytesRead; e.g. part start
							// 42, CRLFCRLF at 100 gives 42 + 100 + 4 = 146.
							totalIndexOfHeaderEnd = totalIndexOfPartStart + remainingIndexOfHeaderEnd + EOL_CHARS.length();							
						}
					}
					
					if (!missingEndOfHeader) {
						//Read the multipart form header lines to obtain the filename and content type of the part.
						String partFileName = EMPTY_STRING;
						String partContentType = EMPTY_STRING;
						
						byte [] headerBytes = new byte[totalIndexOfHeaderEnd - totalIndexOfPartStart];
						System.arraycopy(totalBytesRead, totalIndexOfPartStart, headerBytes, 0, headerBytes.length);
						// Header bytes are decoded as ISO-8859-1 so every byte maps to exactly one
						// char.
						String headerString = HttpUtil.CharsetEncoding.ISO8859.toCharset().decode(ByteBuffer.wrap(headerBytes)).toString();
											
						BufferedReader partHeaderReader = new BufferedReader( new StringReader( headerString ) );
	
						found = false;
						String line = partHeaderReader.readLine();
						while ((line != null) && (!found)) {
							if (line.indexOf(CONTENT_DISPOSITION_FORM_DATA) != -1) {
								// Only the form field named by PHOTO_FILE_LOCATION provides the
								// file name.
								if (line.indexOf(PHOTO_FILE_LOCATION) != -1){
						    		int x = line.indexOf(FILENAME_EQUALS);
				                	if(x != -1) { 
				                		String restOfLine = line.substring(x + FILENAME_EQUALS.length(), line.length());
				                		x = restOfLine.indexOf('\"');
				                		if( x != -1 ) {
				                			// If the closing quote is missing, partFileName stays
				                			// empty and the request is rejected below.
				                			partFileName = restOfLine.substring(0, x);
				                		}

				                		// If we have any HTML entities in "partFileName", convert it to the proper string.
				                        if (partFileName.indexOf("&#") != -1) {
				                            StringBuffer newName = new StringBuffer();
				                            Matcher matcher = HTML_ENTITY_PATTERN.matcher(partFileName);
				                            
				                            while (matcher.find()) {
				                                String htmlEntity = matcher.group();
				                                String intString = htmlEntity.substring(2, htmlEntity.length() - 1);
				                                Integer charValue = new Integer(intString);
				                                // The entity number is cast straight to a char, e.g.
				                                // "&#233;" becomes 'é'.
				                                char c = (char) charValue.intValue();
				                                matcher.appendReplacement(newName, "" + c);
				                            }
				                            matcher.appendTail(newName);
				                            partFileName = newName.toString();
				                        }

				                        if (partFileName.length() == 0) {
				                            writeResult(response, Messages.getClientString("MemberPhotoService.InvalidFileName")); //$NON-NLS-1$
				                            return;
				                        } else if (partFileName.indexOf(':') != -1) {
				                            x = partFileName.lastIndexOf('\\');
				                            if(x != -1) { 
				                                partFileName = partFileName.substring(x + 1, partFileName.length());
				                            }
				                        }
								    }
								}
							}
							// look for Content-Type header
							if (line.indexOf(CONTENT_TYPE_COLON) != -1) {
								// Keeps the text after "Content-Type: " on the line; a later
								// matching line overwrites an earlier one.
								partContentType = line.substring(CONTENT_TYPE_COLON.length(), line.length());
							}
							// An empty line marks the end of the part header.
							if (line.length() == 0) {
								found = true;
							} 
							line = partHeaderReader.readLine();
					    }
	
						// The first part with a file name is uploaded; a part without one ends the
						// request with an error.
						if (partFileName.length() > 0) {
							partFound = true;
							uploadPart(contentService, response, iStream,
									totalBytesRead, totalIndexOfHeaderEnd,
									boundary, partFileName, partContentType);
						} else if (partFileName.length() == 0) {
							writeResult(response, Messages.getClientString("MemberPhotoService.InvalidFileName")); //$NON-NLS-1$
							return;
						}
					} else {
						writeResult(response, Messages.getClientString("MemberPhotoService.MissingFormHeaderEnd")); //$NON-NLS-1$
						return;
					}
				}
				// Has no effect on the search; the next pass recomputes the part start from the
				// boundary.
				totalIndexOfPartStart = totalIndexOfPartStart + bufferLengthOfBytesRead;
			}
		} catch (EOFException e) {
		} 
	}

	/****************************************************
	 * Private Methods                                  *
	 ****************************************************/
	private void writeResult(HttpServletResponse response, String messageOrUuid) throws IOException{
		writeResult( response, messageOrUuid, -1);
	}
	
	/**
	 * A length of -1 or less writes only the message; otherwise ",length" is appended.
	 */
	private void writeResult(HttpServletResponse response, String messageOrUuid, long length) throws IOException{
		
		response.setContentType(TEXT_HTML);
		response.getWriter().write(HTML_BODY);
	    response.getWriter().write(FILE_UPLOAD_RESPONSE_PREFIX);
		if (length > -1){
		    response.getWriter().write(escapeHtml(messageOrUuid) + "," + length);
		} else {
			response.getWriter().write(escapeHtml(messageOrUuid));
		}
	    response.getWriter().write(EBODY_EHTML);
	}

	/**
	 * Escapes the five HTML-significant characters so messages and locations cannot inject markup
	 * into the response page; null passes through as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the index of the first occurrence of searchBytes within the first length bytes of
	 * buffer, or -1. On a mismatch the match restarts only if the byte equals the first search
	 * byte, so overlapping partial matches can be missed.
	 */
	public int searchBytesForString(byte[] buffer, int length, byte[] searchBytes)
	{	
		int matchCursor=0;
		int indexOfString = -1;
		for(int i=0; i < length; i++)
		{
			if (buffer[i]==searchBytes[matchCursor])
			{
				matchCursor++;
				if(indexOfString==-1)
					indexOfString = i;
			}
			else if(buffer[i]==searchBytes[0])
			{
				matchCursor =1;
				indexOfString = i;
			}
			else
			{
				matchCursor=0;
				indexOfString = -1;
			}
			if(matchCursor==searchBytes.length)
				return indexOfString;
		}
		return -1; //String was not found
	}

	private void uploadPart(IContentService contentService,
			HttpServletResponse response, BufferedInputStream iStream,
			byte[] totalBytesRead, int totalIndexOfHeaderEnd, String boundary,
			String partFileName, String partContentType) throws IOException {
		//We found the start of (or beginning section of) a part; use this as an opportunity to read from post data until the content is complete

		// Create temp file.
		File tempFile;
		// -1 disables the size limit enforced in SeamlessStream.writeToStream.
		long maxSize = -1;
		String dir = contentService.getTemporaryDirectoryPath();
		File tempDir = new File(dir);
		
		try {
			try {
				tempFile = File.createTempFile(TEMP_UPLOAD, EMPTY_STRING,
						tempDir);
			} catch (IOException e) {
				try {
					// Falls back to the default temporary directory, with the configured path
					// folded into the name prefix.
					tempFile = File.createTempFile(TEMP_UPLOAD + tempDir,
							EMPTY_STRING);
				} catch (IOException e1) {
					writeResult(
							response,
							Messages.getClientString("MemberPhotoService.CouldNotCreateTempFile") //$NON-NLS-1$
									+ END_LINE + TEMP_UPLOAD + tempDir
									+ END_LINE);
					throw new IOException(e.getMessage());
				}
			}
			// Keeps the file from outliving the JVM if one of the explicit deletes below is not
			// reached.
			tempFile.deleteOnExit();

			FileOutputStream tempFileStream = new FileOutputStream(tempFile);

			int boundaryIndex;
			int boundaryLength;

			try {
				// Using seamless stream
				SeamlessStream seamlessStream = new SeamlessStream(24 * 1024,
						tempFileStream, boundary, maxSize);
				boundaryIndex = -1;

				// Bytes already read past the part header belong to the part content and must be
				// written first.
				int partStartLength = (totalBytesRead.length - totalIndexOfHeaderEnd);
				// Write out the start of the part found in the same buffer as
				// the header and the non-consumed portion of the line buffer
				if (partStartLength > 0) {
					byte[] partBuffer = new byte[partStartLength];
					System.arraycopy(totalBytesRead, totalIndexOfHeaderEnd
							, partBuffer, 0, partBuffer.length);
					boundaryIndex = seamlessStream.write(partBuffer, partBuffer.length);
				}

				// Read the remaining data from the stream
				byte[] partBuffer = new byte[BUFFER_LENGTH];
				// Stops as soon as the boundary is seen in the buffered tail or the request body
				// ends.
				while (boundaryIndex == -1
						&& (boundaryLength = iStream.read(partBuffer)) != -1) {
					boundaryIndex = seamlessStream.write(partBuffer, boundaryLength);
				}

				// Writes the buffered tail, cut off before the boundary when one was found.
				seamlessStream.flush();
				tempFileStream.flush();
				
			} finally {
				tempFileStream.close();
			}

			// Without a closing boundary the upload is incomplete and nothing is stored or
			// answered.
			if (boundaryIndex != -1)
			{
				//Content is finished!
				InputStream tempInputStream = new FileInputStream(tempFile);
				Content content;
				try {
					InputStream hashStream = new FileInputStream(tempFile);
					try {
						// The hash is computed over its own stream so tempInputStream still starts
						// at byte 0 for storeContent3.
						HashCode contentHashCode = HashCode
							.createHashCode(hashStream);
						// Content that fails the image check is discarded without being stored.
						if( isValidPhotoFormat(tempFile) ) {
							content = (Content) contentService.storeContent3(partContentType,
																		"UTF-8", //$NON-NLS-1$
																		LineDelimiter.LINE_DELIMITER_NONE,
																		tempInputStream, 
																		tempFile.length(),
																		null, contentHashCode);
							// clean up temp file
							tempFile.delete();
						} else {
							writeResult(response, Messages.getClientString("MemberPhotoService.InvalidImageFile")); //$NON-NLS-1$
							return;
						}
					} finally {
						hashStream.close();
					}
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				} finally {
					// make sure the temporary file input stream is closed so we
					// can delete the file.
					// in case we never made it into content creation
					tempInputStream.close();
					tempFile.delete();
				}
				
		    	// The reply is "location,rawLength,contentType,checksum", which the page decodes
		    	// from the HTML body.
		    	Location photoLocation = Location.contentLocation(content, null);
		    	
				writeResult(response, photoLocation.toRelativeUri().toString()
						+ "," + content.getRawLength() + "," //$NON-NLS-1$ //$NON-NLS-2$
						+ content.getContentType() + "," //$NON-NLS-1$ 
						+ content.getChecksum());

			} else {
				//Boundary was not found
				tempFile.delete();
			}
		} catch (IOException e) {
			try {
				if(e.getMessage() != null && e.getMessage().length() > 0)
					writeResult(response, e.getMessage());
				else
					writeResult(response, Messages
							.getClientString("MemberPhotoService.UnknownIOError")); //$NON-NLS-1$
			} catch (IOException e1) {
			}
			// Each handler tries to report the problem in the page first, then rethrows as an
			// IOException.
			throw new IOException(e.getMessage());
		} catch (TeamRepositoryException e) {
			try {
				writeResult(response, Messages
						.getClientString("MemberPhotoService.UnknownRepositoryError")); //$NON-NLS-1$
			} catch (IOException e1) {
			}
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			try {
				writeResult(response, Messages.getClientString("MemberPhotoService.UnknownRepositoryError")); //$NON-NLS-1$
			} catch (IOException e1) {
			}
			throw new IOException(e.getMessage());
		}
	}
	
	private boolean isValidPhotoFormat(File tempFile) throws IOException {
		return ImageHelper.validate(tempFile);
	}
	
	
	/**
	 * 
	 *	This class is used during image upload. It's job is to allow the
	 *  search for the boundary string within the stream of post data and to
	 *  limit the need to search multiple buffers
	 *
	 */ 
	private class SeamlessStream {
	    private byte [] fSeamlessBuffer;
	    long fMaxSize = -1;
	    long fFileSize = 0;
	    int fIndexOfNextWrite = 0;
	    FileOutputStream fOutStream;
	    byte[] fSearchBytes;
	    int fIndexOfSearchString;
	    int fSeamlessSearchLength;
	   
	    /**
	     * length is the working buffer size; maxSize of -1 means no size limit.
	     */
	    public SeamlessStream(int length, FileOutputStream fileStream, String searchString, long maxSize) throws Exception
	    {
	    	fMaxSize = maxSize;
	    	fSeamlessBuffer = new byte[length];
	    	fOutStream = fileStream;
	    	fSearchBytes = searchString.getBytes(HttpUtil.CharsetEncoding.ISO8859.toString());
	    	
	    	// Amount of buffered data kept between writes, so that a search string
	    	// split across two reads can still be found.
	    	fSeamlessSearchLength = searchString.length()*2+10;
	    	
	    	// Fails if the kept tail could not fit in the buffer, since no room would be left for
	    	// new data.
	    	if(fSeamlessSearchLength > fSeamlessBuffer.length)
	    		throw new Exception(Messages.getClientString("MemberPhotoService.SearchStringExceedsBufferLength"));   //$NON-NLS-1$
	    }
	    
	    /**
	     * Same search as searchBytesForString, over the first length bytes of fSeamlessBuffer.
	     */
	    public int indexOfSearchString(int length)
		{
			int matchCursor=0;
			int indexOfString = -1;
			for(int i=0; i < length; i++)
			{
				if (fSeamlessBuffer[i]==fSearchBytes[matchCursor])
				{
					matchCursor++;
					if(indexOfString==-1)
						indexOfString = i;
				}
				else if(fSeamlessBuffer[i]==fSearchBytes[0])
				{
					matchCursor =1;
					indexOfString = i;
				}
				else
				{
					matchCursor=0;
					indexOfString = -1;
				}
				if(matchCursor==fSearchBytes.length)
					return indexOfString;
			}
			return -1; //String was not found
		}
	    
	    /* 
		 * Adds the given bytes to the seamless buffer, writing older buffered
		 * content to the file stream when the buffer is full.
		 * Returns the index of the search string in the seamless buffer,
		 * or -1 if it was not found.
		 */
		public int write(byte[] inbuffer, int length) throws IOException
		{
			// Strict less-than keeps at least one byte free after the copy.
			if(fIndexOfNextWrite + length < fSeamlessBuffer.length)
			{
				//The inbuffer can be written into the seamlessBuffer all at once.
				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite = fIndexOfNextWrite + length;
			}
			else
			{
				// Keeps at most fSeamlessSearchLength of the newest bytes so a boundary that
				// starts in them is still found.
				int lengthToKeep = Math.min(fIndexOfNextWrite, fSeamlessSearchLength );
				int lengthToWrite = fIndexOfNextWrite - lengthToKeep;
				
				//Dump everything (except lengthToKeep) from seamlessbuffer into stream
				writeToStream(lengthToWrite);
				
				//Move leftover content from seamlessbuffer to the buffer start
				System.arraycopy(fSeamlessBuffer,lengthToWrite, fSeamlessBuffer, 0, lengthToKeep);
				// Only the kept tail remains, so the next write position equals lengthToKeep.
				fIndexOfNextWrite = fIndexOfNextWrite - lengthToWrite;
				
				//Append inbuffer after the kept content.
				System.arraycopy(inbuffer, 0, fSeamlessBuffer, fIndexOfNextWrite, length);
				fIndexOfNextWrite = fIndexOfNextWrite + length;
			}
			
			// Searches the whole buffer each time, so the index is relative to the buffer start
			// after any shift.
			fIndexOfSearchString = indexOfSearchString(fIndexOfNextWrite);
			
			return fIndexOfSearchString;
		}
		
		private void writeToStream(int lengthToWrite) throws IOException
		{
			fFileSize += lengthToWrite;
			
			// The limit is checked before writing, so the file never grows past fMaxSize.
			if( (fMaxSize > -1) && (fFileSize > fMaxSize) )
				throw new IOException(NLS.bind(Messages.getClientString("MemberPhotoService.FileExceedsMaxSize"), Long.valueOf(fMaxSize))); //$NON-NLS-1$

			fOutStream.write(fSeamlessBuffer,0,lengthToWrite);
		}
	    
		public void flush() throws IOException
		{
			// Without a boundary everything buffered is part content.
			if(fIndexOfSearchString==-1){
				writeToStream(fIndexOfNextWrite);
			} else {
				// Written content cannot include two ending characters of EOL\boundary (ie. "\r\n").  We only write
				// the first portion of the search string so we need to remove EOL from the remaining stream.
				writeToStream(fIndexOfSearchString - DASH_DASH.length());
			}
		}  
	}

	private IRepositoryItemService getRepoItemService() {
		return ((IRepositoryItemService) getService(IRepositoryItemService.class));
	}
	
	private IContentService getContentService() {
		return ((IContentService)getService(IContentService.class));
	}
}

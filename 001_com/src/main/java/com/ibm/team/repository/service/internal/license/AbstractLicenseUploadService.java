/*
 * Handles an HTTP POST whose body is a multipart form. It wraps the request stream and
 * Content-Type header as a DataSource, parses it into a MimeMultipart and passes it to the
 * subclass's process method. It then writes the returned string, or a TeamRepositoryException
 * serialized as JSON, inside a textarea element with an HTML content type. Before processing,
 * parseAndProcess may install a CSRF-prevention override read from a form field, and it calls the
 * permission service's audit. Helper methods find form parts by the quoted name attribute in their
 * content-disposition header, and they copy the "fileInput" part to a temporary file or a byte
 * array.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.util.XMLEscapeUtil;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLicenseUploadService extends TeamRawService
{
   /* 
    * Results are written as text/html wrapped in a textarea element.
    **/
   private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$
   private static final String TEXTAREA = "<textarea>"; //$NON-NLS-1$
   private static final String ETEXTAREA = "</textarea>"; //$NON-NLS-1$
   private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
   /**
    * Form field that getFileUploadPart requires; if no part carries this name, an
    * IllegalArgumentException is thrown rather than a TeamRepositoryException.
    */
   private static final String BODY_PART_FILE_INPUT= "fileInput"; //$NON-NLS-1$
   
   /**
    * Resolved once, when the class is initialised, and passed to every audit call in
    * parseAndProcess.
    */
   private static final String AUDIT_UPLOAD_LICENSE = Messages.getServerString("AbstractLicenseUploadService.auditUploadLicense"); //$NON-NLS-1$

	@Override
	public void perform_POST(String action, final HttpServletRequest request,
			HttpServletResponse response) throws IOException {
	   final String contentType = request.getHeader(CONTENT_TYPE);
	   final ServletInputStream inputStream = request.getInputStream();
	   // Overrides available() so that a zero from the buffered stream is not taken to mean no
	   // data: the peek returns 1 while bytes remain and 0 only at end of stream.
	   InputStream contentStream =  new BufferedInputStream(inputStream)
	   {
		   @Override
		   public int available() throws IOException
		   {
			   // A value of exactly Integer.MAX_VALUE is not trusted and goes down the peek path,
			   // the same as zero does.
			   if (super.available() > 0 && super.available() < Integer.MAX_VALUE) {
			       return super.available();
			   }
			   // otherwise peek one byte to tell whether the end of the stream is reached
			   mark(1);
			   int c = read();
			   if (c == -1) {
			       return 0;
			   } 
			   reset();
			   return 1;
		   }
	   
	   };
	   // MimeMultipart reads the boundary from getContentType and the body from getInputStream.
	   // Both calls return the same single buffered request stream, so the body can be consumed
	   // only once.
	   DataSource multipartDatasource = new DataSource() 
	   {
           public OutputStream getOutputStream() throws IOException {throw new UnsupportedOperationException("OuputStreams are not supported on this type of DataSource");}
           public String getName(){return null;}
           public InputStream getInputStream() throws IOException {return contentStream;}
           public String getContentType(){return contentType;}
	   };
	   
	   try
	   {
	       String responseString = parseAndProcess(multipartDatasource);
		   writeResult(response, responseString);
	   } 
	   catch (TeamRepositoryException e) 
	   {
           // Only TeamRepositoryException is turned into a JSON result. Runtime exceptions, such
           // as a missing fileInput part, propagate out of perform_POST.
           ISerializer2 serializer = ISerializer2.FACTORY.newInstance(HttpUtil.MediaType.JSON, true, null);
           Writer writer = new StringWriter();
           try
           {
               serializer.serializeException(e, null, writer);
               writeResult(response, writer.toString());
           } 
           catch (TeamRepositoryException exp) 
           {
               // Fallback used when the exception itself cannot be serialized; it is still written
               // through writeResult and escaped.
               writeResult(response, "Failed to serialize exception: "+exp.getMessage());
           } 
           finally{writer.close();}
	   }
	}
	
    /**
     * Returns the first part whose content-disposition name equals inputName exactly
     * (case-sensitive), or null. inputName must not be null, because equals is called on it.
     */
    protected BodyPart findFormInput(MimeMultipart multiPart, String inputName)
    throws MessagingException
    {
        for (int i = 0; i < multiPart.getCount(); i++)
        {
            BodyPart part = multiPart.getBodyPart(i);

            String value = getContentDispositionAttribute("name", part);
            if (inputName.equals(value))
                return part;
        }
        return null;
    }
    
    protected String getContentDispositionAttribute(String attributeName, BodyPart part)
        throws MessagingException
    {
        /*
         * Match each ';'-separated token against attributeName="value".
         */
        String[] contentDisposition = part.getHeader("content-disposition");
        // Only the first content-disposition header is examined; a part without one never matches.
        if (null != contentDisposition && contentDisposition.length > 0)
        {
            StringTokenizer tokens = new StringTokenizer(contentDisposition[0], ";"); 
            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken();
                // The value must be double-quoted. For example, the token ` name="fileInput"`
                // yields fileInput, while `name=fileInput` without quotes yields no match.
                Pattern pattern = Pattern.compile("^\\s*" + attributeName + "\\s*=\\s*\"([^\"]*)\"\\s*$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                Matcher matcher = pattern.matcher(token);
                if (matcher.find())
                {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }
    
    /**
     * Subclass hook called by parseAndProcess after the CSRF override and the audit. Its result is
     * the text written back to the client.
     */
    protected abstract String process(MimeMultipart multiPart) throws TeamRepositoryException, MessagingException;

    /**
     * Get the content file and store in a temporary File
     * Caller is responsible for deleting the File
     * 
     * @param multiPart
     * @return File temporary File of contents
     * @throws IOException 
     * @throws MessagingException 
     */
    protected File saveFileToTempFile(MimeMultipart multiPart) throws MessagingException, IOException
    {
        // Uses the default prefix and suffix; the caller must delete the returned file.
        return saveFileToTempFile(multiPart,"jazz-license", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$ 
    }
    
    /**
     * Get the content file and store in a temporary File
     * Caller is responsible for deleting the File
     * 
     * @param multiPart
     * @param filePrefix
     * @param fileSuffix
     * @return File temporary File of contents
     * @throws IOException 
     * @throws MessagingException 
     */
    protected File saveFileToTempFile(MimeMultipart multiPart, String filePrefix, String fileSuffix)
        throws MessagingException, IOException
    {
        BodyPart bodyPart = getFileUploadPart(multiPart);
        InputStream licenseStream = bodyPart.getInputStream();
        try
        {
            boolean success = false;
            // The success flag means the temp file is deleted if copying throws. On success, the
            // file is returned and ownership passes to the caller.
            File tempFile = File.createTempFile(filePrefix, fileSuffix);
            try
            {
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                try
                {
                    byte[] buffer = new byte[500];
                    int readCount;
                    while ((readCount = licenseStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, readCount);
                    }
                    success = true;
                    return tempFile;
                }
                finally
                {
                    outputStream.close();
                }
            }
            finally
            {
                if (!success)
                    tempFile.delete();
            }
        }
        finally
        {
            // The part's stream is closed whether or not the temp file was created or copied.
            licenseStream.close();
        }
    }

    /**
     * Reads the whole fileInput part into memory. The overload below closes the part's stream.
     */
    protected byte[] getFileBytes( MimeMultipart multiPart)
    throws MessagingException, IOException
    {
        BodyPart bodyPart = getFileUploadPart(multiPart);
        InputStream licenseStream = bodyPart.getInputStream();
        
        return getFileBytes(licenseStream);
    }
    
    /**
     * Copies the stream in 500-byte chunks until read returns -1 and always closes the given
     * input, even when reading fails.
     */
    protected byte[] getFileBytes(InputStream input) throws IOException
    {
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[500];
                int readCount;
                while ((readCount = input.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, readCount);
                }
                return outputStream.toByteArray();
            }
            finally
            {
                outputStream.close();
            }
        }
        finally
        {
            input.close();
        }    
    }
    
	protected BodyPart getFileUploadPart(MimeMultipart multiPart)
			throws MessagingException {
		BodyPart bodyPart = findFormInput(multiPart, BODY_PART_FILE_INPUT);

		if (null == bodyPart) throw new IllegalArgumentException(NLS.bind("The form input ''{0}'' was not found", BODY_PART_FILE_INPUT)); //$NON-NLS-1$
		return bodyPart;
	}

	protected String parseAndProcess(DataSource multipartDatasource)
	throws TeamRepositoryException
	{
		try
		{
			MimeMultipart multiPart = new MimeMultipart(multipartDatasource);

			// retrieve the prevent CSRF input (if present) and use this as the override
			String oldValue = null;
			// An optional form field that supplies the CSRF-prevention value for this request.
			// Only String content is used; any other content type is ignored.
			BodyPart preventCSRFInput = findFormInput(multiPart, "X-Jazz-CSRF-Prevent"); //$NON-NLS-1$
			if (null != preventCSRFInput)
			{
				Object content = preventCSRFInput.getContent();
				if (content instanceof String)
				{
					String preventCSRFValue = (String) content;
					// oldValue keeps whatever the setter returned. The finally block re-applies it
					// only when it is non-null; when the setter returned null, the override set
					// here is left in place.
					oldValue = SecurityHelper.setPreventCSRFHeaderOverride(preventCSRFValue);
				}
			}

			try
			{
				IPermissionService permissionService = (IPermissionService)getService(IPermissionService.class);
				// Runs on every upload before process. If it throws, process is not called, but
				// the finally block still runs.
				permissionService.auditJazzAdmins(this.getClass().getSimpleName(), AUDIT_UPLOAD_LICENSE);
				return process(multiPart);
			}
			finally
			{
				//restore the previous value
				if (null != oldValue) SecurityHelper.setPreventCSRFHeaderOverride(oldValue);
			}
		}
		catch (IOException e)
		{
			// IOException and MessagingException are both reported with the same
			// invalid-multipart-form message, with the cause's message bound into it.
			String msg = NLS.bind(
					Messages.getServerString("LicenseUploadService.ErrorInvalidMultipartForm"), 
					e.getMessage());
			throw new TeamRepositoryException(msg);
		}
		catch (MessagingException e)
		{
			String msg = NLS.bind(
					Messages.getServerString("LicenseUploadService.ErrorInvalidMultipartForm"),//$NON-NLS-1$
					e.getMessage());
			throw new TeamRepositoryException(msg);
		}
	}

	protected void writeResult(HttpServletResponse response, String message)
	throws IOException
	{
		// The message is escaped and then control characters are decoded before it is placed
		// between the textarea tags.
		String escapedMessage = XMLEscapeUtil.convert(message);
		escapedMessage = XMLEscapeUtil.decodeControlChars(escapedMessage);

		// The result is sent as text/html, even when it holds JSON from a serialized exception.
		response.setContentType(TEXT_HTML);
		response.getWriter().write(TEXTAREA);
		response.getWriter().write(escapedMessage);
		response.getWriter().write(ETEXTAREA);
	}
}

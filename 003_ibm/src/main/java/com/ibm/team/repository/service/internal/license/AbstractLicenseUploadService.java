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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLicenseUploadService extends TeamRawService
{
    private static final String TEXT_HTML = "text/html";
    private final static String TEXTAREA = "<textarea>";
    private final static String ETEXTAREA = "</textarea>";
    private final static String CONTENT_TYPE = "Content-Type";
    private final static String BODY_PART_FILE_INPUT = "fileInput";
    private static final String AUDIT_UPLOAD_LICENSE = Messages.getServerString("AbstractLicenseUploadService.auditUploadLicense"); //$NON-NLS-1$

    @Override
    public void perform_POST(String uri, HttpServletRequest request, final HttpServletResponse response)
        throws IOException
    {
        final String contentType = request.getHeader(CONTENT_TYPE);

        /* Buffered request stream whose available() reports at least one byte while data remains */
        final InputStream contentStream = new BufferedInputStream (request.getInputStream()) {
            @Override
            public int available() throws IOException
            {
                // A stream of unknown length can report 0 or Integer.MAX_VALUE here even though
                // bytes remain, so only a strictly positive, smaller count is passed through;
                // otherwise one byte is peeked to tell "more data" from end of stream.
                if (super.available() > 0 && super.available() < Integer.MAX_VALUE)
                    return super.available();
                // mark(1) must precede the read so reset() can push the peeked byte back; without
                // it the multipart parser would lose that byte.
                mark(1);
                int c = read();
                // End of stream is reported as 0 without reset, since nothing was consumed.
                if (c == -1) return 0;
                reset();
                return 1;
            }
        };

        // Read-only data source that hands the same request stream to MimeMultipart, along with
        // the request's Content-Type header, which carries the multipart boundary.
        DataSource multipartDatasource = new DataSource() {

            public OutputStream getOutputStream() throws IOException
            {
                throw new UnsupportedOperationException ("OuputStreams are not supported on this type of DataSource");
            }

            public String getName()
            {
               return null;
            }

            public InputStream getInputStream() throws IOException
            {
                return contentStream;
            }

            public String getContentType()
            {
                return contentType;
            }
        };

        try {
            String responseString = parseAndProcess (multipartDatasource);
            writeResult (response, responseString);
        } catch (TeamRepositoryException e) {
            // Errors are serialized as JSON but still written through writeResult inside the
            // textarea wrapper, so the client always gets the same envelope.
            ISerializer2 serializer = ISerializer2.FACTORY.newInstance (HttpUtil.MediaType.JSON, true, null);
            Writer writer = new StringWriter();
            try {
                serializer.serializeException (e, null, writer);
                writeResult (response, writer.toString());
            } catch (TeamRepositoryException exp) {
                writeResult (response, "Failed to serialize exception: " + exp.getMessage());
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Finds a particular input out of the form.
     * @param multiPart the multipart form
     * @param inputName the input we wish to find
     * @return the bodyPart corresponding to the requested input, or null if not available.
     */
    protected BodyPart findFormInput (MimeMultipart multiPart, String inputName) throws MessagingException {
        BodyPart part;
        String name;
        // The first part whose disposition name equals inputName wins; later duplicates are
        // ignored. A null inputName throws NullPointerException.
        for (int i=0; i< multiPart.getCount(); i++) {
            part = multiPart.getBodyPart(i);
            name = getContentDispositionAttribute("name", part);
            if (inputName.equals(name))
                return part;
        }
        return null;
    }

    /**
     * Finds the 'content-disposition' header on the part and returns the value of the attribute.
     * @throws MessagingException
     * @return the attribute value, or null if not found.
     */
    protected String getContentDispositionAttribute (String attributeName, BodyPart part) throws MessagingException {
        String contentDisposition[] = part.getHeader("content-disposition");
        if (contentDisposition == null || contentDisposition.length <= 0) {
            // No content-disposition header on this part
            return null;
        }

        // Only the first content-disposition header is examined.
        StringTokenizer tokens = new StringTokenizer(contentDisposition[0], ";");
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();

            // The attribute name is put into the regex unquoted, so it must not contain regex
            // metacharacters. The value has to be double-quoted and lie within a single
            // ';'-separated token; name=fileInput without quotes does not match.
            Pattern pattern = Pattern.compile("^\\s*" + attributeName + "\\s*=\\s*\"([^\"]*)\"\\s*$"); //$NON-NLS-1$ //$NON-NLS-2$
            Matcher matcher = pattern.matcher(token);

            if (matcher.find())
                return matcher.group(1);
        }
        return null;
    }

    /**
     * Called to process a valid multipart form. This should be implemented by concrete classes.
     * @param multiPart the multipart form submission
     * @return the response text
     * @throws MessagingException
     */
    protected abstract String process (MimeMultipart multiPart) throws TeamRepositoryException, MessagingException;

    /**
     * Saves the file uploaded to the 'fileInput' field of the form to a temporary file
     * @param multiPart the multipart form submission to search
     * @return the temporary file
     * @throws IOException if any I/O errors saving the file occurred
     * @throws MessagingException if a problem extracting the file from the multipart
     */
    protected File saveFileToTempFile (MimeMultipart multiPart) throws MessagingException, IOException {
        return saveFileToTempFile(multiPart, "jazz-license", ".jar");
    }


    /**
     * Saves the file uploaded to the 'fileInput' field of the form to a temporary file
     * @param multiPart the multipart form submission to search
     * @return the temporary file
     * @throws IOException if any I/O errors saving the file occurred
     * @throws MessagingException if a problem extracting the file from the multipart
     */
    protected File saveFileToTempFile (MimeMultipart multiPart, String filePrefix, String fileSuffix) throws MessagingException, IOException {
        BodyPart bodyPart = getFileUploadPart(multiPart);
        InputStream licenseStream = bodyPart.getInputStream();
        try {
            boolean success = false;
            // On any failure while copying, the finally block below deletes the partial temp file;
            // on success the caller owns the file and must delete it.
            File file = File.createTempFile(filePrefix, fileSuffix);
            try
            {
                FileOutputStream out = new FileOutputStream (file);
                try {
                    byte[] barray = new byte[500];
                    int bytesRead;
                    while ((bytesRead = licenseStream.read (barray)) != -1) {
                        out.write (barray, 0, bytesRead);
                    }
                    // This is set just before return so that only a fully copied file survives the
                    // outer finally.
                    success = true;
                    return file;
                } finally {
                    out.close();
                }
            } finally {
                if (!(success))
                    file.delete();
            }
        } finally {
            licenseStream.close();
        }
    }

    protected byte[] getFileBytes (MimeMultipart multiPart) throws MessagingException, IOException
    {
        BodyPart bodyPart = getFileUploadPart(multiPart);
        InputStream licenseStream = bodyPart.getInputStream();
        return getFileBytes(licenseStream);
    }

    /**
     * Reads the whole stream into memory and always closes it, even when reading fails.
     */
    protected byte[] getFileBytes (InputStream licenseStream) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] barray = new byte[500];
                int bytesRead;
                while ((bytesRead = licenseStream.read (barray)) != -1) {
                    out.write (barray, 0, bytesRead);
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        } finally {
            licenseStream.close();
        }
    }

    /**
     * Get the mime bodyPart containing the file input stream
     * @param multiPart the multipart form submission to search
     * @return the body part of the 'fileInput' field
     * @throws MessagingException in case of an error searching through the multipart
     */
    protected BodyPart getFileUploadPart (MimeMultipart multiPart) throws MessagingException
    {
        BodyPart bodyPart = findFormInput (multiPart, BODY_PART_FILE_INPUT);
        if (bodyPart == null)
            throw new IllegalArgumentException (NLS.bind ("The form input ''{0}'' was not found", BODY_PART_FILE_INPUT)); //$NON-NLS-1$
        return bodyPart;
    }

    protected String parseAndProcess (DataSource multipartDatasource) throws TeamRepositoryException
    {
        try {
            MimeMultipart multiPart = new MimeMultipart (multipartDatasource);

            String oldValue = null;
            BodyPart preventCSRFInput = findFormInput(multiPart, "X-Jazz-CSRF-Prevent"); //$NON-NLS-1$
            if (preventCSRFInput != null) {
                Object content = preventCSRFInput.getContent();
                if (content instanceof String) {
                    String preventCSRFValue = (String) content;
                    // The form field stands in for the CSRF header, since a plain form post cannot
                    // set custom headers; the previous override is kept so it can be put back.
                    oldValue = SecurityHelper.setPreventCSRFHeaderOverride(preventCSRFValue);
                }
            }
            try {
                // Jazz admins are audited before the subclass processes the upload, so a failing
                // process() call is still recorded.
                IPermissionService permService = (IPermissionService)getService(IPermissionService.class);
                permService.auditJazzAdmins(this.getClass().getSimpleName(), AUDIT_UPLOAD_LICENSE);
                return process (multiPart);
            } finally {
                // The earlier override is restored only when one was returned as non-null; a null
                // previous value leaves the new override in place after the call.
                if (oldValue != null)
                    SecurityHelper.setPreventCSRFHeaderOverride(oldValue);
            }

        } catch (IOException e) {
            String msg = NLS.bind (Messages.getServerString("LicenseUploadService.ErrorInvalidMultipartForm"), e.getMessage()); //$NON-NLS-1$
            throw new TeamRepositoryException(msg);
        } catch (MessagingException e) {
            String msg = NLS.bind (Messages.getServerString("LicenseUploadService.ErrorInvalidMultipartForm"), e.getMessage()); //$NON-NLS-1$
            throw new TeamRepositoryException(msg);
        }
    }

    protected void writeResult (HttpServletResponse response, String content) throws IOException
    {
        // The content is XML-escaped before being placed inside the textarea, so markup in the
        // result, for example "</textarea>", stays literal text and cannot end the element early.
        content = XMLEscapeUtil.convert(content);
        content = XMLEscapeUtil.decodeControlChars(content);
        // The result is sent as text/html wrapped in a textarea, so the response is always an HTML
        // document whose textarea holds the escaped result.
        response.setContentType(TEXT_HTML);
        response.getWriter().write(TEXTAREA);
        response.getWriter().write(content);
        response.getWriter().write(ETEXTAREA);
    }

}

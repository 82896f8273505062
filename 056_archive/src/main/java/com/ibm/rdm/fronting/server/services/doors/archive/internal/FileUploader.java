/*
 * Turns a parsed multipart upload into calls on field listeners and one entry processor. upload
 * parses every part first and passes all form fields to the listeners. Only then does it hand each
 * file part to the archive entry processor, so settings carried in fields take effect before any
 * file is read, whatever their order in the body. At least one file part is required.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

public class FileUploader implements IFileUploader {

	private Log logger = LogFactory.getLog(FileUploader.class);
	/**
	 * Listeners are called for each form field, in the order they were added.
	 */
	private List<IFieldListener> fieldListeners;
	private IArchiveEntryProcessor archiveEntryProcessor;
	
	public FileUploader(IArchiveEntryProcessor archiveEntryProcessor) {
		super();		
		this.archiveEntryProcessor = archiveEntryProcessor;
		this.fieldListeners = new ArrayList<IFieldListener>();		
	}
	
	@SuppressWarnings("unchecked")
	public void upload(HttpRequest request) throws Exception {
		
		// Parts are held by a DiskFileItemFactory with its default settings, so large parts may be
		// spooled to temporary files.
		List items = parseUpload(request);
		
		//Processing form fields.
        for (Iterator it = items.iterator(); it.hasNext();) {
            FileItem item = (FileItem) it.next();
            if (item.isFormField()) {
                processFormField(item);
            }
        }
        
        //Processing files.
        boolean foundFile = false;
        for (Iterator it = items.iterator(); it.hasNext();) {
            FileItem item = (FileItem) it.next();
            if (!item.isFormField()) {
                foundFile = true;
                processUploadedFile(item);
            }
        }
        
        // A request holding only fields is rejected, but only after those fields have already been
        // applied.
        if (foundFile == false) {
        	throw new RRSException(Messages.getString("FileUploader.NoFileDataWasUploaded")); //$NON-NLS-1$
        }			
	}

	@SuppressWarnings("unchecked")
	private List parseUpload(HttpRequest request) throws FileUploadException {
		
        DiskFileItemFactory factory = new DiskFileItemFactory();
        DoorsFileUpload upload = new DoorsFileUpload(factory);
        
        return upload.parseRequest(request);
	}	
	
	
	private void processFormField(FileItem item) throws Exception {
		
		String name = item.getFieldName();
		String value = item.getString();
		
		for (IFieldListener listener:fieldListeners) {
			listener.onField(name, value);
		}
		
		// Logs each field's name and value at info level, after the listeners have run.
		String msg = new StringBuilder("FIELD ").append(name).append("=").append(value).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		logger.info(msg);		
	}
	
	private void processUploadedFile(FileItem item) throws Exception {
		
		InputStream is = item.getInputStream();
		
		// Without a processor the file is not read, yet it still counts as found for the check in
		// upload.
		if (archiveEntryProcessor != null) {			
			archiveEntryProcessor.process(item.getName(), is);
		}		
	}
	
	public void addFieldListener(IFieldListener listener) {
		this.fieldListeners.add(listener);
	}
	
	
}

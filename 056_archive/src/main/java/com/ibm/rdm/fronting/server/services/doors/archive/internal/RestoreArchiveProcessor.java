/*
 * Restores archive entries into the repository through the resource creator, or only reports what
 * it would do when validateOnly is set. Each directory or file name first goes through the name
 * mapper, and a null result means the entry is skipped. A file's bytes are collected in the
 * inherited buffer between startFile and endFile. Only then are its missing ancestor directories
 * created, outermost first, followed by the file itself. Existence checks use a HEAD request and
 * also report an error when an existing resource's content type differs from the one expected.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.services.doors.internal.DirectoryName;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsResourceName;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsResourceUtil;
import com.ibm.rdm.fronting.server.services.doors.internal.IResourceCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class RestoreArchiveProcessor extends ArchiveProcessor {
	private IResourceCreator resourceCreator;
	private IDoorsResourceUtil resourceUtil;
	/**
	 * When true, createDirectory and createFile still write their report lines but create nothing.
	 */
	private boolean validateOnly;
	private IResourceNameMapper resourceNameMapper;
	/**
	 * Set by each startFile call; a summary entry is buffered like any other file, but endFile
	 * does not create it.
	 */
	private boolean archiveSummary;
	
	// Records for each DirectoryName whether it is known to exist.
	// Entries are never removed from the map.
	private Map<DirectoryName, Boolean> dirExistsCache;

	public RestoreArchiveProcessor(IResourceNameMapper resourceNameMapper,
	IResourceCreator resourceCreator,
	IDoorsResourceUtil resourceUtil,
	boolean validateOnly,
	IReport report) throws Exception {
		this.resourceNameMapper = resourceNameMapper;
		this.resourceCreator = resourceCreator;
		this.resourceUtil = resourceUtil;
		this.validateOnly = validateOnly;
		this.report = report;
		dirExistsCache = new HashMap<DirectoryName, Boolean>();
		// Writes a heading and a blank line to the report before any entry is processed.
		report.report(Messages.getString("RestoreArchiveProcessor.RestoreReport"));
		report.report("");
	}

	 public void directory(String name) throws Exception {
		 String mappedName = resourceNameMapper.mapResourceName(name);
		 // Names the mapper rejects are skipped entirely, so no directories are created for them.
		 if (mappedName == null) {
			 return;
		 }
		 DirectoryName dirName = new DirectoryName(mappedName);
		 // Ancestors must exist first. The directory itself is reported and created without an
		 // existence check of its own.
		 createParentDirectories(dirName);
		 createDirectory(dirName);
	
	 }
	
	 public void startFile(String name) throws Exception {
		 // MASSIVE HACK - This should be contained in a plugin
		 archiveSummary = ArchiveFileClassifier.isArchiveSummary(name);
		 // The summary name bypasses the mapper, so resourceName stays non-null and its bytes are
		 // buffered even if the mapper would reject the name.
		 String mappedName = archiveSummary ? name : resourceNameMapper.mapResourceName(name);
		 if (mappedName == null) {
			 resourceName = null;
		 }
		 else {
			 resourceName = new DoorsResourceName(mappedName);
		 }
		 // One buffer is reused across files; reset discards the previous file's bytes so they do
		 // not leak into this one.
		 if (bos == null) {
			 bos = new ByteArrayOutputStream();
		 }
		 else {
			 bos.reset();
		 }
	 }
		
	public void data(byte[] data) throws IOException {
		// Bytes of skipped entries are dropped. Relies on startFile having run first so that bos
		// exists.
		if (resourceName != null) {
			bos.write(data);
		}
	}
	
	public void endFile() throws Exception {
		if (resourceName != null) {
			byte[] contentBytes = bos.toByteArray();
			if (! archiveSummary) {
				createParentDirectories(resourceName);
				createFile(resourceName, contentBytes);
			}
		}
	}


	private boolean checkExists(DoorsResourceName resourceName, String expectedMimetype) throws Exception {
		return resourceUtil.resourceExists(headCheck(resourceName, expectedMimetype));
	}
	
	
	/**
	 * The content type is compared without parameters, so "application/doors+dir; charset=UTF-8"
	 * becomes "application/doors+dir" before the case-insensitive match. The response is finalized
	 * in the finally block even when error() throws.
	 */
	private HttpResponse	headCheck(DoorsResourceName resourceName, String expectedMimeType) throws Exception {
		HttpResponse jfsHeadResponse = resourceUtil.headResource(resourceName);
		try {
			boolean exists = resourceUtil.resourceExists(jfsHeadResponse);
			if (exists) {
				// If we've asked for a directory, we may get JFS resources that aren't directories
				// (e.g. if an implicit directory gets treated as a real one).
				Header contentTypeHeader = jfsHeadResponse.getFirstHeader("Content-Type");
				String contentType = contentTypeHeader.getValue().split(";")[0];
				if (! expectedMimeType.equalsIgnoreCase(contentType)) {
					String msg = Messages.getString("RestoreArchiveProcessor.ResourceAlreadyExistsWithDifferentContentType") + contentType;
					error(resourceName, msg);
				}
			}
		}
		finally {
			resourceUtil.finalizeResponse(jfsHeadResponse);
		}
		return jfsHeadResponse;
	}

	/**
	 * Example: if the parent and grandparent are both missing and the next directory up exists,
	 * the loop pushes the parent and then the grandparent and stops. Popping then creates the
	 * grandparent before the parent. The root directory is never checked or created.
	 */
	private void createParentDirectories(DoorsResourceName resourceName) throws Exception {
		Stack<DirectoryName> toCreate = new Stack<DirectoryName>();

		// Walk up the directories until we find one that does exist according to JFS,
		// adding it to a stack of directories  to create.
		DirectoryName dirName = resourceName.getContainingDirectory();
		while (! dirName.isRoot()) {
			Boolean exists = dirExistsCache.get(dirName);
			exists = checkExists(dirName, "application/doors+dir");
			dirExistsCache.put(dirName, exists);
			if (exists) {
				break;
			}
			toCreate.add(dirName);
			dirName = dirName.getContainingDirectory();
		}
		
		// Now create the directories, outermost first
		while (! toCreate.isEmpty()) {
			DirectoryName dir = toCreate.pop();
			createDirectory(dir);
		}
	}

	private void createDirectory(DirectoryName dirName) throws Exception {
		report.report(NLS.bind(Messages.getString("RestoreArchiveProcessor.CreateDirectory"), dirName));
		if (! validateOnly) {
			resourceCreator.createDirectory(dirName);
			// The cache is marked true only after a real creation; in validate-only mode it keeps
			// the result of the last check.
			dirExistsCache.put(dirName, Boolean.TRUE);
		}
	}

	private void createFile(DoorsResourceName resourceName, byte[] contentBytes) throws Exception {
		report.report(NLS.bind(Messages.getString("RestoreArchiveProcessor.CreateFile"), resourceName));
		// An empty or null body is reported and never created, even outside validate-only mode.
		if (contentBytes == null || contentBytes.length == 0) {
			report.report(NLS.bind(Messages.getString("RestoreArchiveProcessor.IgnoringEmptyFile"), resourceName));
		}
		else if (! validateOnly) {
			resourceCreator.createFile(resourceName, contentBytes);
		}
	}
}

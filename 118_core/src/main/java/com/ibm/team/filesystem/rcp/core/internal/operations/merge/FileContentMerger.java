/*
 * Selects an Eclipse IStorageMerger for a shared file and uses it to auto-merge a proposed file
 * item into the local file. getStorageMerger tries, in order, a content type hint or the stored
 * merge content type, then the file extension, then a text merger. If all three fail, it throws a
 * status exception with code 1001 or 1002, which the public performAutoMerge turns into a returned
 * status. The merge writes into a temporary stream, and the local file's contents are replaced
 * only when the merge status is OK. One shared instance and one cached default text merger are
 * kept in static fields.
 */
package com.ibm.team.filesystem.rcp.core.internal.operations.merge;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.merger.TextStorageMerger;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.mapping.IStorageMerger;

public class FileContentMerger implements IFileContentMerger {

	/**
	 * The extension that counts as text, both when choosing a merger by extension and when
	 * deciding whether checkStorageMerger may swap the merger.
	 */
	private static final String TEXT_TYPE = "txt";
	/**
	 * Default text merger, created on first use by getDefaultTextMerger and then reused by every
	 * call.
	 */
	private static IStorageMerger merger;
	private static FileContentMerger instance;
	
	public static IFileContentMerger getInstance() {
		if (instance == null) {
			instance = new FileContentMerger();
		}
		return instance;
	}
	
	private FileContentMerger() {
		
	}
	
	public IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestor, IFileItem proposed, IShareable file, String expectedContentType, Shed shed, IProgressMonitor monitor) throws FileSystemException, IOException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IStorageMerger mergeHandler;
		try {
			// Passing false means a file without a usable content type or extension falls back to
			// text only if its stored properties say it is text. Otherwise a 1001 or 1002 status
			// is returned.
			mergeHandler = getStorageMerger(file, expectedContentType, false, progress.newChild(5));
		} catch (FileSystemStatusException e) {
			IStatus status = e.getStatus();
			if (status.getCode() == 1002) {
				return status;
			} else if (status.getCode() == 1001) {
				return status;
			}
			// Any other status code, such as 1, is not translated and propagates to the caller.
			throw e;
		}
		return performAutoMerge(repository, commonAncestor, proposed, file, mergeHandler, shed, progress.newChild(95));
	}
	
	/*
	 * A platform text storage merger is replaced by the default text merger
	 * when the file has a line delimiter of LINE_DELIMITER_NONE.
	 */
	private static IStorageMerger checkStorageMerger(IStorageMerger merger, FileLineDelimiter delimiter, boolean isText) {
		// Only when the content is text and has no line delimiter, and only for the two platform
		// TextStorageMerger classes, matched by class name. Every other merger is returned
		// unchanged.
		if (isText) {
			if (delimiter == FileLineDelimiter.LINE_DELIMITER_NONE) {
				String name = merger.getClass().getName();
				if (name.equals("org.eclipse.team.internal.ui.mapping.TextStorageMerger") || name.equals("org.eclipse.team.internal.core.mapping.TextStorageMerger")) {
					return getDefaultTextMerger();
				}
			}
		}
		return merger;
	}
	
	public static IStorageMerger getStorageMerger(IShareable item, String contentTypeHintStr, boolean useDefaultTextMerger, IProgressMonitor monitor) throws FileSystemException {
		/*
		 * The merger is chosen from the given content type hint or the stored content type,
		 * then from the file extension, and finally falls back to a text merger.
		 */
		IContentType contentTypeHint = null;
		// Stored properties are read even when a hint string is given, because the line delimiter,
		// the text flag and the MIME type used later all come from them.
		IContentProperties contentType = SharingManager.getInstance().getContentExaminer(item).findStoredProperties(item, monitor);
		if (contentTypeHintStr != null) {
			// An unknown content type id makes getContentType return null, and selection then
			// falls through to the extension.
			contentTypeHint = Platform.getContentTypeManager().getContentType(contentTypeHintStr);
		} else {
			//Use the stored content type for merge of the shareable
			if (contentType.getContentTypeForMerge() != null) {
				contentTypeHint = Platform.getContentTypeManager().getContentType(contentType.getContentTypeForMerge());
			}
		}
		if (contentTypeHint != null) {
			IStorageMerger mgr = Team.createMerger(contentTypeHint);
			if (mgr != null) {
				return checkStorageMerger(mgr, contentType.getLineDelimiter(), contentTypeHint.isKindOf(Platform.getContentTypeManager().getContentType(IContentTypeManager.CT_TEXT)));
			} else {
				// A non-text content type with no registered merger also falls through to the
				// extension. Note that contentTypeHint then stays non-null.
				if (contentTypeHint.isKindOf(Platform.getContentTypeManager().getContentType(IContentTypeManager.CT_TEXT))) {
					// no merger registered for a text content type: use the default text merger
					return getDefaultTextMerger();
				}
			}
		}
		// getFileExtension gives "java" for "A.java", null for "Makefile" and "" for "a.". The
		// equality test is case-sensitive, so "notes.TXT" is not treated as text.
		String fileHint = getFileExtension(item.getLocalPath().getName());
		if (fileHint != null) {
			IStorageMerger mgrFileHint = Team.createMerger(fileHint);
			if (mgrFileHint != null) {
				return checkStorageMerger(mgrFileHint, contentType.getLineDelimiter(), TEXT_TYPE.equals(fileHint));
			} else {
				if (TEXT_TYPE.equals(fileHint)) {
					// no merger registered for the text extension: use the default text merger
					return getDefaultTextMerger();
				}
			}
		}
		// Reached only when neither the content type nor the extension produced a merger. Here
		// useDefaultTextMerger forces a text merge even for content not marked as text.
		if (contentType.isText() || useDefaultTextMerger) {
			contentTypeHint = Platform.getContentTypeManager().getContentType(IContentTypeManager.CT_TEXT);
			IStorageMerger mgr = Team.createMerger(contentTypeHint);
			if (mgr != null) {
				return checkStorageMerger(mgr, contentType.getLineDelimiter(), true);
			} else {
				return getDefaultTextMerger();
			}
		}
		
		// Code 1002 is used only when no content type was found, the MIME type is
		// "application/unknown" and there is no line delimiter. A non-text hint without a merger
		// always ends in 1001, because contentTypeHint is non-null.
		if (contentTypeHint == null && "application/unknown".equals(contentType.getMimeType()) && FileLineDelimiter.LINE_DELIMITER_NONE == contentType.getLineDelimiter()) {
			throw new FileSystemStatusException(
					new Status(
							IStatus.ERROR,
							"com.ibm.team.filesystem.client",
							1002,
							NLS.bind(Messages.FileContentMerger_0, item.getFullPath()),
							null));
		}
		throw new FileSystemStatusException(
				new Status(
						IStatus.ERROR,
						"com.ibm.team.filesystem.client",
						1001,
						NLS.bind(Messages.FileContentMerger_1, item.getFullPath()),
						null));
		
	}

	private static IStorageMerger getDefaultTextMerger() {
		if (merger != null) {
			return merger;
		}
		merger = new TextStorageMerger();
		return merger;
	}

	/**
	 * Returns the file extension of the given string.
	 * Returns <code>null</code> if the string does not have a file extension.
	 */
	private static String getFileExtension(String s) {
		// The last dot wins, so "archive.tar.gz" yields "gz".
		int index = s.lastIndexOf('.');
		if (index == -1) {
			return null;
		}
		if (index == s.length() - 1) {
			return "";
		}
		return s.substring(index+1);
	}
	
	private static IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestor, IFileItem proposed, IShareable file, IStorageMerger mergeHandler, Shed shed, IProgressMonitor monitor) throws FileSystemException, IOException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// merge into a temporary stream first, then set the contents of the file from it
		OutputStream tempOutputStream = getTempOutputStream(proposed.getContent().getRawLength());
		
		try {
			IStatus status;
			try {
				status = performAutoMerge(repository, tempOutputStream, mergeHandler, file, commonAncestor, proposed, progress.newChild(50));
			} finally {
				// Closed before it is read back, and closed even when the merge throws.
				tempOutputStream.close();
			}
			
			// Any non-OK severity, including conflicts reported as warnings or errors, returns
			// before the local file is touched. The outer finally still disposes the temporary
			// stream.
			if (status.getSeverity() != IStatus.OK) {
				return status;
			}
			//only if we have a type we can handle and there are no conflicts do we actually merge the content and create a backup
			InputStream tempInputStream = getTempInputStream(tempOutputStream, progress.newChild(1));
			try {
				((Shareable)file).getFileStorage().setContents(new FileOptions(false, proposed), tempInputStream, shed, progress.newChild(5));
			} finally {
				try {
					tempInputStream.close();
				} catch (IOException e) {
					//ignore
				}
			}
			return Status.OK_STATUS;
		} finally {
			// Runs on every path, including early status returns and exceptions.
			cleanUpTempStreams(tempOutputStream);
		}
	}
	
	private static OutputStream getTempOutputStream(long sizeEstimate) {
		OutputStream tempOut;
		try {
			tempOut = TemporaryOutputStream.getEstimatedSizeTemporaryOutputStream(sizeEstimate);
		} catch (IOException e) {
			StatusUtil.log("com.ibm.team.filesystem.rcp.core", e);
			tempOut = new ByteArrayOutputStream();
		}
		return tempOut;
	}
	
	private static InputStream getTempInputStream(OutputStream tempOut, IProgressMonitor monitor) throws IOException {
		// A byte array buffer is copied into a new input stream. Any other stream type must supply
		// its own input stream, or an IllegalStateException is thrown.
		if (tempOut instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream baos = ((ByteArrayOutputStream)tempOut);
			baos.close();
			return new ByteArrayInputStream(baos.toByteArray());
		} else if (tempOut instanceof IInputStreamProvider) {
			IInputStreamProvider isp = (IInputStreamProvider)tempOut;
			return isp.getInputStream(monitor);
		} else {
			throw new IllegalStateException();
		}
	}
	
	private static void cleanUpTempStreams(OutputStream tempOut) {
		// Only a TemporaryOutputStream holds storage that needs disposing. The in-memory fallback
		// is simply left alone.
		if (tempOut instanceof TemporaryOutputStream) {
			TemporaryOutputStream tos = (TemporaryOutputStream)tempOut;
			try {
				tos.dispose();
			} catch (IOException e) {
				StatusUtil.log("com.ibm.team.filesystem.rcp.core", e);
			}
		}
	}
	
	private static IStatus performAutoMerge(ITeamRepository repo, OutputStream out, IStorageMerger mergeHandler, IShareable file, IFileItem commonAncestor, IFileItem toMerge, SubMonitor progress) throws FileSystemException {
		progress.setWorkRemaining(100);
		

		IFileContent toMergeContent = toMerge.getContent();
		// The proposed content's delimiter is used only when the local file does not exist.
		// Otherwise the local file's delimiter is given to the contributor storage so the merged
		// result matches it. The base storage is built without a delimiter.
		FileLineDelimiter delimiter = toMergeContent.getLineDelimiter();
		if (file.exists(progress.newChild(1))) {
			delimiter = file.getLineDelimiter(progress.newChild(1));
		}

		ILocation fullPath = file.getFullPath();
		IPath location = (IPath) fullPath.getAdapter(IPath.class);
		
		IMergeStorage baseStorage;
		if (commonAncestor != null) {
			baseStorage = new FileContentStorage(repo, commonAncestor, commonAncestor.getContent(), location, progress.newChild(1));
		} else {
			// without a common ancestor, merge against empty content
			baseStorage = new EmptyStorage(location);
		}

		IMergeStorage contributorStorage = new FileContentStorage(repo, toMerge, toMergeContent, location, delimiter, progress.newChild(1));

		IEncodedStorage localStorage = new ShareableStorage(file, progress.newChild(1));
		String charSet;
		try {
			// The local file's charset is used as the encoding for the whole merge. A
			// CoreException is rethrown as a FileSystemStatusException.
			charSet = localStorage.getCharset();
		} catch (CoreException e) {
			throw FileSystemStatusException.fromCoreException(null, e);
		}
		
		return performMerge(mergeHandler, out, charSet, baseStorage, localStorage, contributorStorage, progress.newChild(96));
	}

	public static IStatus performMerge(IStorageMerger mergeHandler, OutputStream out, String charSet, IMergeStorage baseStorage, IEncodedStorage localStorage, IMergeStorage contributorStorage, IProgressMonitor monitor) throws FileSystemException {
		IStatus status;
		try {
			// In IStorageMerger.merge, base is the ancestor, local is the target and contributor
			// is the other side, and the merged bytes are written to out.
			status = mergeHandler.merge(out, charSet, baseStorage, localStorage, contributorStorage, monitor);
		} catch (CoreException e) {
			/*
			 * If the remote content of the base or contributor storage was deleted,
			 * report the failure as an error status instead of throwing.
			 */
			if (baseStorage.remoteContentDeleted() || contributorStorage.remoteContentDeleted()) {
				// Code 1, which the public performAutoMerge does not convert, but the returned
				// status makes the private overload skip writing the file.
				status = new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", 1, Messages.FileContentMerger_2, null);
			} else {
				throw FileSystemStatusException.fromCoreException(null, e);
			}
		}
		return status;
	}
}

/*
 * Produces an HTTP entity body that carries one item and its contents to the target. writeTo
 * writes the marshalled item with a length prefix, then content records each flagged by true and
 * ended by false. It then hands the same stream to the source handler for the item's namespace.
 * Content bytes come through a shared ContentProducer2. Ids in exportedContentIds are skipped, and
 * newly written ids are added to newlyExportedContentIds.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.impl.ProjectMoveHandlerRegistry;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentProducer;
import org.eclipse.emf.ecore.EObject;

public class ItemContentProducer implements ContentProducer {

	/**
	 * Both sets are owned by the caller; this producer only reads the first and only adds to the
	 * second.
	 */
	protected final Set<UUID> exportedContentIds; 
	protected final Set<UUID> newlyExportedContentIds;

	private final IItem item;
	private final List<IItemHandle> projectAreasMoved;
	private final boolean isCurrent;
	private final Object context;
	private final ContentProducer2 contentProducer;

    public ItemContentProducer (IItem item, boolean isCurrent, Object context, List<IItemHandle> projectAreasMoved,
			Set<UUID> exportedContentIds, ContentProducer2 contentProducer,
			Set<UUID> newlyExportedContentIds) {		
		this.item = item;
		this.isCurrent = isCurrent;
		this.context = context;
		this.projectAreasMoved = projectAreasMoved;
		this.exportedContentIds = exportedContentIds;
		this.contentProducer = contentProducer;
		this.newlyExportedContentIds = newlyExportedContentIds;
	}

	
	public void writeTo(final OutputStream outstream) throws IOException {
		writeItem(outstream);
		writeAdditionalContent(outstream);
	}

	private void writeItem(OutputStream outputStream) throws IOException {
		try {
			UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
			Marshaller marshaller = new EObjectMigrationMarshaller();
			marshaller.marshalObjectToOutputStream(item, bOut);
			DataOutputStream dataOut = new DataOutputStream(outputStream);

			// First write the item itself
			dataOut.writeInt(bOut.size());
			// The int prefix written just before tells the reader where the marshalled item ends;
			// e.g. a 512-byte item is sent as the int 512 followed by 512 bytes.
			bOut.writeTo(dataOut);
			
			// copy any contents (including both referenced and embedded ones)
			copyContents((EObject) item, item.getItemType(), dataOut);
		} catch (TeamRepositoryException e) {
			// Errors are wrapped as IOException because ContentProducer.writeTo may only throw
			// that.
			throw new IOException(e);
		}
		
	}

	protected void copyContents(EObject object, IItemType itemType, DataOutputStream dOut)
			throws TeamRepositoryException, IOException {

		if (object != null) {
			ArrayList<Content> contents = new ArrayList<Content>();
			ReplicationUtil.INSTANCE.getContents(object, contents);
			
			int size = contents.size();
			if (size == 0) {
				dOut.writeBoolean(false);
				return;
			}

			// Internal item types also take the application-managed content path.
			boolean isApplicationManaged = itemType.isApplicationManaged() || itemType.isInternal();
			for ( int i = 0 ; i < size ; i++ )	{
				Content content = contents.get( i );
				copyContent(content, isApplicationManaged, dOut);
			}
		}
		// The closing false ends the content records; e.g. two new contents give true, record,
		// true, record, false.
		dOut.writeBoolean(false);
	}

	private void copyContent(Content content,
			boolean isApplicationManaged, DataOutputStream dOut)
			throws TeamRepositoryException, IOException {
		
		UUID contentId = content.getContentId();
		// A content without an id aborts the whole item write.
		if (contentId == null) {
			throw new TeamRepositoryException(Messages.getServerString("ContentUtil.InvalidContentId"));
		}

		// An already exported content writes nothing, not even a flag.
		if (shouldExportContent(contentId)) {
			dOut.writeBoolean(true);
			contentProducer.setValues(content, isApplicationManaged);
			
			doCopyContent(content, dOut);
		}
	}
	
	/**
	 * Writes the char count, then each char as two bytes, with -1 for null; e.g. "ab" becomes int
	 * 2 followed by four bytes.
	 */
	private static void writeString(DataOutputStream dOut, String s) throws IOException {
		if (s != null) {
			dOut.writeInt(s.length());
			dOut.writeChars(s);
		} else {
			dOut.writeInt(-1);
		}
	}
	
	/**
	 * Record layout: id, checksum, encoding, content type, line delimiter value and raw length,
	 * then the content bytes.
	 */
	private void doCopyContent(Content content, DataOutputStream dOut) throws TeamRepositoryException, IOException {
		writeString(dOut, content.getContentId().getUuidValue());
		dOut.writeLong(content.getChecksum());
		writeString(dOut, content.getCharacterEncoding());
		writeString(dOut, content.getContentType());
		dOut.writeInt(content.getLineDelimiter().columnValue());
		dOut.writeLong(content.getRawLength());
		contentProducer.writeTo(dOut);

		// Added only after the bytes are written, so a failed write does not mark the content as
		// exported.
		newlyExportedContentIds.add(content.getContentId());
	}

	private boolean shouldExportContent(UUID contentId) {
		return (contentId != null && !exportedContentIds.contains(contentId));
	}
		  
	private void writeAdditionalContent(OutputStream outputStream) throws IOException {
		try {
			String componentId = item.getItemType().getNamespaceURI();
			IProjectMoveSourceHandler sourceHandler = ProjectMoveHandlerRegistry.INSTANCE.getSourceHandler(componentId);
			sourceHandler.sendAdditionalContentToTarget(item, isCurrent, context, projectAreasMoved, outputStream);
		} catch (TeamRepositoryException e) {
			throw new IOException(e);
		}
	}

}

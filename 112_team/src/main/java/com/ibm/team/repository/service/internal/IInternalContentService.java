/*
 * Declares content operations for the server: saving an item's content through an
 * IRepositoryDataMediator, releasing a claim on content, writing application-managed content to a
 * stream or receiver, replacing stored content from an InputStream, and looking content up or
 * checking that it exists by UUID. Two setters take a content locator and an import-mode flag.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IInternalContentService interface has the methods
 * that are not needed outside of the server implementation.
 */
public interface IInternalContentService
{
   /**
    * The public abstract modifiers on these methods add nothing, since interface methods without a
    * body are already both.
    */
   public abstract void internalPersistAndMaybeCompressStoredContent(IItem item,
         Content content, IRepositoryDataMediator mediator)
         throws TeamRepositoryException;

   public abstract void saveAllContent(Item item,
         IRepositoryDataMediator mediator) throws TeamRepositoryException;

   /**
    * Releases the item's claim on the content (it is removed once nothing claims it).
    */
   void unclaimContent(IContent content) throws TeamRepositoryException;

   public abstract void setContentLocator(IContentLocator arg0);

   public abstract void setIsInImportMode(boolean arg0);

   public abstract void retrieveApplicationManagedContent(IContent arg0,
         OutputStream arg1) throws TeamRepositoryException;

   public abstract void getWithReceiverApplicationManaged(String arg0,
         IDirectWritingContentService.ITeamContentReceiver arg1) throws IOException, TeamRepositoryException;

   /**
    * Takes the content's size, owning item id, line delimiter and HashCode along with the stream;
    * updateContent2 takes the same arguments minus the line delimiter and hash.
    */
   IContent updateContent(UUID uuid, String contentType, String locationType,
         LineDelimiter lineDelimiter, InputStream readFrom, long contentSize,
         UUID itemId, HashCode hashCode) throws TeamRepositoryException;

   IContent updateContent2(UUID uuid, String contentType, String locationType,
         InputStream readFrom, long contentSize, UUID itemId) throws TeamRepositoryException;

   IContent fetchContentDescriptor(UUID uuid) throws TeamRepositoryException;

   boolean contentExists(UUID uuid) throws TeamRepositoryException;
}

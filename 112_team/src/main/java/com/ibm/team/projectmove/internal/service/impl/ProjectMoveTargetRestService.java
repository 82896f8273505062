/*
 * Serves the target side of a project move over HTTP. GET requests whose URI starts with "ping"
 * get 200 at once. POST requests are routed by URI prefix to store an item with its inline
 * content, store a single content blob, pass component data to handlers, start the move or
 * finalize it; any other URI falls through to TeamRawService. A ProjectMoveHandlerDispatcher
 * created in activate is shared by all requests and is consulted before each item save, for
 * component data, before the move starts and at finalization. Content already known to the
 * repository is skipped rather than stored twice, and start and finalize also open and close the
 * move in the progress service.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.handler.ProjectMoveHandlerDispatcher;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService;
import com.ibm.team.projectmove.service.IProjectMoveTargetRestService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.LengthLimitedInputStream;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;

public class ProjectMoveTargetRestService extends TeamRawService 
                                          implements IProjectMoveTargetRestService {


  /**
   * Separator of the project area ids listed in the X-Jazz-ProjectMoveInProgress header.
   */
  private static final String COMMA = ",";
  /**
   * Set only in activate, so it is null until the service has been activated; every handler path
   * reaches it through getDispatcher.
   */
  private ProjectMoveHandlerDispatcher dispatcher;

  @Override
  protected void activate() {
    // The base service is activated before the dispatcher is built.
    super.activate();
    this.dispatcher = new ProjectMoveHandlerDispatcher();
  }

  private ProjectMoveHandlerDispatcher getDispatcher() {
    return dispatcher;
  }

  // Overwriting methods of TeamRawService so that we can decide whether to call super.perform_GET() or a specific implementation for this class

  @Override
  public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

    // Prefix match, so any URI beginning with "ping" answers 200 with no body and never reaches
    // the base GET handling.
    boolean isPing = isPingRequest(uri);
    if (isPing) {
      response.setStatus(HttpServletResponse.SC_OK);
      return;
    }
    super.perform_GET(uri, request, response);
  }

  private boolean isPingRequest(String uri) {
    return uri.startsWith("ping");
  }

  @Override
  public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

    // The five prefixes checked below do not share a beginning, so at most one matches; a URI
    // matching none goes to the base POST handling.
    boolean isStoreItem = isStoreItem(uri);
    if (isStoreItem) {
      storeItem(request, response);
      return;
    }

    boolean isStoreContent = isStoreContent(uri);
    if (isStoreContent) {
      storeContent(request, response);
      return;
    }

    boolean isStoreData = isStoreData(uri);
    if (isStoreData) {
      storeData(request, response);
      return;
    }

    boolean isStartProjectMove = isStartProjectMove(uri);
    if (isStartProjectMove) {
      startProjectMove(request, response);
      return;
    }

    boolean isFinalizeProjectMove = isFinalizeProjectMove(uri);
    if (isFinalizeProjectMove) {
      finalizeProjectMove(request, response);
      return;
    }

    super.perform_POST(uri, request, response);
  }

  private boolean isStoreItem(String uri) {
    return uri.startsWith("storeItem");
  }

  private boolean isStoreContent(String uri) {
    return uri.startsWith("storeContent");
  }

  private boolean isStoreData(String uri) {
    return uri.startsWith("storeData");
  }

  private boolean isStartProjectMove(String uri) {
    return uri.startsWith("start");
  }

  private boolean isFinalizeProjectMove(String uri) {
    return uri.startsWith("finalize");
  }

  /***********************************************************************************************
   * Store item methods
   **********************************************************************************************/

  // Imports the item contained in the request, deserializing it with deserializeItem
  private void storeItem(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    // Stays null when the transaction throws, which keeps the copy status from being sent at the
    // end.
    ItemCopyStatus cpy = null;

    // One-element array used as a writable slot, since the anonymous runnable can only capture
    // final locals; it keeps the real cause hidden behind the TeamRepositoryException wrapper.
    final Exception[] ex = new Exception[1];
    try {
      // Deserializing, dispatching and importing all run in one transaction; every failure inside
      // is rethrown as TeamRepositoryException so the transaction service sees it.
      cpy = getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<ItemCopyStatus>() {
        @Override
        public ItemCopyStatus run() throws TeamRepositoryException {

          IItem item = null;
          try {
            item = deserializeItem(request, response);
          } catch (IOException e) {
            // Because we are within runInTransaction, we have to remember the original exception
            ex[0] = e;
            throw new TeamRepositoryException(e.getMessage());
          } catch (MarshallingException e) {
            // Because we are within runInTransaction, we have to remember the original exception
            ex[0] = e;
            throw new TeamRepositoryException(e.getMessage());
          }

          try {
            // let the handlers instrument the importing of the item
            boolean isCurrent = isCurrent(request);
            // deserializeItem has already consumed the item and its inline content records, so
            // whatever remains in the request body is handed to the handlers as additional
            // content.
            InputStream additionalContent = request.getInputStream();
            // One-element array so the dispatcher can write a flag back.
            boolean [] mayCommit = new boolean[] { true } ;
            ItemCopyStatus copyStatus = ProjectmovedtoFactory.eINSTANCE.createItemCopyStatus();

            // The dispatcher may return the item as is, a different item to import, or null to
            // skip the import, and it may already have set a status on copyStatus.
            IItem itemToCopy = getDispatcher().preSaveItemInTarget(item, isCurrent, additionalContent, mayCommit, copyStatus);
            // A null result means nothing is imported; unless a handler chose a status, the reply
            // reports ITEM_ALREADY_EXISTS.
            if (itemToCopy == null) {
              if (!copyStatus.isSetCopyStatus()) {
                copyStatus.setCopyStatus(ItemCopyStatusCode.ITEM_ALREADY_EXISTS_LITERAL);
              }
              return copyStatus;
            }

            // Runs its own transaction through the internal transaction service.
            importItem(itemToCopy, isCurrent);

            if (!copyStatus.isSetCopyStatus()) {
              copyStatus.setCopyStatus(ItemCopyStatusCode.ITEM_COPIED_SUCCESSFULLY_LITERAL);
            }
            // The imported item goes back to the caller inside the copy status.
            copyStatus.setCopiedItem(itemToCopy);

            return copyStatus;
          } catch (Exception e) {
            // Because we are within runInTransaction, we have to remember the original exception
            ex[0] = e;
            throw new TeamRepositoryException(e.getMessage());
          }
        }
      });
    } catch (TeamRepositoryException e) {
      // The original cause saved in ex[0] is preferred; the wrapper is used only when nothing was
      // saved there.
      Exception realException = ex[0];
      if (realException == null) {
        realException = e;
      }
      getLog().error("Error occured importing item during project move", realException);
      // Status by cause: an I/O failure sets 200, a marshalling failure sends 400 with a fixed
      // message, anything else sets 500; the error body is then serialized from the wrapper e.
      if (realException instanceof IOException) {
        response.setStatus(HttpServletResponse.SC_OK);
      } else if (realException instanceof MarshallingException) {
        ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Cannot marshal the passed in item");
      } else {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      serializeError(request, response, e, null, null);
    }

    // Reached with a status only when the transaction completed; the status is marshalled into the
    // body and 200 is set afterwards.
    if (cpy != null) {
      sendItemCopyStatus(cpy, request, response);
      response.setStatus(HttpServletResponse.SC_OK);
    }
  }

  // Deserializes the item in the request and then stores the inline content that follows it.
  private IItem deserializeItem(HttpServletRequest request, HttpServletResponse response) throws IOException, MarshallingException, TeamRepositoryException {
    if (request == null)
      throw new IllegalArgumentException("request must not be null");

    // Body layout: a 4-byte int giving the item's byte length, the serialized item, then the
    // inline content records. The limit of 4 lets readInt read only the length prefix.
    LengthLimitedInputStream lin = new LengthLimitedInputStream(request.getInputStream(), 4);
    DataInputStream dIn = new DataInputStream(lin);
    int len = dIn.readInt();
    // The limit now equals the item length, so the marshaller sees only the item bytes; with len
    // 120, at most 120 bytes reach it.
    lin.setLimit(len);

    MediaType mimeType = ServerHttpUtil.getEntityContentType(request);
    // For an unknown media type an error is sent and null returned, and the rest of the body is
    // left unread.
    if (mimeType == MediaType.UNKNOWN) {
      String msg = Messages.getServerString("BaseCrudDeserializer.ErrorUnsupportedMediaType"); //$NON-NLS-1$
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_ACCEPTABLE, msg);
      return null;
    }

    CharsetEncoding charset = ServerHttpUtil.getCharset(request);
    
    // the item type is not needed for deserializing the item
    IItemType itemType = null;

    IItem item = null;
    MarshallingException marshallingException = null;

    try {
      // The item type argument is not used by deserializeNewItem.
      item = this.deserializeNewItem(itemType, mimeType, charset, lin);
    } catch (MarshallingException e) {
      // We'll interpret the rest of the stream as content from here
      marshallingException = e;
    }

    while (lin.read() != -1);

    // Read content
    readInlineContent(lin, dIn);

    // The drain loop above consumes whatever the marshaller left within the item's limit, so
    // readInlineContent starts at the first content record; a marshalling failure is rethrown only
    // after the content has been read and stored.
    if (marshallingException != null) {
      throw marshallingException;
    }
    return item;
  }

  /**
   * Reads a string written as a 4-byte char count followed by that many 2-byte chars via readChar;
   * a count of 36, for example, sets a limit of 72 bytes.
   */
  private static String readString(DataInputStream dIn, LengthLimitedInputStream lin) throws IOException {
    lin.setLimit(4); // make sure we read only the number of bytes required for string length
    int len = dIn.readInt();
    // A count of -1 encodes null.
    if (len == -1) {
      return null;
    }

    lin.setLimit(len * 2); // make sure we read only the number of bytes required for string content

    StringBuilder b = new StringBuilder(len);
    while (len != 0) {
      b.append(dIn.readChar());
      len--;
    }
    return b.toString();
  }

  /**
   * Each record is a 1-byte flag (true means another record follows), content id string, 8-byte
   * hash, charset string, content type string, 4-byte line delimiter ordinal, 8-byte length, then
   * that many content bytes. The loop ends when the flag reads false.
   */
  private void readInlineContent(LengthLimitedInputStream lin, DataInputStream dIn) throws IOException, TeamRepositoryException {
    lin.setLimit(1); // make sure we read only one byte before starting the unmarshalling of the content
    while (dIn.readBoolean()) {
      UUID contentId = UUID.valueOf(readString(dIn, lin));
      lin.setLimit(8); // make sure we read only the number of bytes required for long
      HashCode hash = new HashCode(dIn.readLong());

      String charEnc = readString(dIn, lin);
      String contentType = readString(dIn, lin);
      lin.setLimit(12); // make sure we read only the number of bytes required for int + long
      // The int is taken as an ordinal into LineDelimiter.values(); a value outside that range
      // throws ArrayIndexOutOfBoundsException.
      LineDelimiter ld = LineDelimiter.values()[dIn.readInt()];
      long length = dIn.readLong();
      lin.setLimit(length); // make sure we read only the number of bytes required for content

      // Existing content is not stored again, but its bytes must still be consumed: skipping and
      // reading up to the limit moves the stream to the next record.
      if (contentExists(contentId)) {

        do {
        	lin.skip(Long.MAX_VALUE);
        	// Continue reading until we are at the end of the content, though.
        } while (lin.read() != -1);
      }
      // content is not stored yet
      else {
        // New content is read straight from the limited stream, so put can read no more than
        // length bytes; the size is narrowed to int.
        TeamContent teamContent = new TeamContent();
        teamContent.setContentType(contentType);
        teamContent.setCharacterEncoding(charEnc);
        teamContent.setSize((int) length);
        teamContent.setInputStream(lin);
        teamContent.setContentHashCode(hash);
        teamContent.setContentId(contentId);
        teamContent.setLineDelimiter(ld);
        getContentService().put(teamContent);
      }
      // Back to a 1-byte limit for the next record's flag.
      lin.setLimit(1);

    }

  }

  /**
   * Picks a marshaller from the media type and demarshals the stream into an object, cast to
   * IItem; an object of another type fails the cast.
   */
  private IItem deserializeNewItem(IItemType itemType, MediaType mimeType, CharsetEncoding charset, InputStream stream)
      throws MarshallingException {
    if (mimeType == null)
      throw new IllegalArgumentException("mimeType must not be null");
    if (charset == null)
      throw new IllegalArgumentException("charset must not be null");
    if (stream == null)
      throw new IllegalArgumentException("stream must not be null");

    IItem deserializedItem = null;

    MarshallerType marshallerType = getMarshallerType(mimeType);
    Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(marshallerType);
    deserializedItem = (IItem) marshaller.demarshalInputStreamToObject(stream);

    return deserializedItem;
  }

  /**
   * JSON maps to the JSON marshaller; XML, TEXT, TEXT_PLAIN and ANY map to the EObject marshaller;
   * any other media type throws IllegalArgumentException.
   */
  private MarshallerType getMarshallerType(MediaType mimeType) {
    if (mimeType == null)
      throw new IllegalArgumentException("mimeType must not be null");

    MarshallerType marshallerType = null;
    if (mimeType == MediaType.JSON) {
      marshallerType = MarshallerType.JSON_LITERAL;
    } else if ((mimeType == MediaType.XML) || (mimeType == MediaType.TEXT) || (mimeType == MediaType.TEXT_PLAIN) || (mimeType == MediaType.ANY)) {
      // XML and text types are read with the EObject marshaller
      marshallerType = MarshallerType.EOBJECT_LITERAL;
    } else {
      throw new IllegalArgumentException(String.format("MimeType '%s' not supported", mimeType));
    }
    return marshallerType;
  }

  private void importItem(final IItem item, final boolean isCurrent) throws TeamRepositoryException {
    // Imports in its own repository transaction; after the import, the mediator, cast to
    // RdbRepositoryDataMediator, drops its cached copy of the item.
    getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {

      @Override
      public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        doImportItem(item, isCurrent);
        // drop the cached copy of the imported item
        ((RdbRepositoryDataMediator) txMediator).invalidateCachedItem(item.getItemHandle());
        return null;
      }
    });
  }

  /**
   * Chooses the import by item kind, checked in order simple, auditable, unmanaged; an item of
   * none of these kinds is silently not imported.
   */
  private void doImportItem(IItem item, boolean isCurrent) throws TeamRepositoryException {
    // the item is always imported as one that may already exist
    ItemImportStatus itemStatus = ItemImportStatus.ITEM_MAY_EXIST;

    IRepositoryImportService repositoryImportService = getRepositoryImportService();
    if (item.isSimple()) {
      repositoryImportService.importSimpleItem((SimpleItem) item);
    } else if (item.isAuditable()) {

      // check if we have current or the rest of the history
      if (isCurrent) {
        repositoryImportService.importAuditableCurrent((Auditable) item, itemStatus);
      } else {
        repositoryImportService.importPreviousCurrent((Auditable) item, itemStatus);
      }

    } else if (item.isUnmanaged()) {
      repositoryImportService.importVersionable((UnmanagedItem) item, itemStatus);
    }

  }

  private IRepositoryImportService getRepositoryImportService() {
    return getService(IRepositoryImportService.class);
  }

  /**
   * A non-null exception with a non-empty message is cloned to carry that message; a null
   * exception becomes a new Exception with the message, or an empty one, so the serializer always
   * gets an exception. A null status selects the overload without a status code.
   */
  protected void serializeError(HttpServletRequest request, HttpServletResponse response, Exception e, String msg, Integer status) throws IOException {

    if ((e != null) && (msg != null) && (msg.length() != 0)) {
      e = ServerHttpUtil.cloneException(e, msg);
    }
    if (e == null) {
      // always serialize a non-null exception
      e = new Exception(msg != null ? msg : "");
    }

    if (status != null) {
      serializeError(request, response, e, status.intValue());
    } else {
      serializeError(request, response, e);
    }
  }

  private boolean isCurrent(HttpServletRequest request) {
    // Boolean.parseBoolean gives false for a missing header or any value other than "true",
    // ignoring case.
    String isCurrent = request.getHeader("X-Jazz-Current");
    return Boolean.parseBoolean(isCurrent);
  }

  private void sendItemCopyStatus(ItemCopyStatus itemCopyStatus, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      // The copy status is written to the response body with the EObject marshaller; a marshalling
      // failure is serialized as an error instead.
      getEObjectMarshaller().marshalObjectToOutputStream(itemCopyStatus, response.getOutputStream());
    } catch (MarshallingException e) {
      serializeError(request, response, e, null, null);
    }
  }

  private Marshaller getEObjectMarshaller() {
    return MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);
  }

  /***********************************************************************************************
   * Store content methods
   **********************************************************************************************/

  private void storeContent(HttpServletRequest request, HttpServletResponse response) throws IOException {

    // The content id comes from a header; content already stored gets 200 without the body being
    // read.
    String contentId = request.getHeader("X-Jazz-ProjectMove-ContentId");
    UUID contentUUID = UUID.valueOf(contentId);
    try {
      boolean contentExists = contentExists(contentUUID);
      if (contentExists) {
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
    } catch (TeamRepositoryException e) {
      // On a failed existence check an error is sent, and the method still goes on to read the
      // headers and store the content.
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

    String contentType = request.getHeader("X-Jazz-ProjectMove-ContentType");
    String characterEncoding = request.getHeader("X-Jazz-ProjectMove-ContentEncoding");
    String lineDelimiter = request.getHeader("X-Jazz-ProjectMove-LineDelimiter");
    String hashCodeString = request.getHeader("X-Jazz-ProjectMove-ContentHashCode");
    // Long.parseLong throws NumberFormatException when the hash code or content length header is
    // missing or not a number.
    HashCode hashCode = new HashCode(Long.parseLong(hashCodeString));
    long contentLength = Long.parseLong(request.getHeader("X-Jazz-ProjectMove-ContentLength"));

    TeamContent teamContent = new TeamContent();
    teamContent.setContentType(contentType);
    teamContent.setCharacterEncoding(characterEncoding);
    // The request's Content-Length is preferred when positive; when the servlet reports -1, as for
    // a chunked body, the size comes from the X-Jazz-ProjectMove-ContentLength header.
    int length = request.getContentLength();
    if (length > 0) {
      teamContent.setSize(length);
    } else {
      teamContent.setSize((int) contentLength);
    }
    teamContent.setInputStream(request.getInputStream());
    teamContent.setContentHashCode(hashCode);
    teamContent.setContentId(contentUUID);
    // The line delimiter is set only when the header is present.
    if (lineDelimiter != null) {
      teamContent.setLineDelimiter(lineDelimiter);
    }
    try {
      getContentService().put(teamContent);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (TeamRepositoryException e) {
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  private boolean contentExists(final UUID contentId) throws TeamRepositoryException {
    // Asks the transaction's data mediator whether the content id is stored and unwraps the
    // Boolean it returns.
    Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {

      @Override
      public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        boolean contentExists = txMediator.contentExists(contentId);
        return Boolean.valueOf(contentExists);
      }
    });
    return ((Boolean) finalResult).booleanValue();
  }

  /***********************************************************************************************
   * Store data methods
   **********************************************************************************************/

  private void storeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The whole request body is passed to the dispatcher under the component id header; only a
    // failure sets a status here.
    String componentId = request.getHeader("X-Jazz-ProjectMove-ComponentId");
    try {
      getDispatcher().storeData(componentId, request.getInputStream());
    } catch (TeamRepositoryException e) {
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /***********************************************************************************************
   * Start project move methods
   **********************************************************************************************/

  private void startProjectMove(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    // Headers are read before the exclusive run so the runnable only needs the parsed values.
    final String sourceRepositoryURL = getSourceRepositoryURL(request);
    final String targetRepositoryURL = getTargetRepositoryURL(request);
    final List<IItemHandle> projectAreasToMove = getProjectAreasToBeMoved(request);

    try {
      // doStartProjectMove writes its own failures to the response; its boolean result is dropped,
      // and only a failure of the exclusive run itself reaches the catch below.
      getInternalTransactionService().runExclusive(new IRepositoryRunnable() {
        @Override
        public Object run(IRepositoryDataMediator txMediator) {
          ProjectMoveTargetRestService.this.doStartProjectMove(response, projectAreasToMove, sourceRepositoryURL, targetRepositoryURL);
          return null;
        }
      });
    } catch (TeamRepositoryException e) {
      e.printStackTrace();
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

  }

  private String getSourceRepositoryURL(HttpServletRequest request) {
    return request.getHeader("X-Jazz-SourceRepositoryURL");
  }

  private String getTargetRepositoryURL(HttpServletRequest request) {
    return request.getHeader("X-Jazz-TargetRepositoryURL");
  }

  private List<IItemHandle> getProjectAreasToBeMoved(HttpServletRequest request) {
    String projectAreasToBeMovedString = request.getHeader("X-Jazz-ProjectMoveInProgress");
    // The header holds comma-separated UUIDs; "a,b" gives two handles. A missing header makes
    // StringTokenizer throw NullPointerException.
    StringTokenizer tokenizer = new StringTokenizer(projectAreasToBeMovedString, COMMA);
    List<IItemHandle> projectAreaHandles = new ArrayList<IItemHandle>(tokenizer.countTokens());
    IItemType projectAreaItemType = getProjectAreaItemType();
    while (tokenizer.hasMoreTokens()) {
      String itemIdString = tokenizer.nextToken();
      UUID itemId = UUID.valueOf(itemIdString);
      IItemHandle projectAreaHandle = projectAreaItemType.createItemHandle(itemId, null);
      projectAreaHandles.add(projectAreaHandle);
    }
    return projectAreaHandles;
  }

  /**
   * Registers the move with the progress service first, then runs the dispatcher's pre-move step;
   * the first failure sends 500 and returns false, so the later step does not run.
   */
  private boolean doStartProjectMove(HttpServletResponse response, List<IItemHandle> projectAreasToMove, String sourceRepositoryURL,
      String targetRepositoryURL) {
    try {
      getProgressService().startProjectMoveInTarget(sourceRepositoryURL, targetRepositoryURL, projectAreasToMove);
    } catch (Exception e) {
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      return false;
    }
    try {
      IStatus status = invokePreProjectMove();
      // A null status means the dispatcher threw, since invokePreProjectMove turns that exception
      // into null, so a fixed message is sent in its place.
      if (status == null || !status.isOK()) {
        ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            status != null ? status.getMessage() : "Pre-project-move step failed");
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * A TeamRepositoryException is printed and turned into a null result.
   */
  private IStatus invokePreProjectMove() {
    try {
      return getDispatcher().preProjectMoveInTarget();
    } catch (TeamRepositoryException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Looks up the ProjectArea item type in the process namespace through the item type registry;
   * getProjectAreasToBeMoved uses it to build the handles.
   */
  private IItemType getProjectAreaItemType() {
    final String projectAreaClassName = "ProjectArea";
    final String processNamespace = "com.ibm.team.process";
    return IItemType.IRegistry.INSTANCE.getItemType(projectAreaClassName, processNamespace);
  }

  /***********************************************************************************************
   * Finalize project move methods
   **********************************************************************************************/

  private void finalizeProjectMove(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The dispatcher's post-move step and the end of the move in the progress service are tried
    // one after the other, so endProjectMove runs even when the post-move step failed.
    try {
      getDispatcher().postProjectMove();
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (TeamRepositoryException e) {
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
    try {
      getProgressService().endProjectMove();
    } catch (TeamRepositoryException e) {
      ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /***********************************************************************************************
   * Service methods
   **********************************************************************************************/

  private IContentService getContentService() {
    // Services are looked up on each call rather than held in fields.
    return getService(IContentService.class);
  }

  private IInternalTransactionService getInternalTransactionService() {
    return getService(IInternalTransactionService.class);
  }

  private IInternalProjectMoveProgressService getProgressService() {
    return getService(IInternalProjectMoveProgressService.class);
  }

}

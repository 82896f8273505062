/*
 * Keeps one Lucene index per artifact type under a shared root folder, and builds, searches,
 * deletes and backs up those indexes. Each type string keys its own directory, writer, snapshot
 * deletion policy and cached reference-counted searcher, all held in concurrent maps. Indexing
 * turns artifacts into Documents grouped by type and merges container fields from any stored copy.
 * It then replaces the document by its _id term, and a per-type flag records that the writer holds
 * uncommitted changes. Writing and searching commit when the flag is set, and a search then
 * reopens its searcher so it sees the new data. startup and shutdown load and save last-indexed
 * times and manage a marker file. Backup pins commits in getBackupIndexSize, streams them into a
 * zip in backup and releases them in clearBackup, so those three must be called in that order with
 * the same backupId.
 */
package com.ibm.team.fulltext.common.internal.index;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IIndexManager;
import com.ibm.team.fulltext.common.IndexConfig;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.FulltextCommonPlugin;
import com.ibm.team.fulltext.common.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.common.internal.util.QueryUtils;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Every cache below is an instance field, so callers that go through getInstance share one set of
 * open directories, writers and searchers.
 */
public class IndexManagerImpl implements IIndexManager {

  /**
   * Created eagerly when the class loads; getInstance always returns this same object.
   */
  private static IndexManagerImpl fgSingleton = new IndexManagerImpl();

  public static IndexManagerImpl getInstance() {
    return fgSingleton;
  }

  /**
   * Pairs the id passed to SnapshotDeletionPolicy.snapshot with the commit it returned:
   * clearBackup needs the id to release the snapshot, and backup needs the commit to list its
   * files.
   */
  class IndexCommitPair {
    String snapshotId;
    IndexCommit indexCommit;

    IndexCommitPair(String snapshotId, IndexCommit indexCommit) {
      this.snapshotId = snapshotId;
      this.indexCommit = indexCommit;
    }

    public String getSnapshotId() {
      return snapshotId;
    }

    public IndexCommit getIndexCommit() {
      return indexCommit;
    }
  }

  /**
   * storeTime persists the timestamp map once its counter exceeds this, that is on the 101st
   * accepted update since the last reset.
   */
  private static final int FLUSH_TIME_STORES_THRESHOLD = 100;

  /**
   * Created in the index root when the first index directory is opened, and deleted by shutdown;
   * if startup finds it, the previous run ended without shutdown.
   */
  static final String SHUTDOWN_MARKER_FILE = "jfs-shutdown-sync.lock"; //$NON-NLS-1$

  public static final String SINGLE_INDEX_TYPE = "com.ibm.team.fulltext.service.internal.index.SingleIndexType"; //$NON-NLS-1$

  /**
   * Holds the newest accepted timestamp per type; startup reloads it from LAST_INDEX_TIME_STORE
   * and writeTimes saves it there.
   */
  private final Map<String, Long> fMapTypeToLastIndexTime = new ConcurrentHashMap<String, Long>(2); //type to indexing time

  /**
   * Counts timestamp updates accepted by storeTime since the map was last written out.
   */
  private final AtomicInteger fTimeStoreAccessCounter = new AtomicInteger();

  /**
   * File in the index root that holds the Java-serialized timestamp map.
   */
  private static final String LAST_INDEX_TIME_STORE = "lastindextimes"; //$NON-NLS-1$


  /**
   * 1 MiB: backup publishes progress each time another whole MiB of the current file has been
   * copied.
   */
  private static final int UPDATING_PROGRESS_SIZE_LIMIT = (1 << 20);

  /**
   * One analyzer serves every writer; write sets its language override per document, which only
   * works because write is synchronized.
   */
  private final DelegatingAnalyzer fDelegatingAnalyzer = new DelegatingAnalyzer();

  /**
   * Directory per type; an entry here means createIndexDirectoryAndWriterIfRequired already opened
   * the writer and snapshot policy for that type.
   */
  private final Map<String, Directory> fCachedDirectories = new ConcurrentHashMap<String, Directory>();
  private final Map<String, IndexWriter> fCachedIndexWriters = new ConcurrentHashMap<String, IndexWriter>();
  /**
   * Searchers are reused across searches until a commit makes them stale; internalGetIndexSearcher
   * then replaces them.
   */
  private final Map<String, RefCountIndexSearcher> fCachedIndexSearchers = new ConcurrentHashMap<String, RefCountIndexSearcher>();
  /**
   * True when the type's writer holds adds or deletes that are not committed yet; a missing key
   * counts as false. The flag is only set after the writer was obtained, so a true entry implies a
   * cached writer.
   */
  private final Map<String, Boolean> fIsFlushRequired = new ConcurrentHashMap<String, Boolean>();
  /**
   * The snapshot policy installed in each type's writer, kept so backups can pin and later release
   * a commit.
   */
  private final Map<String, SnapshotDeletionPolicy> fCachedSnapshots = new ConcurrentHashMap<String, SnapshotDeletionPolicy>();

  /**
   * Note: This particular set is <b>not</b> thread-safe, it's just a trivial synchronized wrapper.
   */
  private Set<String> fCachedIndexNames;

  private final static Log logger = LogFactory.getLog(IndexManagerImpl.class.getName());

  /**
   * Passed to IndexConfig.getIndexLocation to pick the root of every index location, so it must be
   * set before any index is opened.
   */
  private String fullTextIndexName = null;

  /**
   * Set by startup when it finds the shutdown marker; read through corruptedIndexes.
   */
  private boolean potentiallyCorruptedIndexes = false;
  /**
   * Lets the marker be created only once per run: cleared after the first index opens and set
   * again by shutdown.
   */
  private boolean createMarker = true;

  /**
   * Per backupId, the absolute path and length of each file counted by getBackupIndexSize, so
   * progress can end at the size reported earlier.
   */
  private Map<String, Map<String, Long>> indexFileSizeCacheMaps = new ConcurrentHashMap<String, Map<String, Long>>();
  /**
   * Per backupId, the pinned commit for each type, filled by getBackupIndexSize and consumed by
   * backup and clearBackup.
   */
  private Map<String, Map<String, IndexCommitPair>> indexCommitMaps = new ConcurrentHashMap<String, Map<String, IndexCommitPair>>();

  /**
   * Optional; when set, write reports the time spent on each document per type.
   */
  private IIndexingCounter indexCounter;

  /**
   * Two passes: first validate every artifact, build its Document and group it by type while
   * recording the newest modified time per type; then write each group to its type's index. A
   * cancel during the first pass writes nothing, but one during the second leaves the earlier
   * types written. The finally block closes every artifact's content reader, including those never
   * reached, on success, cancel or failure.
   */
  @SuppressWarnings("rawtypes")
  public void index(Collection<IInformationArtifact> artifacts, boolean withDate, IContextManagerService contextManagerService,
                    Map<String, Long> mapTypeToModifed, IProgressMonitor monitor) throws FulltextException {

    Map<String, List<Document>> mapTypeToDocuments = new HashMap<String, List<Document>>();
    try {
      for (IInformationArtifact anArtifact : artifacts) {
        if (monitor != null && monitor.isCanceled()) {
          return;
        }
        final URIReference reference = anArtifact.getId();
        // Assert throws at the first violation, so one bad artifact aborts the whole call before
        // anything is written.
        Assert.isNotNull(reference, Messages.getString("IndexManagerImpl.ERROR_ID_NULL")); //$NON-NLS-1$
        Assert.isNotNull(reference.getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL")); //$NON-NLS-1$
        if (anArtifact.getContainerId() != null) {
          Assert.isNotNull(anArtifact.getContainerId().getType(), Messages.getString("IndexManagerImpl.ERROR_REFERENCE_TYPE_NULL")); //$NON-NLS-1$
          // A container must have a type, and it must differ from the artifact's own type.
          Assert.isTrue(!anArtifact.getContainerId().getType().equals(reference.getType()), Messages.getString("IndexManagerImpl.ERROR_WRONG_CONTAINER_TYPE")); //$NON-NLS-1$
        }
        String type = reference.getType();

        List<Document> documents = mapTypeToDocuments.get(type);
        if (documents == null) {
          documents = new ArrayList<Document>();
          mapTypeToDocuments.put(type, documents);
        }

        // Built before grouping so the Document holds the content reader; that reader is only
        // consumed later, when write calls updateDocument.
        Document doc = createDocument(anArtifact, withDate);

        documents.add(doc);

        // A null map means the caller does not track modification times.
        if (mapTypeToModifed != null) {
          putModified(mapTypeToModifed, anArtifact, type);
        }
      }

      // Each type goes to its own index; an IOException for one type stops the rest and lists the
      // documents of the failing group in the message.
      Set<Map.Entry<String, List<Document>>> entries = mapTypeToDocuments.entrySet();
      for (Map.Entry<String, List<Document>> entry : entries) {
        if (monitor != null && monitor.isCanceled()) {
          return;
        }
        final String type = entry.getKey();
        final List<Document> documents = entry.getValue();
        try {
          write(type, documents, contextManagerService, monitor);
        } catch (IOException e) {
          throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_INDEXING_ITEMS"), getLogDetails(documents)), e); //$NON-NLS-1$
        }
      }
    } finally {
      // Lucene reads a reader-valued field only while the document is indexed, so the readers can
      // be closed only after all writes; closing errors are ignored so every reader still gets its
      // turn.
      for (IInformationArtifact anArtifact : artifacts) {
        final Reader r = anArtifact.getContent();
        try {
          if (r != null) {
            r.close();
          }
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Keeps, per type, the largest modified time seen. A null or non-IModified artifact counts as
   * the current time, which is how the delete methods record theirs. A missing entry counts as -1.
   * Example: the map holds 1000; an artifact modified at 900 leaves it, one at 1200 replaces it.
   */
  public void putModified(Map<String, Long> mapTypeToModifed, IInformationArtifact artifact, String type) {
    final long modified;
    if (artifact instanceof IModified) {
      modified = ((IModified) artifact).modified();
    } else {
      modified = System.currentTimeMillis();
    }

    final Long currentModified = mapTypeToModifed.get(type);
    final long current = (currentModified == null) ? -1 : currentModified;
    if (modified > current) {
      mapTypeToModifed.put(type, modified);
    }
  }

  /**
   * Field layout: _id, _artifactType, _containerId, _containerType, _context, _owner and
   * _indexDate are stored untokenized so exact TermQuery and Term lookups match them. Name and
   * detail fields are stored but not searchable, and _name, _content, _tags and _meta go through
   * the analyzer.
   */
  private Document createDocument(IInformationArtifact anArtifact, boolean withDate) {
    Document document = new Document();
    document.add(new Field("_id", anArtifact.getId().getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
    document.add(new Field("_artifactType", anArtifact.getId().getType(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
    document.add(new Field("_artifactName", anArtifact.getId().getName(), Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$

    // getDetails must not be null here. When the details equal the name, _artifactDetails is
    // omitted and _name is stored instead, so a reader can still recover the details from _name.
    final boolean refDetailsMatchesName = anArtifact.getId().getDetails().equals(anArtifact.getName());
    if (!refDetailsMatchesName) {
      document.add(new Field("_artifactDetails", anArtifact.getId().getDetails(), Field.Store.YES, Field.Index.NO));
    }
    if (anArtifact.getContainerId() != null) {
      URIReference container = anArtifact.getContainerId();
      document.add(new Field("_containerId", container.getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
      document.add(new Field("_containerType", container.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
      document.add(new Field("_containerName", container.getName(), Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
      document.add(new Field("_containerDetails", container.getDetails(), Field.Store.YES, Field.Index.NO));

      // A missing container context is stored as IContext.PUBLIC, so a document with a container
      // always carries _containerContext.
      UUID containerContext = anArtifact.getContainerContext();
      if (containerContext == null) {
        containerContext = IContext.PUBLIC;
      }
      document.add(new Field("_containerContext", containerContext.getUuidValue(), Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
    }
    // The artifact context is defaulted the same way, so every document written here has a
    // _context value for assertWritePermission.
    UUID context = anArtifact.getContext();
    if (context == null) {
      context = IContext.PUBLIC;
    }
    document.add(new Field("_context", context.getUuidValue(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$

    // Element owner
    UUID owner = anArtifact.getOwner();
    if (owner != null) {
      document.add(new Field("_owner", owner.getUuidValue(), Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
    }

    // Element name
    if (anArtifact.getName() != null) {
      // Only a debug trace of the analyzer's tokens; the field itself is analyzed again when the
      // document is written.
      AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(anArtifact.getName()), "_name"); //$NON-NLS-1$
      document.add(new Field("_name", anArtifact.getName(), //$NON-NLS-1$
                             refDetailsMatchesName ? Field.Store.YES : Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.YES));
    }

    // Element content
    if (anArtifact.getContent() != null) {
      // Reader-valued content is tokenized but not stored; term vectors are kept so
      // getTermFreqVector can return per-document term counts.
      document.add(new Field("_content", anArtifact.getContent(), Field.TermVector.YES)); //$NON-NLS-1$
    }

    // Element tags
    if (anArtifact.getTags() != null) {
      AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(anArtifact.getTags()), "_tags"); //$NON-NLS-1$
      // Tags are searchable but not stored, so a search result cannot return them.
      document.add(new Field("_tags", anArtifact.getTags(), Field.Store.NO, Field.Index.ANALYZED)); //$NON-NLS-1$
    }

    if (anArtifact.getMeta() != null) {
      AnalyzerDebugUtils.printTokens(fDelegatingAnalyzer, new StringReader(anArtifact.getMeta()), "_meta"); //$NON-NLS-1$
      document.add(new Field("_meta", anArtifact.getMeta(), Field.Store.NO, Field.Index.ANALYZED)); //$NON-NLS-1$
    }

    if (withDate) {
      // Second resolution gives a fixed-width string such as yyyyMMddHHmmss, which sorts and
      // range-compares as plain text.
      document.add(new Field("_indexDate", DateTools.timeToString(System.currentTimeMillis(), DateTools.Resolution.SECOND), //$NON-NLS-1$ // Disregard the milliseconds
                             Field.Store.YES, Field.Index.NOT_ANALYZED));
    }

    // Stored so write can read it back and pick the analyzer language for this document.
    if (anArtifact.getLanguage() != null) {
      document.add(new Field("_artifactLanguage", anArtifact.getLanguage(), //$NON-NLS-1$
                             Field.Store.YES, Field.Index.NOT_ANALYZED));
    }

    return document;
  }

  /**
   * Synchronized so the shared analyzer override and the flush flags stay consistent per batch.
   * Pending changes are committed first because the read-only searcher opened next only sees
   * committed data, and handleUpdate relies on it to find the stored copy. Documents added earlier
   * in the same batch are not visible to that searcher, since it is opened once before the loop.
   */
  private synchronized void write(String type, Collection<Document> documents, IContextManagerService contextManagerService, IProgressMonitor monitor)
  throws IOException, FulltextException {
    IndexWriter writer = getIndexWriter(type);

    if (fIsFlushRequired.containsKey(type) && fIsFlushRequired.get(type)) {
      writer.commit();
      fIsFlushRequired.put(type, false);
    }

    // The second argument opens the reader read-only; this searcher is private to the call and
    // closed in the finally block, apart from the cached ones.
    IndexSearcher searcher = new IndexSearcher(fCachedDirectories.get(type), true);
    try {
      for (Document document : documents) {
        if (document.get("_containerName") != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Indexing document belonging to artifact : ").append(document.get("_containerName"))
                         .append(" , of type : ").append(document.get("_containerType")).toString());
          }
        }
        // On cancel, documents already passed to the writer stay buffered and flagged, and are
        // committed by the next flush or search.
        if (monitor != null && monitor.isCanceled()) {
          return;
        }
        final long indexingStart = System.currentTimeMillis();
        final String itemId = document.get("_id");

        // May throw a permission error, which stops the batch with earlier documents already
        // buffered.
        handleUpdate(document, itemId, searcher, contextManagerService);

        try {
          final String language = document.get("_artifactLanguage");
          // Sets the language for the analysis that happens inside updateDocument; the finally
          // block resets it so later analysis uses the default.
          fDelegatingAnalyzer.setOverridenLanguage(language);
          // updateDocument deletes every document with this _id and then adds the new one, so an
          // id appears at most once per type index.
          writer.updateDocument(new Term("_id", itemId), document); //$NON-NLS-1$
        } catch (CharConversionException e) {
          final String message = NLS.bind(Messages.getString("IndexManagerImpl.SKIP_INDEX_ENCODING_PROBLEM"), itemId, type); //$NON-NLS-1$
          logException(message, e);
        } catch (IOException e) {

          throw e;
        } finally {
          fDelegatingAnalyzer.setOverridenLanguage(null);
        }

        // This is set even when the document was skipped, which forces a commit before the next search.
        fIsFlushRequired.put(type, true);
        // Timing covers the lookup in handleUpdate as well as the write.
        if (indexCounter != null) {
          long indexingTime = System.currentTimeMillis() - indexingStart;
          indexCounter.incrementCounter(type, indexingTime);
        }
      }
    } finally {

      searcher.close();
    }
  }

  /**
   * Looks up the stored copy by _id. When there is exactly one, it checks the caller's permission
   * against the stored contexts and owner. It then copies every stored container whose id differs
   * from the new document's _containerId, so an artifact builds up containers across indexing
   * calls. Example: stored containers A and B, new document in B: the result holds B from the new
   * data plus A copied over. With no container on the new document, all stored containers are
   * kept.
   */
  @SuppressWarnings("deprecation")
  private void handleUpdate(Document document, String itemId, Searcher searcher, IContextManagerService contextManagerService)
  throws IOException, FulltextException {
    final TermQuery artifactQuery = new TermQuery(new Term("_id", itemId)); //$NON-NLS-1$
    // Asks for one hit only, but totalHits still counts all matches, so containers are merged only
    // when the id is unique.
    TopDocs search = searcher.search(artifactQuery, 1);
    if (search.totalHits == 1) {
      Document existingDocument = searcher.doc(search.scoreDocs[0].doc);
      final String newContainerId = document.get("_containerId"); //$NON-NLS-1$
      assertWritePermission(existingDocument, contextManagerService);
      String[] containerIds = existingDocument.getValues("_containerId"); //$NON-NLS-1$
      if (containerIds != null) {
        String[] containerContexts = existingDocument.getValues("_containerContext"); //$NON-NLS-1$
        String[] containerTypes = existingDocument.getValues("_containerType"); //$NON-NLS-1$
        String[] containerDetails = existingDocument.getValues("_containerDetails"); //$NON-NLS-1$
        String[] containerNames = existingDocument.getValues("_containerName"); //$NON-NLS-1$
        // The container arrays are read by the same position j, which holds because createDocument
        // and this loop always add id, type, name and details together.
        for (int j = 0; j < containerIds.length; ++j) {
          if (!containerIds[j].equals(newContainerId)) {
            String containerId = containerIds[j];
            // Context may be missing or shorter than the ids, so it is copied only when present at
            // that position.
            String containerContext = (containerContexts != null && containerContexts.length > j) ? containerContexts[j] : null;
            String containerType = containerTypes[j];
            String containerDetail = containerDetails[j];
            String containerName = containerNames[j];

            document.add(new Field("_containerId", containerId, Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
            if (containerContext != null) {
              document.add(new Field("_containerContext", containerContext, Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
            }
            document.add(new Field("_containerType", containerType, Field.Store.YES, Field.Index.NOT_ANALYZED)); //$NON-NLS-1$
            document.add(new Field("_containerName", containerName, Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
            document.add(new Field("_containerDetails", containerDetail, Field.Store.YES, Field.Index.NO)); //$NON-NLS-1$
          }
        }
      }

    }
  }

  /**
   * The writers stay in fCachedIndexWriters after closing; clearCaches is what empties the map. A
   * close failure is logged so the remaining writers still get closed.
   */
  public synchronized void closeAllWriters() {
    final Collection<IndexWriter> writers = fCachedIndexWriters.values();
    for (IndexWriter writer : writers) {
      try {
        writer.close();
      } catch (IOException e) {
        LogFactory.getLog("com.ibm.team.fulltext.common").error(Messages.getString("IndexManagerImpl.ERROR_CLOSING_WRITER"), e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * Removes each artifact's document whatever its container count, since no container is passed,
   * and stamps the current time per type in the returned map.
   */
  public Map<String, Long> delete(Collection<IInformationArtifact> artifacts, IContextManagerService contextManagerService, IProgressMonitor monitor)
  throws FulltextException {

    Map<String, Long> mapTypeToModifed = new HashMap<String, Long>();

    for (IInformationArtifact anArtifact : artifacts) {
      final URIReference reference = anArtifact.getId();
      delete(reference, null, contextManagerService, monitor);
      putModified(mapTypeToModifed, null, reference.getType());
    }
    return mapTypeToModifed;
  }

  /**
   * Same as the artifact variant but takes the references directly.
   */
  public Map<String, Long> deleteReferences(Collection<URIReference> references, IContextManagerService contextManagerService, IProgressMonitor monitor)
  throws FulltextException {

    Map<String, Long> mapTypeToModifed = new HashMap<String, Long>();

    for (URIReference reference : references) {
      delete(reference, null, contextManagerService, monitor);
      putModified(mapTypeToModifed, null, reference.getType());
    }
    return mapTypeToModifed;
  }

  /**
   * Looks the id up with no result limit; the search commits pending changes first. If exactly one
   * document is found, the caller needs permission on it. If a container is given and the document
   * lists more than one container, the method returns and leaves the document as it is. Otherwise
   * every document with this _id is deleted from the type's index, even when the search found
   * none.
   */
  public void delete(URIReference reference, URIReference container, IContextManagerService contextManagerService, IProgressMonitor monitor)
  throws FulltextException {

    try {
      final String id = reference.getURI().toString();
      final String type = reference.getType();
      final TermQuery artifactQuery = new TermQuery(new Term("_id", id)); //$NON-NLS-1$
      IIndexAccess indexAccess = getIndexAccess();
      final List<QueryUtils.Pair<Document, Float>> search = indexAccess.search(new String[] { type }, artifactQuery, null, 0f, 0);
      if (search.size() == 1) {
        Document artifactToDelete = search.get(0).getFirst();
        assertWritePermission(artifactToDelete, contextManagerService);
        String[] containerIds = artifactToDelete.getValues("_containerId"); //$NON-NLS-1$
        if (container != null && containerIds != null && containerIds.length > 1) {
          // An artifact is indexed in several container: then don't remove the full document from the index
          return;
        }
      }
      if (monitor != null && monitor.isCanceled()) {
        return;
      }
      internalDelete(id, type);
    } catch (IOException e) {
      logErrorDeletingArtifact(reference, e);
    }
  }

  /**
   * Removes the id from every known index without reading the stored document, so no permission
   * check applies; the deletes become visible after the next commit.
   */
  public void delete(final String id, IProgressMonitor monitor) throws FulltextException {
    try {
      final Set<String> indexNames = getIndexNames();
      for (String indexName : indexNames) {
        if (monitor != null && monitor.isCanceled()) {
          return;
        }
        internalDelete(id, indexName);
      }
    } catch (IOException e) {
      logErrorDeletingArtifact(id, e);
    }
  }

  /**
   * Commits each index that has pending changes and drops its cached searcher, so the next search
   * opens a fresh one. getIndexWriter opens a writer for every known index name, including ones
   * not used since startup.
   */
  public synchronized void flushAllWriters(IProgressMonitor monitor) throws IOException {
    final Set<String> indexNames = getIndexNames();
    for (String indexName : indexNames) {
      if (monitor != null && monitor.isCanceled()) {
        return;
      }
      IndexWriter writer = getIndexWriter(indexName);
      if (fIsFlushRequired.containsKey(indexName) && fIsFlushRequired.get(indexName)) {
        writer.commit();
        // Reset right after the commit, so later changes set it again and trigger the next flush.
        fIsFlushRequired.put(indexName, false); // reflush required
        IndexSearcher indexSearcher = fCachedIndexSearchers.get(indexName);
        if (indexSearcher != null) {
          fCachedIndexSearchers.remove(indexName);
          indexSearcher.close();
        }
      }
    }
  }

  /**
   * Always throws; its return type is void only so callers can use it as the last statement of a
   * catch block.
   */
  private void logErrorDeletingArtifact(Object reference, Exception e) throws FulltextException {
    throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.ERROR_DELETING_ARTIFACT2"), getLogDetails(reference)), e); //$NON-NLS-1$
  }

  /**
   * Applies only when read permission is enabled, and only when the document has a context, owner
   * or container context. Each of the three values is checked on its own with isUserInContext, and
   * each one fails with NoPermissionException. A value that UUID.valueOf rejects with
   * IllegalArgumentException is skipped instead of denied. Repository errors are wrapped in
   * FulltextException.
   */
  private void assertWritePermission(Document document, IContextManagerService contextManagerService) throws FulltextException {
    if (!contextManagerService.isReadPermissionEnabled()) {
      return;
    }
    final String artifactContext = document.get("_context"); //$NON-NLS-1$
    final String artifactOwner = document.get("_owner"); //$NON-NLS-1$
    final String containerContext = document.get("_containerContext"); //$NON-NLS-1$

    if (artifactContext == null && containerContext == null && artifactOwner == null) {
      return;
    }

    try {
      final UUID artifactContextUUID = UUID.valueOf(artifactContext);
      if (!contextManagerService.isUserInContext(artifactContextUUID)) {
        throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
      }
    } catch (IllegalArgumentException e) {
      // artifactContext is not a valid UUID, don't fail
    } catch (TeamRepositoryException e) {
      throw new FulltextException(e.getMessage(), e);
    }

    try {
      final UUID containerContextUUID = UUID.valueOf(containerContext);
      if (!contextManagerService.isUserInContext(containerContextUUID)) {
        throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
      }
    } catch (IllegalArgumentException e) {
      // containerContext is not a valid UUID, don't fail
    } catch (TeamRepositoryException e) {
      throw new FulltextException(e.getMessage(), e);
    }

    try {
      final UUID artifactOwnerUUID = UUID.valueOf(artifactOwner);
      if (!contextManagerService.isUserInContext(artifactOwnerUUID)) {
        throw new NoPermissionException(Messages.getString("IndexManagerImpl.PERMISSION_DENIED")); //$NON-NLS-1$
      }
    } catch (IllegalArgumentException e) {
      // artifactOwner is not a valid UUID, don't fail
    } catch (TeamRepositoryException e) {
      throw new FulltextException(e.getMessage(), e);
    }
  }

  /**
   * The delete is only buffered in the writer; setting the flag makes the next search or flush
   * commit it.
   */
  private synchronized void internalDelete(String id, String type) throws IOException {
    getIndexWriter(type).deleteDocuments(new Term("_id", id)); //$NON-NLS-1$
    fIsFlushRequired.put(type, true);
  }

  /**
   * Optimization is not tied to any state here, so enabling or disabling it has no effect.
   */
  public void enableIndexOptimization() {
    // Do nothing.
  }

  public void disableIndexOptimization() {
    // Do nothing.
  }

  /**
   * clear still calls this, so any work added here runs after every clear.
   */
  public synchronized void optimizeIndex() throws FulltextException {
    // Do nothing.
  }

  /**
   * Opens the type's index on first use; after that the cached writer is returned.
   */
  private IndexWriter getIndexWriter(String type) throws IOException {
    IndexWriter writer = fCachedIndexWriters.get(type);
    if (writer == null) {
      createIndexDirectoryAndWriterIfRequired(type);
      writer = fCachedIndexWriters.get(type);
    }
    return writer;
  }

  /**
   * Returns a new stateless accessor on each call. Every method takes a searcher through
   * internalGetIndexSearcher, which commits pending changes and adds a reference, and closes it in
   * finally to give that reference back.
   */
  public IIndexAccess getIndexAccess() {
    return new IIndexAccess() {

      // A null or empty scope counts across all known indexes through a MultiSearcher.
      @SuppressWarnings("synthetic-access")
      public int docFreq(String[] searchScope, Term term) throws IOException {
        Searcher searcher = internalGetIndexSearcher(searchScope);
        try {
          return searcher.docFreq(term);
        } finally {
          searcher.close();
        }
      }

      // docNumber is local to the given type's index, as returned by termDocs or by a single-type
      // search.
      @SuppressWarnings("synthetic-access")
      public TermFreqVector getTermFreqVector(int docNumber, String type, String field) throws IOException {
        IndexSearcher searcher = internalGetIndexSearcher(type);
        try {
          return searcher.getIndexReader().getTermFreqVector(docNumber, field);
        } finally {
          searcher.close();
        }
      }

      // Counts documents that are not deleted: one reader for a single type, or the sum over each
      // IndexSearcher inside a MultiSearcher.
      @SuppressWarnings("synthetic-access")
      public int numDocs(String[] types) throws IOException {
        int numDocs = 0;
        Searcher searcher = internalGetIndexSearcher(types);
        try {
          if (searcher instanceof IndexSearcher) {
            numDocs = ((IndexSearcher) searcher).getIndexReader().numDocs();
          } else if (searcher instanceof MultiSearcher) {
            Searchable[] searchables = ((MultiSearcher) searcher).getSearchables();
            for (Searchable searchable : searchables) {
              numDocs += ((IndexSearcher) searchable).getIndexReader().numDocs();
            }
          }
        } finally {
          searcher.close();
        }
        return numDocs;
      }

      // A positive resultLimit takes the top hits; zero or less collects every match. Scores below
      // maxScore times minScoreFactor are dropped, and the rest are divided by maxScore only when
      // it exceeds 1. Example: maxScore 2.0 and factor 0.5 give a cutoff of 1.0; a hit at 1.5 is
      // returned as 0.75 and one at 0.8 is dropped. With maxScore 0.6 the scores are returned
      // unchanged.
      @SuppressWarnings("synthetic-access")
      public List<QueryUtils.Pair<Document, Float>> search(final String[] searchScope, final Query query, final Filter filter, final float minScoreFactor, final int resultLimit)
      throws IOException {
        final List<QueryUtils.Pair<Document, Float>> results = new ArrayList<QueryUtils.Pair<Document, Float>>();
        Searcher searcher = internalGetIndexSearcher(searchScope);
        try {
          // A MultiSearcher with no searchables means no index exists yet, so the search is
          // skipped and an empty list returned.
          if (searcher instanceof MultiSearcher && ((MultiSearcher) searcher).getSearchables().length == 0) {
            return results;
          }
          final ScoreDoc[] resultDocs;
          final int resultLength;
          final float maxScore;
          if (resultLimit > 0) {
            TopDocs topDocs = searcher.search(query, filter, resultLimit);
            resultDocs = topDocs.scoreDocs;
            resultLength = topDocs.scoreDocs.length;
            maxScore = topDocs.getMaxScore();
          } else {
            // Keeps every hit in arrival order, not sorted by score, and tracks the highest score
            // for the cutoff and normalization below.
            class DocCollector extends Collector {
              Scorer scorer;
              float maxScore = 0.0f;
              int size = 0;
              ScoreDoc[] scoreDocs = new ScoreDoc[5];
              int docBase = 0;
              @Override
              public void collect(int doc) throws IOException {
                final float score = scorer.score();
                if (score > maxScore) {
                  maxScore = score;
                }
                // The array doubles when full, 5 to 10 to 20 and so on; arraycopy runs on the old
                // array while the field already points at the new one.
                if (size == scoreDocs.length) {
                  System.arraycopy(scoreDocs, 0, scoreDocs = new ScoreDoc[size*2], 0, size);
                }
                // Adding docBase turns the per-segment doc id into the id searcher.doc expects.
                scoreDocs[size++] = new ScoreDoc(docBase+doc, score);
              }
              @Override
              public boolean acceptsDocsOutOfOrder() {
                return false;
              }
              @Override
              public void setNextReader(IndexReader reader, int docBase) throws IOException {
                this.docBase = docBase;
              }
              @Override
              public void setScorer(Scorer scorer) throws IOException {
                this.scorer = scorer;
              }
            }
            DocCollector collector = new DocCollector();
            searcher.search(query, filter, collector);
            resultDocs = collector.scoreDocs;
            resultLength = collector.size;
            maxScore = collector.maxScore;
          }

          final float cutOffScore = (minScoreFactor > 0) ? maxScore * minScoreFactor : 0f;
          final float scoreNorm = maxScore <= 1.0f ? 1.0f : 1.0f / maxScore;
          for (int i = 0; i < resultLength; i++) {
            final float score = resultDocs[i].score;
            if (score < cutOffScore) {
              continue;
            }
            final Document document = searcher.doc(resultDocs[i].doc);
            results.add(QueryUtils.Pair.create(document, Float.valueOf(score * scoreNorm)));
          }
        } finally {
          searcher.close();
        }
        return results;
      }

      // Doc numbers in the returned enumeration are local to this type's index.
      @SuppressWarnings("synthetic-access")
      public TermDocs termDocs(String type, Term term) throws IOException {
        IndexSearcher searcher = internalGetIndexSearcher(type);
        try {
          return searcher.getIndexReader().termDocs(term);
        } finally {
          searcher.close();
        }
      }
    };
  }

  /**
   * A null or empty scope searches every known index, and several types are combined in a
   * MultiSearcher. Each sub-searcher already has an added reference, and closing the MultiSearcher
   * closes each of them. One type returns its own searcher directly.
   */
  private Searcher internalGetIndexSearcher(final String[] types) throws IOException {
    Searcher searcher = null;
    if (types == null || types.length == 0) {
      Set<String> indexNames = getIndexNames();
      List<Searchable> searchables = new ArrayList<Searchable>(indexNames.size());
      for (String indexName : indexNames) {
        searchables.add(internalGetIndexSearcher(indexName));
      }
      searcher = new MultiSearcher(searchables.toArray(new Searchable[searchables.size()]));
    } else if (types.length > 1) {
      List<Searchable> searchables = new ArrayList<Searchable>(types.length);
      for (String type : types) {
        searchables.add(internalGetIndexSearcher(type));
      }
      searcher = new MultiSearcher(searchables.toArray(new Searchable[searchables.size()]));
    } else if (types.length == 1) {
      searcher = internalGetIndexSearcher(types[0]);
    }

    return searcher;
  }

  /**
   * Synchronized so the commit and the searcher swap happen together. Pending changes are
   * committed first. The cached searcher is reused unless none exists or a commit just happened;
   * in that case the stale one is closed and a new one opened on the latest commit. The reference
   * added last is what the caller's close balances.
   */
  private synchronized IndexSearcher internalGetIndexSearcher(String type) throws IOException {
    Assert.isNotNull(type, Messages.getString("IndexManagerImpl.ERROR_TYPE_NULL")); //$NON-NLS-1$
    RefCountIndexSearcher searcher = null;
    boolean flushed = false;
    if (fIsFlushRequired.containsKey(type) && fIsFlushRequired.get(type)) {
      // Safe to dereference: the flag is only set after a writer for this type was obtained.
      fCachedIndexWriters.get(type).commit();
      fIsFlushRequired.put(type, false);
      flushed = true;
    }
    if (!fCachedIndexSearchers.containsKey(type)) {
      createIndexDirectoryAndWriterIfRequired(type);
      searcher = new RefCountIndexSearcher(fCachedDirectories.get(type), true);
      fCachedIndexSearchers.put(type, searcher);
    } else if (flushed) {
      fCachedIndexSearchers.get(type).close();
      searcher = new RefCountIndexSearcher(fCachedDirectories.get(type), true);
      fCachedIndexSearchers.put(type, searcher);
    }
    else {
      searcher = fCachedIndexSearchers.get(type);
    }
    searcher.incRef();
    return searcher;
  }

  /**
   * Returns the shared analyzer that writers also use, so queries are tokenized the same way as
   * indexed text.
   */
  public Analyzer getAnalyzer() {
    return fDelegatingAnalyzer;
  }

  /**
   * Creates a marker that represents the state of an open, running index. It is removed again on a
   * proper shutdown.
   * 
   * @param indexLocationFile {@link File} for the index location
   */
  private void createShutDownMarkerIfNeeded(File indexLocationFile) {
    // Creates the file only if it is missing; a failure is logged as a warning and does not stop
    // the index from opening.
    File lock = new File(indexLocationFile, SHUTDOWN_MARKER_FILE);
    if (!lock.exists()) {
      try {
        lock.createNewFile();
      } catch (IOException e) {
        LogFactory.getLog("com.ibm.team.fulltext.common").warn(e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Creates the Lucene index directory and its writer if it does not yet exist.
   * 
   * @param type type of the index
   * @throws IOException error during initialization
   */
  private void createIndexDirectoryAndWriterIfRequired(String type) throws IOException {
    // A no-op once the type's directory is cached. Otherwise it opens the folder with native file
    // locks, clears a leftover lock on an existing index, and builds a writer over a snapshot
    // policy that keeps only the last commit. It then commits at once and publishes directory,
    // writer and policy in the caches.
    if (!fCachedDirectories.containsKey(type)) {
      String location = IndexConfig.getIndexLocation(type, fullTextIndexName, true);
      LogFactory.getLog("com.ibm.team.fulltext.common").info(new StringBuilder("Fulltext:: Server location: ").append(location).toString()); //$NON-NLS-1$
      LockFactory lockFactory = new NativeFSLockFactory(location);

      // Native locks are kept in the index directory itself.
      Directory directory = FSDirectory.open(new File(location), lockFactory);

      boolean create = !IndexReader.indexExists(directory);

      // Remove stale locks if required
      if (!create && IndexWriter.isLocked(directory)) {
        IndexWriter.unlock(directory);
      }

      IndexWriter writer = null;

      SnapshotDeletionPolicy snapshotDeletionPolicy = null;
      try {
        snapshotDeletionPolicy = new SnapshotDeletionPolicy(new KeepOnlyLastCommitDeletionPolicy());
        // The create flag is true only when no index exists yet, so an existing index is opened,
        // not wiped.
        writer = new IndexWriter(directory, fDelegatingAnalyzer, !IndexReader.indexExists(directory), snapshotDeletionPolicy, IndexWriter.MaxFieldLength.LIMITED);
        // Tokens past 100000 in one field are ignored at indexing time.
        writer.setMaxFieldLength(100000);
        writer.setMergeScheduler(new SerialMergeScheduler());
        writer.setMergePolicy(new LogDocMergePolicy());
        // Buffered documents are flushed to a new segment every 10 additions; merges then run in
        // the calling thread through the serial scheduler.
        writer.setMaxBufferedDocs(10);
        // The initial commit makes sure a commit exists, so read-only searchers can open at once
        // and snapshot always has a commit to pin.
        writer.commit();

      } catch (IOException e) {
        // Close the writer first, so the index is still unlocked if possible
        if (writer != null) {
          // The writer is closed before the directory so its lock is released; nothing was cached,
          // so a later call retries from scratch.
          writer.close(true);
        }

        // Then also close the directory
        directory.close();

        throw e;
      }
      fCachedDirectories.put(type, directory);
      fCachedIndexWriters.put(type, writer);
      fCachedSnapshots.put(type, snapshotDeletionPolicy);

      // getIndexNames is called first so the name set exists before the add.
      if (!getIndexNames().contains(type)) {
        fCachedIndexNames.add(type);
      }
      // The marker goes into the index root only if that folder exists.
      if (createMarker) {
        File indexLocationFile = new File(IndexConfig.getIndexLocation(null, getFullTextIndexName(), true));
        if (indexLocationFile.exists()) {
          createShutDownMarkerIfNeeded(indexLocationFile);
        }
        createMarker = false;
      }
    }
  }

  /**
   * If the named root does not exist but the location built with a null index name does, the
   * latter is renamed to the former. Returns true only when the rename succeeded; otherwise false,
   * with the outcome logged either way.
   */
  public synchronized boolean renameLegacyIndicesIfExists() {
    String baseLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, false);
    File indexBaseDir = new File(baseLocation);
    if (!indexBaseDir.exists()) {
      File legacyDir = new File(IndexConfig.getIndexLocation(null, null, true));
      if (legacyDir.exists()) {
        boolean success = legacyDir.renameTo(indexBaseDir);
        if (success) {
          LogFactory.getLog("com.ibm.team.fulltext.common") //$NON-NLS-1$
          .info(NLS.bind(Messages.getString("IndexManagerImpl.RENAME_SUCCESS"), legacyDir.getAbsolutePath(), indexBaseDir.getAbsolutePath())); //$NON-NLS-1$
        } else {
          LogFactory.getLog("com.ibm.team.fulltext.common") //$NON-NLS-1$
          .info(NLS.bind(Messages.getString("IndexManagerImpl.RENAME_FAIL"), legacyDir.getAbsolutePath(), indexBaseDir.getAbsolutePath())); //$NON-NLS-1$
        }
        return success;
      }
    }
    return false;
  }

  /**
   * Scans the root once and caches the names of its subfolders; plain files such as the timestamp
   * store and the shutdown marker are skipped. New types are added by
   * createIndexDirectoryAndWriterIfRequired, and clearCaches drops the set so the next call scans
   * again.
   */
  private synchronized Set<String> getIndexNames() {
    if (fCachedIndexNames != null) {
      return fCachedIndexNames;
    }
    fCachedIndexNames = Collections.synchronizedSet(new HashSet<String>());
    File indexLocation = new File(IndexConfig.getIndexLocation(null, fullTextIndexName, true));

    File[] files = indexLocation.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          fCachedIndexNames.add(file.getName());
        }
      }
    }
    return fCachedIndexNames;
  }

  /**
   * Formats a cause for error messages. A list yields one bracketed entry per Document element and
   * skips any other element; for example, two documents give "[URI: a, Type: t, Name: n] [URI: b,
   * Type: t, Name: m] ". A String is treated as a URI.
   */
  private String getLogDetails(Object cause) {

    if (cause instanceof URIReference) {
      URIReference ref = (URIReference) cause;
      return new StringBuilder().append("URI: ").append(ref.getURI()).append(", Type: ").append(ref.getType()).append(", Name: ").append(ref.getName()).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    } else if (cause instanceof Document) {
      Document doc = (Document) cause;
      return new StringBuilder().append("URI: ").append(doc.get("_id")).append(", Type: ").append(doc.get("_artifactType")).append(", Name: ").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      doc.get("_artifactName")).toString(); //$NON-NLS-1$
    } else if (cause instanceof List) {
      List causes = (List) cause;
      StringBuilder str = new StringBuilder();
      for (Object obj : causes) {
        if (obj instanceof Document) {
          str.append("[").append(getLogDetails(obj)).append("] "); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      return str.toString();
    }
    if (cause instanceof String) {
      return new StringBuilder().append("URI: ").append((String) cause).toString(); //$NON-NLS-1$
    }
    return "Unknown Cause"; //$NON-NLS-1$
  }

  /**
   * Deletes every document in every known index but keeps the folders, writers and names; the
   * documents vanish at the next commit, which any search triggers through the flag.
   */
  public synchronized void clear() throws FulltextException {
    try {
      Set<String> types = getIndexNames();
      for (String type : types) {
        getIndexWriter(type).deleteDocuments(new MatchAllDocsQuery());
        fIsFlushRequired.put(type, true);
      }
      optimizeIndex();
    } catch (IOException e) {
      throw new FulltextException(Messages.getString("IndexManagerImpl.ERROR_CLEARING_INDEX"), e); //$NON-NLS-1$
    }
  }

  /**
   * clearCaches also empties the timestamp map, which readTimes then reloads from disk. A shutdown
   * marker left in the root means the last run did not reach shutdown, so the indexes are reported
   * as possibly corrupted.
   */
  public void startup() throws FulltextException {
    clearCaches();
    readTimes(fMapTypeToLastIndexTime, LAST_INDEX_TIME_STORE);

    File indexLocationFile = new File(IndexConfig.getIndexLocation(null, getFullTextIndexName(), true));
    if (indexLocationFile.exists()) {
      File lock = new File(indexLocationFile, SHUTDOWN_MARKER_FILE);
      if (lock.exists()) {
        potentiallyCorruptedIndexes = true;
        LogFactory.getLog("com.ibm.team.fulltext.common").warn( //$NON-NLS-1$
           NLS.bind(Messages.getString("IndexManagerImpl.DiagnosticServerNotGracefullyShutdown"), IndexConfig.getIndexLocation(null, getFullTextIndexName(), true))); //$NON-NLS-1$
      }
    }
  }

  /**
   * Merges the stored map into the given one. A missing root or file leaves the map unchanged, and
   * content that is not a Map is ignored. Any read or class error becomes a FulltextException; the
   * stream is closed either way.
   */
  private void readTimes(Map<String, Long> map, String fileName) throws FulltextException {

    String location = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
    File indexRoot = new File(location);
    if (indexRoot.exists()) {
      File timestampFile = new File(indexRoot, fileName);
      if (timestampFile.exists()) {
        ObjectInputStream inS = null;
        try {

          inS = new ObjectInputStream(new FileInputStream(timestampFile));
          Object obj = inS.readObject();
          if (obj instanceof Map) {
            map.putAll((Map) obj);
          }
        } catch (FileNotFoundException e) {
          throw new FulltextException(e);
        } catch (IOException e) {
          throw new FulltextException(e);
        } catch (ClassNotFoundException e) {
          throw new FulltextException(e);
        } finally {
          if (inS != null) {
            try {
              inS.close();
            } catch (IOException e) {
              //ignore it failed close
            }
          }
        }
      }
    }
  }

  /**
   * Order matters: the times are written before clearCaches, which empties the map. The marker is
   * then removed and createMarker re-armed so the next opened index creates a new one.
   */
  public void shutdown() throws FulltextException {

    writeTimes();

    File lock = new File(IndexConfig.getIndexLocation(null, fullTextIndexName, true) + File.separator + SHUTDOWN_MARKER_FILE);
    if (lock.exists()) {
      lock.delete();
    }
    createMarker = true;
    clearCaches();
  }

  /**
   * Saves the last-indexed times to the standard store file.
   */
  private void writeTimes() throws FulltextException {
    writeTimes(fMapTypeToLastIndexTime, LAST_INDEX_TIME_STORE);
  }

  /**
   * The old file is deleted first, and an empty map leaves no file, so the next readTimes loads
   * nothing. A failed delete throws before anything is written.
   */
  private void writeTimes(Map<String, Long> map, String fileName) throws FulltextException {
    String location = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
    File indexRoot = new File(location);
    if (indexRoot.exists()) {
      File timestampFile = new File(indexRoot, fileName);
      if (timestampFile.exists() && !timestampFile.delete()) {
        throw new FulltextException(NLS.bind(Messages.getString("IndexManagerImpl.UNABLE_DELETE"), timestampFile)); //$NON-NLS-1$
      }
      if (map.isEmpty()) {
        return;
      }
      ObjectOutputStream outS = null;
      try {
        outS = new ObjectOutputStream(new FileOutputStream(timestampFile));
        outS.writeObject(map);
      } catch (FileNotFoundException e) {
        throw new FulltextException(e);
      } catch (IOException e) {
        throw new FulltextException(e);
      } finally {
        if (outS != null) {
          try {
            outS.close();
          } catch (IOException e) {
            //ignore
          }
        }
      }
    }
  }

  /**
   * Accepted only when newer than the stored time and positive; see storeTime.
   */
  public void storeLastIndexedTime(String type, long timestamp) {
    storeTime(fMapTypeToLastIndexTime, type, timestamp);
  }

  /**
   * A null map means the caller has nothing to record.
   */
  public void storeLastIndexedTime(Map<String, Long> mapTypeToModifed) {
    if (mapTypeToModifed == null) {
      return;
    }
    Set<Map.Entry<String, Long>> entries = mapTypeToModifed.entrySet();
    for (Map.Entry<String, Long> entry : entries) {
      storeLastIndexedTime(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Locks the map so the compare and the put act together. Only positive timestamps newer than the
   * stored one are kept. Example: with 5000 stored, 4000 is ignored and 6000 replaces it, while 0
   * or -1 is always ignored. Each accepted update counts toward the periodic write; a write
   * failure is logged, and the counter is reset anyway.
   */
  private void storeTime(Map<String, Long> map, String type, long timestamp) {
    synchronized (map) {
      Long existing = map.get(type);
      if ((existing == null || ((existing) < timestamp)) && (timestamp > 0)) {
        map.put(type, timestamp);
        // flush after every FLUSH_TIME_STORES_THRESHOLD accesses, good enough
        if (fTimeStoreAccessCounter.incrementAndGet() > FLUSH_TIME_STORES_THRESHOLD) {
          try {
            writeTimes();
          } catch (FulltextException e) {
            FulltextCommonPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.fulltext.common", e.getMessage(), e)); //$NON-NLS-1$
          }
          fTimeStoreAccessCounter.set(0);
        }
      }
    }
  }

  /**
   * -1 means no time is known for the type, the same sentinel putModified uses.
   */
  public long getLastIndexedTimestamp(String type) {
    Long lastIndexTime = fMapTypeToLastIndexTime.get(type);
    if (lastIndexTime != null) {
      return lastIndexTime;
    }
    return -1;
  }

  /**
   * The prefix is joined directly to the exception message, so it should end with its own
   * separator.
   */
  private void logException(String messagePrefix, Exception ex) {
    FulltextCommonPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.fulltext.common", messagePrefix + ex.getMessage(), ex)); //$NON-NLS-1$
  }

  /**
   * Writers are closed first, which commits their pending changes, then searchers, then the
   * directories they read from. Each failure is logged so the rest still close. All per-type maps,
   * flags, timestamps and the name set are then emptied, so the next use reopens everything from
   * disk.
   */
  private synchronized void clearCaches() {
    for (IndexWriter writer : fCachedIndexWriters.values()) {
      try {
        writer.close();
      } catch (CorruptIndexException ex) {
        logException("Problem while closing index writer: ", ex); //$NON-NLS-1$
      } catch (IOException ex) {
        logException("Problem while closing index writer: ", ex); //$NON-NLS-1$
      }
    }
    for (IndexSearcher searcher : fCachedIndexSearchers.values()) {
      try {
        searcher.close();
      } catch (IOException ex) {
        logException("Problem while closing index searcher: ", ex); //$NON-NLS-1$
      }
    }
    for (Directory directory : fCachedDirectories.values()) {
      try {
        directory.close();
      } catch (IOException ex) {
        logException("Problem while closing index directory: ", ex); //$NON-NLS-1$
      }
    }

    fCachedDirectories.clear();
    fCachedSnapshots.clear();
    fCachedIndexWriters.clear();
    fCachedIndexSearchers.clear();
    fIsFlushRequired.clear();
    fMapTypeToLastIndexTime.clear();
    if (fCachedIndexNames != null) {
      fCachedIndexNames = null;
    }
  }

  public WordSpliter.Options getOptions(boolean stemming) {
    return fDelegatingAnalyzer.getOptions(stemming);
  }

  /**
   * Stored in the shared analyzer, so it affects every later indexing and query analysis that has
   * no per-document language override.
   */
  public void setIndexingLanguage(IIndexingLanguage language) {
    fDelegatingAnalyzer.setIndexingLanguage(language);
  }

  public Analyzer getCJKAnalyzer() {
    return fDelegatingAnalyzer.getCJKAnalyzer();
  }

  public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
    fDelegatingAnalyzer.setCJKAnalyzer(cjkAnalyzer);
  }

  /**
   * Stored in the shared analyzer, so it applies to all indexes at once.
   */
  public void setUseLanguageStemmer(WordSpliter.Stemmer newValue) {
    fDelegatingAnalyzer.setUseLanguageStemmer(newValue);
  }

  public WordSpliter.Stemmer getUseLanguageStemmer() {
    return fDelegatingAnalyzer.getUseLanguageStemmer();
  }

  /**
   * Every index location is derived from this name, so changing it after indexes are open leaves
   * the cached directories at the old location until clearCaches.
   */
  public void setFullTextIndexName(String indexName) {
    this.fullTextIndexName = indexName;
  }

  public String getFullTextIndexName() {
    return fullTextIndexName;
  }

  /**
   * Only runs when the timestamp file exists on disk, but it writes the in-memory map, which may
   * be newer, into a zip entry named after the file. The ObjectOutputStream is flushed, not
   * closed, so the zip stream stays open for later entries. Progress grows by the file's length,
   * or by the size cached in getBackupIndexSize when that differs, so the total matches the
   * reported size.
   */
  private void backupIndexingTime(ZipOutputStream zipOut, String fileName, Map<String, Long> storedTime, String backupId, Map<String, Long> backupIndexProgressMap,
                                  Map<String, Long> indexFileSizeCacheMap) throws IOException {
    String rootLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
    File timestampFile = new File(rootLocation, fileName);
    if (timestampFile.exists()) {
      ZipEntry timeEntry = new ZipEntry(Path.fromOSString(fileName).toPortableString());
      timeEntry.setComment(fullTextIndexName);
      zipOut.putNextEntry(timeEntry);

      ObjectOutputStream outS = null;
      try {
        // This writes the current in-memory map into the zip entry; the zip stream itself stays
        // open.
        outS = new ObjectOutputStream(zipOut);
        outS.writeObject(storedTime);
      } finally {
        if (outS != null) {
          outS.flush();
        }
      }
      if (backupId != null) {
        long fileLen = timestampFile.length();
        if (indexFileSizeCacheMap.get(timestampFile.getAbsolutePath()) != null && indexFileSizeCacheMap.get(timestampFile.getAbsolutePath()) != fileLen) {
          fileLen = indexFileSizeCacheMap.get(timestampFile.getAbsolutePath());
        }
        if (backupIndexProgressMap.get(backupId) == null) {
          backupIndexProgressMap.put(backupId, fileLen);
        } else {
          backupIndexProgressMap.put(backupId, backupIndexProgressMap.get(backupId) + fileLen);
        }
      }
    }
  }

  /**
   * Requires a prior getBackupIndexSize with the same backupId, which pinned a commit for each
   * type folder. Copies each of those commit files into an entry named type/file and publishes
   * progress in the shared map. The pinned commit's files cannot be deleted by later commits, so
   * the copy stays consistent while indexing goes on.
   */
  public void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException {
    FileInputStream inFile = null;

    try {
      Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
      Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);
      backupIndexingTime(zipOut, LAST_INDEX_TIME_STORE, fMapTypeToLastIndexTime, backupId, backupIndexProgressMap, fileSizeCacheMap);

      String rootLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
      File rootDir = new File(rootLocation);
      if (rootDir.exists()) {
        Collection<File> allFiles = Arrays.asList(rootDir.listFiles());

        for (File oneFile : allFiles) {
          if (!oneFile.isDirectory()) {
            continue;
          }

          String type = oneFile.getName();

          createIndexDirectoryAndWriterIfRequired(oneFile.getName());

          // Use the snapshot taken when the backup size was computed
          IndexCommitPair snapshot = indexCommitMap.get(type);

          IndexCommit commit = snapshot.getIndexCommit();
          Collection<String> files = commit.getFileNames();
          long initSize;
          // Progress continues from what the timestamp entry and earlier types already added.
          if (backupIndexProgressMap.get(backupId) == null) {
            initSize = 0;
          } else {
            initSize = backupIndexProgressMap.get(backupId);
          }
          for (String fileName : files) {

            File oneIndexFile = new File(fileName);
            String entyName = type + File.separator + oneIndexFile.getName();
            ZipEntry entry = new ZipEntry(Path.fromOSString(entyName).toPortableString());
            entry.setComment(fullTextIndexName);
            zipOut.putNextEntry(entry);

            inFile = new FileInputStream(IndexConfig.getIndexLocation(type, fullTextIndexName, true) + File.separator + oneIndexFile.getName());
            byte[] b = new byte[256];
            int len = 0;
            long totalLen = 0;
            int i = 1;
            // Progress is published each time another whole MiB of this file is copied. Example:
            // starting from 0, a 2.5 MiB file reports once past 1 MiB, once past 2 MiB, and 2.5
            // MiB when the file ends.
            while ((len = inFile.read(b)) > 0) {
              zipOut.write(b, 0, len);
              totalLen += len;
              if (totalLen / (i * UPDATING_PROGRESS_SIZE_LIMIT) > 0) {
                backupIndexProgressMap.put(backupId, initSize + totalLen);
                ++i;
              }
            }
            inFile.close();
            if (fileSizeCacheMap.get(oneIndexFile.getAbsolutePath()) != null && fileSizeCacheMap.get(oneIndexFile.getAbsolutePath()) != totalLen) {
              totalLen = fileSizeCacheMap.get(oneIndexFile.getAbsolutePath()).longValue();
            }
            backupIndexProgressMap.put(backupId, initSize + totalLen);
            initSize += totalLen;
          }
        }
      }
    } finally {
      if (inFile != null) {
        inFile.close();
      }
    }
  }

  /**
   * One fresh snapshot id is used for every type in this call, and each index's current commit is
   * pinned under it. The result counts all plain files in the root plus, per type, only the files
   * of the pinned commit; each counted length is recorded by absolute path. The maps are stored
   * under backupId only when the root exists, and if it does not exist the result is 0.
   */
  public synchronized long getBackupIndexSize(String backupId) throws IOException {
    long totolBackupSize = 0;
    String id = UUID.generate().getUuidValue();
    Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);
    if (indexCommitMap == null) {
      indexCommitMap = new ConcurrentHashMap<String, IndexCommitPair>();
    }
    Map<String, Long> fileSizeCacheMap = indexFileSizeCacheMaps.get(backupId);
    if (fileSizeCacheMap == null) {
      fileSizeCacheMap = new ConcurrentHashMap<String, Long>();
    }
    String rootLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
    File rootDir = new File(rootLocation);
    if (rootDir.exists()) {
      Collection<File> allFiles = Arrays.asList(rootDir.listFiles());

      for (File oneFile : allFiles) {
        if (!oneFile.isDirectory()) {
          totolBackupSize += oneFile.length();
          fileSizeCacheMap.put(oneFile.getAbsolutePath(), oneFile.length());
          continue;
        }

        String type = oneFile.getName();

        createIndexDirectoryAndWriterIfRequired(type);

        // Pinning keeps these files on disk despite later commits until clearBackup releases the
        // id; the initial commit made at index creation means a commit is always there to pin.
        IndexCommit commit = fCachedSnapshots.get(type).snapshot(id);

        Collection<String> files = commit.getFileNames();

        for (File indexFile : oneFile.listFiles()) {
          if (files.contains(indexFile.getName())) {
            totolBackupSize += indexFile.length();
            fileSizeCacheMap.put(indexFile.getAbsolutePath(), indexFile.length());
          }
        }
        indexCommitMap.put(type, new IndexCommitPair(id, commit));

      }
      indexCommitMaps.put(backupId, indexCommitMap);
      indexFileSizeCacheMaps.put(backupId, fileSizeCacheMap);
      return totolBackupSize;
    }
    return totolBackupSize;
  }

  /**
   * Counts every plain file in the root and every entry one level down in each subfolder, whether
   * or not a commit still uses it; unlike getBackupIndexSize it opens no index and pins nothing.
   */
  public synchronized long getDiskSpace() {

    long totolBackupSize = 0;

    String rootLocation = IndexConfig.getIndexLocation(null, fullTextIndexName, true);
    File rootDir = new File(rootLocation);
    if (rootDir.exists()) {
      Collection<File> allFiles = Arrays.asList(rootDir.listFiles());

      for (File oneFile : allFiles) {
        if (!oneFile.isDirectory()) {
          totolBackupSize += oneFile.length();
          continue;
        }

        for (File indexFile : oneFile.listFiles()) {
          totolBackupSize += indexFile.length();
        }
      }
      return totolBackupSize;
    }
    return totolBackupSize;
  }

  /**
   * Releasing each snapshot lets the deletion policy remove files that no later commit uses. Until
   * this runs, those files stay on disk. An unknown backupId does nothing.
   */
  public void clearBackup(String backupId) throws IOException {
    if (indexFileSizeCacheMaps.get(backupId) != null) {
      indexFileSizeCacheMaps.remove(backupId);
    }

    Map<String, IndexCommitPair> indexCommitMap = indexCommitMaps.get(backupId);

    if (indexCommitMap != null) {
      for (String indexLocation : indexCommitMap.keySet()) {
        IndexCommitPair indexCommitPair = indexCommitMap.get(indexLocation);
        fCachedSnapshots.get(indexLocation).release(indexCommitPair.getSnapshotId());
      }
      indexCommitMaps.remove(backupId);
    }
  }

  /**
   * Passing null stops the per-document timing in write.
   */
  public void setIndexingTimeCounter(IIndexingCounter indexingCounter) {
    indexCounter = indexingCounter;
  }

  /**
   * True after a startup that found the shutdown marker.
   */
  public boolean corruptedIndexes() {
    return potentiallyCorruptedIndexes;
  }
}

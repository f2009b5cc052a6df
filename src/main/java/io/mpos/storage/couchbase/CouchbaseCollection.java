/*
 * Stores objects of one class in a Couchbase Lite database, keyed by a string identifier. Writes
 * convert the object to a property map with Jackson, stamp it with "updatedAt" in epoch
 * milliseconds, and save it as a new revision. Reads turn a document's user properties back into
 * the class. The constructor registers a view on that timestamp, so the range methods page
 * newest-first with skip and limit. Couchbase failures are logged and rethrown as StorageException
 * with a matching ErrorCode.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.shared.helper.Log;
import io.mpos.storage.DbCollection;
import io.mpos.storage.Holder;
import io.mpos.storage.ResultSet;
import io.mpos.storage.StorageException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CouchbaseCollection <T> implements DbCollection<T> {
  private final Database database;
  private final ObjectMapper objectMapper;
  /**
   * Target class for reads; Jackson converts stored properties into it.
   */
  private final Class<T> type;

  public CouchbaseCollection(Database database, ObjectMapper objectMapper, Class<T> type) {
    this.database = database;
    this.objectMapper = objectMapper;
    this.type = type;

    // The map only emits documents that have an updatedAt value, so documents lacking it never
    // appear in findRange or deleteRange. The version string "1.0" must change whenever the map
    // body changes, or the existing index is kept.
    View updatedAtView = database.getView("updatedAtView");
    updatedAtView.setMap(new Mapper() {
      @Override
      public void map(Map<String, Object> document, Emitter emitter) {
        Long updatedAt = (Long) document.get("updatedAt");
        if(updatedAt != null) {
          emitter.emit(updatedAt, null);
        }
      }
    }, "1.0");
  }

  @Override
  public void insert(String identifier, Holder<T> data) throws StorageException {
    if(identifier == null) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
    }

    // getDocument returns a document object even when none is stored yet; it has no current
    // revision until saved.
    final Document existing = database.getDocument(identifier);
    try {
      final SavedRevision latestRevision = existing.getCurrentRevision();
      if (latestRevision != null) {
        throw new IllegalStateException("A database entry already exists");
      }

      final UnsavedRevision newLatestRevision = existing.createRevision();
      final Map<String, Object> properties = objectMapper.convertValue(data.getValue(), new TypeReference<Map<String, Object>>() { });
      // The stamp overwrites any updatedAt property the object already had.
      properties.put("updatedAt", new Date().getTime());
      newLatestRevision.setUserProperties(properties);

      newLatestRevision.save();

    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error creating database entry: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.INSERT_FAILED, "Insert failed" + e.getMessage());
    }
  }

  @Override
  public void save(final String identifier, final Holder<T> data) throws StorageException {
    if(identifier == null) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
    }

    final Document existing = database.getDocument(identifier);
    try {

      final UnsavedRevision newLatestRevision = existing.createRevision();
      final Map<String, Object> properties = objectMapper.convertValue(data.getValue(), new TypeReference<Map<String, Object>>() { });
      properties.put("updatedAt", new Date().getTime());
      newLatestRevision.setUserProperties(properties);

      newLatestRevision.save();

    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error creating database entry: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.INSERT_FAILED, "Insert failed" + e.getMessage());
    }
  }

  @Override
  public void delete(String identifier) throws StorageException {
    if(identifier == null) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
    }
    // getExistingDocument returns null rather than creating a document, which is how a missing id
    // becomes NOT_FOUND.
    final Document existing = database.getExistingDocument(identifier);
    if(existing == null) {
      throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
    }

    try {
      existing.delete();
    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error deleting document: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
    }
  }

  @Override
  public void deleteRange(int offset, int limit) throws StorageException {
    Query query =  database.getExistingView("updatedAtView").createQuery();
    query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
    query.setDescending(true);
    query.setLimit(limit);
    query.setSkip(offset);

    List<Document> response = runQuery(query);
    for (Document document : response) {
      try {
        document.delete();
      } catch (CouchbaseLiteException e) {
        Log.e("CouchbaseDbCollection", "Error deleting documents: " + e.getMessage());
        throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
      }
    }
  }

  @Override
  public void deleteAll() throws StorageException {
    try {
      for (QueryRow row : database.createAllDocumentsQuery().run()) {
        row.getDocument().delete();
      }
    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error deleting documents: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
    }
  }

  @Override
  public ResultSet<T> find(String identifier) throws StorageException {
    if(identifier == null) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
    }

    final Document existing = database.getExistingDocument(identifier);
    if(existing == null) {
      throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
    }

    Holder<T> holder = toHolder(existing);
    if(holder == null) {
      throw new StorageException(StorageException.ErrorCode.READ_FAILED, "Read failed: Could not parse JSON");
    }
    return new ResultSet<>(holder);
  }

  @Override
  public ResultSet<T> findRange(int offset, int limit) throws StorageException {
    if(limit == 0) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "The limit cannot be 0");
    }

    // The count covers all documents, including those without updatedAt that the view leaves out.
    if(offset >= database.getDocumentCount()) {
      throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No more transactions present");
    }

    Query query =  database.getExistingView("updatedAtView").createQuery();
    query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
    query.setDescending(true);
    query.setLimit(limit);
    query.setSkip(offset);

    List<Document> response = runQuery(query);
    return toResultSet(response);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void update(final String identifier, final Holder<T> data) throws StorageException {
    if(identifier == null) {
      throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
    }
    final Document existing = this.database.getExistingDocument(identifier);
    if(existing == null) {
      throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
    }

    try {
      // Returning true from the updater tells Couchbase to save the new revision. The map is
      // rebuilt inside the callback, so a retried attempt gets a fresh copy.
      existing.update(new Document.DocumentUpdater() {
        @Override
        public boolean update(UnsavedRevision newRevision) {
          Map<String, Object> properties = objectMapper.convertValue(data.getValue(), new TypeReference<Map<String, Object>>() { });
          properties.put("updatedAt", new Date().getTime());
          newRevision.setProperties(properties);
          return true;
        }
      });
    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error updating document: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.UPDATE_FAILED, "Update failed: " + e.getMessage());
    }
  }

  /**
   * The stored properties include updatedAt, so with a default ObjectMapper the target class must
   * accept that property. Otherwise Jackson throws IllegalArgumentException and this returns null.
   */
  private Holder<T> toHolder(Document document) {
    Map<String, Object> stringProperties = document.getCurrentRevision().getUserProperties();
    try {
      T data = objectMapper.convertValue(stringProperties, type);
      return new Holder<>(data);
    } catch (IllegalArgumentException e) {
      Log.e("CouchbaseDbCollection", "Error parsing json " + e.getMessage());
      return null;
    }
  }

  /**
   * Skips documents that fail to convert instead of failing the whole read.
   */
  private ResultSet<T> toResultSet(List<Document> response) {
    List<Holder<T>> list = new ArrayList<>();
    for (Document document : response) {
      Holder<T> holder = toHolder(document);
      if (holder != null) {
        list.add(holder);
      }
    }

    return new ResultSet<>(list);
  }

  /**
   * Collects the documents behind the query rows in view order, newest first for the range
   * queries. A query failure becomes READ_FAILED.
   */
  private List<Document> runQuery(Query query) throws StorageException {
    try {
      List<Document> result = new ArrayList<>();
      QueryEnumerator rows = query.run();

      for (QueryRow row : rows) {
        Document document = row.getDocument();
        result.add(document);
      }
      return result;
    } catch (CouchbaseLiteException e) {
      Log.e("CouchbaseDbCollection", "Error reading documents: " + e.getMessage());
      throw new StorageException(StorageException.ErrorCode.READ_FAILED, "Read failed: " + e.getMessage());
    }
  }
}

/*
 * Hands out a CouchbaseCollection per stored type. CollectionSpec names the database, which is
 * opened or created with ForestDB storage through one lazily built Manager shared by every
 * collection from this factory. Setup failures, including a native library that cannot load,
 * surface as MposRuntimeException rather than checked exceptions.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Manager;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.storage.CollectionSpec;
import io.mpos.storage.DbCollection;
import io.mpos.storage.StorageFactory;

import java.io.IOException;

public class CouchbaseStorageFactory implements StorageFactory {
  private final Context context;
  private Manager manager;

  public CouchbaseStorageFactory(Context context) {
    this.context = context;
  }

  @Override
  public <T> DbCollection <T> getCollection(Class<T> type) {
    CollectionSpec collectionSpec = CollectionSpec.forType(type);
    if(collectionSpec != null) {
      Database database = openDatabase(collectionSpec.getName());
      return new CouchbaseCollection<>(database, new ObjectMapper(), type);
    }
    return null;
  }

  private Database openDatabase(String name) {
    try {
      DatabaseOptions options = new DatabaseOptions();
      options.setCreate(true);
      options.setStorageType("ForestDB");

      return getManager().openDatabase(name, options);
    } catch (CouchbaseLiteException | UnsatisfiedLinkError e) {
      throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot creating/getting database collection: " + e.getMessage());
    }
  }

  /**
   * The Manager is built on first use and reused for every database opened afterwards.
   */
  private Manager getManager() {
    if(manager == null) {
      try {
        manager = new Manager(context, Manager.DEFAULT_OPTIONS);
      } catch (IOException | UnsatisfiedLinkError e) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create storage for offline transactions" + e.getMessage());
      }
    }

    return manager;
  }
}

// Stand-in for the payment SDK's StorageFactory.
package io.mpos.storage;

public interface StorageFactory {
    <T> DbCollection<T> getCollection(Class<T> type);
}

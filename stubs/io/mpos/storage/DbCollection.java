// Stand-in for the payment SDK's DbCollection: one stored collection of records.
package io.mpos.storage;

/**
 * Stores records by identifier or by offset range; each method may throw StorageException.
 */
public interface DbCollection<T> {
    void insert(String identifier, Holder<T> data) throws StorageException;

    void save(String identifier, Holder<T> data) throws StorageException;

    void update(String identifier, Holder<T> data) throws StorageException;

    void delete(String identifier) throws StorageException;

    void deleteRange(int offset, int limit) throws StorageException;

    void deleteAll() throws StorageException;

    ResultSet<T> find(String identifier) throws StorageException;

    ResultSet<T> findRange(int offset, int limit) throws StorageException;
}

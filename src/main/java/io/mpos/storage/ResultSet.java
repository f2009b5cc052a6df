/*
 * Holds the holders returned by a storage read, and its equality and hash code follow that list.
 */
package io.mpos.storage;

import java.util.ArrayList;
import java.util.List;

public class ResultSet<T> {
    private List<Holder<T>> items;

    public ResultSet(Holder <T> item) {
        this.items = new ArrayList<>();
        items.add(item);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getItems.
     */
    public ResultSet(List<Holder<T>> items) {
        this.items = items;
    }

    /**
     * Returns null for a null or empty list, so callers must check before unwrapping.
     */
    public Holder <T> first() {
        if(items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }

    public List<Holder<T>> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultSet<?> resultSet = (ResultSet<?>) o;

        return items != null ? items.equals(resultSet.items) : resultSet.items == null;
    }

    @Override
    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }
}

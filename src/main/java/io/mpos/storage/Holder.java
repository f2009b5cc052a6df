/*
 * Wraps a single value that may be null. Two holders are equal when their values are equal or both
 * are null, and the hash code follows the value.
 */
package io.mpos.storage;

public class Holder <T> {
  private T value;

  public Holder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Holder<?> holder = (Holder<?>) o;

    return value != null ? value.equals(holder.value) : holder.value == null;
  }

  @Override
  public int hashCode() {
    return value != null ? value.hashCode() : 0;
  }
}

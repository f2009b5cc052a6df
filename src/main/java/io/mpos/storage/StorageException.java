/*
 * Checked exception for storage failures that carries an ErrorCode, so callers can branch on the
 * kind of failure.
 */
package io.mpos.storage;

public class StorageException extends Exception {
  private final ErrorCode errorCode;

  public StorageException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public enum ErrorCode {
    INVALID_PARAMETER,
    NOT_FOUND,
    INSERT_FAILED,
    READ_FAILED,
    UPDATE_FAILED,
    DELETE_FAILED
  }
}

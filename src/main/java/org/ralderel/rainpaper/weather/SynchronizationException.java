/*
 * Checked exception that carries a numeric error code for a failed weather sync.
 */
package org.ralderel.rainpaper.weather;

public class SynchronizationException extends Exception {
  private final int mErrorCode;

  public int getErrorCode() {
    return mErrorCode;
  }

  public SynchronizationException(int errorCode) {
    mErrorCode = errorCode;
  }
}

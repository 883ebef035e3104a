package com.talmedor.models;

/**
 * Callback pair for async API calls. Model wrappers either pass it straight on or chain through
 * it.
 */
public interface ResponseObject<T> {

  /**
   * action taken in response to successful api call
   * @param value the returned value
   */
  void success(T value);

  /**
   * action to be taken in response to error api call
   * @param message The relevant error message info
   */
  void failed(String message);
}

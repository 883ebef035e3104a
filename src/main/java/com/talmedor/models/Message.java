package com.talmedor.models;

import java.util.Date;

/**
 * Implemented by TiWiMessage. The condition getters read nested maps and return null when the
 * server leaves a level out. The date getters return null when the text cannot be parsed. queue,
 * unqueue and delete send only the message id, so a local copy does not change until it is fetched
 * again.
 */
public interface Message {
  /**
   * Returns this Message's Name
   *
   * @return
   */
  String getName();

  /**
   * Returns the "targetVarName" attribute of this model
   *
   * @return
   */
  String targetVarName();

  /**
   * Parses and returns a human readable description of this message
   *
   * @return
   */
  String messageDescription();

  /**
   * Returns the user message description of this model
   *
   * @return
   */
  String getDescriptions();

  /**
   * Returns the profile of this message's condition
   *
   * @return
   */
  String getProfile();

  /**
   * Returns the attribute of this message's condition
   *
   * @return
   */
  String getAttribute();

  /**
   * Returns a timestamp of when this message is generated
   *
   * @return
   */
  Date getTimestamp();

  /**
   * Returns the value of this message's condition
   *
   * @return
   */
  Object getValue();

  /**
   * Returns the last value recorded for this message's target
   *
   * @return
   */
  Object getLastValue();

  /**
   * Returns when this message expires
   *
   * @return
   */
  Date getExpires();

  /**
   * Returns whether this message is queued
   *
   * @return
   */
  boolean getQueued();

  /**
   * Unqueues this message
   *
   * @param callback
   * @param reload   Affects the subsequent call.  If "reload" is true then get data from api
   */
  void unqueue(ResponseObject<String> callback, boolean reload);

  /**
   * Queues this message
   *
   * @param callback
   * @param reload   Affects the subsequent call.  If "reload" is true then get data from api
   */
  void queue(ResponseObject<String> callback, boolean reload);

  /**
   * Deletes this message
   *
   * @param callback
   * @param reload   Affects the subsequent call.  If "reload" is true then get data from api
   */
  void delete(ResponseObject<String> callback, boolean reload);

}

package com.talmedor.models;

/**
 * Lets a model carry the TiWiUser it belongs to.
 */
public interface HasUser {
  /**
   * Stores User Info
   *
   * @param user
   */
  void setUser(TiWiUser user);

  /**
   * Retrieves User Info
   *
   * @return
   */
  TiWiUser getUser();
}

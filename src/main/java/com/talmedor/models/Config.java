package com.talmedor.models;

/**
 * Implemented by TiWiConfig, which keeps one shared config parsed from the API.
 */
public interface Config {
  /**
   * Returns the app's deviceImageUrl attribute value as a string.
   *
   * @return
   */
  String imagePath();

  /**
   * Returns value of the requested nested attributes
   *
   * @param args The keys for a nested attribute to find
   * @return
   */
  Object digAttributes(String... args);

}

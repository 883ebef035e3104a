package com.talmedor.models;

import java.util.Map;

/**
 * Implemented by TiWiDevice. Every getter reads the local attributes map, so values change only
 * when a fetch, a socket update or a local setter changes that map. Callbacks run when the server
 * answers.
 */
public interface Device {

  /**
   * Returns the meta data attribute "name" from the devices attributes as a string.
   *
   * @return
   */
  String getDeviceId();

  /**
   * Read from the metaData map; null when metaData or the key is absent.
   */
  String getManufacturer();

  String getModel();

  /**
   * Returns the id of the device as defined in the device's attributes:_id
   *
   * @return
   */
  String getId();

  /**
   * Returns the meta data attribute "name" from the devices attributes as a string.
   *
   * @return
   */
  String getName();

  /**
   * Retrieves detailed information about the device. The device is fetched again
   * only when its attributes do not yet contain the "deviceTypeMap".
   *
   * @param responseObject Actions to take when device details are returned
   * @param reload         Affects the subsequent call.  If "reload" is true then get data from api
   */
  void getDetails(final ResponseObject<Map<String, Object>> responseObject, boolean reload);

  /**
   * Refresh the device details from the TiWi API
   *
   * @param callback
   * @param reload
   */
  void refresh(final ResponseObject<Map<String, Object>> callback, boolean reload);

  /**
   * Returns value of the requested nested attributes
   *
   * @param args The keys for a nested attribute to find
   * @return
   */
  Object digAttributes(String... args);

  /**
   * Update the device on the TiWi server.
   *
   * @param route
   * @param method
   * @param value
   * @param responseObject
   */
  void update(String route, String method, Object value, final ResponseObject<String> responseObject);

  /**
   * Sets a value in the device's meta data attributes.
   *
   * @param key   Name of the Attribute to update
   * @param value New Value of the Attribute to update
   */
  void setMetaDataAttribute(String key, Object value);

  /**
   * Returns the device's icon path appended to the given image path.
   *
   * @return icon url as a string
   */
  String getImageUrl(String imagePath);

  /**
   * Updates local device instance with changes recorded and sent via socket response
   *
   * @param socketResponse Object recording changes that have taken place while app is running/connected to the tiwi server
   */
  Map<String, Object> updateAttributesWithSocketResponse(TiWiSocketResponse socketResponse);

  /**
   * Delete device via the TiWi API
   *
   * @param callback on Completion of call
   * @param reload   whether to retrieve fresh data from the server
   */
  void delete(ResponseObject<String> callback, boolean reload);

  /**
   * Sends the local device attributes to the server
   *
   * @param responseObject
   * @param reload         Affects the subsequent call.  If "reload" is true then get data from api
   */
  void save(ResponseObject<TiWiDevice> responseObject, boolean reload);


  /**
   * Read from metaData.group; an empty string, never null, when there is no group.
   */
  String getGroup();



}

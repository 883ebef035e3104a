package com.talmedor.models;

import com.talmedor.TalmeDor;

/**
 * TiWiConfig
 * Encapsulates system wide configuration attributes
 */
public class TiWiConfig extends TiWiModel implements Config {

  /**
   * Last config seen; both fromJson and a successful get replace it.
   */
  private static TiWiConfig config;

  /**
   * Constructs a config instance with the JSON returned from the TiWi API
   *
   * @param jsonString
   * @return
   */
  public static TiWiConfig fromJson(String jsonString) {
    // Each parse replaces the shared instance, so sharedInstance then returns the newest one.
    return config = new TiWiConfig(jsonString);
  }

  /**
   * Sends a call to the TiWi api to asynchronously retrieve the config instance. The Response Object is suitable for this particular call.
   *
   * @param responseObject The Response Object defines the actions to take on completion of api call.
   * @param reload         Affects the subsequent call.  If "reload" is true then get data from api
   */
  public static void get(final ResponseObject<TiWiConfig> responseObject, boolean reload) {
    if (config != null && !reload) {
      responseObject.success(config);
      return;
    }
      TalmeDor.sharedInstance().getConfig(
              new ResponseObject<TiWiConfig>() {

        @Override
        public void success(TiWiConfig config) {
          TiWiConfig.config = config;
          if (responseObject != null) {
            responseObject.success(config);
          }
        }
        @Override
        public void failed(String message) {
          if (responseObject != null) {
            responseObject.failed(message);
          }
        }
      }, reload);

  }

  public static TiWiConfig sharedInstance() {
    // A null callback is allowed here because the inner callback checks for it. The fetch is
    // asynchronous, so this call can still return null; later calls see the config once it has
    // arrived.
    if (config == null) {
      get(null, false);
    }
    return config;
  }

  private TiWiConfig(String jsonString) {
    super(jsonString);
  }

  @Override
  public String imagePath() {
    // Resolves to the static Map-and-keys helper in TiWiModel and reads
    // attributes.app.deviceImageUrl; null if any level is missing.
    return (String) digAttributes(super.attributes, "app", "deviceImageUrl");
  }

  @Override
  public Object digAttributes(String... args) {
    return TiWiModel.digAttributes(this.attributes, args);
  }
}

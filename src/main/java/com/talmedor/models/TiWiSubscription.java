package com.talmedor.models;

import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.builders.TiWiSubscriptionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds trigger_Id, subscriber_Id and flags as parsed from the API. List responses are bare
 * arrays, while single responses wrap the record under "data".
 */
public class TiWiSubscription extends TiWiModel {

  public static List<TiWiSubscription> subscriptionsFromJson(String jsonString) {
    return TiWiModel.breakOutDataArray(jsonString, new JsonToModel<TiWiSubscription>() {
      @Override
      public TiWiSubscription map(String jsonStr) {
        return new TiWiSubscription(jsonStr);
      }
    });
  }

  /**
   * The record under "data" is unwrapped and turned back into text before parsing. A missing data
   * key becomes JSON null and leaves attributes null.
   */
  public static TiWiSubscription subscriptionFromJson(String jsonString) {
    Map<String, Object> checkForData = Constants.gson.fromJson(jsonString, Map.class);
    return new TiWiSubscription(Constants.gson.toJson(checkForData.get("data")));
  }

  private TiWiSubscription(String jsonString) {
    super(jsonString);
  }

  /**
   * Sends a call to the TiWi api to asynchronously retrieve the subscriptions. The Response Object is suitable for this particular call.
   *
   * @param responseObject The Response Object defines the actions to take on completion of api call.
   * @param reload         Affects the subsequent call.  If "reload" is true then get data from api
   */
  public static void get(ResponseObject<List<TiWiSubscription>> responseObject, boolean reload) {
    TalmeDor.sharedInstance().getSubscriptions(responseObject, reload);
  }

  /**
   * Sends a call to the TiWi api to create a subscriptions. The Response Object is suitable for this call.
   *
   * @param subscriptionInfo the data required to create a subscription
   * @param callback         the actions to take upon completion of the call
   * @param reload           Affects the subsequent call.  If "reload" is true then get data from api
   */
  public static void create(TiWiSubscriptionBuilder subscriptionInfo, ResponseObject<TiWiSubscription> callback, boolean reload) {
    TalmeDor.sharedInstance().addSubscription(subscriptionInfo, callback, reload);
  }

  /**
   * Saves the subscription on the TiWi server.
   *
   * @param callback       actions taken on completion of the api call
   * @param reload         Affects the subsequent call.  If "reload" is true then get data from api
   */
  public void save(ResponseObject<TiWiSubscription> callback, boolean reload) {
    // Goes through addSubscription, the same call that create uses, with the full attributes map
    // as the body.
    TalmeDor.sharedInstance().addSubscription(super.attributes, callback, reload);
  }

  public String getTriggerId() {
    return (String) super.attributes.get("trigger_Id");
  }

  public String getSubscriberId() {
    return (String) super.attributes.get("subscriber_Id");
  }

  public List<TiWiTrigger.TriggerFlag> getFlags() {
    List<TiWiTrigger.TriggerFlag> triggerFlags = new ArrayList<>();
    // flags must be a list of strings. Each string is turned into a TriggerFlag by
    // TriggerFlag.flagFromAbbreviation, keeping the order of the list.
    for (String flag : (List<String>)super.attributes.get("flags")) {
      triggerFlags.add(TiWiTrigger.TriggerFlag.flagFromAbbreviation(flag));
    }
    return triggerFlags;
  }
}

/*
 * Wraps one message's JSON attributes, reading its name and condition fields through nested
 * lookups and parsing its timestamps. Queue, unqueue and delete pass this message's _id to the
 * TalmeDor shared instance together with the caller's callback. The day and time strings parse the
 * creation timestamp again and format it in the device's default time zone.
 */
package com.talmedor.models;

import android.util.Log;

import com.talmedor.Constants;
import com.talmedor.TalmeDor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class TiWiMessage extends TiWiModel implements Message {

  @Override
  public void unqueue(ResponseObject<String> callback, boolean reload) {
    TalmeDor.sharedInstance().unqueueMessage(getId(), callback, reload);
  }

  @Override
  public void queue(ResponseObject<String> callback, boolean reload) {
    TalmeDor.sharedInstance().queueMessage(getId(), callback, reload);
  }

  @Override
  public void delete(ResponseObject<String> callback, boolean reload) {
    TalmeDor.sharedInstance().deleteMessage(getId(), callback, reload);
  }

  /**
   * Expects a top-level JSON array, and each element becomes its own message built from that
   * element's string form. Text that is not an array is printed and yields an empty list.
   */
  public static List<TiWiMessage> messagesFromJson(String jsonString) {
    List<TiWiMessage> messages = new ArrayList<>();

    try {
      JSONArray jArr = new JSONArray(jsonString);
      for (int i = 0; i < jArr.length(); i++) {
        messages.add(new TiWiMessage(jArr.get(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return messages;
  }

  private TiWiMessage(String jsonString) {
    super(jsonString);
  }

  @Override
  public boolean getQueued() {
    // Requires "queued" to be present as a boolean, since the value is unboxed directly.
    return (Boolean) this.attributes.get("queued");
  }

  @Override
  public Date getTimestamp() {

    // The pattern matches a literal trailing Z and the zone is set to GMT, so the text is read as
    // UTC. Text in another format is logged in debug builds and returns null.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      Date date = formatter.parse((String) this.attributes.get("createdDate"));
      return date;
    } catch (ParseException e) {
      if (Constants.DEBUG) {
        Log.d("TiwiMessage", e.getLocalizedMessage());
      }
      return null;
    }
  }


  public String getDayString() {

    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
    formatter.setTimeZone(TimeZone.getDefault());
    // The timestamp is parsed once for this check and again for formatting. An unparsable
    // createdDate gives "".
    if (this.getTimestamp() == null) {
      return ("");
    }

    return formatter.format(this.getTimestamp());


  }

  public String getTimeString() {

    // Formats a 12-hour clock with an AM/PM marker in the default zone, and returns "" when the
    // timestamp cannot be parsed.
    SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
    formatter.setTimeZone(TimeZone.getDefault());
    if (this.getTimestamp() == null) {
      return ("");
    }

    return formatter.format(this.getTimestamp());


  }

  @Override
  public Date getExpires() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      Date date = formatter.parse((String) this.attributes.get("expires"));
      return date;
    } catch (ParseException e) {
      if (Constants.DEBUG) {
        Log.d("TiwiMessage-getExpires", e.getLocalizedMessage());
      }
      return null;
    }
  }

  @Override
  public String getDescriptions() {
    // Resolves to the static TiWiModel.digAttributes, which returns null when any key along the
    // path is missing.
    return (String) TiWiDevice.digAttributes(super.attributes, "userMessage", "description");
  }

  @Override
  public String getName() {
    return (String) TiWiDevice.digAttributes(super.attributes, "data", "name");
  }

  @Override
  public String targetVarName() {
    // A missing data.targetVarName becomes "" rather than null.
    String returnVal = (String) TiWiDevice.digAttributes(super.attributes, "data", "targetVarName");
    if (returnVal == null) {
      returnVal = "";
    }
    return returnVal;
  }

  @Override
  public String getProfile() {
    return (String) TiWiDevice.digAttributes(super.attributes, "condition", "profile");
  }

  @Override
  public String getAttribute() {
    return (String) TiWiDevice.digAttributes(super.attributes, "condition", "attribute");
  }

  @Override
  public Object getValue() {
    return TiWiDevice.digAttributes(super.attributes, "condition", "value");
  }

  @Override
  public Object getLastValue() {
    return TiWiDevice.digAttributes(super.attributes, "condition", "lastValue");
  }


  @Override
  public String messageDescription() {
    // String concatenation prints any missing part as "null".
    return getProfile() + " " + getAttribute() + " changed from " + getLastValue() + " to " + getValue();
  }
}

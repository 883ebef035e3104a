/*
 * Wraps one device's JSON attribute map and keeps a static, id-keyed cache of devices that the
 * fetch, save and delete calls fill and prune. Reads go straight to the parsed map, mostly under
 * "metaData" or the nested "deviceTypeMap". Network work goes to the TalmeDor shared instance with
 * callbacks, and the success callbacks write the cache before passing results on. getDetails and
 * refresh fetch through the cache-aware get(id), then replace this instance's attribute map with
 * the fetched one. update changes the local value first and then always posts the action.
 */
package com.talmedor.models;

import com.talmedor.TalmeDor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TiWiDevice extends TiWiModel implements Device {
	/**
	 * Shared by all instances and keyed by _id. The list fetch, the single fetch and save add
	 * entries, and delete removes them. get(id) answers from this map without a network call
	 * whenever the id is present.
	 */
	public static Map<String, TiWiDevice> devices = new HashMap<>();

	public static List<TiWiDevice> devicesFromJson(String jsonString) {
		return TiWiDevice.breakOutDataArray(jsonString, new JsonToModel<TiWiDevice>() {
			@Override
			public TiWiDevice map(String s) {
				return new TiWiDevice(s);
			}
		});

	}

	/**
	 * Returns the first model parsed from a JSON array, or null when the array is empty.
	 */
	public static TiWiDevice deviceFromJson(String jsonString) {
		List<TiWiDevice> devices = devicesFromJson(jsonString);
		if (devices == null || devices.size() < 1) {
			return null;
		} else {
			return devices.get(0);
		}
	}

	public TiWiDevice(String jsonString) {
		super(jsonString);
	}

	/**
	 * Equality and hash use only _id, so two instances for the same device are equal even when
	 * their other attributes differ. Both methods require _id to be present.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof TiWiDevice &&
				this.getId().equals(((TiWiDevice) obj).getId());
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}

	@Override
	public String getName() {
		return getMetaDataAttribute("name");
	}

	@Override
	public String getManufacturer() {
		return getMetaDataAttribute("manufacturer");
	}

	@Override
	public String getModel() {
		return getMetaDataAttribute("model");
	}

	@Override
	public String getId() {
		return (String) attributes.get("_id");
	}

	@Override
	public String getDeviceId() {
		// Returns the same metaData "name" value as getName.
		return getMetaDataAttribute("name");
	}

	/**
	 * Returns null when varName is absent, unlike the inherited version, which returns an empty
	 * string.
	 */
	public String getVarName() {
		return (String) attributes.get("varName");
	}

	@Override
	public String getImageUrl(String path) {
		return path + getMetaDataAttribute("icon");
	}

	/**
	 * Reads the constructor's JSON text rather than the attribute map, so it keeps the original
	 * value after updateDevice swaps the attributes. A parse failure, a missing key, an empty
	 * array or a non-string first element each yield "".
	 */
	public String getDeviceType() {
		try {
			JSONObject jobj = new JSONObject(mJsonString);
			JSONArray jarr = jobj.getJSONArray("deviceTypeIds");
			return (String) jarr.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public void getDetails(final ResponseObject<Map<String, Object>> responseObject, boolean reload) {
		// A device built from JSON without "deviceTypeMap" is fetched once. After that, the
		// callback gets the local map directly and reload is not used.
		if (!attributes.containsKey("deviceTypeMap")) {
			updateDevice(responseObject, reload);
		} else {
			responseObject.success(attributes);
		}
	}

	public void refresh(final ResponseObject<Map<String, Object>> callback, boolean reload) {
		updateDevice(callback, reload);
	}

	/**
	 * The "metaData" map must already exist. Putting it back stores the same map object again.
	 */
	public void setMetaDataAttribute(String key, Object value) {

		Map<String, Object> metaDataMap = (Map<String, Object>) attributes.get("metaData");

		metaDataMap.put(key, value);

		attributes.put("metaData", metaDataMap);

	}

	/**
	 * Goes through get(id), so when the id is already cached, the cached instance's attributes are
	 * adopted and no request is made, whatever the value of reload.
	 */
	private void updateDevice(final ResponseObject<Map<String, Object>> responseObject, boolean reload) {
		TiWiDevice.get(getId(), new ResponseObject<TiWiDevice>() {

			@Override
			public void success(TiWiDevice value) {
				// The fetched map replaces this instance's map outright, so edits held only in
				// this instance are dropped.
				TiWiDevice.this.attributes = value.attributes;
				if (responseObject != null) {
					responseObject.success(value.attributes);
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

	/**
	 * Each returned device is cached by _id before the callback runs. Devices missing from the
	 * response stay in the cache.
	 */
	public static void get(final ResponseObject<List<TiWiDevice>> response, boolean reload) {
		TalmeDor.sharedInstance().getDevices(new ResponseObject<List<TiWiDevice>>() {
			@Override
			public void success(List<TiWiDevice> value) {
				for (TiWiDevice tiWiDevice : value) {
					devices.put(tiWiDevice.getId(), tiWiDevice);
				}
				response.success(value);
			}

			@Override
			public void failed(String message) {
				response.failed(message);
			}
		}, reload);
	}

	public static void get(String id, final ResponseObject<TiWiDevice> response, boolean reload) {
		if (devices.containsKey(id)) {
			response.success(devices.get(id));
		} else {
			TalmeDor.sharedInstance().getDevice(id, new ResponseObject<TiWiDevice>() {
				@Override
				public void success(TiWiDevice value) {
					devices.put(value.getId(), value);
					response.success(value);
				}

				@Override
				public void failed(String message) {
					response.failed(message);
				}
			}, reload);
		}
	}

	public static void create(String modelName, String name, ResponseObject<String> callback, boolean reload) {
		TalmeDor.sharedInstance().addDevice(modelName, name, callback, reload);
	}

	/**
	 * Sends the whole attribute map wrapped as {"data": attributes}. On success the cache entry
	 * points to the instance returned by the server, not to this one.
	 */
	public void save(final ResponseObject<TiWiDevice> response, boolean reload) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("data", attributes);
		TalmeDor.sharedInstance().updateDevice(getId(), body, new ResponseObject<TiWiDevice>() {
			@Override
			public void success(TiWiDevice value) {
				devices.put(value.getId(), value);
				if (response != null) {
					response.success(value);
				}
			}

			@Override
			public void failed(String message) {
				if (response != null) {
					response.failed(message);
				}
			}
		}, reload);
	}

	@Override
	public void delete(final ResponseObject<String> response, boolean reload) {
		// The server call is keyed by varName, while the cache entry is removed by _id.
		TalmeDor.sharedInstance().removeDevice(getVarName(), new ResponseObject<String>() {
			@Override
			public void success(String value) {
				devices.remove(getId());
				response.success(value);
			}

			@Override
			public void failed(String message) {
				response.failed(message);
			}
		}, reload);
	}

	/**
	 * Example: attribute "/switch.setOn" gives methodOrAttribute "switch.setOn" and firstDot 6.
	 * nestedKey goes from "setOn" to "On" to "on", so the value is written at
	 * deviceTypeMap.switch.at.on.value. replace drops every "set" in the key, not just a leading
	 * one.
	 */
	public void update(String attribute, String method, Object value, final ResponseObject<String> responseObject) {
		try {
			// Updates the local instance of the attribute value BEFORE sending the update to the server

			String methodOrAttribute = attribute.substring(1); // removes the forward slash from the beginning of the string
			int firstDot = methodOrAttribute.indexOf('.');

			String nestedKey = methodOrAttribute.substring(firstDot+1);
			nestedKey = nestedKey.replace("set", "");
			char nestedKeyCh[] = nestedKey.toCharArray();
			nestedKeyCh[0] = Character.toLowerCase(nestedKeyCh[0]);
			nestedKey = new String(nestedKeyCh);

			String tsString[] = new String[4];
			tsString[0] = "deviceTypeMap";
			tsString[1] = methodOrAttribute.substring(0,firstDot);
			tsString[2] = "at";
			tsString[3] = nestedKey;

			// If any level along this path is missing, a NullPointerException is thrown, caught
			// and printed, and local state stays unchanged.
			Map<String, Object> attributeHolder = (Map<String, Object>) attributes.get(tsString[0]);
			attributeHolder = (Map<String, Object>) attributeHolder.get(tsString[1]);
			attributeHolder = (Map<String, Object>) attributeHolder.get(tsString[2]);
			attributeHolder = (Map<String, Object>) attributeHolder.get(tsString[3]); //Gets final attribute Map{value : .... }

			// A map argument that carries a "value" key is unwrapped, so the local entry holds
			// only its inner value while the full argument is still posted.
			if (value instanceof Map && ((Map<String, Object>) value).containsKey("value")) {
				attributeHolder.put("value", ((Map<String, Object>) value).get("value"));
			} else {
				attributeHolder.put("value", value);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {

			// Runs in finally, so the action is posted even when the local update threw, and
			// reload is always true. The route is the device id with the attribute string
			// appended.
			TalmeDor.sharedInstance().postAction(actionRoute(attribute), method, value, responseObject, true);

		}
	}

	public String actionRoute(String attribute) {
		String route = getId() + attribute;
		return route;
	}

	/**
	 * Only keys already present along deviceTypeMap, profile, "at" and attribute are overwritten.
	 * A null socket value or last value leaves the stored one in place, and a response for another
	 * varName changes nothing. The map is edited in place and the same instance is returned.
	 */
	@Override
	public Map<String, Object> updateAttributesWithSocketResponse(TiWiSocketResponse socketResponse) {
		Map<String, Object> attributes = this.attributes;

		if (socketResponse.getVarname().equals(attributes.get("varName"))) {
			// varName is the same, so we can update
			if (attributes.containsKey("deviceTypeMap")) {
				Map<String, Object> deviceTypeMap = (Map<String, Object>) attributes.get("deviceTypeMap");
				if (deviceTypeMap.containsKey(socketResponse.getProfile())) {
					Map<String, Object> profileMap = (Map<String, Object>) deviceTypeMap.get(socketResponse.getProfile());
					if (profileMap.containsKey("at")) {
						Map<String, Object> atMap = (Map<String, Object>) profileMap.get("at");
						if (atMap.containsKey(socketResponse.getAttribute())) {
							Map<String, Object> attributeMap = (Map<String, Object>) atMap.get(socketResponse.getAttribute());
							if (attributeMap.containsKey("value")) {
								if(socketResponse.getValue() != null){
									attributeMap.put("value", socketResponse.getValue());
								}
							}
							if (attributeMap.containsKey("lastValue")) {
								if(socketResponse.getLastValue() != null){
									attributeMap.put("lastValue", socketResponse.getLastValue());
								}
							}
						}
					}
				}
			}
		}

		return this.attributes;
	}

	/**
	 * Returns "" when metaData or its group entry is missing.
	 */
	public String getGroup() {
		if(digAttributes("metaData","group") != null) {
			return (String) digAttributes("metaData","group");
		}
		else {
			return "";
		}
	}


	public Object digAttributes(String...args){
		return TiWiModel.digAttributes(this.attributes, args);
	}
}

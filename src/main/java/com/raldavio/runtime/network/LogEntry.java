/*
 * Holds one event together with its device, session, app and build context, and turns it into a
 * JSONObject with toJsonObject. Fields that are null are left out through putOpt. Long timestamps
 * are written as decimal strings. The exception and the UI scene are embedded as JSON strings
 * rather than nested objects. EventData supplies the parameters, flags, revenue and crash details.
 */
package com.raldavio.runtime.network;

import android.util.Pair;

import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.eventdata.UIScene;
import com.raldavio.runtime.eventdata.UISceneWidget;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry { 

	public String eventId;
	public String eventName;
	public EventData params;
	public long timestampMicros;
	public long probesBuildTime;
	public String variantName;
	public int appVersionCode;
	public String applicationId;
	public String deviceId;
	public String sessionId;
	public String processName;

	/** Audience property history tracking **/
	public String propertyEventId;
	/**
	 * A negative value means there is no property event, and the JSON key is left out.
	 */
	public long propertyEventTime;
	/**
	 * A negative value leaves recordingStartTimestamp out of the JSON.
	 */
	public long recordingStartTime;

	public LogEntry() { }

	public LogEntry(EventData params) {
		this.params = params;
	}

	/**
	 * applicationId and variantName must be non-null because toString is called on them here.
	 */
	public LogEntry(String eventId, String eventName, EventData params,
			long timestampMicros, long probesBuildTime, CharSequence variantName,
            int appVersionCode, CharSequence applicationId, String deviceId,
			String sessionId, String processName, String propertyEventId, long propertyEventTime,
			long recordingStartTime) {
		this.params = params;
		this.timestampMicros = timestampMicros;
		this.probesBuildTime = probesBuildTime;
        this.applicationId = applicationId.toString();
		this.appVersionCode = appVersionCode;
        this.variantName = variantName.toString();
		this.deviceId = deviceId;
		this.sessionId = sessionId;
		this.processName = processName;
		this.eventName = eventName;
		this.eventId = eventId;
		this.propertyEventId = propertyEventId;
		this.propertyEventTime = propertyEventTime;
		this.recordingStartTime = recordingStartTime;
	}

	private JSONObject toJsonObject(StackTraceElement el) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("className", el.getClassName());
		result.put("methodName", el.getMethodName());
		result.put("fileName", el.getFileName());
		result.put("line", el.getLineNumber());
		return result;
	}
	
	/**
	 * Follows the cause chain recursively, nesting each cause under "cause", with its stack frames
	 * in order.
	 */
	private JSONObject toJsonObject(Throwable t) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("exceptionClassName", t.getClass().getName());
		result.put("message", t.getMessage());
		JSONArray stackTrace = new JSONArray();
		if (t.getStackTrace() != null) {
			for (StackTraceElement e : t.getStackTrace()) {
				stackTrace.put(toJsonObject(e));
			}
		}
		result.put("stackTrace", stackTrace);
		if (t.getCause() != null) {
			result.put("cause", toJsonObject(t.getCause()));
		}
		return result;
	}
	
	/**
	 * A null scene returns null, so putOpt leaves "uiScene" out. Null widgets are kept as JSON
	 * null so that array positions still match the scene's widget list.
	 */
	private String toJsonString(UIScene scene) throws JSONException {
		if (scene == null) return null;
		JSONObject res = new JSONObject();
		res.put("deviceWidth", scene.deviceWidth);
		res.put("deviceHeight", scene.deviceHeight);
		res.put("imeHeight", scene.imeHeight);
		res.put("isWatch", scene.isWatch);
		res.put("pressedBackKey", scene.pressedBackKey);
		res.put("pressedKey", scene.pressedKey);
		res.put("touchX", scene.touchX);
		res.put("touchY", scene.touchY);
		res.put("touchX2", scene.touchX2);
		res.put("touchY2", scene.touchY2);
		JSONArray widgets = new JSONArray();
		for (UISceneWidget widget : scene.widgets) {
			if (widget != null) {
				JSONObject widgetJSON = new JSONObject();
				widgetJSON.put("x", widget.x);
				widgetJSON.put("y", widget.y);
				widgetJSON.put("width", widget.width);
				widgetJSON.put("height", widget.height);
				widgetJSON.put("fill", widget.fill);
				widgetJSON.put("text", widget.text);
				widgetJSON.put("textAlignTop", widget.textAlignTop);
				widgets.put(widgetJSON);
			} else {
				widgets.put((Object)null);
			}
		}
		res.put("widgets", widgets);
		return res.toString();
	}
	
	/**
	 * rootLocation.second is the frame reported as the root location, and rootLocation.first
	 * supplies the class name of the throwable it came from.
	 */
	private String toJsonString(Throwable e, Pair<Throwable,StackTraceElement> rootLocation) throws JSONException {
		if (e == null) return null;
		JSONObject res = toJsonObject(e);
		if (rootLocation != null) {
			res.putOpt("exceptionRootLocation", toJsonObject(rootLocation.second));
			res.putOpt("exceptionRootClassName", rootLocation.first.getClass().getName());
		}
		return res.toString();
	}
	
	/**
	 * A timestampMicros of 0 is treated as unset and omitted, while probesTimestamp and
	 * appVersionCode are always written. params must be non-null.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject res = new JSONObject();
		res.putOpt("timestampMicros",
				timestampMicros == 0 ? null : Long.toString(timestampMicros));
		res.putOpt("variantName", variantName);
		res.putOpt("appVersionCode", appVersionCode);
		res.putOpt("applicationId", applicationId);
		res.putOpt("deviceId", deviceId);
		res.putOpt("sessionId", sessionId);
		res.putOpt("eventId", eventId);
		res.putOpt("processName", processName);
		res.putOpt("eventName", eventName);
		res.putOpt("propertyEventId", propertyEventId);
		res.putOpt("propertyEventTimestamp", propertyEventTime < 0 ? null : Long.toString(propertyEventTime));
		res.putOpt("recordingStartTimestamp", recordingStartTime < 0 ? null : Long.toString(recordingStartTime));
		res.putOpt("probesTimestamp", Long.toString(probesBuildTime));
		// The "params" key is omitted for an empty map, but it is present as an empty array when
		// every value in the map is empty.
		if (!this.params.paramsMap.isEmpty()) {
			JSONArray paramsArray = new JSONArray();
			res.put("params", paramsArray);
			for (Map.Entry<String, ParamValue> param : this.params.paramsMap.entrySet()) {
				JSONObject paramJSON = new JSONObject();
				ParamValue value = param.getValue();
				JSONObject valueJSON = new JSONObject();
				// The first non-null field wins, in the order string, long, double, boolean. For
				// example, a ParamValue holding only longValue 5 becomes {"key": k, "value":
				// {"longValue": 5}}. A value with every field null is skipped.
				if (value.stringValue != null) {
					valueJSON.put("stringValue", value.stringValue);
				} else if (value.longValue != null) {
					valueJSON.put("longValue", value.longValue);
				} else if (value.doubleValue != null) {
					valueJSON.put("doubleValue", value.doubleValue);
				} else if (value.booleanValue != null) {
					valueJSON.put("booleanValue", value.booleanValue);
				} else {
					continue;
				}
				paramJSON.put("key", param.getKey());
				paramJSON.put("value", valueJSON);
				paramsArray.put(paramJSON);
			}
		}
		res.putOpt("summary", this.params.summary);
		res.putOpt("isAudienceProperty", this.params.isProperty);
		res.putOpt("isUserAction", this.params.isUserActive);
		res.putOpt("isScreenView", this.params.isScreenView);
		res.putOpt("isInstall", this.params.isInstall);
		res.putOpt("isOutcome", this.params.isOutcome);
		// revenueMicros is sent only when a currency is set, so an amount never appears without
		// its currency.
		res.putOpt("revenueMicros", this.params.revenueCurrency == null ? null : this.params.revenueMicros);
		res.putOpt("revenueCurrency", this.params.revenueCurrency);
		res.putOpt("isCrash", this.params.isCrash);
		res.putOpt("isFatalCrash", this.params.isFatalCrash);
		res.putOpt("exception", toJsonString(this.params.exception, this.params.exceptionRootLocation));
		res.putOpt("uiScene", toJsonString(this.params.uiScene));
		return res;
	}

}

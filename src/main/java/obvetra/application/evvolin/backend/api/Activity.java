/*
 * Wraps the activity-record web endpoints as synchronous static calls, each returning a
 * BackendResult that holds either a parsed model or a BackendError. Requests go through
 * BackendApi.httpRequest with a JSON body built by Gson or by hand, a query string, or no body,
 * and every reply is read as an envelope whose "result" field picks between reading the payload
 * and copying "error" into the result. Two sync timestamps are kept both in static fields and in
 * BackendApi's SharedPreferences. Write calls overwrite both with the server's "timestamp". Two
 * list reads may raise the server one, or reset it to 0 when no timestamp comes back. The getters
 * load lazily from preferences, and clearTimeStamps resets both.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;

/**
 * Provide API to read and write the baby's activity records.
 */
public class Activity {
	private static final String TAG = "Activity";

	/**
	 * Each URL is passed through BackendApi.host before use; the list, simple_list, recent,
	 * recent_status and list/daily endpoints are all called with POST and a JSON body.
	 */
	static final String GET_ACTIVITY_LIST_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/list");
	/**
	 * Create, update and delete share one URL and differ only in HTTP method: POST, PUT and DELETE
	 * respectively, with delete adding a query string.
	 */
	static final String CREATE_ACTIVITY_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity");
	static final String UPDATE_ACTIVITY_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity");
	static final String DELETE_ACTIVITY_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity");
	/**
	 * Called with GET and no body by getActivityCount; its response carries a top-level "count"
	 * instead of "data".
	 */
	static final String GET_COUNT_ACTIVITIES_ENDPOINT = BackendApi.host("https://api.backend.example/ext/count/activity");
	/**
	 * Bulk writes go here; a successful reply sets both sync timestamps just as a single write
	 * does.
	 */
	static final String BULK_ACTIVITIES_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/bulk");
	static final String GET_SIMPLE_ACTIVITY_LIST_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/simple_list");
	static final String GET_RECENT_ACTIVITY_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/recent");
	static final String GET_DAILY_ACTIVITY_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/list/daily");
	static final String GET_RECENT_ACTIVITY_STATUS_ENDPOINT = BackendApi.host("https://api.backend.example/v1/activity/recent_status");

	/**
	 * Both timestamps are stored as the raw long bits of a double, since SharedPreferences has no
	 * double setter; readers must decode with Double.longBitsToDouble or they get a meaningless
	 * long.
	 */
	private static final String PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER = "pref_key_local_activity_timestamp_by_server";
	/**
	 * Holds the server-side timestamp, which list reads may advance on their own while writes set
	 * it equal to the local one.
	 */
	private static final String PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_activity_timestamp_updated_in_server";

	/**
	 * In-memory copy of the local timestamp; 0 means not loaded yet, so getTimestampFromStore
	 * falls back to preferences whenever it is 0 or negative.
	 */
	private static double sLocalTimestampByServer = 0L;
	/**
	 * In-memory copy of the server timestamp with the same 0-means-unloaded rule, read by the list
	 * calls to decide whether a newer value arrived.
	 */
	private static double sTimestampUpdatedInServer = 0L;

	/**
	 * Posts the simple-list parameters and, when the envelope reports success, deserializes "data"
	 * into an ActivityRecordListResult; it does not touch the stored timestamps.
	 */
	public static BackendResult<ActivityRecordListResult> getActivitySimpleList(
		SimpleActivityRecordListParams params) {
		BackendResult<ActivityRecordListResult> backendResult = new BackendResult<>();
		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			// Gson turns the params into a JSON string that is reparsed into a JSONObject; a
			// JSONException here returns early with JSON_CONVERT_ERROR and no request is sent.
			jsonParam = new JSONObject(gson.toJson(params));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters " +
					" to json"));
			return backendResult;
		}
		String msg = "getSimpleActivityList(): " + jsonParam.toString();
		// httpRequest hands back its HttpResult directly, so this call waits on the calling thread
		// until the server answers or the request fails.
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_SIMPLE_ACTIVITY_LIST_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				// With Android's org.json, getString also converts a boolean true to "true", so
				// both a string and a boolean result match below; a missing key throws and lands
				// in the catch.
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {
					JSONObject jsonData = jsonResult.getJSONObject("data");
					Gson gson = new Gson();
					ActivityRecordListResult activityRecordListResult = gson.fromJson(jsonData.toString(),
						ActivityRecordListResult.class);
					msg = "OK: " + activityRecordListResult.toString();
					backendResult.setOk(activityRecordListResult);
				} else {
					// Any result other than "true" is treated as a server error, and the "error"
					// object is handed to BackendResult as a JSON string.
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				// Parsing failures are only logged: neither setOk nor a backend error is applied
				// on this path, so callers get the result in whatever state a new BackendResult
				// starts in.
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			// A failed transport maps to the fixed code ERROR_CODE_CLIENT_NETWORK_ERROR with the
			// HTTP layer's message; the numeric errorCode appears only in the log.
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Fetches recent records and, when updateTimestampVal is set and the request is not
	 * status-only, raises the stored server timestamp to the response's "timestamp" if that value
	 * is larger.
	 */
	public static BackendResult<RecentActivityRecordResult> getRecentActivityRecord(
		RecentActivityRecordParams params, boolean updateTimestampVal) {
		BackendResult<RecentActivityRecordResult> backendResult = new BackendResult<>();
		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(params));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters " +
					" to json"));
			return backendResult;
		}
		String msg = "getRecentActivityRecord(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_RECENT_ACTIVITY_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {

					try {
						// Example: with 100.0 stored, a response of 120.0 stores 120.0, while a
						// response of 90.0 leaves 100.0, so this check never moves the server
						// timestamp backwards.
						if (updateTimestampVal && !params.getStatus_only()) {
							double timestamp = getServerTimestampFromStore();
							double newTimestamp = jsonResult.getDouble("timestamp");
							if (newTimestamp > timestamp) {
								putServerTimestampToStore(newTimestamp);
							}
						}
					} catch (JSONException e) {
						// Reachable only when the condition above held, because getDouble is
						// skipped otherwise; a missing or non-numeric "timestamp" then resets the
						// server timestamp to 0, so the next comparison accepts any positive
						// value.
						if (!params.getStatus_only()) {
							putServerTimestampToStore(0L);
						}
					}

					// Timestamp handling runs first, so it takes effect even if "data" is missing
					// and the call then ends in the logged catch without setOk.
					JSONObject jsonData = jsonResult.getJSONObject("data");

					Gson gson = new Gson();
					RecentActivityRecordResult recentActivityRecordResult = gson.fromJson(jsonData.toString(),
						RecentActivityRecordResult.class);
					msg = "OK: " + recentActivityRecordResult.toString();
					backendResult.setOk(recentActivityRecordResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Posts status parameters to the recent_status endpoint and returns the parsed
	 * RecentActivityStatusResult; unlike getRecentActivityRecord it leaves the timestamps alone.
	 */
	public static BackendResult<RecentActivityStatusResult> getRecentStatus(
		RecentActivityStatusParams params) {
		BackendResult<RecentActivityStatusResult> backendResult = new BackendResult<>();
		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(params));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters " +
					" to json"));
			return backendResult;
		}
		String msg = "recent Status(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_RECENT_ACTIVITY_STATUS_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "recent Status httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {
					JSONObject jsonData = jsonResult.getJSONObject("data");
					Gson gson = new Gson();
					RecentActivityStatusResult recentActivityStatusResult = gson.fromJson(jsonData.toString(),
						RecentActivityStatusResult.class);
					msg = "OK: " + recentActivityStatusResult.toString();
					backendResult.setOk(recentActivityStatusResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "recent Status httpRequest Failed! errorCode = " + httpResult.errorCode + ": "
				+ httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Sends a BulkActivityRecords batch in one POST; on success the response timestamp overwrites
	 * both stored timestamps through putTimestampToStore.
	 */
	public static BackendResult<BulkActivityRecordsResult> bulkActivityRecords(BulkActivityRecords bulkRequest) {
		BackendResult<BulkActivityRecordsResult> backendResult = new BackendResult<>();
		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(bulkRequest));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert BulkActivityRecords " +
					"to json"));
			return backendResult;
		}
		String msg = "bulkActivityRecords(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			BULK_ACTIVITIES_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {

					// A missing "timestamp" stores 0 instead, which makes both getters return 0
					// until a later write stores a positive value.
					try {
						double timestamp = jsonResult.getDouble("timestamp");
						putTimestampToStore(timestamp);
					} catch (JSONException e) {
						putTimestampToStore(0L);
					}

					JSONObject jsonData = jsonResult.getJSONObject("data");

					Gson gson = new Gson();
					BulkActivityRecordsResult bulkActivityRecordsResult = gson.fromJson(jsonData.toString(),
						BulkActivityRecordsResult.class);
					backendResult.setOk(bulkActivityRecordsResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Builds the daily-list request by hand rather than with Gson: baby_oid, filters and tz are
	 * always put, while date and direction go in only when date is non-zero.
	 */
	public static BackendResult<DailyActivityRecordListResult> getDailyActivityRecords(
		String baby_oid,
		double date,
		String direction,
		String[] filters,
		String tz) {
		BackendResult<DailyActivityRecordListResult> backendResult = new BackendResult<>();
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("baby_oid", baby_oid);
			// A date of 0 means no anchor date, so direction is dropped along with it; any other
			// value, negative included, is sent together with direction.
			if (date != 0L) {
				jsonParam.put("date", date);
				jsonParam.put("direction", direction);
			}
			// JSONObject.wrap turns the String array into a JSONArray so it serializes as a JSON
			// list.
			jsonParam.put("filters", JSONObject.wrap(filters));
			jsonParam.put("tz", tz);
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters " +
					" to json"));
			return backendResult;
		}
		String msg = "getDailyActivityRecords(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_DAILY_ACTIVITY_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {
					JSONObject jsonData = jsonResult.getJSONObject("data");
					// getJSONArray throws when "list" is absent, which skips both branches below
					// and leaves the result unset after logging.
					JSONArray jsonList = jsonData.getJSONArray("list");

					// An empty list skips Gson and returns a newly constructed
					// DailyActivityRecordListResult, so no other field of "data" is read in that
					// case.
					if (jsonList != null && jsonList.length() > 0) {
						Gson gson = new Gson();
						DailyActivityRecordListResult activityRecordListResult = gson.fromJson(
							jsonData.toString(),
							DailyActivityRecordListResult.class);
						msg = "OK: " + activityRecordListResult.toString();
						backendResult.setOk(activityRecordListResult);
					} else {
						DailyActivityRecordListResult activityRecordListResult = new DailyActivityRecordListResult();
						backendResult.setOk(activityRecordListResult);
					}
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Posts full list parameters; with updateTimestampVal set it raises the server timestamp as
	 * getRecentActivityRecord does, but with no status-only check.
	 */
	public static BackendResult<ActivityRecordListResult> getActivityRecord(
		ActivityRecordListParams params, boolean updateTimestampVal) {
		BackendResult<ActivityRecordListResult> backendResult = new BackendResult<>();
		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(params));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters " +
					" to json"));
			return backendResult;
		}
		String msg = "getActivityRecord(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_ACTIVITY_LIST_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {

					// Example: with 0.0 stored, a response of 55.5 stores 55.5, and a later
					// response of 50.0 is ignored; passing false skips timestamp handling
					// entirely.
					if (updateTimestampVal) {
						try {
							double timestamp = getServerTimestampFromStore();
							double newTimestamp = jsonResult.getDouble("timestamp");
							if (newTimestamp > timestamp) {
								putServerTimestampToStore(newTimestamp);
							}
						} catch (JSONException e) {
							// A missing "timestamp" resets only the server timestamp to 0 and
							// leaves the local timestamp as it was.
							putServerTimestampToStore(0L);
						}
					}

					JSONObject jsonData = jsonResult.getJSONObject("data");

					Gson gson = new Gson();
					ActivityRecordListResult activityRecordListResult = gson.fromJson(jsonData.toString(),
						ActivityRecordListResult.class);
					msg = "OK: " + activityRecordListResult.toString();
					backendResult.setOk(activityRecordListResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Creates a record from the serialized ActivityRecord and, on success, sets both stored
	 * timestamps to the response's "timestamp" before parsing "data" into an ActivityRecordResult.
	 */
	public static BackendResult<ActivityRecordResult> createActivityRecord(
		ActivityRecord activity) {
		BackendResult backendResult = new BackendResult<>();

		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(activity));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile " +
					"to json"));
			return backendResult;
		}
		String msg = "createActivityRecord(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			CREATE_ACTIVITY_ENDPOINT,
			jsonParam.toString(), "POST");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {

					// Timestamps are written before "data" is parsed, so a reply with a timestamp
					// but unusable data still updates them even though the call ends without
					// setOk.
					try {
						double timestamp = jsonResult.getDouble("timestamp");
						putTimestampToStore(timestamp);
					} catch (JSONException e) {
						putTimestampToStore(0L);
					}

					JSONObject jsonData = jsonResult.getJSONObject("data");

					Gson gson = new Gson();
					ActivityRecordResult activityRecordResult = gson.fromJson(jsonData.toString(),
						ActivityRecordResult.class);
					backendResult.setOk(activityRecordResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Same flow as createActivityRecord, but sent with PUT to the shared URL, with the whole
	 * serialized record as the body.
	 */
	public static BackendResult<ActivityRecordResult> updateActivityRecord(
		ActivityRecord activity) {
		BackendResult backendResult = new BackendResult<>();

		JSONObject jsonParam;
		try {
			Gson gson = new Gson();
			jsonParam = new JSONObject(gson.toJson(activity));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			backendResult.setBackendError(
				new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity record " +
					"to json"));
			return backendResult;
		}
		String msg = "updateActivityRecord(): " + jsonParam.toString();
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			UPDATE_ACTIVITY_ENDPOINT,
			jsonParam.toString(), "PUT");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {

					try {
						double timestamp = jsonResult.getDouble("timestamp");
						putTimestampToStore(timestamp);
					} catch (JSONException e) {
						putTimestampToStore(0L);
					}

					JSONObject jsonData = jsonResult.getJSONObject("data");

					Gson gson = new Gson();
					ActivityRecordResult activityRecordResult = gson.fromJson(jsonData.toString(),
						ActivityRecordResult.class);
					msg = "OK: " + activityRecordResult.toString();
					backendResult.setOk(activityRecordResult);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Passing -1 as updated_at keeps that parameter out of the query string, because only positive
	 * values are appended.
	 */
	public static BackendResult<Void> deleteActivityRecord(
		String _id, String baby_oid) {
		return deleteActivityRecord(_id, baby_oid, -1L);
	}

	/**
	 * Deletes through a query string with no body; after a successful reply both timestamps follow
	 * the response, as for the other writes.
	 */
	public static BackendResult<Void> deleteActivityRecord(
		String _id, String baby_oid, double updated_at) {
		BackendResult<Void> backendResult = new BackendResult<>();

		// _id always comes first, so any later parameter starts with "&"; baby_oid is added only
		// when non-empty.
		String qs = "?_id=" + _id;
		if (!TextUtils.isEmpty(baby_oid)) {
			qs += "&baby_oid=" + baby_oid;
		}
		// Values are joined by plain string concatenation, and a double of ten million or more
		// prints in exponent form, e.g. 1700000000.5 becomes "&updated_at=1.7000000005E9".
		if (updated_at > 0) {
			qs += "&updated_at=" + updated_at;
		}

		String msg = "deleteActivityRecord(): " + qs;
		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			DELETE_ACTIVITY_ENDPOINT + qs,
			null, "DELETE");

		if (httpResult.isOK) {
			String response = httpResult.body;
			msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {
					try {
						double timestamp = jsonResult.getDouble("timestamp");
						putTimestampToStore(timestamp);
					} catch (JSONException e) {
						putTimestampToStore(0L);
					}

					// Success carries no payload; setOk(null) marks the Void result as succeeded.
					backendResult.setOk(null);
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Fetches the total activity count with a bare GET and reads the number from the top-level
	 * "count" field rather than from "data".
	 */
	public static BackendResult<Long> getActivityCount() {
		BackendResult<Long> backendResult = new BackendResult<>();

		BackendApi.HttpResult httpResult = BackendApi.httpRequest(
			GET_COUNT_ACTIVITIES_ENDPOINT,
			null, "GET");

		if (httpResult.isOK) {
			String response = httpResult.body;
			String msg = "BackendApi.httpRequest response = " + response;
			try {
				JSONObject jsonResult = new JSONObject(response);
				String result = jsonResult.getString("result");
				if (result == null) {
					Log.e(TAG, "result is null");
				} else if ("true".equals(result)) {
					try {
						// If "count" is missing or not a number, the exception below is swallowed
						// without logging, so this method sets neither ok nor an error.
						long count = jsonResult.getLong("count");
						backendResult.setOk(count);
					} catch (JSONException e) {
					}
				} else {
					JSONObject jsonError = jsonResult.getJSONObject("error");
					backendResult.setBackendErrorWithJsonString(jsonError.toString());
				}
			} catch (Exception exc) {
				Log.e(TAG, Log.getStackTraceString(exc));
			}

		} else {
			Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
			backendResult.setBackendError(
				new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
		}

		return backendResult;
	}

	/**
	 * Zeroes both caches and removes both preference keys, so the getters find no key and return 0
	 * until a new timestamp is stored.
	 */
	static public void clearTimeStamps() {
		sLocalTimestampByServer = sTimestampUpdatedInServer = 0L;
		SharedPreferences sharedPref = BackendApi.getSharedPreferences();
		// Both keys must be removed; if one survived, its getter would reload the old value from
		// preferences on the next call.
		sharedPref.edit().remove(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER).apply();
		sharedPref.edit().remove(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER).apply();
	}

	/**
	 * Records a write response's timestamp as the local one, then copies it into the server one,
	 * so after any write the two are equal.
	 */
	private static void putTimestampToStore(double timestamp) {
		String msg = "putTimestampToStore() : " + timestamp;
		sLocalTimestampByServer = timestamp;
		SharedPreferences sharedPref = BackendApi.getSharedPreferences();
		// apply() persists in the background while the static cache already holds the new value,
		// so readers in this process see it at once.
		sharedPref.edit().putLong(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER,
			Double.doubleToRawLongBits(sLocalTimestampByServer)).apply();

		// Keep the server timestamp in step with the local one.
		putServerTimestampToStore(sLocalTimestampByServer);
	}

	/**
	 * Public so callers can set the server timestamp directly; it leaves the local one untouched
	 * and accepts 0 or negatives, which the getter then treats as unloaded.
	 */
	public static void putServerTimestampToStore(double timestamp) {
		String msg = "putServerTimestampToStore() : " + timestamp;
		sTimestampUpdatedInServer = timestamp;
		SharedPreferences sharedPref = BackendApi.getSharedPreferences();
		sharedPref.edit().putLong(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER,
			Double.doubleToRawLongBits(sTimestampUpdatedInServer)).apply();
	}

	/**
	 * Returns the cached local timestamp when it is positive, otherwise loads it from preferences;
	 * an absent key yields 0 and nothing is cached.
	 */
	public static double getTimestampFromStore() {
		if (sLocalTimestampByServer > 0L) {
			return sLocalTimestampByServer;
		}

		SharedPreferences sharedPref = BackendApi.getSharedPreferences();
		if (!sharedPref.contains(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER)) {
			return 0L;
		}
		// Decodes the raw long bits written by putTimestampToStore; a stored 0.0 decodes to 0 and
		// stays unloaded, so each later call reads preferences again.
		sLocalTimestampByServer = Double.longBitsToDouble(sharedPref.getLong(
			PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER, 0L));

		return sLocalTimestampByServer;
	}

	/**
	 * Mirror of getTimestampFromStore for the server timestamp; the list calls compare incoming
	 * values against what this returns.
	 */
	public static double getServerTimestampFromStore() {
		if (sTimestampUpdatedInServer > 0L) {
			return sTimestampUpdatedInServer;
		}

		SharedPreferences sharedPref = BackendApi.getSharedPreferences();
		if (!sharedPref.contains(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER)) {
			return 0L;
		}
		sTimestampUpdatedInServer = Double.longBitsToDouble(sharedPref.getLong(
			PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER, 0L));

		return sTimestampUpdatedInServer;
	}
}

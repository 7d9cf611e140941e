/*
 * Wraps the backend's thread and comment endpoints in blocking static calls that each return a
 * BackendResult. Every network method follows one path: build a JSON body (or send none), pass it
 * to BackendApi.httpRequest, and read the response's "result" field. On "true" the result is
 * marked OK with any decoded "data". Otherwise the response's "error" object is copied in, and a
 * failed request becomes a client network error. List calls wrap the returned page with the offset
 * where the next page starts. A flag for a closed information notice is kept both in a static
 * field and in the backend's shared preferences.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.CommentReply;
import obvetra.application.evvolin.backend.model.Thread.CommentReplyListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;

public class Board {
    private static final String TAG = "Board";
    /**
     * Key whose presence in shared preferences marks the information notice as closed;
     * isCloseInformation checks only that the key exists, not its value.
     */
    private static final String PREF_KEY_THREAD_INFORMATION_CLOSE = "pref_key_thread_information_close";

    /**
     * Base for thread calls, routed through BackendApi.host, so the final address depends on that
     * method; detail and delete append "/<oid>", while create and update post to the base itself.
     */
    static final String API_THREAD_BASE_URL = BackendApi.host("https://backend.example/v1/thread");
    static final String GET_THREAD_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL + "/tag/list";
    static final String GET_THREAD_LIST_ENDPOINT = API_THREAD_BASE_URL + "/list";
    static final String GET_THREAD_MINE_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL + "/mine/tag";
    static final String GET_THREAD_MINE_LIST_ENDPOINT = API_THREAD_BASE_URL + "/mine";
    static final String GET_THREAD_LIKE_ENDPOINT = API_THREAD_BASE_URL + "/like";

    /**
     * Base for comment calls: POST here creates a comment or reply, PUT edits one, and DELETE on
     * "/<oid>" removes one.
     */
    static final String API_COMMENT_BASE_URL = BackendApi.host("https://backend.example/v1/comment");
    static final String GET_COMMENT_LIST_ENDPOINT = API_COMMENT_BASE_URL + "/list";
    static final String GET_COMMENT_REPLY_LIST_ENDPOINT = API_COMMENT_BASE_URL + "/replay/list";

    /**
     * Page size for comment and reply lists; the shorter getCommentList overloads and every
     * getCommentReplyList request send this value.
     */
    public static final int COMMENT_LIST_SIZE = 500;
    /**
     * Page size sent by both thread list calls, getThreadList and getMyThreadList.
     */
    public static final int THREAD_LIST_SIZE = 20;
    public static final int DETAIL_VIEW_COMMENT_LIST_SIZE = 10;
    /**
     * Values sent as the "sort" field; plain comment lists default to SORT_OLDER and reply lists
     * to SORT_RECENT.
     */
    public static final int SORT_RECENT = -1;
    public static final int SORT_OLDER = 1;

    /**
     * In-memory copy of the last value given to putCloseInformation; it is 0 at each process
     * start, so isCloseInformation also consults the stored preference.
     */
    private static long sCloseInfomation = 0;

    public static final int STATUS_OK = 0;
    public static final int STATUS_DELETED = 10;
    public static final int STATUS_BLOCKED_USER = 20;
    public static final int STATUS_BLOCKED_MANAGER = 30;
    /**
     * Values sent as "status" by uploadLike: like() sends STATUS_LIKE and cancelLike() sends
     * STATUS_LIKE_CANCEL.
     */
    public static final int STATUS_LIKE = 0;
    public static final int STATUS_LIKE_CANCEL = 10;


    /**
     * Deletes a comment by sending DELETE with no body to the comment base URL, with the oid
     * appended as a path segment; the result is OK with a null value when the server answers
     * "true".
     */
    public static BackendResult<Void> deleteComment(@NonNull String comment_oid) {
        BackendResult<Void> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_COMMENT_BASE_URL + "/" + comment_oid,
                null,
                "DELETE"
        );
        // isOK false means the request itself did not succeed; that branch reports
        // ERROR_CODE_CLIENT_NETWORK_ERROR with the transport message, kept apart from errors the
        // server sends back in its body.
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Success is the string "true"; any other value sends control to the "error"
                // object, which is passed on as raw JSON for BackendResult to interpret.
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject error = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                // Any exception while reading the body, such as a body that isn't JSON or lacks a
                // field, is only logged, and the BackendResult is returned without setOk or an
                // error applied.
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Same flow as deleteComment, but the DELETE goes to the thread base URL with the thread's oid
     * as the last path segment.
     */
    public static BackendResult<Void> deleteThread(@NonNull String thread_oid) {
        BackendResult<Void> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_THREAD_BASE_URL + "/" + thread_oid,
                null,
                "DELETE"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(response);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject error = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Edits a comment by PUT to the comment base URL; the oid goes in the body as "comment_oid"
     * beside the new "content", not in the path.
     */
    public static BackendResult<Void> editComment(@NonNull String comment_oid, String content) {
        BackendResult<Void> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        // If building the body throws, the method returns a JSON_CONVERT_ERROR at once and sends
        // no request.
        try {
            jsonObject = new JSONObject();
            jsonObject.put("comment_oid", comment_oid);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_COMMENT_BASE_URL,
                jsonObject.toString(),
                "PUT"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Shortest comment list call: COMMENT_LIST_SIZE items per page, oldest first, from the given
     * start offset.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid, int start) {
        return getCommentList(thread_oid, start, SORT_OLDER, COMMENT_LIST_SIZE);
    }

    /**
     * Reply list with newest first; page size is fixed inside the three-argument overload.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String parent_oid, int start) {
        return getCommentReplyList(parent_oid, start, SORT_RECENT);
    }

    /**
     * Fetches the user's own tag list by GET with no body.
     */
    public static BackendResult<Tag.MyTag[]> getMyTags() {
        BackendResult<Tag.MyTag[]> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_THREAD_MINE_TAG_LIST_ENDPOINT,
                null,
                "GET"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(response);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // "data" must be a JSON array here; Gson maps each element to one Tag.MyTag,
                    // so an empty array gives an empty, non-null result.
                    JSONArray arrayObj = jsonObject.getJSONArray("data");
                    Gson gson = new Gson();
                    Tag.MyTag[] tags = gson.fromJson(arrayObj.toString(), Tag.MyTag[].class);
                    backendResult.setOk(tags);

                } else {
                    JSONObject error = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * For test
     */
    public static BackendResult<Tag.MyTag[]> getMyTags_Test() {
        // Returns three fixed tags without any network call; each MyTag is built from one name
        // repeated for both string arguments and the number 10.
        BackendResult<Tag.MyTag[]> backendResult = new BackendResult<>();

        Tag.MyTag[] tags = {
                new Tag.MyTag("thread", "thread", 10),
                new Tag.MyTag("comment", "comment", 10),
                new Tag.MyTag("like", "like", 10),
        };
        backendResult.setOk(tags);
        return backendResult;
    }

    /**
     * Pages through the user's own threads by POST, sending the tag's id as "mine_type" along with
     * THREAD_LIST_SIZE and the caller's start offset.
     */
    public static BackendResult<ThreadListResult> getMyThreadList(@NonNull Tag tag, int start) {
        BackendResult<ThreadListResult> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("mine_type", tag.get_id());
            jsonObject.put("size", THREAD_LIST_SIZE);
            jsonObject.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_THREAD_MINE_LIST_ENDPOINT,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONArray arrayObj = res.getJSONArray("data");

                    ThreadListResult threadListResult = new ThreadListResult();
                    Gson gson = new Gson();
                    // Gson turns the "data" array into ThreadList objects; a missing or non-array
                    // "data" throws and ends in the logging catch.
                    ThreadList[] threadLists = gson.fromJson(arrayObj.toString(), ThreadList[].class);
                    // The result's tags are only the one tag asked for, so the caller can tell
                    // which list this page belongs to.
                    threadListResult.setTags(new Tag[]{tag});
                    threadListResult.setList(threadLists);
                    // next is the start of the following page: start 20 with 20 threads returned
                    // gives 40, and an empty page leaves next equal to start.
                    threadListResult.setNext(start + threadLists.length);
                    backendResult.setOk(threadListResult);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Fetches every thread tag by GET and decodes "data" as a Tag array.
     */
    public static BackendResult<Tag[]> getTags() {
        BackendResult<Tag[]> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_THREAD_TAG_LIST_ENDPOINT,
                null,
                "GET"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(response);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONArray arrayObj = jsonObject.getJSONArray("data");
                    Gson gson = new Gson();
                    Tag[] tags = gson.fromJson(arrayObj.toString(), Tag[].class);
                    backendResult.setOk(tags);

                } else {
                    JSONObject error = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Loads one thread by GET on "/<oid>"; unlike the list calls, "data" here is a single JSON
     * object mapped to one ThreadItem.
     */
    public static BackendResult<ThreadItem> getThreadItem(@Nonnull String thread_oid) {
        BackendResult<ThreadItem> backendResult = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_THREAD_BASE_URL + "/" + thread_oid,
                null,
                "GET"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);

                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject data = res.getJSONObject("data");
                    Gson gson = new Gson();
                    ThreadItem threadItem = gson.fromJson(data.toString(), ThreadItem.class);
                    backendResult.setOk(threadItem);

                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Pages through threads filtered by tag ids; the ids go in the body as a JSON array under
     * "tags", with THREAD_LIST_SIZE and start.
     */
    public static BackendResult<ThreadListResult> getThreadList(@NonNull Tag[] tags, int start) {
        BackendResult<ThreadListResult> backendResult = new BackendResult<>();

        String[] tagArray;
        // A null or empty tags array sends "tags" as an empty JSON array; two tags with ids "a"
        // and "b" send ["a","b"].
        if (tags != null && tags.length > 0) {
            tagArray = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                tagArray[i] = tags[i].get_id();
            }
        } else {
            tagArray = new String[0];
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // JSONArray is built from a List view of the id strings, so the order of the caller's
            // tags is kept in the request.
            jsonObject.put("tags", new JSONArray(Arrays.asList(tagArray)));
            jsonObject.put("size", THREAD_LIST_SIZE);
            jsonObject.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_THREAD_LIST_ENDPOINT,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONArray arrayObj = res.getJSONArray("data");

                    ThreadListResult threadListResult = new ThreadListResult();
                    Gson gson = new Gson();
                    ThreadList[] threadLists = gson.fromJson(arrayObj.toString(), ThreadList[].class);

                    // The caller's own tags array, null included, is stored in the result as
                    // given, not the id strings built above.
                    threadListResult.setTags(tags);
                    threadListResult.setList(threadLists);
                    // Same offset rule as getMyThreadList: start 0 with 20 threads returned gives
                    // next 20.
                    threadListResult.setNext(start + threadLists.length);
                    backendResult.setOk(threadListResult);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Marks the thread as liked by sending STATUS_LIKE through uploadLike.
     */
    public static BackendResult<Void> like(@NonNull String thread_oid) {
        return uploadLike(thread_oid, STATUS_LIKE);
    }

    /**
     * Withdraws a like by sending STATUS_LIKE_CANCEL through uploadLike.
     */
    public static BackendResult<Void> cancelLike(@NonNull String thread_oid) {
        return uploadLike(thread_oid, STATUS_LIKE_CANCEL);
    }

    /**
     * A top-level comment is a reply with no parent; passing null makes uploadCommentReply leave
     * "parent_oid" out of the body.
     */
    public static BackendResult<Void> uploadComment(@NonNull String threadOid, String content) {
        return uploadCommentReply(threadOid, null, content);
    }

    /**
     * Posts a new comment or reply to the comment base URL; the result carries no value, so the
     * new comment's id is not returned.
     */
    public static BackendResult<Void> uploadCommentReply(@NonNull String threadOid, String parentOid, String content) {
        BackendResult<Void> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("thread_oid", threadOid);
            jsonObject.put("content", content);
            // TextUtils.isEmpty treats null and "" alike, so either one yields a top-level comment
            // rather than a reply.
            if (!TextUtils.isEmpty(parentOid)) {
                jsonObject.put("parent_oid", parentOid);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_COMMENT_BASE_URL,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Posts a like state change to the like endpoint; status is sent unchanged, and any value
     * besides the two STATUS_LIKE constants reaches the server as is.
     */
    public static BackendResult<Void> uploadLike(@NonNull String threadOid, int status) {
        BackendResult<Void> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        try {
            new Gson();

            jsonObject = new JSONObject();
            // The thread's oid travels in the body as "thread_oid", not in the URL.
            jsonObject.put("thread_oid", threadOid);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_THREAD_LIKE_ENDPOINT,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Creates a new thread; the null oid makes the two-argument uploadThread use POST and return
     * the server's new id.
     */
    public static BackendResult<String> uploadThread(UploadThreadParams uploadThreadParams) {
        return uploadThread(null, uploadThreadParams);
    }

    /**
     * Keeps the default page size of COMMENT_LIST_SIZE but lets the caller choose SORT_RECENT or
     * SORT_OLDER.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid, int start, int sort) {
        return getCommentList(thread_oid, start, sort, COMMENT_LIST_SIZE);
    }

    /**
     * Pages through replies under one parent comment by POST; size is always COMMENT_LIST_SIZE,
     * whichever overload calls it.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String parentOid, int start, int sort) {
        BackendResult<CommentReplyListResult> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("parent_oid", parentOid);
            jsonObject.put("size", COMMENT_LIST_SIZE);
            jsonObject.put("start", start);
            jsonObject.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_COMMENT_REPLY_LIST_ENDPOINT,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONArray data = res.getJSONArray("data");

                    CommentReplyListResult commentListResult = new CommentReplyListResult();
                    Gson gson = new Gson();
                    // A TypeToken gives Gson the array type at run time; fromJson with a Type
                    // returns an untyped value, hence the cast to CommentReply[].
                    Type type = new TypeToken<CommentReply[]>(){}.getType();
                    CommentReply[] replies = (CommentReply[]) gson.fromJson(data.toString(), type);

                    commentListResult.setList(replies);
                    // next grows by the raw JSON array length: start 0 with 3 replies returned
                    // gives next 3.
                    commentListResult.setNext(start + data.length());
                    backendResult.setOk(commentListResult);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Creates or updates a thread: with a non-empty threadOid it sends PUT and returns that same
     * oid; otherwise it sends POST and returns the "_id" the server puts in "data".
     */
    public static BackendResult<String> uploadThread(String threadOid, UploadThreadParams uploadThreadParams) {
        BackendResult<String> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        boolean isModify = false;
        try {
            Gson gson = new Gson();
            // Gson serialises the params to a JSON string, which is parsed back into a JSONObject
            // so that "thread_oid" can be added to the same body.
            String json = gson.toJson(uploadThreadParams);
            jsonObject = new JSONObject(json);
            // A null or empty threadOid counts as creation, so "thread_oid" is sent only for an
            // update.
            if (!TextUtils.isEmpty(threadOid)) {
                isModify = true;
                jsonObject.put("thread_oid", threadOid);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json"));
            return backendResult;
        }

        // Both create and update go to the base thread URL; only the HTTP method, and the presence
        // of "thread_oid", tell them apart.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                API_THREAD_BASE_URL,
                jsonObject.toString(),
                isModify ? "PUT" : "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // An update's response is not read for an id; the oid the caller passed in is
                    // echoed back.
                    if (isModify) {
                        backendResult.setOk(threadOid);
                    } else {
                        // For a new thread "data" must be an object with a string "_id"; if it is
                        // missing, the exception is logged and no id is returned.
                        JSONObject data = res.getJSONObject("data");
                        String _id = data.getString("_id");
                        backendResult.setOk(_id);
                    }
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Full comment list call that every shorter overload ends in; it sends thread_oid, size, start
     * and sort in a POST body.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid, int start, int sort, int size) {
        BackendResult<CommentListResult> backendResult = new BackendResult<>();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("thread_oid", thread_oid);
            jsonObject.put("size", size);
            jsonObject.put("start", start);
            jsonObject.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(
                GET_COMMENT_LIST_ENDPOINT,
                jsonObject.toString(),
                "POST"
        );
        if (httpResult.isOK == true) {
            String response = httpResult.body;
            try {
                JSONObject res = new JSONObject(response);
                String result = res.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONArray arrayObj = res.getJSONArray("data");

                    CommentListResult commentListResult = new CommentListResult();
                    Gson gson = new Gson();
                    CommentItem[] comments = gson.fromJson(arrayObj.toString(), CommentItem[].class);

                    commentListResult.setList(comments);
                    // next grows by the number of items returned, not by the page size: start 500
                    // with 120 comments returned gives 620.
                    commentListResult.setNext(start + arrayObj.length());
                    backendResult.setOk(commentListResult);
                } else {
                    JSONObject error = res.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Reports the notice as closed when the in-memory value is positive or the preference key
     * exists with any value. After putCloseInformation(0) the field is 0 but the stored key still
     * makes this return true; only clearGroupFromStore makes it false again.
     */
    public static boolean isCloseInformation() {
        if (sCloseInfomation > 0) {
            return true;
        }
        if (BackendApi.getSharedPreferences().contains(PREF_KEY_THREAD_INFORMATION_CLOSE)) {
            return true;
        }
        return false;
    }

    public static void putCloseInformation(long closeInfomation) {
        sCloseInfomation = closeInfomation;
        // apply() writes the preference in the background; the static field is set first, so a
        // check in the same process sees a positive value at once.
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_THREAD_INFORMATION_CLOSE, closeInfomation).apply();
    }

    /**
     * Resets both copies, the field to 0 and the preference key removed, after which
     * isCloseInformation returns false until the next putCloseInformation.
     */
    public static void clearGroupFromStore() {
        sCloseInfomation = 0;
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_THREAD_INFORMATION_CLOSE).apply();
    }
}

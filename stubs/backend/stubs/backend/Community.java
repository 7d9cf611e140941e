// Stand-in backend for this project's tests and start command: board threads, comments, replies
// and likes, quick notes, report feedback, abuse reports, image upload / download and the static
// notice JSON.
//
// JSON written / read here (keys the client models must use):
//   tag {_id, name}; my tag {_id thread|comment|like, name, count}
//   thread {_id, user_oid, nickname, title, content, tags[], images[], status 0|10|20|30, like_count,
//        comment_count, liked, mine, created_at, updated_at}; POST/PUT body {title?, content,
//        tags[], images[]} (+ thread_oid on PUT)
//   comment {_id, thread_oid, parent_oid, user_oid, nickname, content, status, reply_count, is_mine,
//        created_at, updated_at}; /v1/comment/replay/list data [reply, ...]
//   quick note {_id, content, created_at, updated_at}; PUT body {_id, content}
//   image upload data {_id}; GET /v1/image/{id}/{size} answers the stored bytes for every size
//   notice: bare object {message_id, for_android, android_build_min, android_build_max,
//        android_period_timestamp_start, android_period_timestamp_end, android_title_ko, ...}
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.backend.Server.ApiException;
import stubs.backend.Server.Raw;
import stubs.backend.Server.Request;

import static stubs.backend.Server.arrOf;
import static stubs.backend.Server.num;
import static stubs.backend.Server.obj;
import static stubs.backend.Server.required;
import static stubs.backend.Server.seconds;
import static stubs.backend.Server.str;

final class Community {

    private static final int STATUS_OK = 0;
    private static final int STATUS_DELETED = 10;
    private static final int LIKE = 0;
    private static final int LIKE_CANCEL = 10;

    private final Server server;
    private final Map<String, JsonObject> tags = new LinkedHashMap<>();
    private final Map<String, JsonObject> threads = new LinkedHashMap<>();
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    /** thread id → users who like it. */
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();
    private final Map<String, StoredImage> images = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    /** Served as is at the notice path; by default no notice is running for Android. */
    private JsonObject notice = obj("message_id", "none", "for_android", false, "android_build_min", 0,
            "android_build_max", 0, "android_period_timestamp_start", 0, "android_period_timestamp_end", 0,
            "android_title_ko", "", "android_message_ko", "", "android_target_url_ko", "",
            "android_title_en", "", "android_message_en", "", "android_target_url_en", "");

    private static final class StoredImage {
        byte[] data;
        String contentType;
        String ownerId;
        String kind;
    }

    Community(Server server) {
        this.server = server;
        for (String[] t : new String[][]{{"free", "Free talk"}, {"question", "Questions"}, {"tip", "Tips"},
                {"review", "Reviews"}}) {
            tags.put(t[0], obj("_id", t[0], "name", t[1]));
        }
        server.route("GET", "/v1/thread/tag/list", this::tagList);
        server.route("GET", "/v1/thread/mine/tag", this::myTags);
        server.route("POST", "/v1/thread/mine", this::myThreads);
        server.route("POST", "/v1/thread/list", this::threadList);
        server.route("POST", "/v1/thread/like", this::like);
        server.route("POST", "/v1/thread", this::createThread);
        server.route("PUT", "/v1/thread", this::editThread);
        server.route("GET", "/v1/thread/{id}", this::getThread);
        server.route("DELETE", "/v1/thread/{id}", this::deleteThread);
        server.route("POST", "/v1/comment/list", this::commentList);
        server.route("POST", "/v1/comment/replay/list", this::replyList);
        server.route("POST", "/v1/comment", this::createComment);
        server.route("PUT", "/v1/comment", this::editComment);
        server.route("DELETE", "/v1/comment/{id}", this::deleteComment);
        server.route("GET", "/v1/quicknote/list", this::noteList);
        server.route("GET", "/v1/quicknote/{id}", this::getNote);
        server.route("POST", "/v1/quicknote", this::createNote);
        server.route("PUT", "/v1/quicknote", this::updateNote);
        server.route("DELETE", "/v1/quicknote/{id}", this::deleteNote);
        server.route("POST", "/v1/feedback", this::sendFeedback);
        server.route("POST", "/v1/report", this::sendReport);
        for (String kind : new String[]{"thread", "diary", "activity", "baby"}) {
            server.route("POST", "/upload/" + kind, req -> upload(req, kind));
        }
        server.route("GET", "/v1/image/{id}/{size}", this::download);
        server.route("GET", "/app-notification/app_notification.json", req -> new Raw(200,
                "application/json; charset=utf-8", notice.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- threads

    private JsonObject thread(String id) throws ApiException {
        JsonObject t = id == null ? null : threads.get(id);
        if (t == null || num(t, "status", 0) == STATUS_DELETED) {
            throw new ApiException("NO_EXIST_THREAD", "no such thread " + id);
        }
        return t;
    }

    private JsonObject threadView(JsonObject t, String userId) {
        JsonObject v = t.deepCopy();
        String id = str(t, "_id");
        int commentCount = 0;
        for (JsonObject c : comments.values()) {
            if (id.equals(str(c, "thread_oid")) && num(c, "status", 0) == STATUS_OK) {
                commentCount++;
            }
        }
        Set<String> likedBy = likes.getOrDefault(id, Set.of());
        v.addProperty("like_count", likedBy.size());
        v.addProperty("comment_count", commentCount);
        v.addProperty("liked", likedBy.contains(userId));
        v.addProperty("mine", userId.equals(str(t, "user_oid")));
        return v;
    }

    /** Threads newest first, offset paging. */
    private JsonArray threadPage(List<JsonObject> list, JsonObject body, String userId) {
        list.sort(Comparator.comparingDouble((JsonObject t) -> num(t, "created_at", 0)).reversed());
        int start = Math.max(0, (int) num(body, "start", 0));
        int size = (int) num(body, "size", 20);
        JsonArray out = new JsonArray();
        for (int i = start; i < list.size() && i < start + (size <= 0 ? 20 : size); i++) {
            out.add(threadView(list.get(i), userId));
        }
        return out;
    }

    private void readThreadBody(JsonObject body, JsonObject t) throws ApiException {
        String content = str(body, "content");
        if (content == null || content.trim().isEmpty()) {
            throw new ApiException("INVALID_PARAMETER", "content is required");
        }
        JsonArray tagIds = arrOf(body, "tags");
        if (tagIds != null) {
            for (JsonElement tag : tagIds) {
                if (!tags.containsKey(tag.getAsString())) {
                    throw new ApiException("INVALID_PARAMETER", "unknown tag " + tag.getAsString());
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            if (!key.equals("_id") && !key.equals("thread_oid") && !key.equals("user_oid") && !key.equals("status")
                    && !key.equals("created_at") && !key.equals("updated_at")) {
                t.add(key, e.getValue());
            }
        }
        if (!t.has("tags")) {
            t.add("tags", new JsonArray());
        }
        if (!t.has("images")) {
            t.add("images", new JsonArray());
        }
        t.add("updated_at", seconds(server.tick()));
    }

    private Object tagList(Request req) throws ApiException {
        req.user();
        return Server.array(tags.values());
    }

    private List<JsonObject> mine(String userId, String mineType) throws ApiException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : threads.values()) {
            if (num(t, "status", 0) != STATUS_OK) {
                continue;
            }
            String id = str(t, "_id");
            boolean match;
            switch (mineType) {
                case "thread":
                    match = userId.equals(str(t, "user_oid"));
                    break;
                case "comment":
                    match = false;
                    for (JsonObject c : comments.values()) {
                        if (id.equals(str(c, "thread_oid")) && userId.equals(str(c, "user_oid"))
                                && num(c, "status", 0) == STATUS_OK) {
                            match = true;
                        }
                    }
                    break;
                case "like":
                    match = likes.getOrDefault(id, Set.of()).contains(userId);
                    break;
                default:
                    throw new ApiException("INVALID_PARAMETER", "mine_type must be thread, comment or like");
            }
            if (match) {
                list.add(t);
            }
        }
        return list;
    }

    private Object myTags(Request req) throws ApiException {
        String userId = req.user();
        JsonArray out = new JsonArray();
        for (String type : new String[]{"thread", "comment", "like"}) {
            out.add(obj("_id", type, "name", type, "count", mine(userId, type).size()));
        }
        return out;
    }

    private Object myThreads(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        return threadPage(mine(userId, required(body, "mine_type")), body, userId);
    }

    private Object threadList(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        Set<String> wanted = new HashSet<>();
        JsonArray tagIds = arrOf(body, "tags");
        if (tagIds != null) {
            for (JsonElement t : tagIds) {
                wanted.add(t.getAsString());
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : threads.values()) {
            if (num(t, "status", 0) != STATUS_OK) {
                continue;
            }
            boolean match = wanted.isEmpty();
            JsonArray threadTags = arrOf(t, "tags");
            if (threadTags != null) {
                for (JsonElement tag : threadTags) {
                    match |= wanted.contains(tag.getAsString());
                }
            }
            if (match) {
                list.add(t);
            }
        }
        return threadPage(list, body, userId);
    }

    private Object getThread(Request req) throws ApiException {
        String userId = req.user();
        return threadView(thread(req.arg(0)), userId);
    }

    private Object createThread(Request req) throws ApiException {
        String userId = req.user();
        JsonObject t = obj("_id", server.newId(), "user_oid", userId, "nickname", server.accounts.nickname(userId),
                "status", STATUS_OK, "created_at", seconds(server.tick()));
        readThreadBody(req.json(), t);
        threads.put(str(t, "_id"), t);
        return obj("_id", str(t, "_id"));
    }

    private Object editThread(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject t = thread(required(body, "thread_oid"));
        if (!userId.equals(str(t, "user_oid"))) {
            throw new ApiException("NOT_PERMITTED", "not your thread");
        }
        readThreadBody(body, t);
        return null;
    }

    private Object deleteThread(Request req) throws ApiException {
        String userId = req.user();
        JsonObject t = thread(req.arg(0));
        if (!userId.equals(str(t, "user_oid"))) {
            throw new ApiException("NOT_PERMITTED", "not your thread");
        }
        t.addProperty("status", STATUS_DELETED);
        t.add("updated_at", seconds(server.tick()));
        return null;
    }

    private Object like(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String id = str(thread(required(body, "thread_oid")), "_id");
        int status = (int) num(body, "status", LIKE);
        if (status == LIKE) {
            likes.computeIfAbsent(id, k -> new HashSet<>()).add(userId);
        } else if (status == LIKE_CANCEL) {
            likes.getOrDefault(id, new HashSet<>()).remove(userId);
        } else {
            throw new ApiException("INVALID_PARAMETER", "status must be 0 (like) or 10 (cancel)");
        }
        return null;
    }

    // ---------------------------------------------------------------- comments

    private JsonObject comment(String id) throws ApiException {
        JsonObject c = id == null ? null : comments.get(id);
        if (c == null || num(c, "status", 0) == STATUS_DELETED) {
            throw new ApiException("INVALID_PARAMETER", "no such comment " + id);
        }
        return c;
    }

    private JsonObject commentView(JsonObject c, String userId) {
        JsonObject v = c.deepCopy();
        int replies = 0;
        for (JsonObject r : comments.values()) {
            if (str(c, "_id").equals(str(r, "parent_oid")) && num(r, "status", 0) == STATUS_OK) {
                replies++;
            }
        }
        v.addProperty("reply_count", replies);
        v.addProperty("is_mine", userId.equals(str(c, "user_oid")));
        if (num(c, "status", 0) != STATUS_OK) {
            v.addProperty("content", "");
        }
        return v;
    }

    /** Comments in time order (sort 1 oldest first, -1 newest first), offset paging. */
    private JsonArray commentPage(List<JsonObject> list, JsonObject body, String userId) {
        Comparator<JsonObject> byTime = Comparator.comparingDouble(c -> num(c, "created_at", 0));
        list.sort(num(body, "sort", 1) < 0 ? byTime.reversed() : byTime);
        int start = Math.max(0, (int) num(body, "start", 0));
        int size = (int) num(body, "size", 500);
        JsonArray out = new JsonArray();
        for (int i = start; i < list.size() && i < start + (size <= 0 ? 500 : size); i++) {
            out.add(commentView(list.get(i), userId));
        }
        return out;
    }

    private Object createComment(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject t = thread(required(body, "thread_oid"));
        String content = required(body, "content");
        String parent = str(body, "parent_oid");
        if (parent != null && !parent.isEmpty()) {
            JsonObject p = comment(parent);
            if (!str(t, "_id").equals(str(p, "thread_oid"))) {
                throw new ApiException("INVALID_PARAMETER", "parent comment belongs to another thread");
            }
        } else {
            parent = null;
        }
        double now = server.tick();
        JsonObject c = obj("_id", server.newId(), "thread_oid", str(t, "_id"), "parent_oid", parent,
                "user_oid", userId, "nickname", server.accounts.nickname(userId), "content", content,
                "status", STATUS_OK, "created_at", seconds(now), "updated_at", seconds(now));
        comments.put(str(c, "_id"), c);
        return obj("_id", str(c, "_id"));
    }

    private Object editComment(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject c = comment(required(body, "comment_oid"));
        if (!userId.equals(str(c, "user_oid"))) {
            throw new ApiException("NOT_PERMITTED", "not your comment");
        }
        c.addProperty("content", required(body, "content"));
        c.add("updated_at", seconds(server.tick()));
        return null;
    }

    private Object deleteComment(Request req) throws ApiException {
        String userId = req.user();
        JsonObject c = comment(req.arg(0));
        if (!userId.equals(str(c, "user_oid"))) {
            throw new ApiException("NOT_PERMITTED", "not your comment");
        }
        c.addProperty("status", STATUS_DELETED);
        c.add("updated_at", seconds(server.tick()));
        return null;
    }

    private Object commentList(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String threadId = str(thread(required(body, "thread_oid")), "_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments.values()) {
            if (threadId.equals(str(c, "thread_oid")) && str(c, "parent_oid") == null) {
                list.add(c);
            }
        }
        return commentPage(list, body, userId);
    }

    private Object replyList(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String parent = required(body, "parent_oid");
        if (!comments.containsKey(parent)) {
            throw new ApiException("INVALID_PARAMETER", "no such comment " + parent);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments.values()) {
            if (parent.equals(str(c, "parent_oid"))) {
                list.add(c);
            }
        }
        return commentPage(list, body, userId);
    }

    // ---------------------------------------------------------------- quick notes

    private JsonObject note(String userId, String id) throws ApiException {
        JsonObject n = id == null ? null : notes.get(id);
        if (n == null || !userId.equals(str(n, "user_oid"))) {
            throw new ApiException("INVALID_PARAMETER", "no such quick note " + id);
        }
        return n;
    }

    private static JsonObject noteView(JsonObject n) {
        JsonObject v = n.deepCopy();
        v.remove("user_oid");
        return v;
    }

    private Object noteList(Request req) throws ApiException {
        String userId = req.user();
        JsonArray out = new JsonArray();
        for (JsonObject n : notes.values()) {
            if (userId.equals(str(n, "user_oid"))) {
                out.add(noteView(n));
            }
        }
        return out;
    }

    private Object getNote(Request req) throws ApiException {
        return noteView(note(req.user(), req.arg(0)));
    }

    private Object createNote(Request req) throws ApiException {
        String userId = req.user();
        String content = str(req.json(), "content");
        if (content == null) {
            throw new ApiException("INVALID_PARAMETER", "content is required");
        }
        double now = server.tick();
        JsonObject n = obj("_id", server.newId(), "user_oid", userId, "content", content,
                "created_at", seconds(now), "updated_at", seconds(now));
        notes.put(str(n, "_id"), n);
        return noteView(n);
    }

    private Object updateNote(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject n = note(userId, required(body, "_id"));
        String content = str(body, "content");
        if (content == null) {
            throw new ApiException("INVALID_PARAMETER", "content is required");
        }
        n.addProperty("content", content);
        n.add("updated_at", seconds(server.tick()));
        return noteView(n);
    }

    private Object deleteNote(Request req) throws ApiException {
        String userId = req.user();
        note(userId, req.arg(0));
        notes.remove(req.arg(0));
        return null;
    }

    // ---------------------------------------------------------------- feedback and reports

    private Object sendFeedback(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        required(body, "type");
        int opinion = (int) num(body, "opinion", 0);
        if (opinion < 1 || opinion > 5) {
            throw new ApiException("INVALID_PARAMETER", "opinion must be 1..5");
        }
        JsonObject f = body.deepCopy();
        f.addProperty("sender_oid", userId);
        f.add("at", seconds(server.tick()));
        feedback.add(f);
        return null;
    }

    private Object sendReport(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String type = required(body, "report_type");
        String target = required(body, "target_id");
        boolean exists;
        if ("thread".equals(type)) {
            exists = threads.containsKey(target);
        } else if ("diary".equals(type)) {
            exists = server.diaries.entryExists(target);
        } else {
            throw new ApiException("INVALID_PARAMETER", "report_type must be diary or thread");
        }
        if (!exists) {
            throw new ApiException("INVALID_PARAMETER", "no such " + type + " " + target);
        }
        JsonObject r = body.deepCopy();
        r.addProperty("reporter_oid", userId);
        r.add("at", seconds(server.tick()));
        reports.add(r);
        return null;
    }

    // ---------------------------------------------------------------- images

    private Object upload(Request req, String kind) throws ApiException {
        String userId = req.user();
        Server.Part part = req.parts().get("data");
        if (part == null || part.data.length == 0) {
            throw new ApiException("INVALID_PARAMETER", "part \"data\" is missing");
        }
        StoredImage image = new StoredImage();
        image.data = part.data;
        image.contentType = part.contentType == null || part.contentType.equals("image/jpg") ? "image/jpeg" : part.contentType;
        image.ownerId = userId;
        image.kind = kind;
        String id = server.newId();
        images.put(id, image);
        return obj("_id", id);
    }

    private Object download(Request req) {
        if (req.optUser() == null) {
            return new Raw(401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
        }
        StoredImage image = images.get(req.arg(0));
        if (image == null) {
            return new Raw(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        }
        return new Raw(200, image.contentType, image.data);
    }
}

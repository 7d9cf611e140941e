// Stand-in backend for this project's tests and start command: growth diary entries, growth
// measurements and charts, the public diary feed, blocking and the admin look-ups.
//
// JSON written / read here (keys the client models must use):
//   diary entry: {_id, baby_oid, date (ISO-8601 with offset, e.g. 2024-01-31T09:00:00+0900), desc,
//        shared_scope public|family, share_type T|I|B, growth{weight|height|head: {value, unit}},
//        images[{_id}], user_oid, created_at, updated_at}
//   GET /v1/diary data {list[], next_key} (newest date first; next_key null on the last page)
//   GET /v1/diary/public data {list[], next_key}; entries also carry baby_gid, baby_name, baby_sex,
//        baby_birthday (no baby_oid); share_type T drops images, I drops desc
//   POST /v1/diary/recent data {status CHANGED|NOT_CHANGED, count (entries changed since timestamp)}
//   POST /v1/growth/create params {baby_oid, date?, growth{...} or weight/height/head{value, unit}}
//   GET /v1/diary/growth/data data [{date, day (since birth, or null), value, unit}]
//   GET /v1/diary/growth/public data [{date, day, growth{weight?, height?, head?}}] (public entries only)
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.backend.Server.ApiException;
import stubs.backend.Server.Reply;
import stubs.backend.Server.Request;

import static stubs.backend.Server.intQuery;
import static stubs.backend.Server.num;
import static stubs.backend.Server.obj;
import static stubs.backend.Server.objOf;
import static stubs.backend.Server.required;
import static stubs.backend.Server.seconds;
import static stubs.backend.Server.str;

final class Diaries {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
    private static final String[] GROWTH_TYPES = {"weight", "height", "head"};
    static final long ROLE_ADMIN = 30001;

    private final Server server;
    /** entry id → entry; internal keys date_seconds and local_date are never sent. */
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private final Map<String, Double> diaryTs = new HashMap<>();
    /** user id → baby ids hidden from that user's public feed. */
    private final Map<String, Set<String>> blocked = new HashMap<>();

    Diaries(Server server) {
        this.server = server;
        server.route("GET", "/v1/diary/public", this::publicFeed);
        server.route("POST", "/v1/diary/block_baby", this::blockBaby);
        server.route("POST", "/v1/diary/recent", this::recent);
        server.route("PUT", "/v1/diary/shared", this::changeShared);
        server.route("GET", "/v1/diary/growth/data", this::growthData);
        server.route("GET", "/v1/diary/growth/public", this::growthPublic);
        server.route("GET", "/v1/diary/admin/find", this::adminFind);
        server.route("POST", "/v1/diary/admin/change_scope", this::adminChangeScope);
        server.route("POST", "/v1/growth/create", this::createGrowth);
        server.route("GET", "/v1/diary", this::list);
        server.route("POST", "/v1/diary", this::create);
        server.route("PUT", "/v1/diary", this::update);
        server.route("DELETE", "/v1/diary", this::delete);
    }

    void removeBaby(String babyId) {
        entries.values().removeIf(e -> babyId.equals(str(e, "baby_oid")));
        diaryTs.remove(babyId);
    }

    boolean entryExists(String id) {
        return entries.containsKey(id);
    }

    List<JsonObject> entriesOf(String babyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : entries.values()) {
            if (babyId.equals(str(e, "baby_oid"))) {
                list.add(e);
            }
        }
        return list;
    }

    /** Measurements of one kind: {local_date, value, unit}, oldest first. */
    List<JsonObject> growthPoints(String babyId, String type) {
        List<JsonObject> points = new ArrayList<>();
        List<JsonObject> list = entriesOf(babyId);
        list.sort(Comparator.comparingDouble(e -> num(e, "date_seconds", 0)));
        for (JsonObject e : list) {
            JsonObject v = objOf(objOf(e, "growth"), type);
            if (v != null && num(v, "value", 0) > 0) {
                points.add(obj("local_date", str(e, "local_date"), "date", str(e, "date"),
                        "value", v.get("value"), "unit", str(v, "unit")));
            }
        }
        return points;
    }

    private double ts(String babyId) {
        return diaryTs.getOrDefault(babyId, 0.0);
    }

    private double touch(String babyId) {
        double t = server.tick();
        diaryTs.put(babyId, t);
        return t;
    }

    private static JsonObject view(JsonObject e) {
        JsonObject v = e.deepCopy();
        v.remove("date_seconds");
        v.remove("local_date");
        return v;
    }

    private static void setDate(JsonObject entry, String date) throws ApiException {
        OffsetDateTime at;
        try {
            at = OffsetDateTime.parse(date, ISO);
        } catch (Exception e) {
            throw new ApiException("INVALID_PARAMETER", "date must be ISO-8601 with an offset: " + date);
        }
        entry.addProperty("date", date);
        entry.add("date_seconds", seconds(at.toEpochSecond()));
        entry.addProperty("local_date", at.toLocalDate().toString());
    }

    private static double parseSeconds(String date) throws ApiException {
        try {
            return OffsetDateTime.parse(date, ISO).toEpochSecond();
        } catch (Exception e) {
            throw new ApiException("INVALID_PARAMETER", "date must be ISO-8601 with an offset: " + date);
        }
    }

    private static void checkValues(JsonObject body) throws ApiException {
        String scope = str(body, "shared_scope");
        if (scope != null && !scope.equals("public") && !scope.equals("family")) {
            throw new ApiException("INVALID_PARAMETER", "shared_scope must be public or family");
        }
        String shareType = str(body, "share_type");
        if (shareType != null && !shareType.equals("T") && !shareType.equals("I") && !shareType.equals("B")) {
            throw new ApiException("INVALID_PARAMETER", "share_type must be T, I or B");
        }
    }

    private void copy(JsonObject from, JsonObject to) throws ApiException {
        checkValues(from);
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            String key = e.getKey();
            if (key.equals("date")) {
                setDate(to, e.getValue().getAsString());
            } else if (!key.equals("_id") && !key.equals("baby_oid") && !key.equals("user_oid")
                    && !key.equals("created_at") && !key.equals("updated_at")
                    && !key.equals("date_seconds") && !key.equals("local_date")) {
                to.add(key, e.getValue());
            }
        }
        to.add("updated_at", seconds(server.tick()));
    }

    private JsonObject newEntry(JsonObject body, String babyId, String userId) throws ApiException {
        JsonObject e = obj("_id", server.newId(), "baby_oid", babyId, "user_oid", userId,
                "shared_scope", "family", "created_at", seconds(server.tick()));
        e.add("images", new JsonArray());
        copy(body, e);
        entries.put(str(e, "_id"), e);
        return e;
    }

    private JsonObject entry(String id) throws ApiException {
        JsonObject e = id == null ? null : entries.get(id);
        if (e == null) {
            throw new ApiException("INVALID_PARAMETER", "no such diary entry " + id);
        }
        return e;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> list) {
        list.sort(Comparator.comparingDouble((JsonObject e) -> num(e, "date_seconds", 0))
                .thenComparing(e -> str(e, "_id")).reversed());
        return list;
    }

    /** One page after next_key (an entry id) or from an offset; fills list and next_key. */
    private static JsonObject page(List<JsonObject> sorted, String nextKey, int start, int size,
                                   java.util.function.Function<JsonObject, JsonObject> view) {
        int from = Math.max(0, start);
        if (nextKey != null && !nextKey.isEmpty()) {
            from = sorted.size();
            for (int i = 0; i < sorted.size(); i++) {
                if (nextKey.equals(str(sorted.get(i), "_id"))) {
                    from = i + 1;
                    break;
                }
            }
        }
        int to = Math.min(sorted.size(), from + size);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(view.apply(sorted.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.add("next_key", to < sorted.size() && to > from ? new JsonPrimitive(str(sorted.get(to - 1), "_id")) : JsonNull.INSTANCE);
        return data;
    }

    // ---------------------------------------------------------------- family diary

    private Object list(Request req) throws ApiException {
        String babyId = req.query.get("baby_oid");
        if (babyId == null || babyId.isEmpty()) {
            throw new ApiException("INVALID_PARAMETER", "baby_oid is required");
        }
        server.accounts.requireDiaryReadable(babyId, req.user());
        String startDate = req.query.get("start_date");
        String endDate = req.query.get("end_date");
        double from = startDate == null || startDate.isEmpty() ? Double.NEGATIVE_INFINITY : parseSeconds(startDate);
        double to = endDate == null || endDate.isEmpty() ? Double.POSITIVE_INFINITY : parseSeconds(endDate);
        List<JsonObject> list = entriesOf(babyId);
        list.removeIf(e -> num(e, "date_seconds", 0) < from || num(e, "date_seconds", 0) > to);
        int size = intQuery(req, "size", 20);
        JsonObject data = page(newestFirst(list), req.query.get("next_key"), 0, size <= 0 ? 20 : size, Diaries::view);
        return new Reply(data, ts(babyId));
    }

    private Object create(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        required(body, "date");
        server.accounts.requireDiaryWritable(babyId, userId);
        JsonObject e = newEntry(body, babyId, userId);
        return new Reply(obj("_id", str(e, "_id")), touch(babyId));
    }

    private Object update(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject e = entry(required(body, "_id"));
        String babyId = str(e, "baby_oid");
        server.accounts.requireDiaryWritable(babyId, userId);
        copy(body, e);
        return new Reply(null, touch(babyId));
    }

    private Object delete(Request req) throws ApiException {
        String userId = req.user();
        String id = req.query.get("_id");
        if (id == null || id.isEmpty()) {
            throw new ApiException("INVALID_PARAMETER", "_id is required");
        }
        JsonObject e = entries.get(id);
        String babyId = e != null ? str(e, "baby_oid") : req.query.get("baby_oid");
        if (babyId != null && !babyId.isEmpty()) {
            server.accounts.requireDiaryWritable(babyId, userId);
        }
        if (e == null) {
            return new Reply(null, babyId != null && !babyId.isEmpty() ? ts(babyId) : server.tick());
        }
        entries.remove(id);
        return new Reply(null, touch(babyId));
    }

    private Object changeShared(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject e = entry(required(body, "_id"));
        String babyId = str(e, "baby_oid");
        server.accounts.requireDiaryWritable(babyId, userId);
        required(body, "shared_scope");
        checkValues(body);
        e.addProperty("shared_scope", str(body, "shared_scope"));
        if (str(body, "share_type") != null) {
            e.addProperty("share_type", str(body, "share_type"));
        }
        e.add("updated_at", seconds(server.tick()));
        return new Reply(null, touch(babyId));
    }

    private Object recent(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.requireDiaryReadable(babyId, req.user());
        double since = num(body, "timestamp", 0);
        int changed = 0;
        for (JsonObject e : entriesOf(babyId)) {
            if (num(e, "updated_at", 0) > since) {
                changed++;
            }
        }
        return new Reply(obj("status", ts(babyId) > since ? "CHANGED" : "NOT_CHANGED", "count", changed), ts(babyId));
    }

    // ---------------------------------------------------------------- growth

    private Object createGrowth(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.requireDiaryWritable(babyId, userId);
        JsonObject growth = objOf(body, "growth");
        if (growth == null) {
            growth = new JsonObject();
            for (String type : GROWTH_TYPES) {
                if (objOf(body, type) != null) {
                    growth.add(type, objOf(body, type));
                }
            }
        }
        if (growth.size() == 0) {
            throw new ApiException("INVALID_PARAMETER", "no weight, height or head value");
        }
        String date = str(body, "date");
        if (date == null) {
            date = OffsetDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX"));
        }
        JsonObject fields = obj("date", date, "desc", "", "growth", growth);
        JsonObject e = newEntry(fields, babyId, userId);
        touch(babyId);
        return obj("_id", str(e, "_id"));
    }

    private Integer dayOfLife(String babyId, JsonObject point) {
        JsonObject baby = server.accounts.babies.get(babyId);
        double birth = Accounts.dateSeconds(str(baby, "birthday"));
        if (birth < 0) {
            return null;
        }
        // the birthday is day 1, as in the diary list and the growth report
        return (int) ChronoUnit.DAYS.between(LocalDate.parse(str(baby, "birthday"), DateTimeFormatter.BASIC_ISO_DATE),
                LocalDate.parse(str(point, "local_date"))) + 1;
    }

    private Object growthData(Request req) throws ApiException {
        String babyId = req.query.get("baby_oid");
        String type = req.query.get("type");
        if (babyId == null || type == null || !(type.equals("weight") || type.equals("height") || type.equals("head"))) {
            throw new ApiException("INVALID_PARAMETER", "baby_oid and type=weight|height|head are required");
        }
        server.accounts.requireDiaryReadable(babyId, req.user());
        JsonArray list = new JsonArray();
        for (JsonObject p : growthPoints(babyId, type)) {
            list.add(obj("date", str(p, "date"), "day", dayOfLife(babyId, p), "value", p.get("value"), "unit", str(p, "unit")));
        }
        return list;
    }

    private Object growthPublic(Request req) throws ApiException {
        req.user();
        String babyId = req.query.get("baby_oid");
        String gid = req.query.get("baby_gid");
        if (babyId == null && gid != null) {
            for (JsonObject baby : server.accounts.babies.values()) {
                if (gid.equals(str(baby, "gid"))) {
                    babyId = str(baby, "_id");
                }
            }
        }
        if (babyId == null || !server.accounts.babies.containsKey(babyId)) {
            throw new ApiException("INVALID_PARAMETER", "unknown baby");
        }
        List<JsonObject> list = entriesOf(babyId);
        list.sort(Comparator.comparingDouble(e -> num(e, "date_seconds", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject e : list) {
            JsonObject growth = objOf(e, "growth");
            if (!"public".equals(str(e, "shared_scope")) || growth == null || growth.size() == 0) {
                continue;
            }
            JsonObject values = new JsonObject();
            for (String type : GROWTH_TYPES) {
                if (objOf(growth, type) != null) {
                    values.add(type, objOf(growth, type));
                }
            }
            out.add(obj("date", str(e, "date"), "day", dayOfLife(babyId, e), "growth", values));
        }
        return out;
    }

    // ---------------------------------------------------------------- public feed

    private JsonObject publicView(JsonObject e) {
        JsonObject v = view(e);
        JsonObject baby = server.accounts.babies.get(str(e, "baby_oid"));
        v.remove("baby_oid");
        v.remove("user_oid");
        v.addProperty("baby_gid", str(baby, "gid"));
        v.addProperty("baby_name", str(baby, "name"));
        v.addProperty("baby_sex", str(baby, "sex"));
        v.addProperty("baby_birthday", str(baby, "birthday"));
        if ("T".equals(str(e, "share_type"))) {
            v.add("images", new JsonArray());
        } else if ("I".equals(str(e, "share_type"))) {
            v.addProperty("desc", "");
        }
        return v;
    }

    private Object publicFeed(Request req) throws ApiException {
        String userId = req.user();
        Set<String> hidden = blocked.getOrDefault(userId, Set.of());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : entries.values()) {
            if ("public".equals(str(e, "shared_scope")) && !hidden.contains(str(e, "baby_oid"))) {
                list.add(e);
            }
        }
        int size = intQuery(req, "size", 20);
        return page(newestFirst(list), req.query.get("next_key"), intQuery(req, "start", 0),
                size <= 0 ? 20 : size, this::publicView);
    }

    private Object blockBaby(Request req) throws ApiException {
        String userId = req.user();
        JsonObject e = entry(required(req.json(), "diary_id"));
        blocked.computeIfAbsent(userId, k -> new HashSet<>()).add(str(e, "baby_oid"));
        return null;
    }

    // ---------------------------------------------------------------- admin

    private void requireAdmin(Request req) throws ApiException {
        if (!server.accounts.hasRole(req.user(), ROLE_ADMIN)) {
            throw new ApiException("NOT_PERMITTED", "administrators only");
        }
    }

    private Object adminFind(Request req) throws ApiException {
        requireAdmin(req);
        return view(entry(req.query.get("diary_id")));
    }

    private Object adminChangeScope(Request req) throws ApiException {
        requireAdmin(req);
        JsonObject body = req.json();
        JsonObject e = entry(required(body, "diary_id"));
        required(body, "shared_scope");
        checkValues(body);
        e.addProperty("shared_scope", str(body, "shared_scope"));
        e.add("updated_at", seconds(server.tick()));
        return new Reply(null, touch(str(e, "baby_oid")));
    }
}

// Stand-in backend for this project's tests and start command: activity records, record counts,
// statistics and the growth report (grouping) computed from the stored records, vaccination
// records, export month counts and export files, and the legacy database upload.
//
// JSON written / read here (keys the client models must use):
//   activity record: {_id, baby_oid, type, started_at, ended_at, updated_at, created_at, temp_id, desc,
//        option{...}, images[{_id}], user_oid}; amounts are read from option.amount_std, else
//        option.amount (left/right: option.left_amount[_std] / right_amount[_std]); durations from
//        option.duration (breast feeding: left_duration / right_duration, direction), else ended-started;
//        sleep option.sleep_type day|night; diaper option.diaper_type pee|poo|both
//   /v1/activity/list + simple_list params {baby_oid, size, start_dts, end_dts, next_id, next_ts};
//        data {list[], next_id, next_ts} (newest first; next_* null on the last page)
//   /v1/activity/list/daily data {list[{date (day start, seconds), records[]}] (one day or none),
//        prev_date, next_date (neighbouring days with records, or null)};
//        direction "next" = the next later day with records, anything else = the previous day
//   /v1/activity/recent data {status CHANGED|NOT_CHANGED, activities{filter: record}}; filter
//        "feeding" = breast_feeding|pumped_milk|dried_milk|milk|weaning, other filters = a type
//   /v1/activity/recent_status data {status}
//   /v1/activity/bulk data {insert[], update[], delete[ids], failed[{_id, temp_id, error}]}
//   /v1/statistic data {statistic{"yyyyMMdd": stat}} - see stat() for each activity_type's keys
//   /v1/grouping/weight data {baby_chart{day: kg}, group_chart{day: kg}, group_title, gender,
//        feeding_type breast_feeding|dried_milk|mixed, total_activities, summary_base_day,
//        summary_duration, group_summary{...}, baby_summary{...}}; days of age count the birthday as
//        day 1 (as the app does); the birth weight (birth_weight + birth_weight_unit) is day 1
//   /v1/export/count_list params {baby_oid, type ACTIVITY|STAT|DIARY, timezone}; data [{month, count}]
//   :5200 /v1/export/{activity|stat|diary} params {type, baby_oid, base_millis, month_millis, ym,
//        timezone, lang, birthBaseDay}; CSV body, or a non-200 status with header Error-Code (a
//        DataExportResult.ErrorCode name): INVALID_PARAMETER | PERMISSION_ERROR (also without login) | NO_DATA
//   vaccination item {baby_oid, vaccine_list_id, vaccine_id, vaccine_index, status, memo,
//        shot_millis, alarm_millis, updated_at} (times in seconds)
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import stubs.backend.Server.ApiException;
import stubs.backend.Server.Raw;
import stubs.backend.Server.Reply;
import stubs.backend.Server.Request;

import static stubs.backend.Server.arrOf;
import static stubs.backend.Server.num;
import static stubs.backend.Server.obj;
import static stubs.backend.Server.objOf;
import static stubs.backend.Server.required;
import static stubs.backend.Server.seconds;
import static stubs.backend.Server.str;

final class Records {

    static final List<String> TYPES = Arrays.asList("breast_feeding", "pumped_milk", "pumping", "dried_milk",
            "weaning", "diaper", "bath", "etc", "sleep", "hospital", "temperature", "medicine", "snack", "milk",
            "water", "play");
    static final List<String> FEEDING = Arrays.asList("breast_feeding", "pumped_milk", "dried_milk", "milk", "weaning");
    private static final DateTimeFormatter DAY_KEY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final int MAX_STAT_DAYS = 400;

    private final Server server;
    /** record id → record. */
    private final Map<String, JsonObject> activities = new LinkedHashMap<>();
    /** baby id → last change time of its activity records. */
    private final Map<String, Double> activityTs = new HashMap<>();
    private final Map<String, JsonObject> vaccinations = new LinkedHashMap<>();
    /** Uploaded pre-account databases, kept as received. */
    final List<JsonObject> legacyUploads = new ArrayList<>();
    final Map<String, byte[]> legacyFiles = new HashMap<>();

    Records(Server server) {
        this.server = server;
        server.route("POST", "/v1/activity/list/daily", this::dailyList);
        server.route("POST", "/v1/activity/list", this::list);
        server.route("POST", "/v1/activity/simple_list", this::simpleList);
        server.route("POST", "/v1/activity/recent_status", this::recentStatus);
        server.route("POST", "/v1/activity/recent", this::recent);
        server.route("POST", "/v1/activity/bulk", this::bulk);
        server.route("POST", "/v1/activity", this::create);
        server.route("PUT", "/v1/activity", this::update);
        server.route("DELETE", "/v1/activity", this::delete);
        server.route("GET", "/ext/count/activity", this::count);
        server.route("POST", "/v1/statistic", this::statistic);
        server.route("POST", "/v1/grouping/weight", this::grouping);
        server.route("POST", "/v1/vaccination/list", this::vaccinationList);
        server.route("POST", "/v1/vaccination", this::vaccinationUpdate);
        server.route("POST", "/v1/export/count_list", this::exportCountList);
        server.route("POST", "/v1/export/activity", req -> export(req, "activity"));
        server.route("POST", "/v1/export/stat", req -> export(req, "stat"));
        server.route("POST", "/v1/export/diary", req -> export(req, "diary"));
        server.route("POST", "/upload/client/db/activity", req -> legacyUpload(req, "activity"));
        server.route("POST", "/upload/client/db/diary", req -> legacyUpload(req, "diary"));
    }

    void removeBaby(String babyId) {
        activities.values().removeIf(r -> babyId.equals(str(r, "baby_oid")));
        activityTs.remove(babyId);
        vaccinations.values().removeIf(v -> babyId.equals(str(v, "baby_oid")));
    }

    private double ts(String babyId) {
        return activityTs.getOrDefault(babyId, 0.0);
    }

    private double touch(String babyId) {
        double t = server.tick();
        activityTs.put(babyId, t);
        return t;
    }

    List<JsonObject> recordsOf(String babyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : activities.values()) {
            if (babyId.equals(str(r, "baby_oid"))) {
                list.add(r);
            }
        }
        return list;
    }

    int totalCount() {
        return activities.size();
    }

    // ---------------------------------------------------------------- record values

    static double started(JsonObject r) {
        return num(r, "started_at", 0);
    }

    /** Option value, or the record's own key of that name. */
    static double value(JsonObject r, String key) {
        JsonObject option = objOf(r, "option");
        if (option != null && option.has(key)) {
            return num(option, key, 0);
        }
        return num(r, key, 0);
    }

    static String text(JsonObject r, String key) {
        String v = str(objOf(r, "option"), key);
        return v != null ? v : str(r, key);
    }

    static double amount(JsonObject r, String prefix) {
        double std = value(r, prefix + "amount_std");
        return std > 0 ? std : value(r, prefix + "amount");
    }

    /** Seconds spent: option.duration, else ended_at - started_at. */
    static double duration(JsonObject r) {
        double d = value(r, "duration");
        if (d > 0) {
            return d;
        }
        double end = num(r, "ended_at", 0);
        return end > started(r) ? end - started(r) : 0;
    }

    private static boolean matches(JsonObject r, Set<String> types) {
        return types == null || types.contains(str(r, "type"));
    }

    /** Filter names → types; null = every type. */
    private static Set<String> typesOf(JsonElement filters) {
        if (filters == null || !filters.isJsonArray() || filters.getAsJsonArray().size() == 0) {
            return null;
        }
        Set<String> types = new HashSet<>();
        for (JsonElement f : filters.getAsJsonArray()) {
            types.addAll(typesOfFilter(f.getAsString()));
        }
        return types;
    }

    private static List<String> typesOfFilter(String filter) {
        if ("feeding".equals(filter)) {
            return FEEDING;
        }
        if ("all".equals(filter)) {
            return TYPES;
        }
        return List.of(filter);
    }

    static ZoneId zone(String tz) throws ApiException {
        if (tz == null || tz.isEmpty()) {
            return ZoneOffset.UTC;
        }
        try {
            return ZoneId.of(tz);
        } catch (Exception e) {
            throw new ApiException("INVALID_PARAMETER", "unknown time zone " + tz);
        }
    }

    static LocalDate localDate(double seconds, ZoneId zone) {
        return Instant.ofEpochMilli((long) (seconds * 1000)).atZone(zone).toLocalDate();
    }

    // ---------------------------------------------------------------- activity records

    private JsonObject store(JsonObject body, String babyId, String userId, JsonObject into) throws ApiException {
        String type = str(body, "type");
        if (into == null && (type == null || !TYPES.contains(type))) {
            throw new ApiException("INVALID_PARAMETER", "unknown activity type " + type);
        }
        if (type != null && !TYPES.contains(type)) {
            throw new ApiException("INVALID_PARAMETER", "unknown activity type " + type);
        }
        if (into == null && !body.has("started_at")) {
            throw new ApiException("INVALID_PARAMETER", "started_at is required");
        }
        JsonObject r = into != null ? into : new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            if (!key.equals("_id") && !key.equals("baby_oid") && !key.equals("updated_at")
                    && !key.equals("created_at") && !key.equals("user_oid")) {
                r.add(key, e.getValue());
            }
        }
        double now = server.tick();
        if (into == null) {
            r.addProperty("_id", server.newId());
            r.addProperty("baby_oid", babyId);
            r.add("created_at", seconds(now));
            if (!r.has("images")) {
                r.add("images", new JsonArray());
            }
        }
        r.addProperty("user_oid", userId);
        r.add("updated_at", seconds(now));
        activities.put(str(r, "_id"), r);
        return r;
    }

    private JsonObject existing(String id, String userId) throws ApiException {
        JsonObject r = id == null ? null : activities.get(id);
        if (r == null) {
            throw new ApiException("INVALID_PARAMETER", "no such activity record " + id);
        }
        server.accounts.relation(str(r, "baby_oid"), userId);
        return r;
    }

    private Object create(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, userId);
        JsonObject r = store(body, babyId, userId, null);
        return new Reply(r.deepCopy(), touch(babyId));
    }

    private Object update(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        JsonObject r = existing(required(body, "_id"), userId);
        store(body, str(r, "baby_oid"), userId, r);
        return new Reply(r.deepCopy(), touch(str(r, "baby_oid")));
    }

    /** Deleting a record that is already gone succeeds, so a repeated delete from the device is harmless. */
    private Object delete(Request req) throws ApiException {
        String userId = req.user();
        String id = req.query.get("_id");
        if (id == null || id.isEmpty()) {
            throw new ApiException("INVALID_PARAMETER", "_id is required");
        }
        JsonObject r = activities.get(id);
        String babyId = r != null ? str(r, "baby_oid") : req.query.get("baby_oid");
        if (babyId != null && !babyId.isEmpty()) {
            server.accounts.relation(babyId, userId);
        }
        if (r == null) {
            return new Reply(null, babyId != null && !babyId.isEmpty() ? ts(babyId) : server.tick());
        }
        activities.remove(id);
        return new Reply(null, touch(babyId));
    }

    private List<JsonObject> page(JsonObject body, String babyId, JsonObject data, boolean simple) {
        // 0 (an unset primitive) means no bound
        double start = num(body, "start_dts", 0) > 0 ? num(body, "start_dts", 0) : Double.NEGATIVE_INFINITY;
        double end = num(body, "end_dts", 0) > 0 ? num(body, "end_dts", 0) : Double.POSITIVE_INFINITY;
        String nextId = str(body, "next_id");
        double nextTs = num(body, "next_ts", Double.NaN);
        int size = (int) num(body, "size", 100);
        if (size <= 0) {
            size = 100;
        }
        List<JsonObject> all = recordsOf(babyId);
        all.removeIf(r -> started(r) < start || started(r) > end);
        all.sort(Comparator.comparingDouble(Records::started).thenComparing(r -> str(r, "_id")).reversed());
        if (nextId != null && !nextId.isEmpty() && !Double.isNaN(nextTs)) {
            all.removeIf(r -> started(r) > nextTs || (started(r) == nextTs && str(r, "_id").compareTo(nextId) >= 0));
        }
        List<JsonObject> page = all.subList(0, Math.min(size, all.size()));
        JsonArray list = new JsonArray();
        for (JsonObject r : page) {
            list.add(simple ? obj("_id", str(r, "_id"), "baby_oid", babyId, "type", str(r, "type"),
                    "started_at", r.get("started_at"), "ended_at", r.get("ended_at"), "updated_at", r.get("updated_at"))
                    : r.deepCopy());
        }
        data.add("list", list);
        boolean more = all.size() > page.size();
        JsonObject last = page.isEmpty() ? null : page.get(page.size() - 1);
        data.add("next_id", more ? last.get("_id") : JsonNull.INSTANCE);
        data.add("next_ts", more ? last.get("started_at") : JsonNull.INSTANCE);
        return page;
    }

    private Object list(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        JsonObject data = new JsonObject();
        page(body, babyId, data, false);
        return new Reply(data, ts(babyId));
    }

    private Object simpleList(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        JsonObject data = new JsonObject();
        page(body, babyId, data, true);
        return new Reply(data, ts(babyId));
    }

    private Object dailyList(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        ZoneId zone = zone(str(body, "tz"));
        Set<String> types = typesOf(body.get("filters"));
        TreeMap<LocalDate, List<JsonObject>> days = new TreeMap<>();
        for (JsonObject r : recordsOf(babyId)) {
            if (matches(r, types)) {
                days.computeIfAbsent(localDate(started(r), zone), k -> new ArrayList<>()).add(r);
            }
        }
        LocalDate day;
        if (body.has("date") && num(body, "date", 0) != 0) {
            LocalDate ref = localDate(num(body, "date", 0), zone);
            day = "next".equals(str(body, "direction")) ? days.higherKey(ref) : days.lowerKey(ref);
        } else {
            day = days.isEmpty() ? null : days.lastKey();
        }
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        if (day != null) {
            List<JsonObject> records = days.get(day);
            records.sort(Comparator.comparingDouble(Records::started));
            JsonArray dayRecords = new JsonArray();
            for (JsonObject r : records) {
                dayRecords.add(r.deepCopy());
            }
            list.add(obj("date", seconds(day.atStartOfDay(zone).toEpochSecond()), "records", dayRecords));
        }
        data.add("list", list);
        LocalDate prev = day == null ? null : days.lowerKey(day);
        LocalDate next = day == null ? null : days.higherKey(day);
        data.add("prev_date", prev == null ? JsonNull.INSTANCE : seconds(prev.atStartOfDay(zone).toEpochSecond()));
        data.add("next_date", next == null ? JsonNull.INSTANCE : seconds(next.atStartOfDay(zone).toEpochSecond()));
        return new Reply(data, ts(babyId));
    }

    private Object recent(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        double since = num(body, "timestamp", 0);
        JsonObject data = obj("status", ts(babyId) > since ? "CHANGED" : "NOT_CHANGED");
        boolean statusOnly = body.has("status_only") && body.get("status_only").getAsBoolean();
        if (!statusOnly) {
            JsonObject map = new JsonObject();
            JsonArray filters = arrOf(body, "filters");
            List<String> names = new ArrayList<>();
            if (filters != null && filters.size() > 0) {
                for (JsonElement f : filters) {
                    names.add(f.getAsString());
                }
            } else {
                names.addAll(TYPES);
            }
            List<JsonObject> records = recordsOf(babyId);
            for (String name : names) {
                List<String> types = typesOfFilter(name);
                JsonObject latest = null;
                for (JsonObject r : records) {
                    if (types.contains(str(r, "type")) && (latest == null || started(r) > started(latest))) {
                        latest = r;
                    }
                }
                if (latest != null) {
                    map.add(name, latest.deepCopy());
                }
            }
            data.add("activities", map);
        }
        return new Reply(data, ts(babyId));
    }

    private Object recentStatus(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        double since = num(body, "timestamp", 0);
        return new Reply(obj("status", ts(babyId) > since ? "CHANGED" : "NOT_CHANGED"), ts(babyId));
    }

    private Object bulk(Request req) throws ApiException {
        String userId = req.user();
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, userId);
        JsonArray inserted = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray failed = new JsonArray();
        JsonArray insert = arrOf(body, "insert");
        if (insert != null) {
            for (JsonElement e : insert) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject item = e.getAsJsonObject();
                try {
                    inserted.add(store(item, babyId, userId, null).deepCopy());
                } catch (ApiException ex) {
                    failed.add(obj("_id", null, "temp_id", str(item, "temp_id"), "error", ex.code));
                }
            }
        }
        JsonArray update = arrOf(body, "update");
        if (update != null) {
            for (JsonElement e : update) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject item = e.getAsJsonObject();
                JsonObject r = activities.get(str(item, "_id"));
                try {
                    if (r == null || !babyId.equals(str(r, "baby_oid"))) {
                        throw new ApiException("INVALID_PARAMETER", "no such record");
                    }
                    updated.add(store(item, babyId, userId, r).deepCopy());
                } catch (ApiException ex) {
                    failed.add(obj("_id", str(item, "_id"), "temp_id", str(item, "temp_id"), "error", ex.code));
                }
            }
        }
        JsonArray delete = arrOf(body, "delete");
        if (delete != null) {
            for (JsonElement e : delete) {
                if (!e.isJsonObject()) {
                    continue;
                }
                String id = str(e.getAsJsonObject(), "_id");
                JsonObject r = id == null ? null : activities.get(id);
                if (r != null && babyId.equals(str(r, "baby_oid"))) {
                    activities.remove(id);
                }
                deleted.add(id);
            }
        }
        JsonObject data = new JsonObject();
        data.add("insert", inserted);
        data.add("update", updated);
        data.add("delete", deleted);
        data.add("failed", failed);
        return new Reply(data, touch(babyId));
    }

    /** Number of stored records of all accounts (top-level "count"; no login needed). */
    private Object count(Request req) {
        return new Reply(obj("count", activities.size()), server.tick())
                .with("count", new com.google.gson.JsonPrimitive(activities.size()));
    }

    // ---------------------------------------------------------------- statistics

    /**
     * One day's statistic of one activity_type (time in whole seconds, amounts in the standard unit):
     *   breast_feeding: count, count_left, count_right, duration, duration_left, duration_right
     *   pumping: count, duration, amount, amount_left, amount_right
     *   pumped_milk, dried_milk, milk, water, weaning, snack: count, amount
     *   diaper: count, count_pee, count_poo, count_both
     *   sleep: count, duration, count_day, duration_day, count_night, duration_night
     *   play: count, duration
     *   total_feeding_stat: count, breast_feeding_count, breast_feeding_duration, pumped_milk_count,
     *        pumped_milk_amount, dried_milk_count, dried_milk_amount, milk_count, milk_amount,
     *        weaning_count, weaning_amount, amount (bottle + food total)
     */
    static JsonObject stat(String activityType, List<JsonObject> dayRecords) {
        Map<String, Double> s = new LinkedHashMap<>();
        switch (activityType) {
            case "breast_feeding":
                for (String k : new String[]{"count", "count_left", "count_right", "duration", "duration_left", "duration_right"}) {
                    s.put(k, 0.0);
                }
                break;
            case "pumping":
                for (String k : new String[]{"count", "duration", "amount", "amount_left", "amount_right"}) {
                    s.put(k, 0.0);
                }
                break;
            case "diaper":
                for (String k : new String[]{"count", "count_pee", "count_poo", "count_both"}) {
                    s.put(k, 0.0);
                }
                break;
            case "sleep":
                for (String k : new String[]{"count", "duration", "count_day", "duration_day", "count_night", "duration_night"}) {
                    s.put(k, 0.0);
                }
                break;
            case "play":
                s.put("count", 0.0);
                s.put("duration", 0.0);
                break;
            case "total_feeding_stat":
                s.put("count", 0.0);
                s.put("breast_feeding_count", 0.0);
                s.put("breast_feeding_duration", 0.0);
                for (String t : new String[]{"pumped_milk", "dried_milk", "milk", "weaning"}) {
                    s.put(t + "_count", 0.0);
                    s.put(t + "_amount", 0.0);
                }
                s.put("amount", 0.0);
                break;
            default:
                s.put("count", 0.0);
                s.put("amount", 0.0);
        }
        for (JsonObject r : dayRecords) {
            String type = str(r, "type");
            if ("total_feeding_stat".equals(activityType)) {
                if (!FEEDING.contains(type)) {
                    continue;
                }
                s.merge("count", 1.0, Double::sum);
                if ("breast_feeding".equals(type)) {
                    s.merge("breast_feeding_count", 1.0, Double::sum);
                    s.merge("breast_feeding_duration", duration(r), Double::sum);
                } else {
                    s.merge(type + "_count", 1.0, Double::sum);
                    s.merge(type + "_amount", amount(r, ""), Double::sum);
                    s.merge("amount", amount(r, ""), Double::sum);
                }
                continue;
            }
            if (!activityType.equals(type)) {
                continue;
            }
            s.merge("count", 1.0, Double::sum);
            switch (type) {
                case "breast_feeding": {
                    double left = value(r, "left_duration");
                    double right = value(r, "right_duration");
                    String dir = text(r, "direction");
                    boolean usedLeft = left > 0 || "L".equals(dir) || "B".equals(dir) || "LTR".equals(dir) || "RTL".equals(dir);
                    boolean usedRight = right > 0 || "R".equals(dir) || "B".equals(dir) || "LTR".equals(dir) || "RTL".equals(dir);
                    s.merge("count_left", usedLeft ? 1.0 : 0.0, Double::sum);
                    s.merge("count_right", usedRight ? 1.0 : 0.0, Double::sum);
                    double total = duration(r);
                    s.merge("duration", total > 0 ? total : left + right, Double::sum);
                    s.merge("duration_left", left > 0 ? left : ("L".equals(dir) ? total : 0), Double::sum);
                    s.merge("duration_right", right > 0 ? right : ("R".equals(dir) ? total : 0), Double::sum);
                    break;
                }
                case "pumping": {
                    double left = amount(r, "left_");
                    double right = amount(r, "right_");
                    double total = amount(r, "");
                    s.merge("amount", total > 0 ? total : left + right, Double::sum);
                    s.merge("amount_left", left, Double::sum);
                    s.merge("amount_right", right, Double::sum);
                    s.merge("duration", duration(r), Double::sum);
                    break;
                }
                case "diaper": {
                    String waste = text(r, "diaper_type");
                    if ("pee".equals(waste) || "poo".equals(waste) || "both".equals(waste)) {
                        s.merge("count_" + waste, 1.0, Double::sum);
                    }
                    break;
                }
                case "sleep": {
                    String kind = "night".equals(text(r, "sleep_type")) ? "night" : "day";
                    s.merge("duration", duration(r), Double::sum);
                    s.merge("count_" + kind, 1.0, Double::sum);
                    s.merge("duration_" + kind, duration(r), Double::sum);
                    break;
                }
                case "play":
                    s.merge("duration", duration(r), Double::sum);
                    break;
                default:
                    s.merge("amount", amount(r, ""), Double::sum);
            }
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Double> e : s.entrySet()) {
            double v = e.getValue();
            if (e.getKey().startsWith("count") || e.getKey().endsWith("_count")) {
                o.addProperty(e.getKey(), (long) v);
            } else if (e.getKey().contains("duration")) {
                o.addProperty(e.getKey(), Math.round(v));
            } else {
                o.addProperty(e.getKey(), Math.round(v * 100.0) / 100.0);
            }
        }
        return o;
    }

    /** Offset of the caller's day boundary, read from started_at (a local midnight). */
    private static ZoneOffset offsetOfMidnight(double startedAt) {
        long secs = Math.floorMod(-(long) Math.floor(startedAt), 86400L);
        if (secs > 14 * 3600) {
            secs -= 86400;
        }
        return ZoneOffset.ofTotalSeconds((int) secs);
    }

    private Object statistic(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        String activityType = required(body, "activity_type");
        server.accounts.relation(babyId, req.user());
        if (!TYPES.contains(activityType) && !"total_feeding_stat".equals(activityType)) {
            throw new ApiException("INVALID_PARAMETER", "unknown activity_type " + activityType);
        }
        if (!body.has("started_at") || !body.has("ended_at")) {
            throw new ApiException("INVALID_PARAMETER", "started_at and ended_at are required");
        }
        double start = num(body, "started_at", 0);
        double end = num(body, "ended_at", 0);
        if (end < start) {
            throw new ApiException("INVALID_PARAMETER", "ended_at is before started_at");
        }
        ZoneId zone = str(body, "tz") != null ? zone(str(body, "tz")) : offsetOfMidnight(start);
        LocalDate first = localDate(start, zone);
        LocalDate last = localDate(end, zone);
        if (ChronoUnit.DAYS.between(first, last) >= MAX_STAT_DAYS) {
            throw new ApiException("INVALID_PARAMETER", "at most " + MAX_STAT_DAYS + " days");
        }
        Map<LocalDate, List<JsonObject>> byDay = new HashMap<>();
        for (JsonObject r : recordsOf(babyId)) {
            double t = started(r);
            if (t >= start && t <= end) {
                byDay.computeIfAbsent(localDate(t, zone), k -> new ArrayList<>()).add(r);
            }
        }
        JsonObject statistic = new JsonObject();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            statistic.add(d.format(DAY_KEY), stat(activityType, byDay.getOrDefault(d, List.of())));
        }
        JsonObject data = new JsonObject();
        data.add("statistic", statistic);
        return new Reply(data, ts(babyId));
    }

    // ---------------------------------------------------------------- growth report (grouping)

    private static double kg(double value, String unit) {
        if (unit == null) {
            return value;
        }
        switch (unit.toLowerCase()) {
            case "g": return value / 1000.0;
            case "lb":
            case "lbs": return value * 0.45359237;
            case "oz": return value * 0.028349523;
            default: return value;
        }
    }

    /** day of age (day 1 = the birthday, as the app counts) → weight (kg) from the diary growth entries. */
    private TreeMap<Integer, Double> weights(JsonObject baby) {
        TreeMap<Integer, Double> chart = new TreeMap<>();
        LocalDate birth = LocalDate.parse(str(baby, "birthday"), DAY_KEY);
        for (JsonObject p : server.diaries.growthPoints(str(baby, "_id"), "weight")) {
            int day = (int) ChronoUnit.DAYS.between(birth, LocalDate.parse(str(p, "local_date"))) + 1;
            chart.put(day, kg(num(p, "value", 0), str(p, "unit")));
        }
        double birthWeight = num(baby, "birth_weight", 0);
        if (birthWeight > 0 && !chart.containsKey(1)) {
            chart.put(1, kg(birthWeight, str(baby, "birth_weight_unit")));
        }
        return chart;
    }

    private static boolean born(JsonObject baby) {
        return Accounts.dateSeconds(str(baby, "birthday")) >= 0
                && !(baby.has("was_born") && !baby.get("was_born").getAsBoolean());
    }

    private ZoneId ownerZone(JsonObject baby) {
        try {
            return zone(str(server.accounts.users.get(str(baby, "owner_oid")), "timezone"));
        } catch (ApiException e) {
            return ZoneOffset.UTC;
        }
    }

    /** Per-day averages over days [start, end] of age (day 1 = the birthday); "apm" = ml per bottle of breast milk. */
    private Map<String, Double> summary(JsonObject baby, int start, int end) {
        ZoneId zone = ownerZone(baby);
        LocalDate birth = LocalDate.parse(str(baby, "birthday"), DAY_KEY);
        double from = birth.plusDays(start - 1).atStartOfDay(zone).toEpochSecond();
        double to = birth.plusDays(end).atStartOfDay(zone).toEpochSecond();
        double days = end - start + 1;
        Map<String, Double> s = new LinkedHashMap<>();
        for (String k : new String[]{"breast_feeding", "dried_milk", "pumped_milk", "weaning", "sleep_day",
                "sleep_night", "pee", "poo", "pumped_milk_count", "weaning_amount"}) {
            s.put(k, 0.0);
        }
        for (JsonObject r : recordsOf(str(baby, "_id"))) {
            double t = started(r);
            if (t < from || t >= to) {
                continue;
            }
            switch (str(r, "type")) {
                case "breast_feeding": s.merge("breast_feeding", 1.0, Double::sum); break;
                case "dried_milk": s.merge("dried_milk", amount(r, ""), Double::sum); break;
                case "pumped_milk":
                    s.merge("pumped_milk", amount(r, ""), Double::sum);
                    s.merge("pumped_milk_count", 1.0, Double::sum);
                    break;
                case "weaning":
                    s.merge("weaning", 1.0, Double::sum);
                    s.merge("weaning_amount", amount(r, ""), Double::sum);
                    break;
                case "sleep":
                    s.merge("night".equals(text(r, "sleep_type")) ? "sleep_night" : "sleep_day", duration(r) / 3600.0, Double::sum);
                    break;
                case "diaper": {
                    String waste = text(r, "diaper_type");
                    if ("pee".equals(waste) || "both".equals(waste)) {
                        s.merge("pee", 1.0, Double::sum);
                    }
                    if ("poo".equals(waste) || "both".equals(waste)) {
                        s.merge("poo", 1.0, Double::sum);
                    }
                    break;
                }
                default:
            }
        }
        Map<String, Double> out = new LinkedHashMap<>();
        for (String k : new String[]{"breast_feeding", "dried_milk", "pumped_milk", "weaning", "sleep_day", "sleep_night", "pee", "poo"}) {
            out.put(k, s.get(k) / days);
        }
        out.put("breast_feeding_apm", s.get("pumped_milk_count") > 0 ? s.get("pumped_milk") / s.get("pumped_milk_count") : 0);
        out.put("weaning_individual", s.get("weaning") > 0 ? s.get("weaning_amount") / s.get("weaning") : 0);
        return out;
    }

    private static JsonObject summaryJson(Map<String, Double> s, double weaningGroup) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Double> e : s.entrySet()) {
            o.addProperty(e.getKey(), (float) (Math.round(e.getValue() * 1000.0) / 1000.0));
        }
        o.addProperty("weaning_group", (float) weaningGroup);
        o.addProperty("weaning_coefficient", 0f);
        return o;
    }

    private Object grouping(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        server.accounts.relation(babyId, req.user());
        JsonObject chart = objOf(body, "chart");
        JsonObject sum = objOf(body, "summary");
        int chartStart = (int) num(chart, "start", 0);
        int chartEnd = (int) num(chart, "end", 0);
        int sumStart = (int) num(sum, "start", 0);
        int sumEnd = (int) num(sum, "end", 0);
        if (chartStart <= 0 || chartEnd < chartStart || sumStart <= 0 || sumEnd < sumStart) {
            throw new ApiException("INVALID_PARAMETER", "chart and summary need start <= end, both > 0");
        }
        JsonObject baby = server.accounts.baby(babyId);
        if (!born(baby)) {
            throw new ApiException("HAS_NO_BORN_DATA", "the baby has no birthday");
        }
        String sex = str(baby, "sex") == null ? "U" : str(baby, "sex");
        // peer group: born babies of the same sex (the baby itself included)
        List<JsonObject> group = new ArrayList<>();
        for (JsonObject other : server.accounts.babies.values()) {
            if (born(other) && sex.equals(str(other, "sex") == null ? "U" : str(other, "sex"))) {
                group.add(other);
            }
        }
        JsonObject babyChart = new JsonObject();
        for (Map.Entry<Integer, Double> e : weights(baby).subMap(chartStart, true, chartEnd, true).entrySet()) {
            babyChart.addProperty(String.valueOf(e.getKey()), Math.round(e.getValue() * 1000.0) / 1000.0);
        }
        TreeMap<Integer, double[]> sums = new TreeMap<>();
        for (JsonObject other : group) {
            for (Map.Entry<Integer, Double> e : weights(other).subMap(chartStart, true, chartEnd, true).entrySet()) {
                double[] acc = sums.computeIfAbsent(e.getKey(), k -> new double[2]);
                acc[0] += e.getValue();
                acc[1]++;
            }
        }
        JsonObject groupChart = new JsonObject();
        for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
            groupChart.addProperty(String.valueOf(e.getKey()), Math.round(e.getValue()[0] / e.getValue()[1] * 1000.0) / 1000.0);
        }

        Map<String, Double> babySummary = summary(baby, sumStart, sumEnd);
        Map<String, Double> groupSummary = new LinkedHashMap<>();
        double weaningAmount = 0;
        int weaningBabies = 0;
        for (JsonObject other : group) {
            Map<String, Double> s = summary(other, sumStart, sumEnd);
            for (Map.Entry<String, Double> e : s.entrySet()) {
                groupSummary.merge(e.getKey(), e.getValue() / group.size(), Double::sum);
            }
            if (s.get("weaning_individual") > 0) {
                weaningAmount += s.get("weaning_individual");
                weaningBabies++;
            }
        }
        double weaningGroup = weaningBabies > 0 ? weaningAmount / weaningBabies : 0;
        groupSummary.put("weaning_individual", weaningGroup);

        String feedingType;
        if (babySummary.get("breast_feeding") > 0 && babySummary.get("dried_milk") == 0) {
            feedingType = "breast_feeding";
        } else if (babySummary.get("dried_milk") > 0 && babySummary.get("breast_feeding") == 0) {
            feedingType = "dried_milk";
        } else {
            feedingType = "mixed";
        }
        String who = "M".equals(sex) ? "Boys" : "F".equals(sex) ? "Girls" : "Babies";
        String how = "breast_feeding".equals(feedingType) ? "breast milk" : "dried_milk".equals(feedingType) ? "formula" : "mixed feeding";
        JsonObject data = new JsonObject();
        data.add("baby_chart", babyChart);
        data.add("group_chart", groupChart);
        data.addProperty("group_title", who + ", " + how);
        data.addProperty("gender", sex);
        data.addProperty("feeding_type", feedingType);
        data.addProperty("total_activities", activities.size());
        data.addProperty("summary_base_day", sumEnd);
        data.addProperty("summary_duration", sumEnd - sumStart);
        data.add("group_summary", summaryJson(groupSummary, weaningGroup));
        data.add("baby_summary", summaryJson(babySummary, weaningGroup));
        return data;
    }

    // ---------------------------------------------------------------- vaccination

    private Object vaccinationList(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        String listId = required(body, "vaccine_list_id");
        server.accounts.relation(babyId, req.user());
        JsonArray list = new JsonArray();
        for (JsonObject v : vaccinations.values()) {
            if (babyId.equals(str(v, "baby_oid")) && listId.equals(str(v, "vaccine_list_id"))) {
                list.add(v.deepCopy());
            }
        }
        return list;
    }

    private Object vaccinationUpdate(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        String vaccineId = required(body, "vaccine_id");
        if (!body.has("vaccine_index")) {
            throw new ApiException("INVALID_PARAMETER", "vaccine_index is required");
        }
        server.accounts.relation(babyId, req.user());
        String listId = str(body, "vaccine_list_id");
        int index = (int) num(body, "vaccine_index", 0);
        String key = babyId + "|" + listId + "|" + vaccineId + "|" + index;
        JsonObject item = vaccinations.computeIfAbsent(key, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("updated_at")) {
                item.add(e.getKey(), e.getValue());
            }
        }
        item.addProperty("vaccine_index", index);
        if (!item.has("status")) {
            item.addProperty("status", "none");
        }
        item.add("updated_at", seconds(server.tick()));
        return item.deepCopy();
    }

    // ---------------------------------------------------------------- export

    private static String exportKind(String type) {
        return type == null ? null : type.toLowerCase();
    }

    private Object exportCountList(Request req) throws ApiException {
        JsonObject body = req.json();
        String babyId = required(body, "baby_oid");
        String kind = exportKind(required(body, "type"));
        ZoneId zone = zone(str(body, "timezone", "tz"));
        String userId = req.user();
        server.accounts.relation(babyId, userId);
        // oldest month first: the export screen walks the list backwards to show the newest first
        TreeMap<String, Integer> counts = new TreeMap<>();
        if ("diary".equals(kind)) {
            server.accounts.requireDiaryReadable(babyId, userId);
            for (JsonObject d : server.diaries.entriesOf(babyId)) {
                counts.merge(LocalDate.parse(str(d, "local_date")).toString().substring(0, 7), 1, Integer::sum);
            }
        } else if ("activity".equals(kind)) {
            for (JsonObject r : recordsOf(babyId)) {
                counts.merge(localDate(started(r), zone).toString().substring(0, 7), 1, Integer::sum);
            }
        } else if ("stat".equals(kind)) {
            Set<LocalDate> days = new TreeSet<>();
            for (JsonObject r : recordsOf(babyId)) {
                days.add(localDate(started(r), zone));
            }
            for (LocalDate d : days) {
                counts.merge(d.toString().substring(0, 7), 1, Integer::sum);
            }
        } else {
            throw new ApiException("INVALID_PARAMETER", "type must be ACTIVITY, STAT or DIARY");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.add(obj("month", e.getKey(), "count", e.getValue()));
        }
        return list;
    }

    private static Raw exportError(int status, String code) {
        return new Raw(status, "text/plain; charset=utf-8", code.getBytes(StandardCharsets.UTF_8)).header("Error-Code", code);
    }

    private static String csv(Object value) {
        String s = value == null ? "" : String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    private static String line(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(csv(values[i]));
        }
        return sb.append("\r\n").toString();
    }

    private static String num2(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /** One month of records, statistics or diary entries as a CSV file. */
    private Object export(Request req, String kind) {
        String userId = req.optUser();
        if (userId == null) {
            return exportError(401, "PERMISSION_ERROR");
        }
        JsonObject body;
        String babyId;
        ZoneId zone;
        try {
            body = req.json();
            babyId = str(body, "baby_oid", "babyId", "baby_id");
            zone = zone(str(body, "timezone", "tz"));
            if (babyId == null || !server.accounts.babies.containsKey(babyId) || !(body.has("month_millis") || body.has("monthStartMillis"))) {
                return exportError(400, "INVALID_PARAMETER");
            }
        } catch (ApiException e) {
            return exportError(400, "INVALID_PARAMETER");
        }
        try {
            if ("diary".equals(kind)) {
                server.accounts.requireDiaryReadable(babyId, userId);
            } else {
                server.accounts.relation(babyId, userId);
            }
        } catch (ApiException e) {
            return exportError(403, "PERMISSION_ERROR");
        }
        double monthMillis = body.has("month_millis") ? num(body, "month_millis", 0) : num(body, "monthStartMillis", 0);
        double birthMillis = body.has("base_millis") ? num(body, "base_millis", 0) : num(body, "birthDayStartMillis", 0);
        int birthBaseDay = (int) (body.has("birth_base_day") ? num(body, "birth_base_day", 0) : num(body, "birthBaseDay", 0));
        LocalDate monthStart = localDate(monthMillis / 1000.0, zone).withDayOfMonth(1);
        LocalDate monthEnd = monthStart.plusMonths(1);
        LocalDate birth = birthMillis > 0 ? localDate(birthMillis / 1000.0, zone) : null;
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        StringBuilder out = new StringBuilder("\uFEFF");
        int rows = 0;

        if ("activity".equals(kind)) {
            out.append(line("date", "time", "end_time", "day", "type", "duration_min", "amount", "detail", "memo"));
            List<JsonObject> list = recordsOf(babyId);
            list.sort(Comparator.comparingDouble(Records::started));
            for (JsonObject r : list) {
                ZonedDateTime at = Instant.ofEpochMilli((long) (started(r) * 1000)).atZone(zone);
                LocalDate d = at.toLocalDate();
                if (d.isBefore(monthStart) || !d.isBefore(monthEnd)) {
                    continue;
                }
                double end = num(r, "ended_at", 0);
                String endText = end > started(r) ? Instant.ofEpochMilli((long) (end * 1000)).atZone(zone).format(time) : "";
                String detail = "";
                String type = str(r, "type");
                if ("diaper".equals(type)) {
                    detail = text(r, "diaper_type");
                } else if ("sleep".equals(type)) {
                    detail = text(r, "sleep_type");
                } else if ("breast_feeding".equals(type)) {
                    detail = text(r, "direction");
                } else if ("hospital".equals(type)) {
                    detail = text(r, "hospital_name");
                }
                double amount = amount(r, "");
                out.append(line(d, at.format(time), endText, birth == null ? "" : ChronoUnit.DAYS.between(birth, d),
                        type, duration(r) > 0 ? num2(duration(r) / 60.0) : "", amount > 0 ? num2(amount) : "",
                        detail, str(r, "desc")));
                rows++;
            }
        } else if ("stat".equals(kind)) {
            out.append(line("date", "day", "breast_feeding_count", "breast_feeding_min", "pumped_milk", "dried_milk",
                    "milk", "water", "weaning", "snack", "pumping", "diaper_pee", "diaper_poo", "diaper_both",
                    "sleep_day_min", "sleep_night_min", "play_min"));
            Map<LocalDate, List<JsonObject>> byDay = new TreeMap<>();
            for (JsonObject r : recordsOf(babyId)) {
                LocalDate d = localDate(started(r), zone);
                if (!d.isBefore(monthStart) && d.isBefore(monthEnd)) {
                    byDay.computeIfAbsent(d, k -> new ArrayList<>()).add(r);
                }
            }
            for (Map.Entry<LocalDate, List<JsonObject>> e : byDay.entrySet()) {
                List<JsonObject> day = e.getValue();
                JsonObject bf = stat("breast_feeding", day);
                JsonObject diaper = stat("diaper", day);
                JsonObject sleep = stat("sleep", day);
                out.append(line(e.getKey(), birth == null ? "" : ChronoUnit.DAYS.between(birth, e.getKey()),
                        bf.get("count"), num2(num(bf, "duration", 0) / 60.0),
                        num2(num(stat("pumped_milk", day), "amount", 0)), num2(num(stat("dried_milk", day), "amount", 0)),
                        num2(num(stat("milk", day), "amount", 0)), num2(num(stat("water", day), "amount", 0)),
                        num2(num(stat("weaning", day), "amount", 0)), stat("snack", day).get("count"),
                        num2(num(stat("pumping", day), "amount", 0)), diaper.get("count_pee"), diaper.get("count_poo"),
                        diaper.get("count_both"), num2(num(sleep, "duration_day", 0) / 60.0),
                        num2(num(sleep, "duration_night", 0) / 60.0), num2(num(stat("play", day), "duration", 0) / 60.0)));
                rows++;
            }
        } else {
            out.append(line("date", "day", "weight", "height", "head", "images", "shared_scope", "memo"));
            List<JsonObject> list = server.diaries.entriesOf(babyId);
            list.sort(Comparator.comparing(d -> str(d, "local_date")));
            for (JsonObject d : list) {
                LocalDate date = LocalDate.parse(str(d, "local_date"));
                if (date.isBefore(monthStart) || !date.isBefore(monthEnd)) {
                    continue;
                }
                JsonObject growth = objOf(d, "growth");
                String[] g = new String[3];
                String[] keys = {"weight", "height", "head"};
                for (int i = 0; i < 3; i++) {
                    JsonObject v = objOf(growth, keys[i]);
                    g[i] = v == null ? "" : num2(num(v, "value", 0)) + (str(v, "unit") == null ? "" : " " + str(v, "unit"));
                }
                JsonArray images = arrOf(d, "images");
                out.append(line(date, birth == null ? "" : ChronoUnit.DAYS.between(birth, date) + birthBaseDay,
                        g[0], g[1], g[2], images == null ? 0 : images.size(), str(d, "shared_scope"), str(d, "desc")));
                rows++;
            }
        }
        if (rows == 0) {
            return exportError(404, "NO_DATA");
        }
        return new Raw(200, "text/csv; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- legacy database upload

    /** Keeps an uploaded pre-account SQLite database (part "db") for the signed-in account. */
    private Object legacyUpload(Request req, String kind) throws ApiException {
        String userId = req.user();
        Server.Part db = req.parts().get("db");
        if (db == null || db.data.length == 0) {
            throw new ApiException("INVALID_PARAMETER", "part \"db\" is missing");
        }
        byte[] magic = "SQLite format 3\u0000".getBytes(StandardCharsets.ISO_8859_1);
        if (db.data.length < magic.length || !Arrays.equals(Arrays.copyOf(db.data, magic.length), magic)) {
            throw new ApiException("INVALID_PARAMETER", "not an SQLite database");
        }
        String id = server.newId();
        legacyFiles.put(id, db.data);
        legacyUploads.add(obj("_id", id, "user_oid", userId, "kind", kind, "file_name", db.fileName,
                "size", db.data.length, "at", seconds(server.tick())));
        return null;
    }
}

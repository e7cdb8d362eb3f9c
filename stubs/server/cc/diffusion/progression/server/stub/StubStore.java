/*
 * Stands in for the Progression server: its in-memory data store, loaded from stubs/server/data/progression.json.
 */
package cc.diffusion.progression.server.stub;

import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, sessions and records of the stand-in server. Records are indexed by type and id and by uid, nested
 * records included (task states, workflow steps, priorities, taxes...), so any of them can be fetched by reference.
 */
public class StubStore {

    private static final String MODEL_PACKAGE = "cc.diffusion.progression.ws.mobile.";

    /** A user account: login name, password and the profile sent by getMyProfile. */
    public static class User {
        private String username;
        private String password;
        private boolean passwordExpired;
        private Profile profile;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean isPasswordExpired() {
            return passwordExpired;
        }

        public void setPasswordExpired(boolean passwordExpired) {
            this.passwordExpired = passwordExpired;
        }

        public Profile getProfile() {
            return profile;
        }
    }

    private static class DataFile {
        List<User> users;
        List<Record> records;
    }

    private final List<User> users;
    private final List<Record> records;
    private final Map<String, Record> byKey = new LinkedHashMap<>();
    private final Map<String, Record> byUid = new HashMap<>();
    /** Values that only the server's queries see (e.g. a report's "permissions.role.id"), from "@query" in the data. */
    private final Map<Record, Map<String, Object>> queryAttributes = new IdentityHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, List<Location>> locations = new HashMap<>();
    private long nextId = 1;

    public StubStore(File dataFile) throws IOException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Record.class, (JsonDeserializer<Record>) (json, type, ctx) -> {
                    JsonObject o = json.getAsJsonObject();
                    Record r = ctx.deserialize(o, modelClass(o.get("@class").getAsString()));
                    if (o.has("@query")) {
                        Map<String, Object> attrs = new HashMap<>();
                        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("@query").entrySet()) {
                            attrs.put(e.getKey(), primitive(e.getValue().getAsJsonPrimitive()));
                        }
                        queryAttributes.put(r, attrs);
                    }
                    return r;
                })
                .registerTypeAdapter(Property.class, (JsonDeserializer<Property>) (json, type, ctx) -> {
                    JsonObject o = json.getAsJsonObject();
                    JsonElement v = o.get("value");
                    Object value = v == null || v.isJsonNull() ? null
                            : v.isJsonPrimitive() ? primitive(v.getAsJsonPrimitive())
                            : ctx.deserialize(v, modelClass(v.getAsJsonObject().get("@class").getAsString()));
                    return new Property(o.get("name").getAsString(), value);
                })
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> parseDate(json.getAsString()))
                .registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (json, type, ctx) ->
                        json.getAsString().getBytes(StandardCharsets.UTF_8))
                .create();
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            DataFile data = gson.fromJson(reader, DataFile.class);
            this.users = data.users;
            this.records = data.records;
        }
        reindex();
    }

    private static Class<?> modelClass(String name) {
        try {
            return Class.forName(MODEL_PACKAGE + name, true, StubStore.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown model class " + name);
        }
    }

    private static Object primitive(JsonPrimitive p) {
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) ? (Object) p.getAsLong() : (Object) d;
        }
        return p.getAsString();
    }

    /** Dates in the data file: ISO local date-time, or "now"/"today" followed by offsets such as "+9h", "-2d", "+30m". */
    static Date parseDate(String text) {
        Matcher m = Pattern.compile("^(now|today)((?:[+-]\\d+[dhm])*)$").matcher(text);
        if (!m.matches()) {
            return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
        }
        long t = m.group(1).equals("now") ? new Date().getTime()
                : LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Matcher offset = Pattern.compile("([+-]\\d+)([dhm])").matcher(m.group(2));
        while (offset.find()) {
            long unit = offset.group(2).equals("d") ? 86400000L : offset.group(2).equals("h") ? 3600000L : 60000L;
            t += Long.parseLong(offset.group(1)) * unit;
        }
        return new Date(t);
    }

    // ----------------------------------------------------------------------------------------------------------
    // Users and sessions

    public synchronized User getUser(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public synchronized String openSession(User user) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        return sessionId;
    }

    public synchronized void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    /** The user of an open session, or null. */
    public synchronized User sessionUser(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public synchronized void addLocation(User user, Location location) {
        locations.computeIfAbsent(user.username, k -> new ArrayList<>()).add(location);
    }

    /** Locations received from updateMyLocation, oldest first. */
    public synchronized List<Location> getLocations(String username) {
        return new ArrayList<>(locations.getOrDefault(username, Collections.emptyList()));
    }

    // ----------------------------------------------------------------------------------------------------------
    // Records

    public synchronized Record get(RecordType type, long id) {
        return byKey.get(type + ":" + id);
    }

    public synchronized Record getByUid(String uid) {
        return byUid.get(uid);
    }

    /** All records of a type (removed ones included), in id order. */
    public synchronized List<Record> list(RecordType type) {
        List<Record> result = new ArrayList<>();
        for (Record r : byKey.values()) {
            if (r.getRecordType() == type) {
                result.add(r);
            }
        }
        result.sort(Comparator.comparing(Record::getId));
        return result;
    }

    /** The record a reference points at: by type and id, else by uid, else (no id nor uid) by label. */
    public synchronized Record find(RecordRef ref) {
        if (ref == null) {
            return null;
        }
        Record r = ref.getId() > 0 ? byKey.get(ref.getType() + ":" + ref.getId()) : null;
        if (r == null && ref.getUID() != null) {
            r = byUid.get(ref.getUID());
        }
        if (r == null && ref.getId() == 0 && ref.getUID() == null && ref.getLabel() != null) {
            for (Record candidate : list(ref.getType())) {
                if (candidate.getRemoved() == null && ref.getLabel().equalsIgnoreCase(labelOf(candidate))) {
                    return candidate;
                }
            }
        }
        return r;
    }

    /** Adds a new top-level record, giving it an id (and uid) when it has none. */
    public synchronized Record add(Record record) {
        if (record.getId() != null && record.getId() > 0 && get(record.getRecordType(), record.getId()) != null) {
            record.setId(null);
        }
        records.add(record);
        reindex();
        return record;
    }

    public synchronized RecordRef refOf(Record r) {
        return new RecordRef(r.getRecordType(), r.getUID(), r.getId() == null ? 0 : r.getId(), labelOf(r));
    }

    /** The label-like value of a record: label, module name, name or code. */
    public static String labelOf(Object record) {
        for (String name : new String[] {"label", "moduleName", "name", "code"}) {
            Field f = field(record.getClass(), name);
            Object v = f == null ? null : read(f, record);
            if (v instanceof String) {
                return (String) v;
            }
        }
        return null;
    }

    /**
     * Walks every record reachable from the users' profiles and the top-level records: gives ids and uids to new
     * ones, empty property lists where none were sent, indexes them, and completes references (uid, id, label).
     */
    public synchronized void reindex() {
        List<Record> found = new ArrayList<>();
        List<RecordRef> refs = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (User u : users) {
            walk(u.profile, seen, found, refs);
        }
        for (Record r : records) {
            walk(r, seen, found, refs);
        }
        for (Record r : found) {
            if (r.getId() != null && r.getId() >= nextId) {
                nextId = r.getId() + 1;
            }
        }
        byKey.clear();
        byUid.clear();
        for (Record r : found) {
            if (r.getId() == null || r.getId() <= 0) {
                r.setId(nextId++);
            }
            if (r.getUID() == null) {
                r.setUID(UUID.nameUUIDFromBytes((r.getRecordType() + ":" + r.getId()).getBytes(StandardCharsets.UTF_8)).toString());
            }
            if (r.getProperties() == null) {
                r.setProperties(new ArrayOfProperty());
            }
            if (r.getMetas() == null) {
                r.setMetas(new ArrayOfProperty());
            }
            if (r.getCreated() == null) {
                r.setCreated(new Date());
            }
            byKey.put(r.getRecordType() + ":" + r.getId(), r);
            byUid.put(r.getUID(), r);
        }
        for (RecordRef ref : refs) {
            Record target = ref.getId() > 0 || ref.getUID() != null ? find(ref) : null;
            if (target != null) {
                ref.setId(target.getId());
                ref.setUID(target.getUID());
                if (labelOf(target) != null) {
                    // a reference carries its record's current label (a renamed attachment, a relabelled client)
                    ref.setLabel(labelOf(target));
                }
            }
        }
    }

    private static void walk(Object o, Set<Object> seen, List<Record> found, List<RecordRef> refs) {
        if (o == null || o instanceof Enum || !(o instanceof Collection || o.getClass().getName().startsWith(MODEL_PACKAGE))
                || !seen.add(o)) {
            return;
        }
        if (o instanceof RecordRef) {
            refs.add((RecordRef) o);
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                walk(e, seen, found, refs);
            }
        } else {
            if (o instanceof Record) {
                found.add((Record) o);
            }
            for (Field f : fields(o.getClass())) {
                walk(read(f, o), seen, found, refs);
            }
        }
    }

    /** Marks a record removed and takes it (and references to it) out of the records that hold it. */
    public synchronized void remove(Record target) {
        target.setRemoved(new Date());
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (User u : users) {
            unlink(u.profile, target, seen);
        }
        for (Record r : records) {
            unlink(r, target, seen);
        }
    }

    private static void unlink(Object o, Object target, Set<Object> seen) {
        if (o == null || o instanceof Enum || !o.getClass().getName().startsWith(MODEL_PACKAGE) || !seen.add(o)) {
            return;
        }
        for (Field f : fields(o.getClass())) {
            Object v = read(f, o);
            if (v == target || (v instanceof RecordRef && refersTo((RecordRef) v, (Record) target))) {
                write(f, o, null);
            } else if (v instanceof Collection) {
                for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext(); ) {
                    Object e = it.next();
                    if (e == target || (e instanceof RecordRef && refersTo((RecordRef) e, (Record) target))) {
                        it.remove();
                    } else {
                        unlink(e, target, seen);
                    }
                }
            } else {
                unlink(v, target, seen);
            }
        }
    }

    private static boolean refersTo(RecordRef ref, Record r) {
        return (ref.getId() > 0 && ref.getId() == r.getId() && ref.getType() == r.getRecordType())
                || (ref.getUID() != null && ref.getUID().equals(r.getUID()));
    }

    /** Copies every field of one record onto another of the same class (an update keeps the stored instance). */
    public static void copyFields(Object from, Object to) {
        for (Field f : fields(from.getClass())) {
            write(f, to, read(f, from));
        }
    }

    /**
     * Sets one field of a record as updateRecordField(s) sends it: PROPERTY and META set a named property, FIELD and
     * SIGNATURE a field (name, or name + "Ref"/"Refs"; a record value is stored and referenced).
     */
    public synchronized void setField(Record r, RecordFieldType type, String name, Object value) {
        if (type == RecordFieldType.PROPERTY || type == RecordFieldType.META) {
            List<Property> props = (type == RecordFieldType.PROPERTY ? r.getProperties() : r.getMetas()).getProperty();
            props.removeIf(p -> name.equals(p.getName()));
            props.add(new Property(name, value));
        } else {
            Field f = field(r.getClass(), name);
            if (f == null && name.equals("priceList")) {
                // the server's name for a record's productPriceListRef
                f = field(r.getClass(), "productPriceListRef");
            }
            if (f == null) {
                f = field(r.getClass(), name + "Ref");
            }
            if (f == null) {
                f = field(r.getClass(), name + "Refs");
            }
            if (f == null) {
                throw new IllegalArgumentException("No field " + name + " in " + r.getRecordType());
            }
            if (value instanceof Record && f.getType() == RecordRef.class) {
                Record stored = find(refOf((Record) value));
                value = refOf(stored != null ? stored : add((Record) value));
            }
            write(f, r, convert(value, f.getType()));
        }
        r.setUpdated(new Date());
        reindex();
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == Date.class) return new Date(n.longValue());
        }
        if (value instanceof Date && (type == long.class || type == Long.class)) {
            return ((Date) value).getTime();
        }
        return value;
    }

    // ----------------------------------------------------------------------------------------------------------
    // Queries

    /** Records of a type matching a query of the app (a JPQL-like where clause) and, if given, within a distance. */
    public synchronized List<Record> search(RecordType type, String query, Map<String, Object> params, SearchLocation location) {
        List<Record> result = new ArrayList<>();
        for (Record r : list(type)) {
            if ((query == null || query.trim().isEmpty() || new Query(query, r, params).matches())
                    && (location == null || location.getPosition() == null || distance(r, location.getPosition()) <= location.getRadiusInMetres())) {
                result.add(r);
            }
        }
        if (location != null && location.getPosition() != null) {
            result.sort(Comparator.comparingDouble(r -> distance(r, location.getPosition())));
        }
        return result;
    }

    private static double distance(Record r, Position p) {
        Position q = r instanceof AddressedRecord && ((AddressedRecord) r).getAddress() != null
                ? ((AddressedRecord) r).getAddress().getPosition() : null;
        if (q == null || q.getLatitude() == null || p.getLatitude() == null) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(q.getLatitude() - p.getLatitude());
        double dLon = Math.toRadians(q.getLongitude() - p.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p.getLatitude())) * Math.cos(Math.toRadians(q.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** SQL LIKE: % any text, _ one character; case-insensitive. */
    public static boolean like(Object value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Each % and _ is always a wildcard, and no ESCAPE clause is read. SQL LIKE can take
            // one to match those characters literally. A query ending in ESCAPE '\' is left with
            // unread tokens, so matches() throws.
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(value)).matches();
    }

    /**
     * The where clauses the app sends: OR/AND/NOT, parentheses, IS [NOT] NULL, [NOT] LIKE, BETWEEN, = <> != < <= > >=,
     * 'text', numbers, :parameters and paths such as label, removed, client.id, address.city, tx.id, PROP.name, PROP.*.
     */
    private class Query {
        private final List<String> tokens = new ArrayList<>();
        private final Record record;
        private final Map<String, Object> params;
        private int pos;

        Query(String query, Record record, Map<String, Object> params) {
            Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|:\\w+|[A-Za-z_*][\\w.*]*|-?\\d+(?:\\.\\d+)?|<=|>=|<>|!=|[=<>(),])").matcher(query);
            while (m.find()) {
                tokens.add(m.group(1));
            }
            this.record = record;
            this.params = params;
        }

        boolean matches() {
            boolean v = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in query");
            }
            return v;
        }

        private boolean keyword(String k) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(k)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String k) {
            if (!keyword(k)) {
                throw new IllegalArgumentException("Expected " + k + " in query");
            }
        }

        private boolean or() {
            boolean v = and();
            while (keyword("OR")) {
                v |= and();
            }
            return v;
        }

        private boolean and() {
            boolean v = predicate();
            while (keyword("AND")) {
                v &= predicate();
            }
            return v;
        }

        private boolean predicate() {
            if (keyword("(")) {
                boolean v = or();
                expect(")");
                return v;
            }
            if (keyword("NOT")) {
                // NOT simply flips the boolean here, so a test that was false only because a value
                // was null becomes true. For example, NOT client.id = 5 matches a record with no
                // client. In SQL and JPQL such a test is unknown, NOT keeps it unknown, and the
                // row is left out.
                return !predicate();
            }
            Object left = operand();
            if (keyword("IS")) {
                boolean not = keyword("NOT");
                expect("NULL");
                // An empty collection counts as null here. JPQL keeps IS NULL for single-valued
                // paths and uses IS [NOT] EMPTY for collections. This parser has no EMPTY:
                // expect("NULL") throws on it.
                return (left == null || (left instanceof Collection && ((Collection<?>) left).isEmpty())) != not;
            }
            boolean not = keyword("NOT");
            if (keyword("LIKE")) {
                Object pattern = operand();
                // With NOT, a null value or a null pattern gives true here. SQL gives unknown for
                // x NOT LIKE NULL, and for a null x, so the row would not match there.
                return any(left, v -> pattern != null && like(v, pattern.toString())) != not;
            }
            if (keyword("BETWEEN")) {
                Object low = operand();
                expect("AND");
                Object high = operand();
                // As with LIKE, NOT BETWEEN is true here when the value or either bound is null.
                // In SQL the result is unknown and the row is excluded.
                return any(left, v -> low != null && high != null && compare(v, low) >= 0 && compare(v, high) <= 0) != not;
            }
            String op = tokens.get(pos++);
            Object right = operand();
            return any(left, v -> {
                if (right == null) {
                    return false;
                }
                int c = compare(v, right);
                switch (op) {
                    case "=": return c == 0;
                    case "<>":
                    case "!=": return c != 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    default: throw new IllegalArgumentException("Unknown operator " + op);
                }
            });
        }

        private boolean any(Object value, java.util.function.Predicate<Object> test) {
            if (value instanceof Collection) {
                for (Object v : (Collection<?>) value) {
                    if (v != null && test.test(v)) {
                        return true;
                    }
                }
                return false;
            }
            return value != null && test.test(value);
        }

        private Object operand() {
            String t = tokens.get(pos++);
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (t.startsWith(":")) {
                return params.get(t.substring(1));
            }
            if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
                return Double.valueOf(t);
            }
            if (t.equalsIgnoreCase("NULL")) {
                return null;
            }
            if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
                return Boolean.valueOf(t);
            }
            return path(t);
        }

        private Object path(String path) {
            Map<String, Object> attrs = queryAttributes.get(record);
            if (attrs != null && attrs.containsKey(path)) {
                return attrs.get(path);
            }
            if (path.startsWith("PROP.")) {
                String name = path.substring(5);
                List<Object> values = new ArrayList<>();
                for (Property p : record.getProperties().getProperty()) {
                    if (name.equals("*") || name.equals(p.getName())) {
                        values.add(p.getValue());
                    }
                }
                return values;
            }
            Object cur = record;
            for (String name : path.split("\\.")) {
                if (cur == null) {
                    return null;
                }
                if (cur instanceof RecordRef && name.equals("id")) {
                    long id = ((RecordRef) cur).getId();
                    return id == 0 ? null : (Object) id;
                }
                Field f = field(cur.getClass(), name.equals("tx") ? "taskRef" : name);
                if (f == null) {
                    f = field(cur.getClass(), name + "Ref");
                }
                cur = f == null ? null : read(f, cur);
            }
            return cur;
        }

        private int compare(Object a, Object b) {
            a = normalize(a, b);
            b = normalize(b, a);
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }

        private Object normalize(Object v, Object other) {
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            if (v instanceof Enum) {
                return other instanceof Number ? (Object) ((Enum<?>) v).ordinal() : ((Enum<?>) v).name();
            }
            if (v instanceof String && (other instanceof Number || other instanceof Date)) {
                try {
                    return Double.valueOf((String) v);
                } catch (NumberFormatException e) {
                    return v;
                }
            }
            return v;
        }
    }

    // ----------------------------------------------------------------------------------------------------------
    // Reflection over the model classes

    static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> result = new ArrayList<>();
        for (; c != null && c.getName().startsWith(MODEL_PACKAGE); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

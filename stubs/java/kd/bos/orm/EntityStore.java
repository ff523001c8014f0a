package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database: the in-memory store of every entity's records, read and
 * written by the service helpers, ORM and DB stand-ins. Metadata comes from mps-entities.json
 * (this project's entities) and stub-entities.json (other apps' entities) on the class path.
 * Loads hand out copies whose references hold a copy of the referenced record.
 */
public final class EntityStore {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> TABLES = new HashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(2_000_000_000_000_000L);

    static {
        readMetadata("/mps-entities.json");
        readMetadata("/stub-entities.json");
    }

    private EntityStore() {
    }

    private static void readMetadata(String resource) {
        try (InputStream in = EntityStore.class.getResourceAsStream(resource)) {
            JSONObject entities = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            for (String entity : entities.keySet()) {
                MainEntityType type = new MainEntityType(entity);
                JSONObject fields = entities.getJSONObject(entity);
                for (String field : fields.keySet()) {
                    Object fieldType = fields.get(field);
                    if (fieldType instanceof JSONObject) {
                        DynamicObjectType itemType = new DynamicObjectType(entity + "." + field);
                        JSONObject entryFields = (JSONObject) fieldType;
                        for (String entryField : entryFields.keySet()) {
                            if ("_table".equals(entryField)) {
                                TABLES.put(entryFields.getString(entryField).toLowerCase(), entity + "." + field);
                            } else {
                                itemType.addProperty(new DynamicProperty(entryField, entryFields.getString(entryField), field, null));
                            }
                        }
                        type.addProperty(new DynamicProperty(field, field, null, itemType));
                    } else {
                        type.addProperty(new DynamicProperty(field, fieldType.toString(), null, null));
                    }
                }
                TYPES.put(entity, type);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** The type of an entity, or of an entry as "entity.entry". */
    public static DynamicObjectType type(String name) {
        int dot = name.indexOf('.');
        MainEntityType type = TYPES.get(dot < 0 ? name : name.substring(0, dot));
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + name);
        }
        return dot < 0 ? type : type.getProperty(name.substring(dot + 1)).getItemType();
    }

    public static MainEntityType mainType(String entity) {
        return (MainEntityType) type(entity);
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    /** Turns a value into the type of its field. */
    public static Object convert(DynamicProperty property, Object value) {
        if (value == null || property.getItemType() != null) {
            return value;
        }
        if (property.isReference()) {
            if (value instanceof DynamicObject) {
                return value;
            }
            long id = Long.parseLong(value.toString());
            if (id == 0) {
                return null;
            }
            DynamicObject ref = new DynamicObject(type(property.getType()));
            ref.set("id", id);
            return ref;
        }
        switch (property.getType()) {
            case "string":
                return value.toString();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    /** A date from a Date, epoch milliseconds or text "yyyy-MM-dd[ HH:mm[:ss]]". */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** A copy; with resolve, each reference holds a copy of the referenced record. */
    public static DynamicObject copy(DynamicObject source, boolean resolve) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject target = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            Object value = source.get(property.getName());
            if (property.getItemType() != null) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = copy(row, resolve);
                    copy.setParent(target);
                    rows.add(copy);
                }
            } else if (value instanceof DynamicObject) {
                long id = ((DynamicObject) value).getLong("id");
                DynamicObject referenced = resolve ? RECORDS.getOrDefault(property.getType(), new HashMap<>()).get(id) : null;
                target.set(property.getName(), referenced != null ? copy(referenced, false) : id);
            } else {
                target.set(property.getName(), value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return target;
    }

    public static Map<Long, DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Collection<String> entities() {
        return new ArrayList<>(RECORDS.keySet());
    }

    public static void clear() {
        RECORDS.clear();
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject record = records(entity).get(Long.valueOf(pk.toString()));
        return record == null ? null : copy(record, true);
    }

    /** Copies of the records that the filters take. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            if (matches(record, filters)) {
                found.add(copy(record, true));
            }
        }
        return found;
    }

    /** Stores a copy; the object and its entries get ids where they have none. */
    public static void save(DynamicObject object) {
        giveIds(object);
        records(object.getDynamicObjectType().getName()).put(object.getLong("id"), copy(object, false));
    }

    private static void giveIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", genLongId());
        }
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if (property.getItemType() != null) {
                object.getDynamicObjectCollection(property.getName()).forEach(EntityStore::giveIds);
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = records(entity).values().iterator(); it.hasNext(); ) {
            if (matches(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * The query rows of an entity: one a record, or one an entry when a field names an entry
     * ("entryentity.x"); a reference reads as its id.
     */
    public static DataSet rows(String entity, String fields, QFilter[] filters, String orderBy) {
        String[] names = fields.split(",");
        String entry = null;
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            int dot = names[i].indexOf('.');
            if (dot > 0) {
                entry = names[i].substring(0, dot);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            if (entry == null) {
                if (matches(record, filters)) {
                    rows.add(read(record, null, names));
                }
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                if (matches(record, row, filters)) {
                    rows.add(read(record, row, names));
                }
            }
        }
        DataSet dataSet = new DataSet(names, rows);
        return orderBy == null || orderBy.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    private static Object[] read(DynamicObject record, DynamicObject row, String[] names) {
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = value(record, row, names[i]);
        }
        return values;
    }

    /** A field of a record, or "entry.field" of the entry row given (null without one). */
    private static Object value(DynamicObject record, DynamicObject row, String path) {
        int dot = path.indexOf('.');
        DynamicObject holder = record;
        if (dot > 0) {
            holder = row;
            path = path.substring(dot + 1);
        }
        if (holder == null) {
            return null;
        }
        Object value = holder.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static boolean matches(DynamicObject record, DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> value(record, row, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A record matches when the filters take it, or one of its entry rows for entry fields. */
    private static boolean matches(DynamicObject record, QFilter[] filters) {
        if (matches(record, null, filters)) {
            return true;
        }
        for (DynamicProperty property : record.getDynamicObjectType().getProperties()) {
            if (property.getItemType() != null) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    if (matches(record, row, filters)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Applies "update table set fX = ?, ... where FEntryID = ?" to the entry rows behind the table. */
    public static void update(String sql, List<Object[]> params) {
        Matcher m = Pattern.compile("(?i)update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fentryid\\s*=\\s*\\?").matcher(sql.trim());
        if (!m.matches() || !TABLES.containsKey(m.group(1).toLowerCase())) {
            throw new IllegalArgumentException("unknown statement: " + sql);
        }
        String[] target = TABLES.get(m.group(1).toLowerCase()).split("\\.");
        String[] columns = m.group(2).split(",");
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columns[i].split("=")[0].trim().toLowerCase().substring(1);
        }
        for (Object[] param : params) {
            long entryId = ((Number) param[columns.length]).longValue();
            for (DynamicObject record : records(target[0]).values()) {
                for (DynamicObject row : record.getDynamicObjectCollection(target[1])) {
                    if (row.getLong("id") == entryId) {
                        for (int i = 0; i < columns.length; i++) {
                            row.set(columns[i], param[i]);
                        }
                    }
                }
            }
        }
    }
}

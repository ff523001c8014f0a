package kd.mpscmm.msplan.mservice.service.mrp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * Stand-in for the planning engine: loads a JSON data file into the store, runs the named steps
 * in order with stepIdx 1, 2, ... and prints each step's message (or the exception that stops the
 * run), then the mps_* records.
 * Usage: CalcRunner data.json Step1 Step2 ... (a name without a package is in kd.mmc.mps.calcnode).
 * The file holds {"runlog": {"entity", "id"}, "entities": {entity: [records]},
 * "datasources": {id: [rows]}}; a reference is written as the id, a date as "yyyy-MM-dd[ HH:mm]".
 */
public final class CalcRunner {
    private CalcRunner() {
    }

    public static void main(String[] args) throws Exception {
        ExecutionEnv env = load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (int i = 1; i < args.length; i++) {
            String name = args[i].contains(".") ? args[i] : "kd.mmc.mps.calcnode." + args[i];
            ICalcStep step = (ICalcStep) Class.forName(name).getDeclaredConstructor().newInstance();
            System.out.println("== " + args[i]);
            try {
                System.out.println(step.doWork(env, i));
            } catch (RuntimeException e) {
                System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
                break;
            }
        }
        for (String entity : EntityStore.entities()) {
            if (entity.startsWith("mps_")) {
                for (DynamicObject record : EntityStore.records(entity).values()) {
                    System.out.println(entity + " " + describe(record));
                }
            }
        }
    }

    /** Replaces the store's records and the data sources with those of the file; gives the run. */
    public static ExecutionEnv load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        EntityStore.clear();
        JSONObject entities = data.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            for (Object record : entities.getJSONArray(entity)) {
                EntityStore.save(toObject(EntityStore.type(entity), (JSONObject) record));
            }
        }
        putDataSources(data.getJSONObject("datasources"));
        JSONObject runlog = data.getJSONObject("runlog");
        return new ExecutionEnv(runlog.getLong("id"), runlog.getString("entity"));
    }

    /** Gives each data source of the file ({id: [rows]}) its rows. */
    public static void putDataSources(JSONObject sources) {
        for (String id : sources.keySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : sources.getJSONArray(id)) {
                Map<String, Object> values = new LinkedHashMap<>();
                ((JSONObject) row).forEach((k, v) -> values.put(k, toValue(v)));
                rows.add(values);
            }
            DataFetcher.putRows(Long.valueOf(id), rows);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (String field : json.keySet()) {
            DynamicProperty property = type.getProperty(field);
            if (property != null && property.getItemType() != null) {
                for (Object row : (JSONArray) json.get(field)) {
                    DynamicObject entry = toObject(property.getItemType(), (JSONObject) row);
                    entry.setParent(object);
                    object.getDynamicObjectCollection(field).add(entry);
                }
            } else {
                object.set(field, json.get(field));
            }
        }
        return object;
    }

    /** A data source value: whole numbers as Long, text shaped as a date as a Date. */
    private static Object toValue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return EntityStore.toDate(value);
        }
        return value;
    }

    private static String describe(DynamicObject object) {
        StringBuilder text = new StringBuilder();
        List<String> entries = new ArrayList<>();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property.getItemType() != null) {
                for (DynamicObject entry : object.getDynamicObjectCollection(property.getName())) {
                    entries.add("\n    " + property.getName() + " " + describe(entry));
                }
            } else if (value != null && !"".equals(value)) {
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).get("id");
                } else if (value instanceof Date) {
                    value = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(value);
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                text.append(text.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(value);
            }
        }
        entries.forEach(text::append);
        return text.toString();
    }
}

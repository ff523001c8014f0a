package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.CalcRunner;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * The runner's sample (stubs/sample.json), changed by a test and loaded as the runner loads it:
 * orders A (SO-001, 50 of 1001 on WC1 due day 2), B (SO-002, 30 of 1002 on WC2 due day 1),
 * C (SO-003, no group) and D (org 200); a deduction of 10 of 1001 on WC1 on day 1.
 */
final class SampleData {
    static final long WC1 = 500000000001L;
    static final long WC2 = 500000000002L;

    final JSONObject json;

    SampleData() throws IOException {
        // OrderedField keeps key order, so rows and entries load in the order the json gives them.
        json = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/sample.json")), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    ExecutionEnv load() {
        // The json is serialised at call time; later edits reach the runner only through
        // putDataSources.
        return CalcRunner.load(json.toJSONString());
    }

    /** Gives the data sources their rows as they now stand in the json, the store left as it is. */
    void putDataSources() {
        CalcRunner.putDataSources(json.getJSONObject("datasources"));
    }

    JSONArray demand() {
        // Source 800000000001 holds the demand rows and 800000000002 the deductions.
        return json.getJSONObject("datasources").getJSONArray("800000000001");
    }

    JSONObject deduction() {
        return json.getJSONObject("datasources").getJSONArray("800000000002").getJSONObject(0);
    }

    JSONObject plan() {
        return json.getJSONObject("entities").getJSONArray("mps_proplanschdef").getJSONObject(0);
    }

    /** A demand row like those of the sample, of org 100. */
    static JSONObject row(long billId, String billNo, long materiel, int qty, String day) {
        // Entry number is always 1 and org always 100.
        return JSON.parseObject(String.format("{\"sourcebillid\":%d,\"sourcebillno\":\"%s\",\"sourcebillentryno\":1,\"materiel\":%d,"
                + "\"production_org\":100,\"orderqty\":%d,\"demanddate\":\"%s\"}", billId, billNo, materiel, qty, day));
    }

    static List<DynamicObject> records(String entity) {
        // A fresh list, so callers may filter or sort it without touching the cache.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, null).values());
    }

    /** The mps_scheduledata record of a source bill number, or null. */
    static DynamicObject scheduleData(String sourcebillno) {
        return records("mps_scheduledata").stream().filter(o -> sourcebillno.equals(o.getString("sourcebillno"))).findFirst().orElse(null);
    }

    /** Sets a field of the mps_scheduledata record of a source bill number and saves it. */
    static void update(String sourcebillno, String field, Object value) {
        DynamicObject record = scheduleData(sourcebillno);
        record.set(field, value);
        // Saved so the next run of a step reads the change.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}

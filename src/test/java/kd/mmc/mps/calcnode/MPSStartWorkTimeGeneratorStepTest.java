/*
 * Checks the start-time step, run as step 3 after branching and scheduling on the sample. The step
 * gives each planned unit an on-line time inside the day's working hours and a stock-in time. It
 * writes nothing when a cached work centre lies outside the plan scheme. Times are read back from
 * the mps_scheduleplan entries and formatted for comparison.
 */
package kd.mmc.mps.calcnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import org.junit.jupiter.api.Test;

class MPSStartWorkTimeGeneratorStepTest {

    /**
     * Finds the plan of a source bill on a day given as MM-dd; when no plan matches, get() throws
     * NoSuchElementException rather than returning null.
     */
    private static DynamicObjectCollection units(String sourcebillno, String day) {
        return SampleData.records("mps_scheduleplan").stream()
                .filter(p -> sourcebillno.equals(p.getString("sourcebillno")) && day.equals(format("MM-dd", p.get("sheduledate"))))
                .findFirst().get().getDynamicObjectCollection("entryentity");
    }

    private static String format(String pattern, Object date) {
        return new SimpleDateFormat(pattern).format((Date) date);
    }

    @Test
    void givesEachUnitItsSlotInTheShiftAndItsStockInTimeAfterTheLeadTime() throws Exception {
        SampleData data = new SampleData();
        ExecutionEnv env = data.load();
        new MPSBranchingCalculateStep().doWork(env, 1);
        new MPSOrderScheduPlanStep().doWork(env, 2);

        // A run with nothing to report returns an empty message.
        assertEquals("", new MPSStartWorkTimeGeneratorStep().doWork(env, 3));

        DynamicObjectCollection a = units("SO-001", "01-05");
        // On WC1, SO-001's 20 units on 01-05 start 24 minutes apart from 08:00, so unit 9 starts
        // at 08:00 + 9 × 24 = 11:36.
        assertEquals("01-05 08:00", format("MM-dd HH:mm", a.get(0).get("ontime")));
        assertEquals("01-05 08:24", format("MM-dd HH:mm", a.get(1).get("ontime")));
        assertEquals("01-05 11:36", format("MM-dd HH:mm", a.get(9).get("ontime")));
        // Unit 10 jumps to 13:00, past a break from 12:00, and unit 19 starts at 13:00 + 9 × 24 =
        // 16:36; 24 minutes matches 480 working minutes over 20 units.
        assertEquals("01-05 13:00", format("MM-dd HH:mm", a.get(10).get("ontime")));
        assertEquals("01-05 16:36", format("MM-dd HH:mm", a.get(19).get("ontime")));
        // Material 1001's stock-in time lies three days after its on-line time.
        assertEquals("01-08 16:36", format("MM-dd HH:mm", a.get(19).get("instocktime")));
        assertEquals("01-06 08:00", format("MM-dd HH:mm", units("SO-001", "01-06").get(0).get("ontime")));
        // On WC2, SO-002's 30 units on 01-04 step 16 minutes apart (480 over 30), so unit 29
        // starts at 13:00 + 14 × 16 = 16:44.
        DynamicObject b = units("SO-002", "01-04").get(29);
        assertEquals("01-04 16:44", format("MM-dd HH:mm", b.get("ontime")));
        // For this unit the stock-in time equals the on-line time, with no lead time added.
        assertEquals(b.get("ontime"), b.get("instocktime"));
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(300000000001L, "msplan_runlog");
        // Step 3 reports progress "100" in the third run-log entry.
        assertEquals("100", runlog.getDynamicObjectCollection("entryentity").get(2).getString("entryprocessdata"));
    }

    @Test
    void aWorkCentreOutsideThePlanEndsTheStepWithoutWriting() throws Exception {
        SampleData data = new SampleData();
        // WC3 exists as a work centre but is not one the plan scheme covers.
        data.json.getJSONObject("entities").getJSONArray("mpdm_workcentre").add(
                new JSONObject().fluentPut("id", 500000000003L).fluentPut("number", "WC3"));
        ExecutionEnv env = data.load();
        new MPSBranchingCalculateStep().doWork(env, 1);
        new MPSOrderScheduPlanStep().doWork(env, 2);
        // Overwriting the arguments the scheduling step cached puts WC3 first in the work-centre
        // list that the start-time step reads.
        new JedisClient().set("mpscalc-300000000001mps_scheduleplan_pre_args", "[[500000000003," + SampleData.WC1 + "],400000000001,400000000002]");

        String message = new MPSStartWorkTimeGeneratorStep().doWork(env, 3);

        // The step returns a message naming WC3 instead of failing.
        assertEquals("工作中心:WC3不在计划方案的工作中心范围，不会计算上线时间。", message);
        // WC1, listed after WC3, gets no on-line time either: the step stops at WC3 without
        // writing.
        assertNull(units("SO-001", "01-05").get(0).get("ontime"));
    }
}

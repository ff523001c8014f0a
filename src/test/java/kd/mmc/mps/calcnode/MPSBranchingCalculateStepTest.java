package kd.mmc.mps.calcnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.mservice.exception.PLSWarnException;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import org.junit.jupiter.api.Test;

class MPSBranchingCalculateStepTest {

    /**
     * Runs the step as step 1 of the run log and gives its report message.
     */
    private static String run(ExecutionEnv env) {
        return new MPSBranchingCalculateStep().doWork(env, 1);
    }

    /**
     * Compares by value, so a stored 50.00 still equals an expected 50.
     */
    private static void assertQty(int expected, DynamicObject record, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(record.getBigDecimal(field)), field);
    }

    @Test
    void firstRunWritesTheDetailTheRowsAwaitingSchedulingAndTheirAssignments() throws Exception {
        SampleData data = new SampleData();
        // A free-text column of the demand row must reach the schedule record unchanged.
        data.demand().getJSONObject(0).put("remark", "urgent");

        String message = run(data.load());

        // Three records for four sample orders: D, of org 200, gets no record.
        assertEquals("明细表数据：3\n待排产保存数据量：3\n待排产删除数据量：0\n", message);
        assertEquals(3, SampleData.records("mps_schedulecalcdetail").get(0).getDynamicObjectCollection("entryentity").size());
        DynamicObject a = SampleData.scheduleData("SO-001");
        assertEquals(SampleData.WC1, a.getLong("workcentre"));
        assertQty(50, a, "orderqty");
        assertQty(50, a, "arrangedqty");
        // mateqty is the 10 of the deduction, matched to A by material 1001 and work centre WC1.
        assertQty(10, a, "mateqty");
        assertEquals("A", a.getString("schedustatus"));
        assertEquals(900000000001L, a.getLong("sourcebillid"));
        assertEquals(900000000011L, a.getLong("sourceentryid"));
        assertEquals("urgent", a.getString("remark"));
        assertEquals(SampleData.WC2, SampleData.scheduleData("SO-002").getLong("workcentre"));
        // C belongs to no group, so it has no work centre.
        assertNull(SampleData.scheduleData("SO-003").get("workcentre"));
        assertNull(SampleData.scheduleData("SO-004"));
        List<DynamicObject> assignments = SampleData.records("mps_scheduassgined");
        assertEquals(1, assignments.size());
        assertEquals(a.getLong("id"), assignments.get(0).getLong("scheduid"));
        // The assignment ties the deduction's 10 to A's record by its id.
        assertQty(10, assignments.get(0).getDynamicObjectCollection("entryentity").get(0), "assiged");
    }

    @Test
    void secondRunUpdatesInPlaceDeletesWhatIsGoneAndCreatesWhatIsNew() throws Exception {
        SampleData data = new SampleData();
        ExecutionEnv env = data.load();
        run(env);
        // Kept to show that the second run updates A rather than creating a new record.
        String number = SampleData.scheduleData("SO-001").getString("number");
        data.demand().getJSONObject(0).put("orderqty", 60);
        // B removed and SO-005 added: 3 saved (A, C, SO-005) and 1 deleted (B).
        data.demand().remove(1);
        data.demand().add(SampleData.row(900000000005L, "SO-005", 1002, 12, "2027-01-06"));
        // Only the sources change; the records stored by the first run stay for the second run to
        // match.
        data.putDataSources();

        String message = run(env);

        assertEquals("明细表数据：3\n待排产保存数据量：3\n待排产删除数据量：1\n", message);
        DynamicObject a = SampleData.scheduleData("SO-001");
        assertEquals(number, a.getString("number"));
        assertQty(60, a, "orderqty");
        assertQty(60, a, "arrangedqty");
        assertNull(SampleData.scheduleData("SO-002"));
        assertEquals(SampleData.WC2, SampleData.scheduleData("SO-005").getLong("workcentre"));
    }

    @Test
    void aStoredRowWithoutEntriesIsUpdatedInPlace() throws Exception {
        SampleData data = new SampleData();
        // A stored B with its own id and no entries must be matched by source bill and updated,
        // not duplicated.
        data.json.getJSONObject("entities").put("mps_scheduledata", JSONArray.parseArray("[{\"id\": 910000000001, \"sourcebillid\": 900000000002,"
                + " \"sourcebillno\": \"SO-002\", \"materiel\": 1002, \"production_org\": 100, \"orderqty\": 20, \"plsqty\": 0, \"schedustatus\": \"A\"}]"));

        assertEquals("明细表数据：3\n待排产保存数据量：3\n待排产删除数据量：0\n", run(data.load()));

        assertEquals(3, SampleData.records("mps_scheduledata").size());
        DynamicObject b = SampleData.scheduleData("SO-002");
        assertEquals(910000000001L, b.getLong("id"));
        // The stored orderqty of 20 gives way to the demand's 30.
        assertQty(30, b, "orderqty");
    }

    @Test
    void anEmptyDeductionSourceIsSkippedAndTheOthersStillDeduct() throws Exception {
        SampleData data = new SampleData();
        // A third deduction source in the plan that returns no rows must raise no mandatory-column
        // error.
        data.json.getJSONObject("entities").getJSONArray("msplan_datasource").add(new JSONObject().fluentPut("id", 800000000003L));
        data.plan().getJSONArray("data_entryentity").add(new JSONObject().fluentPut("dataisincalculate", true).fluentPut("dataresourceconfig", 800000000003L));
        data.json.getJSONObject("datasources").put("800000000003", new JSONArray());

        run(data.load());

        assertQty(10, SampleData.scheduleData("SO-001"), "mateqty");
    }

    @Test
    void aDeductionSourceWithoutAMandatoryColumnStopsTheStep() throws Exception {
        SampleData data = new SampleData();
        // The message lists all five mandatory columns, not only the one removed.
        data.deduction().remove("configure");

        PLSWarnException e = assertThrows(PLSWarnException.class, () -> run(data.load()));
        assertTrue(e.getMessage().contains("configure,materiel_code,production_org,sourcebillid,plan_order_billno"), e.getMessage());
    }

    @Test
    void partlyScheduledRowsAreReworkedAndFlagged() throws Exception {
        SampleData data = new SampleData();
        ExecutionEnv env = data.load();
        run(env);
        // plsqty is what is already scheduled, so A's arrangedqty becomes 60 - 20 = 40.
        SampleData.update("SO-001", "plsqty", 20);
        SampleData.update("SO-002", "plsqty", 10);
        // B is done (C) with 10 scheduled; its demand now names material 1009 with 5.
        SampleData.update("SO-002", "schedustatus", "C");
        data.demand().getJSONObject(0).put("orderqty", 60);
        // B keeps material 1002, is set back to A and flagged, and arrangedqty is 5 - 10 = -5.
        data.demand().getJSONObject(1).put("materiel", 1009);
        data.demand().getJSONObject(1).put("orderqty", 5);
        data.putDataSources();

        run(env);

        DynamicObject a = SampleData.scheduleData("SO-001");
        assertFalse(a.getBoolean("abnormal"));
        assertQty(60, a, "orderqty");
        assertQty(40, a, "arrangedqty");
        DynamicObject b = SampleData.scheduleData("SO-002");
        assertEquals("A", b.getString("schedustatus"));
        assertTrue(b.getBoolean("abnormal"));
        assertEquals("物料+配置号+跟踪号+辅助属性和分录数据不一致。需求数据小于已排数量。", b.getString("exception"));
        assertEquals(1002L, b.getLong("materiel"));
        assertQty(5, b, "orderqty");
        assertQty(-5, b, "arrangedqty");
    }

    @Test
    void rowsWhoseSourceIsGoneAreDeletedOrKeptZeroed() throws Exception {
        SampleData data = new SampleData();
        ExecutionEnv env = data.load();
        run(env);
        // A flagged access keeps its orderqty 50 even though its source is gone.
        SampleData.update("SO-001", "access", true);
        // B, partly scheduled, is kept at orderqty 0 and arrangedqty 0 - 10 = -10, and flagged.
        SampleData.update("SO-002", "plsqty", 10);
        // C in status C is deleted, the one deletion reported.
        SampleData.update("SO-003", "schedustatus", "C");
        data.demand().clear();
        data.demand().add(SampleData.row(900000000005L, "SO-005", 1002, 12, "2027-01-06"));
        data.putDataSources();

        String message = run(env);

        assertTrue(message.endsWith("待排产删除数据量：1\n"), message);
        assertQty(50, SampleData.scheduleData("SO-001"), "orderqty");
        DynamicObject b = SampleData.scheduleData("SO-002");
        assertQty(0, b, "orderqty");
        assertQty(-10, b, "arrangedqty");
        assertTrue(b.getBoolean("abnormal"));
        assertEquals("需求来源数据不存在。", b.getString("exception"));
        assertQty(0, b.getDynamicObjectCollection("entryentity").get(0), "orderqty_en");
        assertNull(SampleData.scheduleData("SO-003"));
    }

    @Test
    void ordersMatchGroupDefinesByMaterialAndConfigure() throws Exception {
        SampleData data = new SampleData();
        // Adds a group entry for material 1001 with configure 7 to the first group.
        data.json.getJSONObject("entities").getJSONArray("mps_groupdefine").getJSONObject(0).getJSONArray("entryentity")
                .add(new JSONObject().fluentPut("id", 700000000010L).fluentPut("materiel", 1001).fluentPut("configure", 7));
        data.load();
        // Order 1 matches more than one group, so it is listed in moreGroupOrderId.
        List<Map<String, Object>> orders = Arrays.asList(order(1L, 7L, "2027-01-05"), order(2L, 8L, "2027-01-05"), order(3L, 8L, "2027-01-06"));
        List<Long> moreGroupOrderId = new ArrayList<>();

        // With true, order 2 joins order 1's group on the same day; with false it goes by its own
        // configure 8.
        Map<Long, Long> oneGroupPerDay = MPSScheduleUtils.getOrderToGroupMap(orders, new HashMap<>(), true, moreGroupOrderId);
        Map<Long, Long> byConfigure = MPSScheduleUtils.getOrderToGroupMap(orders, new HashMap<>(), false, new ArrayList<>());

        assertEquals(Arrays.asList(1L), moreGroupOrderId);
        assertEquals(700000000010L, oneGroupPerDay.get(1L));
        assertEquals(700000000010L, oneGroupPerDay.get(2L));
        assertEquals(700000000011L, oneGroupPerDay.get(3L));
        assertEquals(700000000011L, byConfigure.get(2L));
    }

    /**
     * An order map with the keys getOrderToGroupMap reads, all of material 1001.
     */
    private static Map<String, Object> order(long id, long configure, String day) {
        Map<String, Object> order = new HashMap<>();
        order.put("sourcebillid", id);
        order.put("materiel_code", 1001L);
        order.put("configure", configure);
        order.put("demanddate", EntityStore.toDate(day));
        return order;
    }
}

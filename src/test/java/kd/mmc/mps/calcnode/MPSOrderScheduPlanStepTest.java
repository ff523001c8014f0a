/*
 * Checks the order scheduling step against the sample run. Each test edits the sample's demand or
 * deduction rows, runs the branching step and then the scheduling step, and compares three things:
 * the mps_scheduleplan records, the mps_scheduledata quantities, and what the step leaves in the
 * cache under the run log's key. plans() reduces the plans to sorted "centre day quantity"
 * strings, so the store's order does not matter. The cached report must equal the message the step
 * returns. The cached error flag tells a full schedule ("") from a shortfall ("true").
 */
package kd.mmc.mps.calcnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import org.junit.jupiter.api.Test;

class MPSOrderScheduPlanStepTest {

    /** Runs the branching step, then the scheduling step as step 2; gives its message. */
    static String schedule(SampleData data) {
        ExecutionEnv env = data.load();
        // The step numbers match the run-log entries the tests read: step 2 reports its progress
        // in entry index 1.
        new MPSBranchingCalculateStep().doWork(env, 1);
        return new MPSOrderScheduPlanStep().doWork(env, 2);
    }

    /**
     * Cache keys are "mpscalc-" plus the run log id 300000000001, which is the msplan_runlog the
     * tests load, plus the key name.
     */
    static String cached(String key) {
        return new JedisClient().get("mpscalc-300000000001" + key);
    }

    /** "work centre day quantity" of each mps_scheduleplan, day as MM-dd. */
    private static List<String> plans() {
        // Any work centre other than WC1 is labelled WC2, and sorting the strings makes the list
        // independent of load order.
        return SampleData.records("mps_scheduleplan").stream()
                .map(p -> (p.getLong("workcentre") == SampleData.WC1 ? "WC1 " : "WC2 ")
                        + new SimpleDateFormat("MM-dd").format(p.get("sheduledate")) + " " + p.getBigDecimal("scheduleqty").intValue())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void schedulesOpenOrdersWithinDailyCapacityLessDeductions() throws Exception {
        SampleData data = new SampleData();
        // SO-007 asks for 5 of 1001 due on 01-20; the test later expects it to get no quantity to
        // schedule.
        data.demand().add(SampleData.row(900000000007L, "SO-007", 1001, 5, "2027-01-20"));

        String message = schedule(data);

        // SO-001's 50 less the 10 deducted gives 40, planned as 20 on 01-05 and 20 on 01-06 on
        // WC1; all 30 of SO-002 fall on 01-04 on WC2.
        assertEquals("[WC1 01-05 20, WC1 01-06 20, WC2 01-04 30]", plans().toString());
        int units = 0;
        for (DynamicObject plan : SampleData.records("mps_scheduleplan")) {
            DynamicObjectCollection entries = plan.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entries.size(); i++) {
                // Each plan holds one entry per unit, numbered from 1 both in sequence and in the
                // serial number's suffix after the bill number.
                assertEquals(plan.getString("billno") + "-" + (i + 1), entries.get(i).getString("serialno"));
                assertEquals(i + 1, entries.get(i).get("sequence"));
            }
            units += entries.size();
        }
        // 70 = 20 + 20 + 30, one entry for every planned unit.
        assertEquals(70, units);
        DynamicObject a = SampleData.scheduleData("SO-001");
        // plsqty is the quantity left to schedule after the deduction (50 - 10 = 40), and
        // arrangedqty holds the 10 deducted; SO-002, with no deduction, keeps 0.
        assertEquals(0, new BigDecimal(40).compareTo(a.getBigDecimal("plsqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(a.getBigDecimal("arrangedqty")));
        DynamicObject b = SampleData.scheduleData("SO-002");
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("arrangedqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(SampleData.scheduleData("SO-007").getBigDecimal("plsqty")));
        // The step caches the work-centre ids and two further ids as arguments; the start-time
        // step reads this key back (see MPSStartWorkTimeGeneratorStepTest).
        assertEquals("[[" + SampleData.WC1 + "," + SampleData.WC2 + "],400000000001,400000000002]", cached("mps_scheduleplan_pre_args"));
        assertEquals(message, cached("report"));
        // An empty error flag marks a run in which every quantity found a day.
        assertEquals("", cached("error"));
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(300000000001L, "msplan_runlog");
        // Step 2 reports progress "100" in the second entry of the run log.
        assertEquals("100", runlog.getDynamicObjectCollection("entryentity").get(1).getString("entryprocessdata"));
    }

    @Test
    void aDeductionTakesCapacityOnItsDay() throws Exception {
        SampleData data = new SampleData();
        // Moving the deduction to 01-05 puts it on the same day as SO-001's first units.
        data.deduction().put("pls_date", "2027-01-05");

        schedule(data);

        // With 10 of 01-05 taken, SO-001's 40 spread as 10, 20 and 10 over 01-05 to 01-07.
        assertEquals("[WC1 01-05 10, WC1 01-06 20, WC1 01-07 10, WC2 01-04 30]", plans().toString());
    }

    @Test
    void aDeductionWithoutEntryIdOrWorkCentreTakesItsGroupsWorkCentre() throws Exception {
        SampleData data = new SampleData();
        data.demand().getJSONObject(1).put("orderqty", 45);
        JSONObject deduction = data.deduction();
        // The deduction now belongs to SO-002 and material 1002, and SO-002 is raised to 45.
        deduction.fluentPut("sourcebillid", 900000000002L).fluentPut("plan_order_billno", "SO-002").fluentPut("materiel_code", 1002);
        // Removing both keys leaves the row with no entry id and no work centre, so only its
        // order's group can give it one.
        deduction.remove("sourceentryid");
        deduction.remove("workcenter");

        schedule(data);

        DynamicObject b = SampleData.scheduleData("SO-002");
        // SO-002's mateqty and the assigned quantity of its assignment record both carry the 10
        // deducted.
        assertEquals(0, BigDecimal.TEN.compareTo(b.getBigDecimal("mateqty")));
        DynamicObject assignment = SampleData.records("mps_scheduassgined").get(0);
        assertEquals(b.getLong("id"), assignment.getLong("scheduid"));
        assertEquals(0, BigDecimal.TEN.compareTo(assignment.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("assiged")));
        // SO-001, no longer deducted, plans all 50 (20, 20 and 10); SO-002 plans 45 - 10 = 35 on
        // WC2, as 30 and 5.
        assertEquals("[WC1 01-05 20, WC1 01-06 20, WC1 01-07 10, WC2 01-04 30, WC2 01-05 5]", plans().toString());
    }

    @Test
    void aGroupBeginsOnTheEarliestDemandDayOfItsOrders() throws Exception {
        SampleData data = new SampleData();
        // SO-002 now falls due on 01-05, and SO-008, a later order of the same material 1002,
        // falls due on 01-06.
        data.demand().getJSONObject(1).put("demanddate", "2027-01-05");
        data.demand().add(SampleData.row(900000000008L, "SO-008", 1002, 5, "2027-01-06"));

        schedule(data);

        // Both WC2 plans sit on 01-05: SO-008 starts on the earliest demand day of its group, not
        // on its own 01-06.
        assertEquals("[WC1 01-05 20, WC1 01-06 20, WC2 01-05 30, WC2 01-05 5]", plans().toString());
        DynamicObject late = SampleData.records("mps_scheduleplan").stream().filter(p -> "SO-008".equals(p.getString("sourcebillno"))).findFirst().get();
        // Unit numbering on that day continues after SO-002's 30 units, so SO-008's first unit is
        // 31.
        assertEquals(31, late.getDynamicObjectCollection("entryentity").get(0).get("sequence"));
    }

    @Test
    void whatNoDayCanTakeIsReportedAsAnError() throws Exception {
        SampleData data = new SampleData();
        // SO-006 asks for 200 of 1002 on 01-05, more than the sample's days can take.
        data.demand().add(SampleData.row(900000000006L, "SO-006", 1002, 200, "2027-01-05"));

        String message = schedule(data);

        // The report names the order, the material and the quantity left unscheduled (30 here),
        // and the error flag turns "true".
        assertTrue(message.contains("订单SO-006物料1002有30未能排产"), message);
        assertEquals("true", cached("error"));
    }
}

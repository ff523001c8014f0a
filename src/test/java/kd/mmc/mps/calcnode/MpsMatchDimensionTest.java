/*
 * Checks the deduction and matching helpers against the sample metadata. MPSInitReduOrder turns
 * deduction report rows into ReduOrderModel objects that carry a work centre. MpsMatchDimension
 * sums their quantities per material of the production orders. It also turns field-mapping entries
 * into formulas and rewrites filter conditions into query text. Rows are built in memory as
 * DataSet objects with or without a workcenter column, so both ways of finding a work centre are
 * exercised.
 */
package kd.mmc.mps.calcnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import org.junit.jupiter.api.Test;

class MpsMatchDimensionTest {
    /**
     * A group id; the maps below tie it to WC1 and to order 2.
     */
    private static final long G1 = 700000000001L;

    private static Object[] deduction(long billId, Object day, Object workcenter) {
        // A row with no day becomes an undated deduction of 1 of material 1001; a dated row
        // carries 5.
        return new Object[]{billId, 1001L, new BigDecimal(day == null ? 1 : 5), day == null ? null : EntityStore.toDate(day), workcenter};
    }

    private static DataSet deductions(boolean withWorkcenter, Object[]... rows) {
        String[] names = {"sourcebillid", "materiel_code", "plsqty", "pls_date", "workcenter"};
        // Without workcenter, the fifth value and the fifth name are cut off, so the data set has
        // no such column at all rather than a null one.
        List<Object[]> values = Arrays.stream(rows).map(r -> withWorkcenter ? r : Arrays.copyOf(r, 4)).collect(Collectors.toList());
        return new DataSet(withWorkcenter ? names : Arrays.copyOf(names, 4), values);
    }

    @Test
    void deductionsOfAReportTakeTheirWorkCentreAndMatchProductionOrders() throws Exception {
        new SampleData().load();
        Map<Long, Long> groupToWorkcenter = new HashMap<>();
        groupToWorkcenter.put(G1, SampleData.WC1);
        Map<Long, Long> orderToGroup = new HashMap<>();
        orderToGroup.put(2L, G1);
        MPSInitReduOrder initReduOrder = new MPSInitReduOrder();

        // Rows of orders 1, 2 and 3: order 1 has no date, order 2 belongs to G1, and order 3
        // belongs to no group.
        List<ReduOrderModel> byGroup = initReduOrder.getInitReduOrderByReport(deductions(false,
                deduction(1L, null, null), deduction(2L, "2027-01-05", null), deduction(3L, "2027-01-06", null)), groupToWorkcenter, orderToGroup);
        // This row names its own work centre, WC2, although its order's group maps to WC1.
        List<ReduOrderModel> byRow = initReduOrder.getInitReduOrderByReport(deductions(true,
                deduction(2L, "2027-01-05", SampleData.WC2)), groupToWorkcenter, orderToGroup);

        // Order 1's undated row is dropped; order 2 takes WC1 from its group, and order 3, with
        // neither group nor work centre, gets 0.
        assertEquals(Arrays.asList(SampleData.WC1, 0L), byGroup.stream().map(ReduOrderModel::getWorkCenterId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2L, 3L), byGroup.stream().map(ReduOrderModel::getOrderId).collect(Collectors.toList()));
        // A work centre on the row wins over the group's.
        assertEquals(SampleData.WC2, byRow.get(0).getWorkCenterId());

        DynamicObject plan = BusinessDataServiceHelper.loadSingle(200000000001L, "mps_proplanschdef");
        Map<String, Object> productionOrder = new HashMap<>();
        productionOrder.put("materiel_code", 1001L);
        Map<String, Object> otherOrder = new HashMap<>();
        otherOrder.put("materiel_code", 1002L);
        // Two production orders of 1001 and one of 1002 are matched against the two dated
        // deductions of 1001.
        Map<String, BigDecimal> matched = new MpsMatchDimension().getDimensionByReport(byGroup, plan,
                Arrays.asList(productionOrder, productionOrder, otherOrder));
        // The 10 matches the 5 + 5 of those deductions; listing the 1001 order twice does not
        // double it, and 1002, with no deduction, is absent.
        assertEquals("{1001=10}", matched.toString());
    }

    /**
     * Replaces the entry rows of the sample's first field-mapping record with the given JSON,
     * loads the data, and returns that record, id 820000000001.
     */
    private static DynamicObject matchItem(String rows) throws Exception {
        SampleData data = new SampleData();
        data.json.getJSONObject("entities").getJSONArray("mrp_billfieldtransfer").getJSONObject(0).put("entryentity", JSON.parseArray(rows));
        data.load();
        return BusinessDataServiceHelper.loadSingle(820000000001L, "mrp_billfieldtransfer");
    }

    @Test
    void aMatchItemGivesEachTargetFieldItsFormula() throws Exception {
        // A type-2 condition: one item whose filter tests lot = 'A' and whose formula gives the
        // demand bill's billno.
        String condition = "{\"items\":[{\"condition\":{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"lot\",\"compareType\":\"=\",\"value\":\"A\"}]}},"
                + "\"formula\":{\"expression\":\"src_demandbill.billno\"}}]}";
        // Type 1 maps a source field, and type 3 a fixed expression; type 2 holds the condition
        // above, stored as JSON text and so encoded twice.
        DynamicObject item = matchItem("[{\"destfieldflag\":\"materiel_code\",\"sourcefieldflag\":\"materiel\",\"converttype\":\"1\"},"
                + "{\"destfieldflag\":\"billtype\",\"converttype\":\"3\",\"calculateexc_tag\":\"{\\\"expression\\\":\\\"abc\\\"}\"},"
                + "{\"destfieldflag\":\"unit\",\"converttype\":\"3\",\"calculateexc_tag\":\"{\\\"expression\\\":\\\"12\\\"}\"},"
                + "{\"destfieldflag\":\"tracknumber\",\"converttype\":\"2\",\"calculateexc_tag\":" + JSON.toJSONString(condition) + "}]");

        Map<String, String> formulas = new MpsMatchDimension().getMatchItem(item);

        // A source field passes through by name; text constants come back quoted, and numbers
        // bare.
        assertEquals("materiel", formulas.get("materiel_code"));
        assertEquals("'abc'", formulas.get("billtype"));
        assertEquals("12", formulas.get("unit"));
        // The condition becomes a CASE WHEN whose filter field is named with its entry,
        // entryentity.lot, and whose formula drops the src_demandbill prefix.
        assertEquals("CASE WHEN (entryentity.lot = 'A') THEN billno END", formulas.get("tracknumber"));

        // A type-1 row without sourcefieldflag has nothing to map.
        DynamicObject unset = matchItem("[{\"destfieldflag\":\"configure\",\"converttype\":\"1\"}]");
        KDBizException e = assertThrows(KDBizException.class, () -> new MpsMatchDimension().getMatchItem(unset));
        // The message names the target field left unset.
        assertTrue(e.getMessage().contains("字段【configure】未设置"), e.getMessage());
    }

    @Test
    void aConditionNamesEntryFieldsInFullAndTestsEmptyTextAsNull() {
        Set<String> vars = new HashSet<>();
        MpsMatchDimension matchDimension = new MpsMatchDimension();

        // A trim(EMPTY_TO_TEXT(f, '')) comparison with '' must come back as "f is not null" or "f
        // is null" on the full field name.
        String notEmpty = matchDimension.getConditionFormulaVariable("trim(EMPTY_TO_TEXT(entryentity.lot, '')) != ''", vars,
                MetadataServiceHelper.getDataEntityType("src_demandbill"));
        // Plain comparisons keep their text and parentheses; lot gains its entry name, while qty
        // stays as written.
        String bare = matchDimension.getConditionFormulaVariable("(lot = 'A') AND (qty > 5)", vars,
                MetadataServiceHelper.getDataEntityType("src_demandbill"));

        // Both forms in one expression: = '' becomes "is null" and != '' becomes "is not null".
        String emptyThenNot = matchDimension.getConditionFormulaVariable(
                "trim(EMPTY_TO_TEXT(entryentity.lot, '')) = '' AND trim(EMPTY_TO_TEXT(qty, '')) != ''", vars,
                MetadataServiceHelper.getDataEntityType("src_demandbill"));

        assertEquals("entryentity.lot is not null", notEmpty);
        assertEquals("entryentity.lot is null AND qty is not null", emptyThenNot);
        assertEquals("(entryentity.lot = 'A') AND (qty > 5)", bare);
        // The variables of all three calls collect in the one shared set, each once, by full name.
        assertEquals(new HashSet<>(Arrays.asList("entryentity.lot", "qty")), vars);
    }
}

/*
 * Builds the data map that the later save step reads from, starting from the orders in a data set.
 * MPSInitOrderToGroup turns the rows into order maps and matches each order to a group definition
 * and a group. Each order's workcentre is then looked up through order, definition, group and work
 * centre. The map also gets a header of plan, organization and calculation time, plus the schedule
 * data that already exists for the run log's organization. That existing data is keyed by source
 * entry id, or by source bill id when the entry id is zero.
 */
package kd.mmc.mps.calcnode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 分支计算：订单分组、分配工作中心，并收集已有待排产数据，供MPSGenprocessData保存
 */
public class MPSBranchingCalculate {
    private final ExecutionEnv env;

    public MPSBranchingCalculate(ExecutionEnv env) {
        this.env = env;
    }

    /**
     * @return scheduleOrderList、orderToGroupDefine、groupDefineToGroupMap，以及scheduleDatas和entrys（订单map），
     * poHeader（明细表表头），sourcebillidToscheduId、sourcebillidToMessage（本组织已有待排产数据）
     */
    public Map<String, Object> getMpsGenprocessData(Map<Long, Long> groupToWorkcenter, DataSet dataSet, DynamicObject plan, DynamicObject runlog) {
        Map<String, Object> data = new HashMap<>(16);
        new MPSInitOrderToGroup().getOrderToGroupDefine(dataSet, data, plan);
        List<Map<String, Object>> scheduleOrderList = (List<Map<String, Object>>) data.get("scheduleOrderList");
        Map<Long, Long> orderToGroupDefine = (Map<Long, Long>) data.get("orderToGroupDefine");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) data.get("groupDefineToGroupMap");
        for (Map<String, Object> order : scheduleOrderList) {
            // The sourcebillid key already holds the entry id when there is one. An order with no
            // matched definition or group looks up a null key at each step. Its workcentre is then
            // set to null, which replaces the value read from the data set.
            Long groupId = groupDefineToGroupMap.get(orderToGroupDefine.get(order.get("sourcebillid")));
            order.put("workcentre", groupToWorkcenter.get(groupId));
        }
        // Both keys point to the same list object, so a change made through one is seen through
        // the other.
        data.put("scheduleDatas", scheduleOrderList);
        data.put("entrys", scheduleOrderList);

        long org = runlog.getDynamicObject("createorg").getLong("id");
        Map<String, Object> poHeader = new HashMap<>(4);
        poHeader.put("plangram", plan.get("id"));
        poHeader.put("org", org);
        poHeader.put("calcdate", new Date());
        data.put("poHeader", poHeader);

        Map<Long, Long> sourcebillidToscheduId = new HashMap<>(16);
        Map<Long, String> sourcebillidToMessage = new HashMap<>(16);
        for (DynamicObject scheduledata : QueryServiceHelper.query("mps_scheduledata",
                "id, sourcebillid, sourceentryid, materiel, configurecode, tracknumber, auxiliary",
                new QFilter[]{new QFilter("production_org", "=", org)})) {
            long key = scheduledata.getLong("sourceentryid");
            // A zero entry id means the row has no entry, so the document id becomes the key. This
            // matches how MPSInitOrderToGroup fills an order's sourcebillid.
            if (key == 0) {
                key = scheduledata.getLong("sourcebillid");
            }
            // When two rows share a key, the later row replaces the earlier one in both maps.
            sourcebillidToscheduId.put(key, scheduledata.getLong("id"));
            // The message joins four fields with dots. Example: materiel "1001", a null
            // configurecode, tracknumber "T1" and an empty auxiliary give "1001.0.T1.0".
            sourcebillidToMessage.put(key, messagePart(scheduledata, "materiel") + "." + messagePart(scheduledata, "configurecode")
                    + "." + messagePart(scheduledata, "tracknumber") + "." + messagePart(scheduledata, "auxiliary"));
        }
        data.put("sourcebillidToscheduId", sourcebillidToscheduId);
        data.put("sourcebillidToMessage", sourcebillidToMessage);
        return data;
    }

    private String messagePart(DynamicObject scheduledata, String field) {
        String value = scheduledata.getString(field);
        return value == null || value.isEmpty() ? "0" : value;
    }
}

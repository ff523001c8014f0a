/*
 * Turns order rows into mutable maps and links each order to a group definition and a group.
 * getOrderToGroupDefine must run first, because getGroupIdToBeginDay reads the three entries it
 * stores in the shared data map. The order's sourcebillid is rewritten to the entry id when there
 * is one. The document id is kept as sourcebillid_old for dimension matching. Begin days are the
 * earliest midnight demand date in each group, clamped to the plan start.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * 初始化订单分组信息
 */
public class MPSInitOrderToGroup {

    /**
     * 订单数据转为订单map（scheduleOrderList），并匹配分组定义（orderToGroupDefine）和分组（groupDefineToGroupMap）。
     * 订单map保留所有列，另有：sourcebillid为分录id（为空时取单据id），sourcebillid_old为单据id，
     * materiel_code、configure、plan_order_billno同materiel、configurecode、sourcebillno。
     */
    public void getOrderToGroupDefine(DataSet dataSet, Map<String, Object> data, DynamicObject plan) {
        List<Map<String, Object>> scheduleOrderList = new ArrayList<>(16);
        // A null data set, which means no business data source, gives an empty order list. The
        // later maps are then empty too.
        if (dataSet != null) {
            String[] fields = dataSet.getRowMeta().getFieldNames();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The extra capacity leaves room for the five derived keys added below.
                Map<String, Object> order = new HashMap<>(fields.length + 8);
                for (String field : fields) {
                    order.put(field, row.get(field));
                }
                Long sourceentryid = row.getLong("sourceentryid");
                // A null or zero entry id falls back to the document id. Example: entry 0 and
                // document 77 give sourcebillid 77.
                order.put("sourcebillid", sourceentryid == null || sourceentryid == 0L ? row.getLong("sourcebillid") : sourceentryid);
                order.put("sourcebillid_old", row.getLong("sourcebillid"));
                order.put("materiel_code", row.get("materiel"));
                order.put("configure", row.get("configurecode"));
                order.put("plan_order_billno", row.get("sourcebillno"));
                scheduleOrderList.add(order);
            }
        }
        Map<Long, Long> orderToMatType = new HashMap<>(scheduleOrderList.size());
        List<Long> moreGroupOrderId = new ArrayList<>(16);
        // The true argument makes all orders of one material on one day share the definition
        // chosen for the first of them.
        Map<Long, Long> orderToGroupDefine = MPSScheduleUtils.getOrderToGroupMap(scheduleOrderList, orderToMatType, true, moreGroupOrderId);

        Map<Long, Long> groupDefineToGroupMap = new HashMap<>(16);
        // Rows without a group are skipped. A definition listed under groups on two rows ends up
        // mapped to the later group.
        for (DynamicObject workshift : plan.getDynamicObjectCollection("workshift")) {
            DynamicObject group = workshift.getDynamicObject("groupdefine");
            if (group != null) {
                for (DynamicObject define : group.getDynamicObjectCollection("entryentity")) {
                    groupDefineToGroupMap.put(define.getLong("id"), group.getLong("id"));
                }
            }
        }
        data.put("scheduleOrderList", scheduleOrderList);
        data.put("orderToGroupDefine", orderToGroupDefine);
        data.put("groupDefineToGroupMap", groupDefineToGroupMap);
    }

    /**
     * 分组的开工日期：分组内订单最早的需求日期，不早于计划方案的开始日期
     */
    public void getGroupIdToBeginDay(MPSPlanProgramModel model, Map<String, Object> data) {
        List<Map<String, Object>> scheduleOrderList = (List<Map<String, Object>>) data.get("scheduleOrderList");
        Map<Long, Long> orderToGroupDefine = (Map<Long, Long>) data.get("orderToGroupDefine");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) data.get("groupDefineToGroupMap");
        Map<Long, Long> groupIdToBeginDay = new HashMap<>(16);
        for (Map<String, Object> order : scheduleOrderList) {
            Long groupId = groupDefineToGroupMap.get(orderToGroupDefine.get(order.get("sourcebillid")));
            Date demanddate = (Date) order.get("demanddate");
            // Orders with no group or no demand date do not affect any begin day.
            if (groupId != null && demanddate != null) {
                long day = Math.max(model.getStartDate().getTime(), MPSScheduleUtils.getNewDate(demanddate).getTime());
                // Example: with plan start day 3, an order due day 1 gives day 3 and one due day 5
                // gives day 5. The group's begin day is the smaller, day 3.
                groupIdToBeginDay.merge(groupId, day, Math::min);
            }
        }
        data.put("groupIdToBeginDay", groupIdToBeginDay);
    }
}

/*
 * Places waiting orders onto each work centre's free capacity, day by day, and saves the schedule
 * plans. Free capacity starts as a copy of "capacity" minus the reduction orders. Orders are
 * sorted by group begin day and then by demand date. Each order takes whole units from each plan
 * day from its begin day on. Each placement creates a plan with one entry per unit. The placed
 * totals are then written back to mps_scheduledata. The summary, the work centres used and an
 * error flag go to Redis under keys prefixed by the context id.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 排程：按工作中心每天的剩余产能排订单，生成排产计划
 */
public class MPSOrderScheduPlan {
    private final ExecutionEnv env;

    public MPSOrderScheduPlan(ExecutionEnv env) {
        this.env = env;
    }

    /**
     * 剩余产能为产能减去扣减订单的数量；订单的排产数量为待排数量减去其维度剩余的扣减数量（一个维度只扣减一次）。
     * 订单按分组开工日期（无分组为计划第一天）、需求日期排序，从开工日期起逐日按整数占用其工作中心的剩余产能，
     * 每个订单每天生成一张排产计划，每个数量一行分录。排不下的数量写入消息，并写入缓存：
     * mps_scheduleplan_pre_args、report、error。
     *
     * @param reduOrders 扣减订单，计划方案没有扣减数据源时为null
     */
    public void saveOrderScheduPlan(DynamicObject plan, List<ReduOrderModel> reduOrders, Map<String, Object> data, StringBuilder message) {
        List<Long> planDateList = (List<Long>) data.get("planDateList_long");
        Map<Long, Map<Long, BigDecimal>> freeCapacity = new HashMap<>(16);
        ((Map<Long, Map<Long, BigDecimal>>) data.get("capacity")).forEach((wc, days) -> freeCapacity.put(wc, new HashMap<>(days)));
        if (reduOrders != null) {
            for (ReduOrderModel reduOrder : reduOrders) {
                Map<Long, BigDecimal> days = freeCapacity.get(reduOrder.getWorkCenterId());
                if (days != null && reduOrder.getDate() != null) {
                    // Only days already in the table are reduced. A reduction can push a day below
                    // zero, and such a day then gives nothing, because take is not positive.
                    days.computeIfPresent(MPSScheduleUtils.getNewDate(reduOrder.getDate()).getTime(), (day, qty) -> qty.subtract(reduOrder.getOrderNum()));
                }
            }
        }

        Set<String> allField = (Set<String>) data.get("allField");
        // A copy, so removing deducted dimensions below leaves "fieldToNum" in data intact.
        Map<String, BigDecimal> reduNum = new HashMap<>((Map<String, BigDecimal>) data.get("fieldToNum"));
        Map<Long, Long> orderToGroupDefine = (Map<Long, Long>) data.get("orderToGroupDefine");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) data.get("groupDefineToGroupMap");
        Map<Long, Long> groupIdToBeginDay = (Map<Long, Long>) data.get("groupIdToBeginDay");
        // Keys are compared by identity. Two order maps with equal contents still keep their own
        // entries, and no content hashing is done.
        Map<Map<String, Object>, Long> beginDays = new IdentityHashMap<>(16);
        List<Map<String, Object>> orders = new ArrayList<>((List<Map<String, Object>>) data.get("scheduleOrderList"));
        for (Map<String, Object> order : orders) {
            Long groupId = groupDefineToGroupMap.get(orderToGroupDefine.get(order.get("sourcebillid")));
            Long beginDay = groupIdToBeginDay.get(groupId);
            // Orders without a group begin day start on the first plan day, so planDateList must
            // not be empty here.
            beginDays.put(order, beginDay == null ? planDateList.get(0) : beginDay);
        }
        // List.sort is stable, so orders with the same begin day and demand date keep the
        // demand-date order of the query.
        orders.sort(Comparator.comparing((Map<String, Object> order) -> beginDays.get(order))
                .thenComparing(order -> (Date) order.get("demanddate")));

        ORM orm = ORM.create();
        List<DynamicObject> schedulePlans = new ArrayList<>(16);
        Map<String, Integer> sequences = new HashMap<>(16);
        Set<Long> workCentres = new TreeSet<>();
        Map<Long, BigDecimal> orderToScheduled = new HashMap<>(16);
        boolean error = false;
        for (Map<String, Object> order : orders) {
            // remove makes each dimension's reduction apply only to the first order in sorted
            // order with that key.
            BigDecimal reduQty = reduNum.remove(getDimensionKey(order, allField));
            // If the reduction is larger than arrangedqty, qty is negative. No day then takes
            // anything, and no shortage message is written.
            BigDecimal qty = new BigDecimal(order.get("arrangedqty").toString()).subtract(reduQty == null ? BigDecimal.ZERO : reduQty);
            Long workCentre = MPSScheduleUtils.getLongValue(order.get("workcentre"));
            // An order whose work centre has no capacity row gets no days. Any positive qty is
            // then reported as short.
            Map<Long, BigDecimal> days = freeCapacity.getOrDefault(workCentre, new HashMap<>(0));
            BigDecimal scheduled = BigDecimal.ZERO;
            for (Long day : planDateList) {
                if (day < beginDays.get(order) || !days.containsKey(day)) {
                    continue;
                }
                // Example: qty 10.5, with 4.7 free on the first day and 20 on the second. The
                // first day takes 4, the second takes 6, and 0.5 is reported as short. Later days
                // then round 0.5 down to 0 and skip.
                BigDecimal take = qty.subtract(scheduled).min(days.get(day)).setScale(0, RoundingMode.DOWN);
                if (take.signum() <= 0) {
                    continue;
                }
                days.put(day, days.get(day).subtract(take));
                scheduled = scheduled.add(take);
                schedulePlans.add(newSchedulePlan(orm, order, workCentre, day, take, sequences));
                workCentres.add(workCentre);
            }
            if (scheduled.signum() > 0) {
                // The key is the mps_scheduledata id, which is used below to write back the placed
                // quantity.
                orderToScheduled.put(MPSScheduleUtils.getLongValue(order.get("id")), scheduled);
            }
            if (qty.compareTo(scheduled) > 0) {
                error = true;
                message.append(String.format(ResManager.loadKDString("订单%1$s物料%2$s有%3$s未能排产，计划期间内工作中心产能不足。", "MPSOrderScheduPlan_1", "mmc-mps-mservice-calcnode"),
                        order.get("sourcebillno"), order.get("materiel"), qty.subtract(scheduled).stripTrailingZeros().toPlainString())).append("\n");
            }
        }
        SaveServiceHelper.save(schedulePlans.toArray(new DynamicObject[0]));

        // Only orders that got some quantity are reloaded. They are then adjusted and saved after
        // the plans are saved.
        Map<Object, DynamicObject> scheduleDatas = BusinessDataServiceHelper.loadFromCache("mps_scheduledata",
                new QFilter[]{new QFilter("id", "in", orderToScheduled.keySet())});
        for (DynamicObject scheduleData : scheduleDatas.values()) {
            BigDecimal scheduled = orderToScheduled.get(scheduleData.getLong("id"));
            scheduleData.set("plsqty", scheduleData.getBigDecimal("plsqty").add(scheduled));
            scheduleData.set("arrangedqty", scheduleData.getBigDecimal("arrangedqty").subtract(scheduled));
        }
        SaveServiceHelper.save(scheduleDatas.values().toArray(new DynamicObject[0]));
        // The plan count is inserted ahead of the shortage lines built above.
        message.insert(0, ResManager.loadKDString("排产计划数据量：", "MPSOrderScheduPlan_0", "mmc-mps-mservice-calcnode") + schedulePlans.size() + "\n");

        String prefix = "mpscalc-" + env.getCtxId();
        JedisClient jedis = MPSScheduleUtils.getJedis();
        // Stored as a JSON array of the sorted set of work centres used, then the start period id
        // and the end period id.
        jedis.set(prefix + "mps_scheduleplan_pre_args", JSON.toJSONString(new Object[]{workCentres,
                plan.getDynamicObject("startperiod").getLong("id"), plan.getDynamicObject("endperiod").getLong("id")}));
        jedis.set(prefix + "report", message.toString());
        // "true" when any order had a shortage, and an empty value otherwise.
        jedis.set(prefix + "error", error ? "true" : "");
        jedis.close();
    }

    /**
     * 订单的维度值，与MpsMatchDimension.getDimension中订单的维度一致
     */
    private String getDimensionKey(Map<String, Object> order, Set<String> allField) {
        StringBuilder key = new StringBuilder();
        for (String field : allField) {
            Object value = order.get("sourcebillid".equals(field) ? "sourcebillid_old" : field);
            key.append(value == null ? 0 : value).append(",");
        }
        // Removes the trailing comma. An empty allField gives an empty key.
        return key.length() > 1 ? key.substring(0, key.length() - 1) : "";
    }

    /**
     * 一个订单一天的排产计划，每个数量一行分录，sequence为工作中心当天的顺序号
     */
    private DynamicObject newSchedulePlan(ORM orm, Map<String, Object> order, Long workCentre, Long day, BigDecimal qty, Map<String, Integer> sequences) {
        DynamicObject schedulePlan = orm.newDynamicObject("mps_scheduleplan");
        String billno = CodeRuleServiceHelper.getBatchNumber("mps_scheduleplan", schedulePlan, "", 1)[0];
        schedulePlan.set("billno", billno);
        schedulePlan.set("materiel", order.get("materiel"));
        schedulePlan.set("configuredcode", order.get("configurecode"));
        schedulePlan.set("org", order.get("production_org"));
        schedulePlan.set("workcentre", workCentre);
        schedulePlan.set("sheduledate", new Date(day));
        schedulePlan.set("scheduleqty", qty);
        schedulePlan.set("sourcebillno", order.get("sourcebillno"));
        schedulePlan.set("sourceentryseq", order.get("sourcebillentryno"));
        for (int n = 1; n <= qty.intValue(); n++) {
            DynamicObject entry = schedulePlan.getDynamicObjectCollection("entryentity").addNew();
            entry.set("serialno", billno + "-" + n);
            entry.set("sequence", sequences.merge(workCentre + "-" + day, 1, Integer::sum));
        }
        return schedulePlan;
    }
}

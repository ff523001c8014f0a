/*
 * Static helpers shared by the calculation steps. They cover midnight cutting, id conversion and
 * filtering reduction orders by work centre. They also match orders to group definitions, build
 * period and id filters, and split each day's scheduled quantity into start times inside the
 * shift's working periods. Both methods that take a data set read it to the end.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;

/**
 * 排产计算的公共方法
 */
public class MPSScheduleUtils {

    /**
     * Each call returns a new client, and the caller must close it, as saveOrderScheduPlan does.
     */
    public static JedisClient getJedis() {
        return new JedisClient();
    }

    /**
     * 当天零点
     */
    public static Date getNewDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Null becomes 0. A Number is narrowed with longValue, and any other value is parsed from its
     * text, which throws on non-numeric text.
     */
    public static Long getLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /**
     * 该工作中心的扣减订单
     */
    public static List<ReduOrderModel> getReduOrderModelByWork(List<ReduOrderModel> reduOrders, Long workCenterId) {
        if (reduOrders == null) {
            return new ArrayList<>(0);
        }
        return reduOrders.stream().filter(o -> workCenterId.equals(o.getWorkCenterId())).collect(Collectors.toList());
    }

    /**
     * 订单匹配分组定义：同物料，且定义的配置号为空或与订单相同；匹配多个时取id最小的，订单记入moreGroupOrderId。
     * oneGroupPerDay时一个自然日内一种物料只分一组，取当天该物料第一张订单的分组定义。
     *
     * @return 订单（sourcebillid）- 分组定义id
     */
    public static Map<Long, Long> getOrderToGroupMap(List<Map<String, Object>> scheduleOrderList, Map<Long, Long> orderToMatType,
                                                     boolean oneGroupPerDay, List<Long> moreGroupOrderId) {
        DynamicObjectCollection defines = QueryServiceHelper.query("mps_groupdefine",
                "entryentity.id, entryentity.materiel, entryentity.configure", null);
        Map<Long, Long> orderToGroup = new HashMap<>(scheduleOrderList.size());
        Map<String, Long> dayToDefine = new HashMap<>(16);
        for (Map<String, Object> order : scheduleOrderList) {
            // The cast needs sourcebillid to be a Long, as MPSInitOrderToGroup stores it.
            Long orderId = (Long) order.get("sourcebillid");
            Long materiel = getLongValue(order.get("materiel_code"));
            orderToMatType.put(orderId, materiel);
            String dayKey = null;
            if (oneGroupPerDay && order.get("demanddate") != null) {
                dayKey = materiel + "-" + getNewDate((Date) order.get("demanddate")).getTime();
            }
            Long defineId = null;
            // Later orders of the same material and day reuse the first order's result whatever
            // their own configure is. That includes a null result, which leaves them unmatched.
            if (dayKey != null && dayToDefine.containsKey(dayKey)) {
                defineId = dayToDefine.get(dayKey);
            } else {
                int matched = 0;
                for (DynamicObject define : defines) {
                    long configure = define.getLong("entryentity.configure");
                    if (define.getLong("entryentity.materiel") == materiel
                            && (configure == 0 || configure == getLongValue(order.get("configure")))) {
                        matched++;
                        long id = define.getLong("entryentity.id");
                        defineId = defineId == null ? id : Math.min(defineId, id);
                    }
                }
                if (matched > 1) {
                    moreGroupOrderId.add(orderId);
                }
                if (dayKey != null) {
                    // Stored even when nothing matched, so later orders that day skip the scan.
                    dayToDefine.put(dayKey, defineId);
                }
            }
            if (defineId != null) {
                orderToGroup.put(orderId, defineId);
            }
        }
        return orderToGroup;
    }

    /**
     * 工作中心在计划期间内（起始期间开始日期至结束期间结束日期）的排产计划
     */
    public static QFilter[] getQFilter(Long wcId, Long startPeriodId, Long endPeriodId) {
        // Loads both periods on every call. Both bounds are inclusive.
        DynamicObject startPeriod = BusinessDataServiceHelper.loadSingle(startPeriodId, "bd_period");
        DynamicObject endPeriod = BusinessDataServiceHelper.loadSingle(endPeriodId, "bd_period");
        QFilter filter = new QFilter("workcentre", "=", wcId)
                .and("sheduledate", ">=", startPeriod.get("begindate"))
                .and("sheduledate", "<=", endPeriod.get("enddate"));
        return new QFilter[]{filter};
    }

    /**
     * 排产计划的id过滤
     */
    public static QFilter parseDetailFilters(DataSet dataSet) {
        // Reads the data set to its end, so the caller cannot iterate it again. Each row needs an
        // id column.
        List<Long> ids = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            ids.add(dataSet.next().getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * 每天的上线时间段：当天排产数量（scheduleqty之和）每个一段，按班次工作时间平分，依次排在班制的各工作时段内
     *
     * @param hours        班次工作时长（小时）
     * @param shiftEntries 班制的工作时段，workstarttime、workendtime为零点后的秒数
     * @return 日期（零点毫秒）- 各段的开始时间 Object[]{毫秒}
     */
    public static Map<Long, List<Object[]>> parseTimeSlots(DataSet dataSet, BigDecimal hours, DynamicObjectCollection shiftEntries) {
        Map<Long, Integer> dayToQty = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            dayToQty.merge(getNewDate(row.getDate("sheduledate")).getTime(), row.getBigDecimal("scheduleqty").intValue(), Integer::sum);
        }
        List<DynamicObject> periods = new ArrayList<>(shiftEntries);
        // Periods are walked in start-time order, so offsets fill the earliest period first.
        periods.sort(Comparator.comparingLong(p -> p.getLong("workstarttime")));
        Map<Long, List<Object[]>> slots = new HashMap<>(dayToQty.size());
        for (Map.Entry<Long, Integer> day : dayToQty.entrySet()) {
            int qty = day.getValue();
            if (qty <= 0) {
                continue;
            }
            long interval = hours.multiply(BigDecimal.valueOf(3600000L)).divide(BigDecimal.valueOf(qty), 0, RoundingMode.DOWN).longValue();
            List<Object[]> daySlots = new ArrayList<>(qty);
            for (int i = 0; i < qty; i++) {
                long offset = interval * i;
                long time = offset;
                for (DynamicObject period : periods) {
                    long start = period.getLong("workstarttime") * 1000L;
                    long length = period.getLong("workendtime") * 1000L - start;
                    time = start + offset;
                    // An offset that fits in this period ends the walk. Otherwise the period's
                    // length is removed and the next period is tried. An offset past every period
                    // ends up after the last period's start.
                    if (offset < length) {
                        break;
                    }
                    offset -= length;
                }
                // The slot time is the day's midnight plus milliseconds after midnight.
                daySlots.add(new Object[]{day.getKey() + time});
            }
            slots.put(day.getKey(), daySlots);
        }
        return slots;
    }
}

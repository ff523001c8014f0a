/*
 * Builds a per-work-centre, per-day capacity table from the plan's work shift rows. It needs
 * planDateList_long to be in the map already, as MPSGetScheduleDay puts it there. The table is
 * stored under "capacity".
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.model.MPSPlanProgramModel;

/**
 * 产线能力
 */
public class MPSGetCapacityData {

    /**
     * capacity：工作中心id - 排产日期 - 工作班次的日产能
     */
    public void getCapacityData(MPSPlanProgramModel model, DynamicObject plan, Map<String, Object> data, DynamicObject runlog) {
        List<Long> planDateList = (List<Long>) data.get("planDateList_long");
        Map<Long, Map<Long, BigDecimal>> capacity = new HashMap<>(16);
        for (DynamicObject workshift : plan.getDynamicObjectCollection("workshift")) {
            Map<Long, BigDecimal> dayToCapacity = new HashMap<>(planDateList.size());
            for (Long day : planDateList) {
                // Every plan day gets the same capacity value from the row, so capacity does not
                // vary by day.
                dayToCapacity.put(day, workshift.getBigDecimal("capacity"));
            }
            // A later row with the same work centre replaces the earlier row's days.
            capacity.put(workshift.getLong("workcentre_id"), dayToCapacity);
        }
        data.put("capacity", capacity);
    }
}

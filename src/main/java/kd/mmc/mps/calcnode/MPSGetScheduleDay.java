/*
 * Lists every calendar day from the plan start date to the end date, both included, as epoch
 * milliseconds. The list is stored under planDateList_long.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.model.MPSPlanProgramModel;

/**
 * 排产日期
 */
public class MPSGetScheduleDay {

    /**
     * planDateList_long：计划开始日期至结束日期的每一天（零点毫秒）
     */
    public void getScheduleDay(MPSPlanProgramModel model, DynamicObject plan, Map<String, Object> data) {
        List<Long> planDateList = new ArrayList<>(31);
        Calendar day = Calendar.getInstance();
        day.setTime(model.getStartDate());
        // The end date is included. Example: a start on day 1 and an end on day 3 give three
        // entries. Adding one calendar day, rather than a fixed 24 hours, keeps each entry at
        // local midnight.
        while (!day.getTime().after(model.getEndDate())) {
            planDateList.add(day.getTimeInMillis());
            day.add(Calendar.DATE, 1);
        }
        data.put("planDateList_long", planDateList);
    }
}

/*
 * Reads the plan's work shift rows for reports. It returns each work centre with its shift system
 * id and fills the caller's map with each shift system's working time. Rows without a work centre
 * or a shift system are reported in tip and skipped.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 排产报表的查询方法
 */
public class ReportQueryUtils {

    /**
     * 计划方案工作班次中的工作中心
     *
     * @param plan    计划方案，含工作班次
     * @param shiftWorkTime 班制id - 班次工作时长
     * @param tip     没有工作中心或班制的行的提示
     * @return 工作中心id - Object[]{班制id}
     */
    public static Map<Long, Object[]> getPlanWorkCenter(DynamicObject plan, Map<Long, BigDecimal> shiftWorkTime, StringBuilder tip) {
        DynamicObjectCollection workshifts = plan.getDynamicObjectCollection("workshift");
        Map<Long, Object[]> workCenters = new HashMap<>(workshifts.size());
        for (int i = 0; i < workshifts.size(); i++) {
            DynamicObject workcentre = workshifts.get(i).getDynamicObject("workcentre");
            DynamicObject classsystem = workshifts.get(i).getDynamicObject("classsystem");
            if (workcentre == null || classsystem == null) {
                // The row number is 1-based, as the user sees it.
                tip.append(String.format(ResManager.loadKDString("工作班次第%s行没有工作中心或班制，已跳过。", "ReportQueryUtils_0", "mmc-mps-mservice-calcnode"), i + 1));
                continue;
            }
            // A later row with the same work centre or the same shift system replaces the earlier
            // entry in the matching map.
            workCenters.put(workcentre.getLong("id"), new Object[]{classsystem.getLong("id")});
            shiftWorkTime.put(classsystem.getLong("id"), classsystem.getBigDecimal("classsystemtime"));
        }
        return workCenters;
    }
}

/*
 * Maps each group id on the plan's work shift rows to that row's work centre id.
 */
package kd.mmc.mps.calcnode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分组关联的工作中心
 */
public class MPSGetBrachingData {

    /**
     * @return 计划方案工作班次中的分组id - 该行的工作中心id
     */
    public Map<Long, Long> mpsGetBrachingData(DynamicObject plan, DataSet dataSet) {
        Map<Long, Long> groupToWorkcenter = new HashMap<>(16);
        for (DynamicObject workshift : plan.getDynamicObjectCollection("workshift")) {
            long groupId = workshift.getLong("groupdefine_id");
            // Rows without a group are skipped. If two rows share a group, the later row's work
            // centre wins.
            if (groupId != 0) {
                groupToWorkcenter.put(groupId, workshift.getLong("workcentre_id"));
            }
        }
        return groupToWorkcenter;
    }
}

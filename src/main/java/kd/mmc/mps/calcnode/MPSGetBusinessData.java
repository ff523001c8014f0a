/*
 * Loads the plan's business data set through its configured data source id.
 */
package kd.mmc.mps.calcnode;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 获取计划方案的业务数据（需求）
 */
public class MPSGetBusinessData {

    /**
     * @return 业务数据源的数据，计划方案没有设置业务数据源时为null
     */
    public DataSet mpsGetBusinessData(DynamicObject plan) {
        long dataSourceId = plan.getLong("bizresourceconfig");
        // A zero id means the plan has no data source, and callers must handle the null result.
        if (dataSourceId == 0) {
            return null;
        }
        return new DataFetcher().getDataSet(dataSourceId);
    }
}

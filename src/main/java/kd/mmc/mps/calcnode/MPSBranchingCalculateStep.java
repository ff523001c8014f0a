/*
 * Runs one calculation step that turns a plan's business data into schedule records. The run log,
 * loaded by the context id, names the plan entity and plan id. The plan's data is narrowed to the
 * run log's creating organization and mapped from groups to work centers. That builds a result map
 * and an initial order list, and MPSGenprocessData persists them and writes counts into the
 * returned message.
 */
package kd.mmc.mps.calcnode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MPSBranchingCalculateStep implements ICalcStep {

    /**
     * Ignores the step index; the step's result is the message text built by
     * mpsBranchingCalculate.
     */
    @Override
    public String doWork(ExecutionEnv executionEnv, int stepIdx) {
        return mpsBranchingCalculate(executionEnv);
    }

    public String mpsBranchingCalculate(ExecutionEnv executionEnv) {
        StringBuilder message = new StringBuilder();
        String logEntityNumber = executionEnv.getLogEntityNumber();
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(executionEnv.getCtxId(), logEntityNumber);
        // The plan entity type is read from the run log, so the step loads whichever plan entity
        // the log points to.
        String planEntityNumber = runlog.getString("plangramentity");
        Object planId = runlog.get("plangram");
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);

        MPSGetBusinessData mpsGetBusinessData = new MPSGetBusinessData();
        DataSet dataSet = mpsGetBusinessData.mpsGetBusinessData(plan);
        // Only the filtered data set is used from here on; a null data set passes through as null.
        DataSet filterDataSet = filterOrg(dataSet, runlog);

        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        Map<Long, Long> groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, filterDataSet);
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate(executionEnv);
        Map<String, Object> mpsGenprocessMessage = mpsBranchingCalculate.getMpsGenprocessData(groupToWorkcenter, filterDataSet, plan, runlog);

        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrder(plan, mpsGenprocessMessage, false);

        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        mpsMatchDimension.getDimension(initReduOrder, mpsGenprocessMessage, plan);


        MPSGenprocessData mpsGenprocessData = new MPSGenprocessData();
        mpsGenprocessData.mpsGenprocessData(mpsGenprocessMessage, message, initReduOrder);
        return message.toString();
    }

    private DataSet filterOrg(DataSet dataSet, DynamicObject runlog) {
        if (dataSet != null) {
            long createorg = runlog.getDynamicObject("createorg").getLong("id");
            // Builds an expression such as "production_org = 1001" when the creating
            // organization's id is 1001.
            StringBuilder sb = new StringBuilder("production_org = ");
            sb.append(createorg);
            return dataSet.filter(sb.toString());
        }
        return null;
    }
}

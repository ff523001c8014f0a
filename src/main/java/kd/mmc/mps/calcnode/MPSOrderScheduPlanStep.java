/*
 * Runs one scheduling step: it loads the run log and the plan that the log references, then runs
 * the calculation stages in a fixed order over one shared capacityData map. The order data is
 * filtered to the log's creating organization, grouped, given begin days and schedule days, and
 * matched with capacity data. Deduction orders are then built and matched to dimensions before the
 * schedule is saved. Afterwards the step's progress is written back to the matching entry of the
 * run log.
 */
package kd.mmc.mps.calcnode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排产主线程
 */
public class MPSOrderScheduPlanStep implements ICalcStep {
    /**
     * Set in doExecute from the run log; it holds state only for the call that loaded it.
     */
    private DynamicObject plan;

    /**
     * Kept so that logCount can reload the run log with the same context id.
     */
    private ExecutionEnv env;

    private DynamicObject runlog;

    /**
     * The progress value written into the log entry; it stays 0 unless the whole step completes.
     */
    private int calcCount = 0;

    public String doWork(ExecutionEnv env, int stepIdx) {
        // The Algo context is opened for the dataset work in doExecute and closed when the step
        // returns or throws; exceptions are rethrown unchanged.
        try (AlgoContext algoContext = Algo.newContext()){
            return doExecute(env,stepIdx);
        } catch (Exception e) {
            throw e;
        }
    }

    private String doExecute(ExecutionEnv executionEnv,int stepIdx){
        StringBuilder message=new StringBuilder();
        env=executionEnv;
        String logEntityNumber = env.getLogEntityNumber();
        // The run log is keyed by the execution context id and names both the plan entity type and
        // the plan id.
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        String planEntityNumber = runlog.getString("plangramentity");
        Object planId = runlog.get("plangram");
        plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);

        //存放一系列计算的数据，传入接口
        Map<String, Object> capacityData = new HashMap<>(8);

        //获取计划方案
        MPSGetOrderData mpsGetOrderData=new MPSGetOrderData();
        MPSPlanProgramModel mpsPlanProgramModel = mpsGetOrderData.getPlanProgramModel(env);
        //1.订单数据生成分组信息之前，对数据中的组织进行过滤
        DataSet orderData = mpsGetOrderData.getOrderData(plan, mpsPlanProgramModel);
        // Each later stage reads entries that earlier stages put into capacityData, so the stage
        // order below must be kept.
        DataSet dataSet=filterOrg(orderData,runlog);
        //步骤2:初始化订单分组信息 一个自然日内一种物料只分一组，或者此条订单的组织与排产的组织不同则不进行计算
        MPSInitOrderToGroup mpsInitOrderToGroup=new MPSInitOrderToGroup();
        // The filtered dataset may be null when no order data was fetched.
        mpsInitOrderToGroup.getOrderToGroupDefine(dataSet,capacityData,plan);
        //步骤3：获取分组的开工日期
        mpsInitOrderToGroup.getGroupIdToBeginDay(mpsPlanProgramModel,capacityData);
        //步骤4：初始化排产日期
        MPSGetScheduleDay mpsGetScheduleDay=new MPSGetScheduleDay();
        mpsGetScheduleDay.getScheduleDay(mpsPlanProgramModel,plan,capacityData);
        //步骤5：获取产线能力数据
        MPSGetCapacityData mpsGetCapacityData=new MPSGetCapacityData();
        mpsGetCapacityData.getCapacityData(mpsPlanProgramModel,plan,capacityData,runlog);
        //步骤6：获取初始扣减订单数据
        MPSInitReduOrder mpsInitReduOrder=new MPSInitReduOrder();
        // true restricts the deduction orders to rows dated on the schedule days computed in step
        // 4.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrder(plan,capacityData,true);
        //步骤7: 根据模型和产品匹配维度
        MpsMatchDimension mpsMatchDimension=new MpsMatchDimension();
        // initReduOrder can be null when no ticked resource config yields rows, and it is passed
        // on as is.
        mpsMatchDimension.getDimension(initReduOrder,capacityData,plan);
        //步骤8 ： 排程 形成结果
        MPSOrderScheduPlan mpsOrderScheduPlan=new MPSOrderScheduPlan(env);
        mpsOrderScheduPlan.saveOrderScheduPlan(plan,initReduOrder,capacityData,message);
        // The schedule is saved, so the step's progress is logged as complete.
        calcCount = 100;
        logCount(stepIdx,logEntityNumber);
        return message.toString();
    }

    /**
     * 组织过滤，和排产的组织一致才进行计算，一般一个组织一个日志，不存在一个日志的排产中有多个组织
     * @param dataSet
     * @param runlog
     * @return
     */
    private DataSet filterOrg(DataSet dataSet,DynamicObject runlog){
        // Builds a filter expression such as "production_org = 123", keeping only orders of the
        // organization that created the run log.
        long createorg = runlog.getDynamicObject("createorg").getLong("id");
        StringBuilder sb=new StringBuilder("production_org = ");
        sb.append(createorg);
        if(dataSet!=null){
            return dataSet.filter(sb.toString());
        }
        return null;
    }

    private void logCount(int stepIdx,String logEntityNumber) {
        // Reloaded before the update so that the save works on the latest stored log rather than
        // the copy loaded at the start of the step.
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(),logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        // Matches on the string form of the step index, so stepIdx 3 selects the entries whose
        // entrystepseq is "3".
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq")))
                .collect(Collectors.toList());
        // Only the first matching entry is updated; with no match nothing is saved.
        if(list.size()>0){
            list.get(0).set("entryprocessdata",calcCount);
            SaveServiceHelper.update(runlog);
        }
    }
}

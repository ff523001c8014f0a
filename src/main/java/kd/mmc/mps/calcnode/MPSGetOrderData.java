/*
 * Loads the planning scheme and the orders waiting to be scheduled. getPlanProgramModel reads the
 * run log for the current context and then the plan it points to. It copies the organization, the
 * period ids and the period dates, cut to midnight, into a model. getOrderData uses that model's
 * end date and the plan's work shift rows to query mps_scheduledata, sorted by demand date.
 */
package kd.mmc.mps.calcnode;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 获取计划方案和待排产订单
 */
public class MPSGetOrderData {
    /**
     * These columns become the keys of each order map in MPSInitOrderToGroup. Later steps read id,
     * arrangedqty, demanddate, workcentre and the source fields by these names.
     */
    private static final String ORDER_FIELDS = "id, number, sourcebillid, sourceentryid, sourcebillno, sourcebillentryno, materiel, "
            + "configurecode, tracknumber, auxiliary, production_org, orderqty, plsqty, arrangedqty, demanddate, workcentre";

    /**
     * 运行日志的组织，计划方案的起止期间和日期
     */
    public MPSPlanProgramModel getPlanProgramModel(ExecutionEnv env) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), env.getLogEntityNumber());
        // The plan's entity name comes from the run log rather than being fixed, so the same code
        // loads whatever plan entity the log names.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(runlog.get("plangram"), runlog.getString("plangramentity"));
        DynamicObject startPeriod = plan.getDynamicObject("startperiod");
        DynamicObject endPeriod = plan.getDynamicObject("endperiod");
        MPSPlanProgramModel model = new MPSPlanProgramModel();
        model.setOrgId(runlog.getDynamicObject("createorg").getLong("id"));
        model.setStartPeriodId(startPeriod.getLong("id"));
        model.setEndPeriodId(endPeriod.getLong("id"));
        // Both dates are cut to midnight, so day-by-day loops and comparisons line up with other
        // midnight values.
        model.setStartDate(MPSScheduleUtils.getNewDate((Date) startPeriod.get("begindate")));
        model.setEndDate(MPSScheduleUtils.getNewDate((Date) endPeriod.get("enddate")));
        return model;
    }

    /**
     * 待排产订单：状态A、待排数量大于0、需求日期不晚于计划结束日期、工作中心属于计划方案的工作班次
     */
    public DataSet getOrderData(DynamicObject plan, MPSPlanProgramModel model) {
        // A work shift row with no work centre adds 0 to this list.
        List<Long> workCentres = plan.getDynamicObjectCollection("workshift").stream()
                .map(workshift -> workshift.getLong("workcentre_id")).collect(Collectors.toList());
        Calendar dayAfterEnd = Calendar.getInstance();
        dayAfterEnd.setTime(model.getEndDate());
        // The end date is midnight, so "before the next midnight" keeps any demand time on the end
        // day itself.
        dayAfterEnd.add(Calendar.DATE, 1);
        QFilter filter = new QFilter("schedustatus", "=", "A")
                .and("arrangedqty", ">", 0)
                .and("demanddate", "<", dayAfterEnd.getTime())
                .and("workcentre", "in", workCentres);
        // Ascending demand date is the order the rows reach MPSInitOrderToGroup. It also breaks
        // ties in the stable sort in MPSOrderScheduPlan.
        return ORM.create().queryDataSet(getClass().getName(), "mps_scheduledata", ORDER_FIELDS, new QFilter[]{filter}, "demanddate asc");
    }
}

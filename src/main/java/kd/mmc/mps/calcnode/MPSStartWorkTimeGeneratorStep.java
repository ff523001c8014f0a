/*
 * Computes, for each work center in a planning run, the on-line time (fontime) and in-stock time
 * (finstocktime) of schedule plan detail entries, and writes them to t_mps_schplanentry in
 * batches. doWork runs the generator inside an algo context and then sets the step's run-log entry
 * to 100. The generator reads the work center ids and the period range from a Redis value keyed by
 * the run context. It turns each work center's shift into time slots per day and passes them to
 * dayCalc, which gives the slots to detail rows in date order. The shared planInStockTime field
 * carries one material's lead time from loadMaterialAdvPeriod to wrapUpdateParams, so the lookup
 * must run for a row before that row's parameters are built.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排程计算步骤：按计划方案中的工作中心和期间，逐日计算排程计划明细的上线时间(fontime)和入库时间(finstocktime)
 */
public class MPSStartWorkTimeGeneratorStep implements ICalcStep {

    //物料提前期缓存，键为 物料 - 组织
    private Map<String, Integer> materialAdvPeriods = new HashMap<>();
    /**
     * Lead time in days of the material looked up most recently. It starts at -1 and is
     * overwritten by every loadMaterialAdvPeriod call, so it only holds the current row's value
     * right after that row's lookup.
     */
    private Integer planInStockTime = -1;

    //scm数据库route
    public static final DBRoute SCM_Route = DBRoute.of("scm");

    @Override
    public String doWork(ExecutionEnv executionEnv, int stepSeq) {
        // Collects warnings for work centers that were skipped; the text is returned as the step
        // result.
        StringBuilder tipMessage = new StringBuilder();
        // The algo context releases the step's datasets and their copies when the step ends.
        try (AlgoContext algoContext = Algo.newContext()) {
            mpsStartWorkTimeGenerator(executionEnv, tipMessage);
        }
        // Only reached if the generator did not throw, so a failed run leaves the step's progress
        // unchanged.
        logCount(stepSeq, executionEnv.getLogEntityNumber(), executionEnv.getCtxId());
        return tipMessage.toString();
    }

    /**
     * 排程MRP计算流程：计算生成工作人工时，回写生产信息的上线时间，和入库时间
     *
     * @param executionEnv ExecutionEnv
     */
    public void mpsStartWorkTimeGenerator(ExecutionEnv executionEnv, StringBuilder tip) {
        String sPrefix = "mpscalc-" + executionEnv.getCtxId();
        String sLogEntityNumber = executionEnv.getLogEntityNumber();
        // The key joins the run context id with a fixed suffix, so each calculation run reads its
        // own cached arguments.
        String cacheKeyWorkcenter = sPrefix + "mps_scheduleplan_pre_args";
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(executionEnv.getCtxId(), sLogEntityNumber);
        // 计划方案id
        Object planId = runlog.get("plangram");
        JedisClient jedis = MPSScheduleUtils.getJedis();
        String cacheValue = jedis.get(cacheKeyWorkcenter);
        jedis.close();
        // The cached JSON is read as a three-element array: work center id list, start period id,
        // end period id. The casts below rely on that shape.
        Object[] jParam = JSON.parseObject(cacheValue, Object[].class);
        List<?> wcIds = (List<?>) jParam[0];
        Long planStartPeriodId = (Long) jParam[1];
        Long planEndPeriodId = (Long) jParam[2];
        ORM orm = ORM.create();
        String updateSql = getUpdateSql();
        String entrydbfields = "id, billno, materiel, scheduleqty, sourcebilltypeid, sourcebillno, sourceentryseq, sheduledate, configuredcode";
        String entrydetailfields = "id,entryentity.serialno,entryentity.sequence,entryentity.ontime,entryentity.instocktime,materiel,sheduledate,org,entryentity.id";
        //获取计划方案，只查询工作班次
        DynamicObject queryplan = orm.queryOne("mps_proplanschdef", "id, workshift", new QFilter[]{new QFilter("id", "=", planId)});
        Map<Long, String>  wcMapIds =getWorkcenterMessage(wcIds);
        for (int i = 0; i < wcIds.size(); i++) {
            Long wcId = MPSScheduleUtils.getLongValue(wcIds.get(i));
            Map<Long, BigDecimal> shiftWorkTime = new HashMap<>(16);
            // The scheme's work centers and the shift-hours map are rebuilt on every pass;
            // shiftWorkTime is filled here and read below.
            Map<Long, Object[]> planWorkCenter = getPlanWorkCenter(queryplan, shiftWorkTime);
            // The scheme's work center entry; element 0 is the shift id, used below as the key
            // into shiftWorkTime.
            Object[] wc_index = planWorkCenter.get(wcId);
            if (wc_index == null) {
                //工作中心不在计划方案范围内，结束计算
                tip.append(String.format(ResManager.loadKDString("工作中心:%s不在计划方案的工作中心范围，不会计算上线时间。", "MPSStartWorkTimeGeneratorStep_1", "mmc-mps-mservice-calcnode"), wcMapIds.get(wcId)));
                // This return ends the whole run, not just this work center, so any later work
                // centers in wcIds get no times.
                return;
            }
            Object classesId = wc_index[0];
            BigDecimal twtime = shiftWorkTime.get(classesId);
            if (twtime == null) {
                //班次没有工作时间，结束计算
                return;
            }
            // The shift's entry rows hold the work start and end times that parseTimeSlots cuts
            // into slots.
            DynamicObject classobj = orm.queryOne("mpdm_classsystem", "id, classsystemtime, entryentity.id, entryentity.workstarttime, entryentity.workendtime", new QFilter[]{new QFilter("id", "=", classesId)});
            //5000为一批
            QFilter[] qFilters = MPSScheduleUtils.getQFilter(wcId, planStartPeriodId, planEndPeriodId);
            List<Object[]> batchList = new ArrayList<>(5000);
            try {
                DataSet schemaselect = getSchedulePlan(orm, entrydbfields, qFilters);
                // Works on a copy so that schemaselect can be copied again for the detail filter
                // on the next line.
                Map<Long, List<Object[]>> rsMappingMap = MPSScheduleUtils.parseTimeSlots(schemaselect.copy(), twtime, classobj.getDynamicObjectCollection("entryentity"));
                // 排除优先级为0的明细
                QFilter detailFilter = MPSScheduleUtils.parseDetailFilters(schemaselect.copy());
                detailFilter.and("entryentity.sequence", "!=", 0);
                DataSet detailschemaselect = getScheduleEntrydetail(orm, entrydetailfields, detailFilter);
                dayCalc(updateSql, rsMappingMap, detailschemaselect, batchList);
            } catch (Exception e) {
                // Only the message is kept. Batches of 5000 already flushed inside dayCalc stay
                // written; rows still in batchList are not written.
                throw new KDBizException(e.getMessage());
            }
            // Flushes the rows left over after the last full batch of 5000.
            if (batchList.size() > 0) {
                executeData(updateSql, batchList);
            }
            batchList.clear();
        }
    }

    private Map<Long,String> getWorkcenterMessage(List<?> wcIds){
        Map<Long,String> wcMapIds=new HashMap<>(16);
        // The number is used only in the out-of-scope tip text.
        DynamicObjectCollection workcenters = QueryServiceHelper.query("mpdm_workcentre", "id,number", new QFilter[]{new QFilter("id", "in", wcIds)});
        for(DynamicObject workcenter:workcenters){
            wcMapIds.put(workcenter.getLong("id"),workcenter.getString("number"));
        }
        return wcMapIds;
    }

    /**
     * 计划的工作中心
     */
    private Map<Long, Object[]> getPlanWorkCenter(DynamicObject queryplan, Map<Long, BigDecimal> shiftWorkTime) {
        // 工作班次，班次工作时间
        StringBuilder tip = new StringBuilder();
        // The tip filled by the helper is local and thrown away; only the returned map and the
        // filled shiftWorkTime are used.
        return ReportQueryUtils.getPlanWorkCenter(queryplan, shiftWorkTime, tip);
    }

    /**
     * 执行更新的方法
     *
     * @param updateSql 更新语句
     * @param batchList 批量参数
     */
    private void executeData(String updateSql, List<Object[]> batchList) {
        DB.executeBatch(SCM_Route, updateSql, batchList);
    }

    private DataSet getScheduleEntrydetail(ORM orm, String entrydetailfields, QFilter detailFilter) {
        // dayCalc re-sorts this by sheduledate ascending, so this order is replaced except where
        // dates are equal.
        return orm.queryDataSet("mpscalc", "mps_scheduleplan", entrydetailfields, new QFilter[]{detailFilter}, "sheduledate desc,entryentity.sequence asc");
    }

    private DataSet getSchedulePlan(ORM orm, String entrydbfields, QFilter[] schemafilter) {
        return orm.queryDataSet("mpscalc", "mps_scheduleplan", entrydbfields, schemafilter, "sheduledate desc, id asc");
    }

    /**
     * 按日期依次为未分配的明细分配时间段，并生成更新参数
     */
    protected void dayCalc(String updateStr, Map<Long, List<Object[]>> rsMappingMap, DataSet detailschemaselect, List<Object[]> batchList) {
        // Detail entry ids that already have a slot, so each entry gets at most one slot across
        // all days.
        List<Long> alreadyExist = new ArrayList<>(16);
        //按日期排序
        Map<Long, List<Object[]>> treeMap = new TreeMap<>(rsMappingMap);
        // Days are handled in ascending key order. For each day, all detail rows are walked and
        // each row without a slot takes the day's next slot until the slots run out. Example: day
        // 1 has 2 slots and rows A, B, C, so A and B get slots. Day 2 has 3 slots, so A and B are
        // skipped and C gets that day's first slot.
        for (Map.Entry<Long, List<Object[]>> entry : treeMap.entrySet()) {
            // The rows are walked again for every day, and each pass uses up its dataset, so a
            // fresh copy is taken each time.
            DataSet temp = detailschemaselect.copy();
            DataSet rs = temp.orderBy(new String[]{"sheduledate asc"});
            Iterator<Object[]> dayTimes = entry.getValue().iterator();
            while (rs.hasNext()) {
                Row next = rs.next();
                // Runs for every row, even rows that get no slot, so planInStockTime always
                // belongs to the row being handled.
                loadMaterialAdvPeriod(next.getLong("materiel"), next.getLong("org"));
                Long billEntryId = next.getLong("entryentity.id");
                if (dayTimes.hasNext() && !alreadyExist.contains(billEntryId)) {
                    Object[] timeSlot = dayTimes.next();
                    alreadyExist.add(billEntryId);
                    batchList.add(wrapUpdateParams(timeSlot, billEntryId));
                    // Writes every 5000 rows to keep the parameter list bounded.
                    if (batchList.size() == 5000) {
                        executeData(updateStr, batchList);
                        batchList.clear();
                    }
                }
            }
        }
    }

    private void loadMaterialAdvPeriod(Long materielid, Long org) {
        // The cache key is "materiel - org", so the same material in another org is looked up
        // separately.
        String key = String.format("%s - %s", materielid, org);
        // A cache hit sets the field directly and skips both queries.
        planInStockTime = materialAdvPeriods.get(key);
        if (planInStockTime == null) {
            QFilter mFilter = new QFilter("masterid", "=", materielid);
            QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org);
            // Only rows with status "C" count.
            QFilter dataFilter = new QFilter("status", "=", "C");
            QFilter[] filters = new QFilter[]{dataFilter, mFilter, qFilterUseOrg};

            // 1) mpdm_materialplan 物料计划
            try (DataSet ds = ORM
                    .create().queryDataSet(this.getClass().getName(), "mpdm_materialplan", "id, fixedleadtime", filters, "id asc")) {
                // Only the first row, by ascending id, is used.
                if (ds.hasNext()) {
                    Row row = ds.next();
                    planInStockTime = row.getInteger("fixedleadtime");
                }
            }

            // 2) msplan_invlevel 库存水平
            if (planInStockTime == null) {
                try (DataSet ds = ORM
                        .create().queryDataSet(this.getClass().getName(),
                                "msplan_invlevel", "id, entryentity.bd_material, entryentity.leadtime",
                                filters, "id asc")) {
                    if (ds.hasNext()) {
                        Row row = ds.next();
                        planInStockTime = row.getInteger("entryentity.leadtime");
                    }
                }
            }
            // With no lead time found, 0 days is used and cached, so in-stock time equals on-line
            // time and the queries are not repeated.
            if (planInStockTime == null) {
                planInStockTime = 0;
            }
            materialAdvPeriods.put(key, planInStockTime);
        }
    }

    protected String getUpdateSql() {
        // Parameter order must match the array from wrapUpdateParams: on-line time, in-stock time,
        // entry id.
        return "update t_mps_schplanentry set fontime = ?, finstocktime = ? where FEntryID = ?";
    }

    protected Object[] wrapUpdateParams(Object[] timeSlot, Long billEntryId) {
        //按物料提前期推算入库时间
        Calendar calendar = Calendar.getInstance();
        // timeSlot[0] must be epoch milliseconds as a Long; it is the slot start taken from
        // parseTimeSlots.
        calendar.setTimeInMillis((Long) timeSlot[0]);
        // Adds the lead time in whole days and keeps the clock time. For example, with a lead time
        // of 3, an 08:00 slot start gives an in-stock time of 08:00 three days later. Calendar
        // carries the count across month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, planInStockTime);
        // 上线时间、入库时间、明细id
        return new Object[]{new Timestamp((Long) timeSlot[0]), new Timestamp(calendar.getTimeInMillis()), billEntryId};
    }

    private void logCount(int stepSeq, String sLogEntityNumber, Long defaultCtxId) {
        // Reloads the run log so the save works on its current state.
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(defaultCtxId, sLogEntityNumber);
        // 修改当前步骤的计算进度为100
        DynamicObjectCollection prologEntries = runlog.getDynamicObjectCollection("entryentity");
        // Matches the entry whose entrystepseq text equals the step number; only the first match
        // is set, and with no match nothing is saved.
        List<DynamicObject> entry = prologEntries.stream().filter(entity -> String.valueOf(stepSeq).equals(entity.getString("entrystepseq"))).collect(Collectors.toList());
        if (entry.size() > 0) {
            entry.get(0).set("entryprocessdata", 100);
            SaveServiceHelper.update(runlog);
        }
    }
}

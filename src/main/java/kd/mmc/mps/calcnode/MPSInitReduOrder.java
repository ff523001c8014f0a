/*
 * Builds the list of ReduOrderModel objects that a scheduling run deducts against.
 * getInitReduOrder takes the resource-config ids ticked for calculation on the plan and fetches
 * one dataset per id with DataFetcher. It unions those datasets into one with aligned columns,
 * derives order-to-group mappings from a copy of it, and then turns each row into a model with
 * order id, group, work center, quantity, date and a map of selected row values.
 * getInitReduOrderByReport takes a dataset that is already built, plus caller-supplied group maps,
 * and skips the grouping setup. The shared capacityData map supplies plan dates and group mappings
 * and receives the list of multi-group order ids.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;
import kd.mmc.mps.mservice.exception.PLSWarnException;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 扣减订单初始化，获取排产日期内的所有订单
 */
public class MPSInitReduOrder {
    /**
     * Columns that every fetched, non-empty dataset must have; getOrderDataset throws
     * PLSWarnException with these names joined by commas when any of them is absent.
     */
    List<String> mustInputFields = Arrays.asList("configure", "materiel_code", "production_org",
            "sourcebillid", "plan_order_billno");
    /**
     * 获取扣减订单model
     *
     * @param plan              计划方案
     * @param capacityData      计算数据
     * @param isCheckDate       是否根据日期筛选 true 筛选
     * @return
     */
    public List<ReduOrderModel> getInitReduOrder(DynamicObject plan, Map<String, Object> capacityData,
                                                 Boolean isCheckDate) {
        // Returns null, not an empty list, when no model id is selected or no fetched
        // dataset has rows.
        Set<Long> orderModelId =getOrderModelId(plan);
        // Null when the id set is empty or every fetched dataset is null or empty, which is why
        // the block below is guarded.
        DataSet orderDataset=getOrderDataset(orderModelId);
        List<ReduOrderModel> reduOrder=null;
        if(orderDataset!=null) {
            MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
            Map<Long, Long> groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, orderDataset);
            // The summary rows are read from a copy so that orderDataset is not consumed before
            // getReduOrder iterates it below.
            List<Map<String, Object>> scheduleOrderList = getsScheduleplanMessage(orderDataset.copy());
            Map<Long, Long> orderToMatType = new HashMap<>(scheduleOrderList.size());
            List<Long> moreGroupOrderId = new ArrayList<>(scheduleOrderList.size());
            // moreGroupOrderId is passed in to getOrderToGroupMap and then stored in capacityData
            // under moreGroupOrderId_reduorder, so later steps that share the map can read it.
            Map<Long, Long> orderToGroupMap = MPSScheduleUtils.getOrderToGroupMap(scheduleOrderList, orderToMatType, false, moreGroupOrderId);
            capacityData.put("moreGroupOrderId_reduorder", moreGroupOrderId);
            // Date filtering applies only when isCheckDate is true; the group map passed here is
            // keyed by the derived order id that getsScheduleplanMessage wrote under sourcebillid.
            reduOrder=getReduOrder(capacityData, orderToGroupMap, orderDataset, groupToWorkcenter, isCheckDate);
        }
        return reduOrder;
    }

    /**
     * 报表的扣减不考虑分组，但是生好的数据只有分组信息，所以需要在扣减的地方关联一下分组关联的qty和分组关联的工作中心
     * @param orderDataset
     * @param groupToWorkcenter
     * @param orderIdToGroupDefindIdMap
     * @return
     */
    public List<ReduOrderModel> getInitReduOrderByReport(DataSet orderDataset,Map<Long,Long> groupToWorkcenter,
                                                       Map<Long,Long> orderIdToGroupDefindIdMap) {
        List<ReduOrderModel> reduOrder=null;
        if(orderDataset!=null) {
            // Iterates a copy, so the caller's dataset stays unconsumed. The result is null only
            // when orderDataset is null.
            reduOrder = getReduOrderByReport(orderDataset.copy(),groupToWorkcenter,orderIdToGroupDefindIdMap);
        }
        return reduOrder;
    }

    /**
     * 获取订单model编码
     * @return
     */
    public Set<Long> getOrderModelId(DynamicObject plan){
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        // A set, so two entries that point at the same resource config produce a single fetch
        // later.
        Set<Long> idSet=new HashSet<>(orderEntryColl.size());
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for(DynamicObject order:orderEntryColl){
                boolean isCalculate=false;
                if(order.get("dataisincalculate")!=null){
                    isCalculate=order.getBoolean("dataisincalculate");
                }
                // An entry counts only when dataisincalculate is present and true and a resource
                // config is set; a missing flag is treated as false.
                if(isCalculate&&order.get("dataresourceconfig")!=null){
                    idSet.add(order.getLong("dataresourceconfig_id"));
                }
            }
        }
        return idSet;
    }

    /**
     * 将计划方案纬度数据合并成一个
     * @param modelIds
     * @return
     */
    public DataSet getOrderDataset(Set<Long> modelIds) {
        // Stays null until the first non-empty dataset arrives, so the first one becomes the base
        // and later ones are unioned onto it.
        DataSet dataSet=null;
        DataFetcher dataFetcher=new DataFetcher();
        for(Long modelId:modelIds){
            DataSet dsItem=dataFetcher.getDataSet(modelId);
            if(dsItem!=null&&!dsItem.isEmpty()){
                List<String> metas = Arrays.asList(dsItem.getRowMeta().getFieldNames());
                // Checked per fetched dataset before any merge, so one non-conforming source
                // aborts the whole fetch.
                if (!metas.containsAll(mustInputFields)){
                    throw new PLSWarnException(SchedulePlanErrors.fieldMustInputError(),StringUtils.join(mustInputFields,","));
                }
                if(dataSet==null){
                    dataSet=dsItem;
                }else {
                    RowMeta leftRowMeta = dataSet.getRowMeta();
                    RowMeta rightRowMeta = dsItem.getRowMeta();
                    Field[] leftFields = leftRowMeta.getFields();
                    Field[] rightFields = rightRowMeta.getFields();

                    Set<String> allFieldName = new HashSet<>(16);
                    Set<String> leftName = new HashSet<>(16);
                    Set<String> rightName = new HashSet<>(16);
                    for (Field leftField : leftFields) {
                        allFieldName.add(leftField.getName());
                        leftName.add(leftField.getName());
                    }
                    for (Field rightField : rightFields) {
                        allFieldName.add(rightField.getName());
                        rightName.add(rightField.getName());
                    }

                    // Aligns both sides to the union of column names. For example, base columns
                    // {a,b} and new columns {b,c} give the base a null column c and the new set a
                    // null column a, and both are then selected in the same order so the union
                    // lines up by position.
                    for(String fieldName:allFieldName){
                        if(!leftName.contains(fieldName)){
                            dataSet=dataSet.addNullField(fieldName);
                        }
                        if(!rightName.contains(fieldName)){
                            dsItem=dsItem.addNullField(fieldName);
                        }
                    }
                    //顺序一致
                    dataSet=dataSet.select(allFieldName.toArray(new String[0]));
                    dsItem=dsItem.select(allFieldName.toArray(new String[0]));
                    // The merged result becomes the base for the next model id, so its columns
                    // grow to the union of every source seen so far.
                    dataSet=dataSet.union(dsItem);
                }
            }
        }
        // Null when no model id yielded a non-empty dataset.
        return dataSet;
    }

    /**
     * 根据报表扣减的文件 获取已经拆分好的扣减文件的扣减模型，其中一个订单可能会有多个生产线
     * @param dataSet
     * @param groupToWorkcenter   分组关联工作中心
     * @param orderIdToGroupDefindIdMap    订单与分组的关系
     * @return
     */
    private List<ReduOrderModel> getReduOrderByReport(DataSet dataSet,Map<Long,Long> groupToWorkcenter,
                                           Map<Long,Long> orderIdToGroupDefindIdMap) {
        List<ReduOrderModel> reduOrderModelList = new ArrayList<>(8);
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        // Every row becomes one model; unlike getReduOrder, there is no plan-date filter here,
        // only the skip for rows without a date.
        while (dataSet.hasNext()) {
            Row schedulePlanDyn = dataSet.next();
            Date pls_date = schedulePlanDyn.getDate("pls_date");      //体现日期
            if(pls_date!=null){
                // The null check after normalization also drops rows for which getNewDate yields
                // null.
                pls_date=MPSScheduleUtils.getNewDate(pls_date);
            }
            if(pls_date==null){                                       //没有体现日期则跳过
                continue;
            }
            // Keys are the names the model expects. plsqty is stored as scheduleqty, pls_date as
            // requiredate, production_org as both production_org and org, and workcenter as
            // workcentre; any column the dataset lacks leaves its key out.
            Map<String,Object> mapEntry=new HashMap<>(8);
            putMessageToMapEntry("sourcebillid","sourcebillid",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("plan_order_billno","plan_order_billno",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("sourceentryid","sourceentryid",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("billtype","billtype",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("materiel_code","materiel_code",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("unit","unit",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("configure","configure",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("tracknumber","tracknumber",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("production_org","production_org",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("scheduleqty","plsqty",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("requiredate","pls_date",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("org","production_org",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("workcentre","workcenter",schedulePlanDyn,metas,mapEntry);
            // Looked up by the raw sourcebillid value, not the derived order id. An order with no
            // group maps to group 0.
            Long groupId=orderIdToGroupDefindIdMap.get(schedulePlanDyn.get("sourcebillid"));                             //之前的分组设置的分组id
            if(groupId==null){
                groupId=0L;
            }
            Long sourceentryid;
            // The order id falls back to the bill id when the entry id column is absent, null or
            // zero. For example, sourceentryid 0 with sourcebillid 1001 gives order id 1001.
            if(metas.contains("sourceentryid")) {
                sourceentryid=schedulePlanDyn.getLong("sourceentryid");                                //分录id
                if(sourceentryid==null||sourceentryid==0L){
                    sourceentryid=schedulePlanDyn.getLong("sourcebillid");
                }
            }else {
                sourceentryid=schedulePlanDyn.getLong("sourcebillid");
            }
            ReduOrderModel reduOrderModel=new ReduOrderModel();
            reduOrderModel.setOrderId(sourceentryid);
            BigDecimal plsqty = BigDecimal.ZERO;
            // Zero only when the column is absent; a present column with a null value passes null
            // to the model.
            if(metas.contains("plsqty")){
                plsqty = schedulePlanDyn.getBigDecimal("plsqty");
            }
            Long workcenterId=0L;
            // A workcenter column on the row wins over the group's work center; if neither yields
            // a value, 0 is stored.
            if(metas.contains("workcenter")){
                workcenterId = schedulePlanDyn.getLong("workcenter");                              // 生产线
            }else {
                workcenterId = groupToWorkcenter.get(groupId);                                       // 生产线
            }
            if(workcenterId==null){
                workcenterId=0L;
            }

            reduOrderModel.setWorkCenterId(workcenterId);
            reduOrderModel.setOrderNum(plsqty);

            // The model keeps the raw pls_date, not the normalized value used for the skip check
            // above.
            Date plsdate = null;
            if(metas.contains("pls_date")) {
                plsdate = schedulePlanDyn.getDate("pls_date");     // 体现日期
            }
            reduOrderModel.setDate(plsdate);
            reduOrderModel.setOrderMessge(mapEntry);
            reduOrderModelList.add(reduOrderModel);
        }
        return reduOrderModelList;
    }

    /**
     * Turns each row of the merged dataset into a model, optionally keeping only rows whose
     * normalized date is one of the plan dates held in capacityData. The group id comes from a
     * two-step lookup: order id to group define through orderIdToGroupDefindIdMap, then group
     * define to group through capacityData.
     */
    private List<ReduOrderModel> getReduOrder(Map<String, Object> capacityData,
                                              Map<Long, Long> orderIdToGroupDefindIdMap, DataSet dataSet, Map<Long, Long> groupToWorkcenter,
                                              Boolean isCheckDate) {
        List<ReduOrderModel> reduOrderModelList = new ArrayList<>(8);
        // Plan dates as epoch milliseconds; the date check below compares them against getTime()
        // of the normalized pls_date.
        List<Long> scheduleDay = (List<Long>) capacityData.get("planDateList_long");
        Map<Long,Long> groupDefineToGroupMap= (Map<Long,Long>) capacityData.get("groupDefineToGroupMap");
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        while (dataSet.hasNext()) {
            Row schedulePlanDyn = dataSet.next();
            Date pls_date = schedulePlanDyn.getDate("pls_date");
            if(pls_date!=null) {
                pls_date = MPSScheduleUtils.getNewDate(pls_date);
            }
            // With the check on, rows without a date are dropped as well as rows on non-plan days.
            if(isCheckDate) {
                if (pls_date ==null||!scheduleDay.contains(pls_date.getTime())) {              //不是排产日期跳过
                    continue;
                }
            }
            Map<String,Object> mapEntry=new HashMap<>(8);
            putMessageToMapEntry("sourcebillid","sourcebillid",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("plan_order_billno","plan_order_billno",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("sourceentryid","sourceentryid",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("billtype","billtype",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("materiel_code","materiel_code",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("unit","unit",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("configure","configure",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("tracknumber","tracknumber",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("production_org","production_org",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("scheduleqty","plsqty",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("requiredate","pls_date",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("org","production_org",schedulePlanDyn,metas,mapEntry);
            putMessageToMapEntry("workcentre","workcenter",schedulePlanDyn,metas,mapEntry);
            Long sourceentryid;
            if(metas.contains("sourceentryid")) {
                sourceentryid=schedulePlanDyn.getLong("sourceentryid");                                //分录id
                if(sourceentryid==null||sourceentryid==0L){
                    sourceentryid=schedulePlanDyn.getLong("sourcebillid");
                }
            }else {
                sourceentryid=schedulePlanDyn.getLong("sourcebillid");
            }
            // The group define may be null. It is stored on the model as it is.
            Long groupDefindId=orderIdToGroupDefindIdMap.get(sourceentryid);                             //之前计算的分组id
            Long groupId=0L;
            // With no groupDefineToGroupMap in capacityData, every order gets group 0. Otherwise
            // an unmapped group define also falls back to 0.
            if(groupDefineToGroupMap!=null) {
                groupId = groupDefineToGroupMap.get(groupDefindId);
                if (groupId == null) {
                    groupId = 0L;
                }
            }
            ReduOrderModel reduOrderModel=new ReduOrderModel();
            reduOrderModel.setOrderId(sourceentryid);
            reduOrderModel.setGroupId(groupId);
            reduOrderModel.setGroupDefindId(groupDefindId);                                                               // 设置组id
            BigDecimal plsqty = BigDecimal.ZERO;
            if(metas.contains("plsqty")){
                plsqty = schedulePlanDyn.getBigDecimal("plsqty");
            }
            reduOrderModel.setOrderNum(plsqty);
            Long workcenterId=0L;
            // The work center is resolved through the group id computed above, so an order in
            // group 0 uses whatever groupToWorkcenter holds for key 0.
            if(metas.contains("workcenter")){
                workcenterId = schedulePlanDyn.getLong("workcenter");                              // 生产线
            }else {
                workcenterId = groupToWorkcenter.get(groupId);                                       // 生产线
            }
            if(workcenterId==null){
                workcenterId=0L;
            }
            reduOrderModel.setWorkCenterId(workcenterId);

            Date plsdate = null;
            if(metas.contains("pls_date")) {
                plsdate = schedulePlanDyn.getDate("pls_date");     // 体现日期
            }
            reduOrderModel.setDate(plsdate);
            reduOrderModel.setOrderMessge(mapEntry);
            reduOrderModelList.add(reduOrderModel);
        }
        return reduOrderModelList;
    }

    /**
     * Copies the row value only when the column exists, so a missing column gives an absent key
     * while a present but null column gives a null value.
     */
    private void putMessageToMapEntry(String key,String valueKey,Row schedulePlanDyn,List<String> metas,Map<String,Object> mapEntry){
        if(metas.contains(valueKey)) {
            mapEntry.put(key,schedulePlanDyn.get(valueKey));
        }
    }

    /**
     * Produces one summary map per row for MPSScheduleUtils.getOrderToGroupMap. It consumes the
     * dataset passed in, so callers hand it a copy.
     */
    public List<Map<String, Object>> getsScheduleplanMessage(DataSet dataSet) {
        List<Map<String, Object>> scheduleOrderList = new ArrayList<>(8);
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Map<String, Object> orderMessage = new HashMap<>(8);
            Long sourceentryid=null;
            if(metas.contains("sourceentryid")) {
                sourceentryid=next.getLong("sourceentryid");                                //分录id
                if(sourceentryid==null||sourceentryid==0L){
                    sourceentryid=next.getLong("sourcebillid");
                }
            }else {
                sourceentryid=next.getLong("sourcebillid");
            }
            // The derived order id, with its entry-to-bill fallback, is stored under sourcebillid
            // so that the keys of the resulting group map match the order ids computed in
            // getReduOrder.
            orderMessage.put("sourcebillid", sourceentryid);
            // Read without a presence check. The mustInputFields check in getOrderDataset
            // guarantees these columns.
            orderMessage.put("materiel_code", next.getLong("materiel_code"));
            orderMessage.put("configure", next.getLong("configure"));
            orderMessage.put("production_org", next.getLong("production_org"));
            orderMessage.put("plan_order_billno", next.getString("plan_order_billno"));
            scheduleOrderList.add(orderMessage);
        }
        return scheduleOrderList;
    }
}

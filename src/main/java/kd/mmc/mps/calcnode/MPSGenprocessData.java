/*
 * Persists the output of a scheduling calculation held in a keyed map. A detail header with its
 * entry rows is saved first. Then each row under "scheduleDatas" either refreshes the schedule
 * record already linked to its source id or becomes a new record numbered by the code rule. Each
 * of those rows also gets an assignment record listing its matching ReduOrderModel entries. Linked
 * sources that received no row are afterwards deleted or flagged abnormal, deletions run before
 * saves, and counts are appended to the caller's message builder.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;



public class MPSGenprocessData {
    public void mpsGenprocessData(Map<String, Object> mpsGenprocessMessage, StringBuilder messageTip, List<ReduOrderModel> reduOrderMananger) {
        // Maps source id to existing schedule record id; entries are removed as rows are handled,
        // so what remains afterwards is the sources that got no row.
        Map<Long, Long> sourceentryidToscheduId = (Map<Long, Long>) mpsGenprocessMessage.get("sourcebillidToscheduId");

        Map<Long, String> sourceentryidToMessage = (Map<Long, String>) mpsGenprocessMessage.get("sourcebillidToMessage");
        Map<Long, List<String>> assigedMap = (Map<Long, List<String>>) mpsGenprocessMessage.get("assigedList");

        // Loads the schedule records linked to any source id in one call; the result is keyed by
        // record id.
        Map<Object, DynamicObject> scheduData = BusinessDataServiceHelper.loadFromCache("mps_scheduledata",
                new QFilter[]{new QFilter("id", "in", sourceentryidToscheduId.values())});


        Map<Long, DynamicObject> sourceentryidToDyn = new HashMap<>(sourceentryidToscheduId.size());
        // Indexes the loaded records by source id for the leftover pass after the main loop.
        getExitSourcebillId(scheduData, sourceentryidToDyn);


        // Builds the calculation detail: header fields come from "poHeader" and one entry from
        // each map in "entrys", set through setFieldValue so keys without a matching property are
        // ignored.
        if (mpsGenprocessMessage.size() != 0) {
            ORM orm = ORM.create();
            Map<String, Object> poHeader = (Map<String, Object>) mpsGenprocessMessage.get("poHeader");
            DynamicObject calDetail = orm.newDynamicObject("mps_schedulecalcdetail");
            setFieldValue(calDetail, poHeader);
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) mpsGenprocessMessage.get("entrys");
            for (Map<String, Object> entryMap : entryList) {
                DynamicObject calDetailEntry = getdny(orm, "mps_schedulecalcdetail.entryentity");
                calDetailEntry.setParent(calDetail);
                setFieldValue(calDetailEntry, entryMap);
                calDetail.getDynamicObjectCollection("entryentity").add(calDetailEntry);
            }
            // Saved on its own, before any schedule record is deleted or saved.
            SaveServiceHelper.save(new DynamicObject[]{calDetail});
            messageTip.append(ResManager.loadKDString("明细表数据：", "MPSGenprocessData_4", "mmc-mps-mservice-calcnode")).append(entryList.size()).append("\n");
        }


        List<Map<String, Object>> dataList = (List<Map<String, Object>>) mpsGenprocessMessage.get("scheduleDatas");

        if (dataList.size() != 0) {
            List<Long> deleteData = new ArrayList<>(8);

            int i = 0;

            ORM orm = ORM.create();
            DynamicObject scheduledata_number = getdny(orm, "mps_scheduledata");

            // Requests one number per row, including rows that will update existing records; only
            // new records consume them, in order, through index i. For example, rows [update, new,
            // new] use numbers 0 and 1 and leave 2 unused.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("mps_scheduledata", scheduledata_number, "", dataList.size());

            List<DynamicObject> sortDetails = new ArrayList<>(dataList.size());

            List<DynamicObject> saveAssagined = new ArrayList<>(16);

            // Ids of updated records whose earlier assignment rows are deleted at the end, before
            // the new ones are saved.
            List<Long> deleteschedids = new ArrayList<>(16);

            StringBuilder stringBuilder = new StringBuilder();

            for (Map<String, Object> dataMap : dataList) {

                // A fresh record is made for every row but saved only when the row's source has no
                // existing record.
                DynamicObject scheduledata = getdny(orm, "mps_scheduledata");

                Long sourceentryid = (Long) dataMap.get("sourcebillid");

                // A source already linked to a schedule record refreshes that record instead of
                // creating one.
                if (sourceentryidToscheduId.containsKey(sourceentryid)) {

                    // Taken by its schedule id, so a record without entries, which
                    // getExitSourcebillId leaves out, is updated too.
                    DynamicObject dynamicObject = scheduData.get(sourceentryidToscheduId.get(sourceentryid));

                    DynamicObject scheduassgined = getdny(orm, "mps_scheduassgined");
                    scheduassgined.set("scheduid", dynamicObject.get("id"));
                    // Listing the id makes the final delete clear this record's previous
                    // assignment rows.
                    deleteschedids.add(dynamicObject.getLong("id"));

                    // mateqty becomes the sum of scheduleqty over the matching orders for this
                    // source and work center, or zero when the row has no demand date.
                    BigDecimal mateqty = insertReduOrderMessage(dataMap.get("workcentre"), reduOrderMananger, dataMap.get("demanddate"), sourceentryid, scheduassgined, saveAssagined);
                    dynamicObject.set("mateqty", mateqty);

                    String schedustatus = dynamicObject.getString("schedustatus");
                    Boolean access = dynamicObject.getBoolean("access");
                    BigDecimal plsqty = dynamicObject.getBigDecimal("plsqty");
                    // Only status A or C records are rewritten, each reset to A with its return
                    // reason and date cleared; other statuses get only the new mateqty and are not
                    // queued for save.
                    if ("A".equals(schedustatus) || "C".equals(schedustatus)) {

                        dynamicObject.set("schedustatus", "A");
                        dynamicObject.set("returnreason", "");
                        dynamicObject.set("returndate", null);

                        // With nothing scheduled yet (plsqty zero), the record is rewritten from
                        // the row and queued for save only when access is false.
                        if (BigDecimal.ZERO.compareTo(plsqty) == 0) {
                            if (!access) {
                                dynamicObject.set("abnormal", false);
                                dynamicObject.set("exception", "");

                                setFieldValue(dynamicObject, dataMap);
                                dynamicObject.set("arrangedqty", BigDecimal.ZERO.subtract(plsqty));
                                BigDecimal orderqty = dynamicObject.getBigDecimal("orderqty");

                                // With plsqty zero this is just orderqty as copied from the row,
                                // so orderqty 40 gives arrangedqty 40.
                                dynamicObject.set("arrangedqty", orderqty.subtract(plsqty));

                                dynamicObject.set("schedustatus", "A");

                                DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                                for (DynamicObject entryentity : entryentitys) {
                                    setEntryFieldValue(entryentity, dataMap);
                                }


                                sortDetails.add(dynamicObject);
                            }

                        } else if (BigDecimal.ZERO.compareTo(plsqty) < 0) {
                            // Part of the quantity is already scheduled, so the row's key fields
                            // are compared with the text stored for this source before the record
                            // is refreshed.
                            BigDecimal orderqty = dynamicObject.getBigDecimal("orderqty");

                            stringBuilder.setLength(0);
                            Object materiel_en = dataMap.get("materiel");
                            if (materiel_en == null) {
                                materiel_en = 0L;
                            }
                            Object configurecode_en = dataMap.get("configurecode");
                            if (configurecode_en == null) {
                                configurecode_en = 0L;
                            }
                            Object tracknumber_en = dataMap.get("tracknumber");
                            if (tracknumber_en == null) {
                                tracknumber_en = 0L;
                            }
                            Object auxiliary_en = dataMap.get("auxiliary");
                            if (auxiliary_en == null) {
                                auxiliary_en = 0L;
                            }
                            stringBuilder.append(materiel_en)
                                    .append(".")
                                    .append(configurecode_en)
                                    .append(".")
                                    .append(tracknumber_en)
                                    .append(".")
                                    .append(auxiliary_en);

                            String message = sourceentryidToMessage.get(sourceentryid);

                            // A match clears the abnormal flag; record fields and entries are
                            // overwritten from the row only when access is false.
                            if (message.equals(stringBuilder.toString())) {
                                if (!access) {
                                    setFieldValue(dynamicObject, dataMap);
                                }
                                dynamicObject.set("abnormal", false);
                                dynamicObject.set("exception", "");

                                if (!access) {
                                    DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        setEntryFieldValue(entryentity, dataMap);
                                    }
                                }

                            } else {
                                // On a mismatch the record keeps its fields and is flagged
                                // abnormal. The same text is appended to the row's exception, so
                                // entries refreshed below carry it in exception_en when the entry
                                // type has that field.
                                dynamicObject.set("abnormal", true);
                                dynamicObject.set("exception", ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice-calcnode"));

                                Object exception = dataMap.get("exception");
                                StringBuilder sb = new StringBuilder();
                                if (null != exception) {
                                    sb.append(exception).append(ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice-calcnode"));
                                    dataMap.put("exception", sb.toString());

                                } else {
                                    dataMap.put("exception", ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice-calcnode"));
                                }

                                if (!access) {
                                    DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        setEntryFieldValue(entryentity, dataMap);
                                    }
                                }

                            }

                            // A row-supplied orderqty takes precedence over the record's own; it
                            // is parsed from its string form.
                            if (dataMap.containsKey("orderqty")) {
                                orderqty = new BigDecimal(dataMap.get("orderqty").toString());
                            }

                            // When demand falls below what is already scheduled, the record takes
                            // the lower quantity. The shortfall text is appended to any exception
                            // already set, for example with orderqty 80 against plsqty 100.
                            if (orderqty.compareTo(plsqty) < 0) {
                                dynamicObject.set("orderqty", orderqty);

                                scheduledata.set("arrangedqty", orderqty.subtract(plsqty));
                                dynamicObject.set("abnormal", true);
                                String exception = dynamicObject.getString("exception");
                                if (exception == null || exception.isEmpty()) {
                                    exception = ResManager.loadKDString("需求数据小于已排数量。", "MPSGenprocessData_3", "mmc-mps-mservice-calcnode");
                                } else {
                                    StringBuilder sb = new StringBuilder(exception);
                                    exception = sb.append(ResManager.loadKDString("需求数据小于已排数量。", "MPSGenprocessData_3", "mmc-mps-mservice-calcnode")).toString();
                                }
                                dynamicObject.set("exception", exception);

                                if (!access) {
                                    DynamicObjectCollection entryentitys = scheduledata.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        setEntryFieldValue(entryentity, dataMap);
                                    }
                                }
                            }

                            // Uses the record's current orderqty, so 80 against plsqty 100 gives
                            // -20.
                            dynamicObject.set("arrangedqty", dynamicObject.getBigDecimal("orderqty").subtract(plsqty));

                            sortDetails.add(dynamicObject);
                        }

                    }
                    // Removing the source leaves only sources without a row for the pass after the
                    // loop.
                    sourceentryidToscheduId.remove(sourceentryid);
                    continue;
                }

                // For a new record, fields come from the row and the status starts at A.
                setFieldValue(scheduledata, dataMap);
                scheduledata.set("schedustatus", "A");

                // A null or empty number array ends the call with an error before any schedule
                // record is deleted or saved.
                if (batchNumber != null && batchNumber.length != 0) {
                    DynamicObject scheduassgined = getdny(orm, "mps_scheduassgined");
                    // The assignment points at the id getdny generated, so it links to this record
                    // once both are saved.
                    scheduassgined.set("scheduid", scheduledata.get("id"));
                    BigDecimal mateqty = insertReduOrderMessage(dataMap.get("workcentre"), reduOrderMananger, dataMap.get("demanddate"), sourceentryid, scheduassgined, saveAssagined);
                    scheduledata.set("mateqty", mateqty);
                    scheduledata.set("number", batchNumber[i]);

                } else {
                    throw new KDBizException(ResManager.loadKDString("排产数据编码规则获取失败。", "MPSGenprocessData_7", "mmc-mps-mservice-calcnode"));
                }
                // Advanced only for new records, so batchNumber is read from index 0 upward
                // without gaps.
                i++;

                // Each new record starts with a single entry filled from the row under the _en
                // field names.
                DynamicObject entryentity = getdny(orm, "mps_scheduledata.entryentity");
                entryentity.setParent(scheduledata);
                setEntryFieldValue(entryentity, dataMap);
                scheduledata.getDynamicObjectCollection("entryentity").add(entryentity);



                BigDecimal plsqty = scheduledata.getBigDecimal("plsqty");

                BigDecimal orderqty = scheduledata.getBigDecimal("orderqty");
                // arrangedqty is orderqty minus plsqty, both as just copied from the row.
                scheduledata.set("arrangedqty", orderqty.subtract(plsqty));
                sortDetails.add(scheduledata);
            }
            // Handles linked sources that produced no row this run, looking each record up by
            // source id; records absent from that index are left untouched.
            for (Map.Entry<Long, Long> mapEntry : sourceentryidToscheduId.entrySet()) {
                Long key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                DynamicObject dynamicObject = sourceentryidToDyn.get(key);
                if (dynamicObject == null) {
                    continue;
                }
                String schedustatus = dynamicObject.getString("schedustatus");
                BigDecimal plsqty = dynamicObject.getBigDecimal("plsqty");
                Boolean access = dynamicObject.getBoolean("access");
                // Status A with nothing scheduled is deleted unless access is set. Status A with a
                // scheduled quantity is kept, zeroed and flagged because its source is gone.
                // Status C is deleted regardless, and other statuses are left as they are.
                if ("A".equals(schedustatus)) {
                    if (BigDecimal.ZERO.compareTo(plsqty) == 0) {
                        if (!access) {
                            deleteData.add(value);
                        }
                    } else if (BigDecimal.ZERO.compareTo(plsqty) < 0) {
                        dynamicObject.set("orderqty", BigDecimal.ZERO);
                        // For example, plsqty 30 gives orderqty 0 and arrangedqty -30.
                        dynamicObject.set("arrangedqty", BigDecimal.ZERO.subtract(plsqty));

                        dynamicObject.set("abnormal", true);
                        DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                        dynamicObject.set("exception", ResManager.loadKDString("需求来源数据不存在。", "MPSGenprocessData_2", "mmc-mps-mservice-calcnode"));
                        for (DynamicObject entryentity : entryentitys) {
                            entryentity.set("orderqty_en", BigDecimal.ZERO);
                        }
                        sortDetails.add(dynamicObject);
                    }
                } else if ("C".equals(schedustatus)) {
                    deleteData.add(value);
                }
            }

            DeleteServiceHelper.delete("mps_scheduledata", new QFilter[]{new QFilter("id", "in", deleteData)});

            SaveServiceHelper.save(sortDetails.toArray(new DynamicObject[0]));

            // Old assignments are deleted before the new ones are saved; new assignments of
            // updated records carry the same scheduid values, so the reverse order would delete
            // them too.
            DeleteServiceHelper.delete("mps_scheduassgined", new QFilter[]{new QFilter("scheduid", "in", deleteschedids)});
            SaveServiceHelper.save(saveAssagined.toArray(new DynamicObject[0]));

            // The save count covers both refreshed and new records.
            messageTip.append(ResManager.loadKDString("待排产保存数据量：", "MPSGenprocessData_5", "mmc-mps-mservice-calcnode")).append(sortDetails.size()).append("\n");
            messageTip.append(ResManager.loadKDString("待排产删除数据量：", "MPSGenprocessData_6", "mmc-mps-mservice-calcnode")).append(deleteData.size()).append("\n");

        }

    }

    /**
     * Copies each row value into the entry field named key plus "_en" when the entry type has it,
     * so key orderqty fills orderqty_en and other keys are ignored. When sourcebillid_old is
     * present its value replaces sourcebillid, so {sourcebillid: 7, sourcebillid_old: 3} gives
     * sourcebillid_en 3.
     */
    private void setEntryFieldValue(DynamicObject dynamicObject, Map<String, Object> dataMap) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (Map.Entry<String, Object> fieldEntry : dataMap.entrySet()) {
            String field = fieldEntry.getKey();
            Object value = fieldEntry.getValue();

            if (dataMap.containsKey("sourcebillid_old")) {
                if ("sourcebillid".equals(field)) {
                    continue;
                }
                if ("sourcebillid_old".equals(field)) {
                    field = "sourcebillid";
                }
            }

            String field_en = field + "_en";
            if (properties.get(field_en) != null) {
                dynamicObject.set(field_en, value);
            }
        }
    }

    /**
     * Copies row values onto properties of the same name, with the same sourcebillid_old
     * substitution as setEntryFieldValue; keys with no such property are skipped.
     */
    private void setFieldValue(DynamicObject dynamicObject, Map<String, Object> fieldMap) {
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();

        for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
            String field = fieldEntry.getKey();

            if (fieldMap.containsKey("sourcebillid_old")) {
                if ("sourcebillid".equals(field)) {
                    continue;
                }
                if ("sourcebillid_old".equals(field)) {
                    field = "sourcebillid";
                }
            }

            if (dynamicObjectType.getProperty(field) != null) {
                // workcentre and totalworkcentre are filled only when empty, so an updated record
                // keeps the work centers it already has.
                if ("workcentre".equals(field)) {
                    if (dynamicObject.get(field) == null) {
                        dynamicObject.set(field, fieldEntry.getValue());
                    }
                    continue;
                } else if ("totalworkcentre".equals(field)) {
                    if (dynamicObject.get(field) == null) {
                        dynamicObject.set(field, fieldEntry.getValue());
                    }
                    continue;

                } else if ("remark".equals(field)) {
                    {
                        // A remark over 30 characters is cut to its first 27 plus "...", 30 in
                        // all. remark_tag receives the full value, and a null remark leaves remark
                        // as it was while still setting remark_tag to null.
                        if (dynamicObjectType.getProperty(field) != null) {
                            if (fieldEntry.getValue() != null) {
                                String s = fieldEntry.getValue().toString();
                                if (s.length() > 30) {
                                    String substring = s.substring(0, 27);
                                    dynamicObject.set(field, substring + "...");
                                } else {
                                    dynamicObject.set(field, s);
                                }
                            }
                            dynamicObject.set(field + "_tag", fieldEntry.getValue());
                        }
                        continue;
                    }
                }

                dynamicObject.set(field, fieldEntry.getValue());

            }
        }

        // mafulldate is cleared whenever the map does not supply it, so an updated record cannot
        // keep an old value.
        if (!fieldMap.containsKey("mafulldate")) {
            DynamicProperty mafulldate = dynamicObjectType.getProperty("mafulldate");
            if (mafulldate != null) {
                dynamicObject.set("mafulldate", null);
            }
        }
    }

    /**
     * Each object made here gets a fresh long id from the ORM, which lets new records and their
     * assignments be linked before saving.
     */
    private DynamicObject getdny(ORM orm, String sign) {
        DynamicObject dynamicObject = orm.newDynamicObject(sign);
        dynamicObject.set("id", orm.genLongId(sign));
        return dynamicObject;
    }


    /**
     * Records with no entries are left out, so the caller's pass over sources that produced no row
     * skips them.
     */
    public void getExitSourcebillId(Map<Object, DynamicObject> scheduData, Map<Long, DynamicObject> sourceentryidToDyn) {
        // Keyed by sourceentryid, or by sourcebillid when that is null or 0; a later record with
        // the same key replaces an earlier one.
        for (DynamicObject dynamicObject : scheduData.values()) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                continue;
            }
            Long sourceentryid = dynamicObject.getLong("sourceentryid");
            if (sourceentryid == null || sourceentryid == 0) {
                sourceentryid = dynamicObject.getLong("sourcebillid");
            }
            sourceentryidToDyn.put(sourceentryid, dynamicObject);
        }

    }

    /**
     * Adds one assignment entry per ReduOrderModel for this work center whose order id equals the
     * source id, and returns the sum of their scheduleqty values; two matches with 30 and 20
     * return 50.
     */
    private BigDecimal insertReduOrderMessage(
            Object workcentre,
            List<ReduOrderModel> reduOrderMananger,
            Object demanddate,
            Long sourceentryid,
            DynamicObject scheduassgined,
            List<DynamicObject> saveAssagined
    ) {

        // A null work center becomes id 0; a non-null one must be a Long or the cast fails.
        Long workcenterId = 0L;
        if (null != workcentre) {
            workcenterId = (Long) workcentre;
        }
        Date date = null;
        BigDecimal num = BigDecimal.ZERO;
        // Without a demand date no entry is added, zero is returned and the assignment is not
        // queued.
        if (null != demanddate) {
            date = (Date) demanddate;
        } else {
            return num;
        }
        List<ReduOrderModel> reduOrderModelByWork = MPSScheduleUtils.getReduOrderModelByWork(reduOrderMananger, workcenterId);
        DynamicObjectCollection entryentity = scheduassgined.getDynamicObjectCollection("entryentity");
        for (ReduOrderModel reduOrderModel : reduOrderModelByWork) {
            if (!reduOrderModel.getOrderId().equals(sourceentryid)) {
                continue;
            }
            Map<String, Object> orderMessge = reduOrderModel.getOrderMessge();

            DynamicObject calDetailEntry = entryentity.addNew();
            Object scheduleqty = orderMessge.get("scheduleqty");

            // A null scheduleqty adds nothing to the sum but is still written to the entry.
            if (null != scheduleqty) {
                num = num.add(new BigDecimal(scheduleqty.toString()));
            }
            calDetailEntry.set("source_order_billno", orderMessge.get("plan_order_billno"));
            calDetailEntry.set("sourcebillseq", orderMessge.get("plan_order_billno"));
            calDetailEntry.set("materiel_code", orderMessge.get("materiel_code"));
            calDetailEntry.set("unit", orderMessge.get("unit"));
            calDetailEntry.set("configurenum", orderMessge.get("configure"));
            calDetailEntry.set("tracknumber", orderMessge.get("tracknumber"));
            calDetailEntry.set("workcentre", orderMessge.get("workcentre"));
            calDetailEntry.set("billtype", orderMessge.get("billtype"));
            calDetailEntry.set("pls_date", orderMessge.get("requiredate"));
            calDetailEntry.set("order_initial_qty", scheduleqty);
            calDetailEntry.set("assiged", scheduleqty);
            calDetailEntry.set("production_org", orderMessge.get("production_org"));
        }
        // The assignment is queued for saving only when at least one order matched.
        if (null != entryentity && entryentity.size() != 0) {
            saveAssagined.add(scheduassgined);
        }
        return num;
    }
}

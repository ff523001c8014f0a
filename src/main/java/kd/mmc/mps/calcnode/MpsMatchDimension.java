/*
 * Builds comma-joined dimension keys from the match item configured on a production plan, sums
 * reduction-order quantities per key, and finds the production order rows that share a key with
 * some reduction total. getAllField and getMatchItem turn the plan's field-transfer configuration
 * into a map from target field to source formula, and that map's key set fixes the dimensions
 * used. Both matching methods build keys the same way from the same set, so a reduction order and
 * a production row agree only when every dimension value renders to the same text. getDimension
 * writes its results back into the shared capacityData map, while getDimensionByReport returns
 * only the matched totals.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang.math.NumberUtils;

public class MpsMatchDimension {
    /**
     * Target fields that hold a material; formulas mapped to either one go through the material
     * transform before their variables are collected.
     */
    private static final String DEST_MT_FIELD = "entryentity.material";
    private static final String DEST_CHILD_MT_FIELD = "entryentity.comboxmateriel";

    /**
     * 匹配维度
     */
    public void getDimension(List<ReduOrderModel> initReduOrder, Map<String, Object> capacityData, DynamicObject plan){
        // The dimension set is the key set of the match-item map. It is empty when there are no
        // reduction orders or the plan has no match item, and then only empty results are stored.
        Set<String> allField = getAllField(initReduOrder, plan);
        Map<String,BigDecimal> fieldToNum = new HashMap<>(8);
        Map<String,Long> fieldToOrderId = new HashMap<>(8);
        //已分配的订单 key为减产订单，value为被分配的生产订单编号
        Map<Long,List<String>> assigedNoAndSeq = new HashMap<>(16);
        if (allField != null && allField.size() != 0) {
            // 获取各维度对应待排的 以及生产订单
            List<Map<String, Object>> scheduleOrderList = (List<Map<String, Object>>) capacityData.get("scheduleOrderList");
            for (ReduOrderModel reduOrderModel : initReduOrder){
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                Map<String, Object> orderMessge = reduOrderModel.getOrderMessge();
                StringBuilder stringBuilder = new StringBuilder();
                // Values are appended in the set's iteration order, and the production loop walks
                // the same set, so positions in both keys line up. Example with fields material
                // then lot, values 1001 and null: the builder holds "1001,0," and the key is
                // "1001,0".
                for (String field : allField) {
                    //获取对应维度的值，不存在为0
                    Object value = orderMessge.get(field);
                    if(value == null){
                        value = 0;
                    }
                    stringBuilder.append(value).append(",");
                }
                String key="";
                // This drops the trailing comma. A builder of length 1, from a single empty-string
                // value, leaves the key empty.
                if(stringBuilder.length()>1){
                    key = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                // Orders with the same key are summed: quantities 5 and 3 under key "1001,0" give
                // 8.
                BigDecimal num = fieldToNum.get(key);
                if(num == null){
                   fieldToNum.put(key,orderNum);
                }else{
                    num = num.add(orderNum);
                    fieldToNum.put(key,num);
                }
                // Only the id of the last order seen for a key is kept, so every production row
                // matching that key is assigned to that one order.
                fieldToOrderId.put(key,reduOrderModel.getOrderId());
            }


            for (Map<String, Object> mapEntry : scheduleOrderList) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    // Production rows carry the source bill id under sourcebillid_old, so that
                    // name is read in its place. In every other respect the key must be built
                    // exactly like the reduction keys to match.
                    if("sourcebillid".equals(field)){
                        field = "sourcebillid_old";
                    }
                    //获取对应维度的值，不存在为0
                    Object value = mapEntry.get(field);
                    if(value == null){
                        value = 0;
                    }
                    stringBuilder.append(value).append(",");
                }
                String key="";
                if(stringBuilder.length()>1){
                    key = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                // Rows whose key has no reduction total are ignored. A matched row is recorded
                // only when the key's order id is present and non-zero.
                if(num != null){
                    Long orderId = fieldToOrderId.get(key);
                    if (orderId!=null&&orderId!=0)
                    {
                        // 判断是否已经分配过
                        String billnoAndSeq = mapEntry.get("plan_order_billno")+","+mapEntry.get("sourcebillentryno");
                        List<String> noAndSeqList = new ArrayList<>(16);
                        // The list is created on first use and appended to after that. There is no
                        // duplicate check, so a repeated bill number and entry number are added
                        // again.
                        if (assigedNoAndSeq.containsKey(orderId)) {
                            // 已分配过则追加到已有列表
                            noAndSeqList = assigedNoAndSeq.get(orderId);
                            noAndSeqList.add(billnoAndSeq);
                        } else {
                            //未分配过则直接添加
                            noAndSeqList.add(billnoAndSeq);
                            assigedNoAndSeq.put(orderId, noAndSeqList);
                        }
                    }
                }
            }
        }
        // These entries are written even when no dimension applies, so capacityData then holds an
        // empty set and empty maps instead of lacking the keys.
        capacityData.put("allField",allField);
        capacityData.put("fieldToNum",fieldToNum);
        capacityData.put("assigedList",assigedNoAndSeq);
    }
    /**
     * 匹配维度 重排版：只获取能匹配上生产订单维度的汇总减产数量对象
     * @param initReduOrder 初始减产订单列表
     * @param plan  排产计划实体对象
     * @param scheduleOrderList 生产订单维度数据
     * @return  能匹配上生产订单维度的汇总减产数量对象 key维度信息  value减产数量
     */
    public  Map<String, BigDecimal> getDimensionByReport(List<ReduOrderModel> initReduOrder, DynamicObject plan,
                                                         List<Map<String, Object>> scheduleOrderList){
        // Keys are built as in getDimension, but no order ids are tracked and nothing is written
        // to a shared map.
        Set<String> allField = getAllField(initReduOrder, plan);
        Map<String,BigDecimal> fieldToNum = new HashMap<>(8);
        //能匹配上的维度 key为维度信息，value为减产数量
        Map<String, BigDecimal> matchToNum = new HashMap<>(8);
        if (allField != null && allField.size() != 0) {
            // 获取各维度对应待排的 以及生产订单
            for (ReduOrderModel reduOrderModel : initReduOrder){
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                Map<String, Object> orderMessge = reduOrderModel.getOrderMessge();
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    //获取对应维度的值，不存在为0
                    Object value = orderMessge.get(field);
                    if(value == null){
                        value = 0;
                    }
                    stringBuilder.append(value).append(",");
                }
                String key="";
                if(stringBuilder.length()>1){
                    key = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num == null){
                    fieldToNum.put(key,orderNum);
                }else{
                    num = num.add(orderNum);
                    fieldToNum.put(key,num);
                }
            }

            // Each production row's key is looked up among the reduction totals. A reduction key
            // that no row matches is left out of the result.
            for (Map<String, Object> mapEntry : scheduleOrderList) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    // 生产订单中没有这个字段，所以需要转化成旧值
                    if("sourcebillid".equals(field)){
                        field = "sourcebillid_old";
                    }
                    //获取对应维度的值，不存在为0
                    Object value = mapEntry.get(field);
                    if(value == null){
                        value = 0;
                    }
                    stringBuilder.append(value).append(",");
                }
                String key="";
                if(stringBuilder.length()>1){
                    key = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num != null){
                    // The reduction total of a key is taken once, however many production rows
                    // match it.
                    matchToNum.put(key,num);
                }
            }
        }
        // The result is empty when there are no dimensions, no reduction orders or no matching
        // production row.
        return matchToNum;
    }


    /**
     * 获取匹配项涉及到的所有字段
     * @param initReduOrder 初始减产订单列表
     * @param plan 排产计划实体对象
     * @return 匹配项的目标字段
     */
    public Set<String> getAllField(List<ReduOrderModel> initReduOrder,DynamicObject plan){
        // An empty or null order list returns before the plan is read, so plan is not touched in
        // that case.
        if (initReduOrder == null || initReduOrder.size() == 0) {
            return new HashSet<>(16);
        }
        DynamicObject matchitem = plan.getDynamicObject("matchitem");

        Map<String, String> matchItem = getMatchItem(matchitem);
        // The set is the key view of the map built by getMatchItem, that is, the target field of
        // each mapping row.
        return matchItem.keySet();
    }

    /**
     * 获取所有匹配字段以及公式
     * @param matchitem 匹配项
     * @return key：目标字段 value：公式
     */
    public Map<String, String> getMatchItem(DynamicObject matchitem) {
        if(matchitem== null){ //不匹配维度
            return  new HashMap<>(16);
        }
        // 先从元数据表获取最新字段和公式对应关系
        final DynamicObject transferDyn = BusinessDataServiceHelper.
                loadSingle(matchitem.getLong("id"), "mrp_billfieldtransfer");
        // The source bill's entity number names the type used to resolve fields, and that number
        // is also the prefix stripped from formulas below.
        String srcTypeName = transferDyn.getDynamicObject("srcbill").getString("number");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
        // 含扩展字段
        final Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);

        // 构造目标字段 - 数据源（字段、公式）或固定值
        final DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");

        // 先填充公示
        final Map<String, String> formulaDestToSrcMap = new HashMap<>(fieldMappingAll.size());
        //需要赋值的公式变量
        Set<String> formulaSrcFields = new HashSet<>(16);
        // Each mapping row yields one entry keyed by its target field, and a later row with the
        // same target replaces an earlier one. There are three cases: conditional assignment, a
        // fixed or formula value, and a plain source field.
        for (DynamicObject mapping : fieldMappingAll) {
            final String destField = mapping.getString("destfieldflag");
            final String srcField = mapping.getString("sourcefieldflag");
            final String formula = mapping.getString("calculateexc_tag");
            final String type = mapping.getString("converttype");
            if (StringUtils.isEmpty(srcField)) {
                // 条件赋值
                if (Objects.equals(type, "2")) {
                    // Type 2 stores its conditions as JSON in calculateexc_tag, and each item
                    // becomes one WHEN branch.
                    CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("CASE");

                    for (CRValByCondition item : valByConditions.getItems()) {
                        FilterCondition filterCondition = item.getCondition().getFilterCondition();
                        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                        String[] filterScripts = filterBuilder.buildFilterScript();
                        // Only the first script from the filter builder is used as the condition.
                        String conditionFormula = filterScripts[0]; // 条件公式

                        String valFormula = item.getFormula().getExpression();
                        // Removing the source entity prefix leaves paths relative to that entity:
                        // with source type abc, "abc.qty" becomes "qty".
                        valFormula = valFormula.replace(srcTypeName + ".", "");

                        if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                            valFormula = DataSourceFetchDataUtil.transMaterial(null, null, allFields, valFormula);
                        }

                        // 若当前公式以 NOW() 、 DATE()、 TO_DATE() DATEADD()开始，需要转换成日期类型
                        String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
                        if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(")
                                || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
                            // For example, now() becomes cast(now() AS Timestamp). The check runs
                            // on an upper-cased copy, so any letter case matches.
                            valFormula = "cast(" + valFormula + " AS Timestamp)";
                        }

                        // Variables of both the value and the condition are gathered into
                        // formulaSrcFields as each formula is rewritten.
                        valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);

                        // Condition fields are renamed to their absolute property names before the
                        // condition is placed in the branch.
                        conditionFormula = getConditionFormulaVariable(conditionFormula, formulaSrcFields, mainEntityType);

                        // when {条件} then {公式}
                        sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
                    }

                    // A result reads CASE WHEN c1 THEN v1 WHEN c2 THEN v2 END. With no items it is
                    // just CASE END.
                    String formulaStr = sb.append(" END").toString();
                    formulaDestToSrcMap.put(destField, formulaStr);
                    continue;
                }

                // 默认赋值和数值时
                boolean isUnSet = StringUtils.isEmpty(formula);
                // For the other types the setting is JSON whose expression member holds the value.
                // An empty setting yields no expression at all.
                final JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                String formulaStr = jo == null ? null : jo.getString("expression");

                // 只有sourcefield和calculateexc_tag都为空，说明该字段需要取数，但没有配置，需要提示报错
                if (null == formulaStr || StringUtils.isEmpty(formulaStr)) {
                    // The message fills the transfer's name and id into both the data-source slots
                    // and the fetch-setting slots, then names the target field.
                    throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT",
                            String.format(ResManager.loadKDString("数据源【%1$s, id: %2$s】的取数设置【%3$s, id: %4$s】字段【%5$s】未设置。",
                                    "DataSourceUtil_0", "mmc-mrp-mservice"),
                            transferDyn.getString("name"), transferDyn.getString("id"),
                            transferDyn.getString("name"), transferDyn.getString("id"), destField)));
                }

                formulaStr = formulaStr.replace(srcTypeName + ".", "");
                if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                    formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                }

                // Type 3 is a fixed value. Non-numeric text such as abc becomes 'abc', while a
                // number such as 12.5 stays bare, and neither is scanned for variables.
                if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
                    formulaStr = String.format("'%s'", formulaStr);
                } else if (!Objects.equals(type, "3")) {
                    formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
                }

                formulaDestToSrcMap.put(destField, formulaStr);
            } else {
                // When a source field is set, that field path itself serves as the formula, and
                // calculateexc_tag is not read.
                String formulaStr = srcField;
                if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                    formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                }

                formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);

                formulaDestToSrcMap.put(destField, formulaStr);
            }
        }
        // Values are the rewritten expressions: a CASE script, a quoted or numeric constant, or a
        // field path.
        return formulaDestToSrcMap;
    }
    /**
     * 条件后的公式，判断前的解析新增部分.
     *
     * @param formula       公式
     * @param vars          入参空列表，需要返回的公式变量
     * @param mainEntityType    MainEntityType
     * @return 转换后的条件公式
     */
    public String getConditionFormulaVariable(String formula, Set<String> vars, MainEntityType mainEntityType) {
        // 解析变量
        Expr expr = ExprParser.parse(formula);
        // Symbols that the visitor cannot resolve in an empty MapExecuteContext are treated as
        // field references below.
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();
        for (String symbol : invalidSymboList) {
            symbol = symbol.toLowerCase(Locale.ENGLISH);
            String absoluteFieldName = symbol;
            String[] parts = symbol.split("\\.");
            // For a dotted path, only the first segment is resolved to its absolute property name
            // and the remaining segments are kept. A symbol that is not a property of the source
            // entity, either whole or by its first segment, is skipped.
            if (parts.length > 1 && mainEntityType.findProperty(parts[0]) != null) {
                StringBuilder sb = new StringBuilder(BillFieldEntityHelper.getAbsolutePropertyName(
                        mainEntityType.findProperty(parts[0])).toLowerCase(Locale.ENGLISH));
                for (int i = 1; i < parts.length; i++) {
                    sb.append('.').append(parts[i]);
                }
                absoluteFieldName = sb.toString();
            } else if (mainEntityType.findProperty(symbol) != null) {
                absoluteFieldName = BillFieldEntityHelper.getAbsolutePropertyName(
                        mainEntityType.findProperty(symbol)).toLowerCase(Locale.ENGLISH);
            } else {
                continue;
            }
            // Each resolved field is added to vars in lower case, whether it was renamed or not.
            vars.add(absoluteFieldName);
            if (!absoluteFieldName.equals(symbol)) {
                // Occurrences are replaced only where framed by an opening parenthesis and a
                // space, a space and a closing parenthesis, or two spaces.
                formula = formula.replaceAll("\\(" + symbol + " ", "(" + absoluteFieldName + " ");
                formula = formula.replaceAll(" " + symbol + "\\)", " " + absoluteFieldName + ")");
                formula = formula.replaceAll(" " + symbol + " ", " " + absoluteFieldName + " ");
            }
        }
        // 将trim(EMPTY_TO_TEXT(entryentity.batchfield)) != ''转换为entryentity.batchfield is not null
        // 维度可能是扩展字段，指标计算不支持trim(EMPTY_TO_TEXT())的语法
        int firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        String nullStr = " is not null";
        StringBuilder sb = new StringBuilder();
        // Each pass rewrites the first remaining wrapper and searches again from the start. The
        // rewritten text no longer holds that prefix, so the loop ends once none is left.
        while (firstIdx >= 0) {
            sb.setLength(0);
            int comIdx = -1;
            int bracketIdx = -1;
            int countBracket = 0;
            // The scan stops at the second closing parenthesis after the prefix, which closes
            // EMPTY_TO_TEXT and then trim. comIdx ends at the last comma before it, which marks
            // where the field name ends.
            for (int i = firstIdx + "trim(EMPTY_TO_TEXT(".length(); i < formula.length(); i++) {
                if (formula.charAt(i) == ',') {
                    comIdx = i;
                } else if (formula.charAt(i) == ')') {
                    countBracket++;
                }
                if (countBracket == 2) {
                    bracketIdx = i;
                    break;
                }
            }
            // Both searches start at the closing parenthesis. Because "!= ''" contains "= ''",
            // equalIdx lands one past nullIdx when the not-equal form comes first.
            int nullIdx = formula.indexOf("!= ''", bracketIdx);
            int equalIdx = formula.indexOf("= ''", bracketIdx);
            // The nearer comparison belongs to this wrapper: "= ''" before any "!= ''" means is null.
            if (nullIdx < 0 || equalIdx < nullIdx) {
                nullIdx = equalIdx + "= ''".length();
                nullStr = " is null";
            } else {
                nullIdx += "!= ''".length();
                nullStr = " is not null";
            }
            // Example: "trim(EMPTY_TO_TEXT(a.f,'')) != '' and x" becomes "a.f is not null and x".
            // Everything from the comma up to the end of the comparison is dropped.
            sb.append(formula.substring(0, firstIdx));
            sb.append(formula.substring(firstIdx + "trim(EMPTY_TO_TEXT(".length(), comIdx));
            sb.append(nullStr);
            sb.append(formula.substring(nullIdx, formula.length()));
            formula = sb.toString();
            firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        }
        return formula;
    }
}

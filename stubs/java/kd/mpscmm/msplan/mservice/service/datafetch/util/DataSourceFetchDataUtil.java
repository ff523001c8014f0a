package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * Stand-in for the planning engine's formula helpers.
 */
public final class DataSourceFetchDataUtil {
    private DataSourceFetchDataUtil() {
    }

    /** Every field of the entity, header and entries, by its full name. */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (DynamicProperty property : type.getProperties()) {
            all.put(property.getName(), property);
            if (property.getItemType() != null) {
                for (DynamicProperty entryField : property.getItemType().getProperties()) {
                    all.put(BillFieldEntityHelper.getAbsolutePropertyName(entryField), entryField);
                }
            }
        }
        return all;
    }

    /**
     * Rewrites a formula for a material target field. The stand-in has one material id for all
     * orgs, so the formula stays as it is.
     */
    public static String transMaterial(Object org, Object material, Map<String, IDataEntityProperty> allFields, String formula) {
        return formula;
    }

    /** Adds the variables that the formula reads to vars and gives the formula back. */
    public static String getFormulaVariable(String formula, Set<String> vars) {
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        ExprParser.parse(formula).accept(visitor);
        vars.addAll(visitor.getInvalidSymboList());
        return formula;
    }
}

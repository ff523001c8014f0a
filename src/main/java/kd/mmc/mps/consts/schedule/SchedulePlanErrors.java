/*
 * Builds, on each call, the error code for a deduction data source that lacks required fields; its
 * localized message takes the field list as %s.
 */
package kd.mmc.mps.consts.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 排产计算的错误码
 */
public class SchedulePlanErrors {

    /**
     * 数据源缺少必录字段，消息参数为字段列表
     */
    public static ErrorCode fieldMustInputError() {
        return new ErrorCode("mps.schedule.fieldMustInput",
                ResManager.loadKDString("扣减数据源缺少必录字段：%s。", "SchedulePlanErrors_0", "mmc-mps-mservice-calcnode"));
    }
}

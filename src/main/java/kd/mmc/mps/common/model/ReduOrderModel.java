/*
 * Holds one reduction record. saveOrderScheduPlan subtracts its quantity from its work centre's
 * free capacity on its day, and getReduOrderModelByWork filters records by work centre.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 扣减订单：一行扣减数据及其分组、工作中心、数量和日期
 */
public class ReduOrderModel {
    private Long orderId;
    private Long groupId;
    private Long groupDefindId;
    /**
     * Subtracted in full from free capacity, with no rounding.
     */
    private BigDecimal orderNum;
    /**
     * Records whose work centre has no capacity row are ignored in saveOrderScheduPlan.
     */
    private Long workCenterId;
    /**
     * Cut to midnight before lookup, so any time of day hits the same capacity day. A null date
     * means the record is skipped.
     */
    private Date date;
    private Map<String, Object> orderMessge;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupDefindId() {
        return groupDefindId;
    }

    public void setGroupDefindId(Long groupDefindId) {
        this.groupDefindId = groupDefindId;
    }

    public BigDecimal getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(BigDecimal orderNum) {
        this.orderNum = orderNum;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<String, Object> getOrderMessge() {
        return orderMessge;
    }

    public void setOrderMessge(Map<String, Object> orderMessge) {
        this.orderMessge = orderMessge;
    }
}

/*
 * Plan settings passed between the calculation steps: the run log's organization, the start and
 * end period ids, and their dates.
 */
package kd.mmc.mps.common.model;

import java.util.Date;

/**
 * 计划方案：排产组织、起止期间及其起止日期（当天零点）
 */
public class MPSPlanProgramModel {
    private Long orgId;
    private Long startPeriodId;
    private Long endPeriodId;
    /**
     * getPlanProgramModel sets both dates to midnight. MPSGetScheduleDay and the begin-day clamp
     * rely on that.
     */
    private Date startDate;
    private Date endDate;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

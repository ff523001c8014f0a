package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/**
 * Stand-in for the platform: the condition of a value given by conditions.
 */
public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}

package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: a value given by conditions, read from JSON
 * {"items":[{"condition":{"filterCondition":{...}},"formula":{"expression":"..."}}]}.
 */
public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items;
    }
}

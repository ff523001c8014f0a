package kd.mpscmm.msplan.mservice.service.datafetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the planning engine's data sources: a data source id gives the rows given for it.
 */
public class DataFetcher {
    private static final Map<Long, List<Map<String, Object>>> SOURCES = new HashMap<>();

    /** Gives the rows of a data source; its columns are every key the rows use. */
    public static void putRows(Long dataSourceId, List<Map<String, Object>> rows) {
        SOURCES.put(dataSourceId, rows);
    }

    /** The rows of the data source, or null for an unknown one. */
    public DataSet getDataSet(Long dataSourceId) {
        List<Map<String, Object>> source = SOURCES.get(dataSourceId);
        if (source == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        source.forEach(row -> names.addAll(row.keySet()));
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : source) {
            rows.add(names.stream().map(row::get).toArray());
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }
}

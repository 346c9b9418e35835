// Stand-in for the platform's list filter parameter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every condition: the list's and the single filter. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.add(filter);
        return all;
    }
}

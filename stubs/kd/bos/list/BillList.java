// Stand-in for the platform's bill list control: shows its entity's rows from the store under its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's list, which queries the database, this list takes every matching row from
 * the in-memory store at once, with no paging. It then sorts the rows in memory by the order-by
 * text that the filter listeners and list plug-ins set.
 */
public class BillList extends Control {
    private final String entity;
    private final HostView view;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private List<DynamicObject> rows = new ArrayList<>();

    public BillList(String key, String entity, HostView view) {
        super(key);
        this.entity = entity;
        this.view = view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The person selects rows; the first gets the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length > 0 ? pks[0] : null;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void refreshData() {
        refresh();
    }

    /** Gathers the conditions (own, listeners', list plug-ins'), then shows the matching rows in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this, filterParameter.all());
        setFilterListeners.forEach(l -> l.setFilter(event));
        view.getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).setFilter(event));
        rows = Host.listed(entity, event.getQFilters(), view.isList() ? (ListShowParameter) view.getFormShowParameter() : null);
        if (event.getOrderBy() != null) {
            Comparator<DynamicObject> order = null;
            for (String part : event.getOrderBy().split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> one = Comparator.comparing(r -> (Comparable) QFilter.walk(r, p[0]).get(0),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                one = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            rows.sort(order);
        }
    }

    /** The rows shown since the last refresh. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}

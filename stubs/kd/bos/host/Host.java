// Stand-in for the platform and the person: opens forms, fires their events and plays the user's actions.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class Host {
    /** Page cache key prefix of the values a person picked in a list filter column. */
    public static final String FILTER_CACHE = "filtercolumn.";
    private static final Set<String> FAILING = new HashSet<>();
    private final HostView view;

    private Host(HostView view) {
        this.view = view;
    }

    /** Empties the store, the outbox and the failing operations, and signs the user in at the org. */
    public static void reset(long userId, long orgId) {
        Store.clear();
        FAILING.clear();
        MessageCenterServiceHelper.getSentMessages().clear();
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Makes these operations fail, as their server side would. */
    public static void failOperations(String... keys) {
        FAILING.addAll(Arrays.asList(keys));
    }

    static boolean fails(String key) {
        return FAILING.contains(key);
    }

    public static Host open(String formId) {
        return open(formId, null);
    }

    /** Opens the bill with that id for editing, or new data when pk is null. */
    public static Host open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return open(p);
    }

    public static Host openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        return open(p);
    }

    /** Opens a form, such as one that another form showed, and fires its opening events. */
    public static Host open(FormShowParameter p) {
        boolean list = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null;
        String entityId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        FormConfig config = FormMetadataCache.getFormConfig(entityId);
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (p.getAppId() == null) {
            p.setAppId(type.getAppId());
        }
        if (p.getStatus() == null) {
            p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        HostView view = new HostView(p, entityId, list, type, config);
        for (String name : list ? config.getListPlugins() : config.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.initialize(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!list) {
            DynamicObject row = pk == null ? null : Store.get(entityId, pk);
            view.setModel(new AbstractFormDataModel(type, row == null ? null : row.copy(), view::firePropertyChanged));
        }
        EventObject e = new EventObject(view);
        view.fire(plugin -> plugin.registerListener(e));
        if (list) {
            config.getFilters().forEach((field, entity) -> view.getFilterColumns().add(new CommonFilterColumn(field, entity)));
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(view.getFilterColumns()));
            view.fire(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
            ((BillList) view.getControl("billlistap")).refresh();
        } else {
            if (pk == null) {
                view.fire(plugin -> plugin.afterCreateNewData(e));
            }
            view.fire(plugin -> plugin.beforeBindData(e));
            view.fire(plugin -> plugin.afterBindData(e));
        }
        return new Host(view);
    }

    public HostView view() {
        return view;
    }

    public AbstractFormDataModel model() {
        return view.getModel();
    }

    /** The rows of the entity under the conditions and under a list parameter's filters, linked ids and range. */
    public static List<DynamicObject> listed(String entity, List<QFilter> filters, ListShowParameter p) {
        List<QFilter> all = new ArrayList<>(filters);
        if (p != null) {
            all.addAll(p.getListFilterParameter().all());
            if (!p.getLinkQueryPkIds().isEmpty()) {
                all.add(new QFilter("id", "in", p.getLinkQueryPkIds()));
            }
            if (p.getCustomParam("range") != null) {
                all.add(new QFilter("id", "in", p.getCustomParam("range")));
            }
        }
        return Store.query(entity, all.toArray(new QFilter[0]));
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static void callBack(FormShowParameter p, Object returnData) {
        CloseCallBack cb = p.getCloseCallBack();
        ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getPlugin(), cb.getActionId(), returnData));
    }

    /** The person closes a shown form that returns this data. */
    public void closeShown(FormShowParameter p, Object returnData) {
        callBack(p, returnData);
    }

    /** Selects entry rows; the first becomes the current row. */
    public void selectEntryRows(String entry, int... rows) {
        ((EntryGrid) view.getControl(entry)).select(rows);
        if (rows.length > 0) {
            focusRow(entry, rows[0]);
        }
    }

    /** Adds a row to an entry grid, as its add-row button does: the new row's index. */
    public int addEntryRow(String entry) {
        return model().createNewEntryRow(entry);
    }

    public void focusRow(String entry, int row) {
        model().setEntryCurrentRowIndex(entry, row);
    }

    public void selectListRows(Object... pks) {
        ((BillList) view.getControl("billlistap")).select(pks);
    }

    /** Clicks a control: only the plug-ins that listen to it hear it. */
    public void click(String key) {
        Control c = view.getControl(key);
        new ArrayList<>(c.getClickListeners()).forEach(p -> p.click(new EventObject(c)));
    }

    /** Clicks a toolbar item; false when a plug-in cancelled it. */
    public boolean clickItem(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key);
        view.fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(view, key);
        view.fire(p -> p.itemClick(click));
        return true;
    }

    public OperationResult invoke(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    public boolean edit(String field, Object value) {
        return edit(field, value, -1);
    }

    /** Edits a field as a person does (an entry field on that row); false when a plug-in refused the value. */
    public boolean edit(String field, Object value, int row) {
        FieldProp p = (FieldProp) model().getProperty(field);
        if (p.getEntry() != null && row >= 0) {
            focusRow(p.getEntry(), row);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(field), value, row);
        view.fire(plugin -> plugin.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return false;
        }
        model().setValue(field, value, row);
        return true;
    }

    public List<Object> f7(String field) {
        return f7(field, -1);
    }

    /** Opens a reference field's picker: the ids it offers, or none when a listener cancelled it. */
    public List<Object> f7(String field, int row) {
        FieldProp p = (FieldProp) model().getProperty(field);
        if (p.getEntry() != null && row >= 0) {
            focusRow(p.getEntry(), row);
        }
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getRef(), "mulbasedata".equals(p.getType()));
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lp);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        return e.isCancel() ? new ArrayList<>() : ids(listed(p.getRef(), new ArrayList<>(), lp));
    }

    public void clickEntryLink(String entry, String field, int row) {
        EntryGrid grid = view.getControl(entry);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e));
    }

    /** Clicks the link in a list cell: the row gets the focus, then the list's listeners and list plug-ins hear it. */
    public void clickListLink(String listKey, String field, Object pk) {
        BillList list = view.getControl(listKey);
        list.select(pk);
        List<DynamicObject> rows = list.getRows();
        int row = IntStream.range(0, rows.size()).filter(i -> QFilter.same(rows.get(i).getPkValue(), pk)).findFirst().orElse(-1);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row);
        list.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e));
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, field);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
    }

    private FilterColumn column(String field) {
        return view.getFilterColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().orElse(null);
    }

    /** Picks values in a list filter column and fires its filter event: the ids of the rows the column then offers. */
    public List<Object> filter(String field, Object... values) {
        view.getPageCache().put(FILTER_CACHE + field, JSON.toJSONString(values));
        FilterColumn col = column(field);
        SetFilterEvent e = new SetFilterEvent(col, new ArrayList<>());
        view.fire(p -> ((AbstractListPlugin) p).filterColumnSetFilter(e));
        return ids(Store.query(col.getEntity(), e.getQFilters().toArray(new QFilter[0])));
    }

    /** Opens the filter panel's picker of a column: the ids it offers. */
    public List<Object> filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
        view.fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
        return ids(Store.query(column(field).getEntity(), e.getQfilters().toArray(new QFilter[0])));
    }
}

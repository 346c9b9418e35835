// Stand-in for the platform's form view: runs the form's plug-ins and keeps what a person would see.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

/**
 * Unlike the platform's form view, which draws on a page, this one records what a person would
 * see, so tests can read it back afterwards. It keeps notifications, shown forms, visibility and
 * enable flags, view updates, operations run and returned data in lists and maps. Events go to the
 * plug-ins in list order, over a copy of the list.
 */
public class HostView implements IFormView {
    private final FormShowParameter parameter;
    private final String entityId;
    private final boolean list;
    private final MainEntityType type;
    private final FormConfig config;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private AbstractFormDataModel model;
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<AbstractOperate> operations = new ArrayList<>();
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    HostView(FormShowParameter parameter, String entityId, boolean list, MainEntityType type, FormConfig config) {
        this.parameter = parameter;
        this.entityId = entityId;
        this.list = list;
        this.type = type;
        this.config = config;
        this.status = parameter.getStatus();
    }

    void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public boolean isList() {
        return list;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String spec = config.getControls().get(key);
            FieldProp p = (FieldProp) type.findProperty(key);
            if (list && "billlistap".equals(key)) {
                c = new BillList(key, entityId, this);
            } else if (spec != null) {
                c = spec.startsWith("list:") ? new BillList(key, spec.substring(5), this)
                        : "container".equals(spec) ? new Container(key) : new Control(key);
            } else if (type.isEntry(key)) {
                c = new EntryGrid(key);
            } else if (p != null) {
                String t = p.getType();
                c = p.getRef() != null ? new BasedataEdit(key) : "date".equals(t) ? new DateEdit(key)
                        : "combo".equals(t) ? new ComboEdit(key) : new Control(key);
            }
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, true);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void showTipNotification(String text) {
        // Each notification is only added to the list as text and never shown, unlike the
        // platform, which displays it on the page.
        notifications.add("tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add("error: " + text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notifications.add("success: " + text);
    }

    /** Each as "tip: ...", "error: ..." or "success: ...". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter: no form opens and none of its plug-ins run, unlike the
        // platform's showForm. Host.open with this parameter opens it.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T lastShown() {
        return shownForms.isEmpty() ? null : (T) shownForms.get(shownForms.size() - 1);
    }

    /** Fires beforeDoOperation (cancellable), runs save or refresh for real (others just succeed), then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Only save and refresh change anything here. Save only writes to the store and clears the
        // changed flag. Any other key succeeds unless Host.failOperations named it, and then it
        // fails. The platform instead runs each operation's own server-side work and checks.
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        operations.add(op);
        boolean success = !Host.fails(operateKey);
        if (success && "save".equals(operateKey)) {
            Store.save(model.getDataEntity());
            config.getUnsaved().forEach(Store.get(entityId, model.getDataEntity().getPkValue()).getValues()::remove);
            model.setDataChanged(false);
        } else if (success && "refresh".equals(operateKey)) {
            if (list) {
                ((BillList) getControl("billlistap")).refresh();
            } else {
                DynamicObject row = Store.get(entityId, model.getDataEntity().getPkValue());
                model.setData(row == null ? model.getDataEntity() : row.copy());
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
            }
        }
        OperationResult result = new OperationResult(success);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    public List<AbstractOperate> getOperations() {
        return operations;
    }

    @Override
    public void updateView(String key) {
        // Only records the key (or key#row), where the platform pushes the field's current value
        // to the page.
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the parent's plug-in gets the returned data through the close callback. */
    @Override
    public void close() {
        closed = true;
        if (parameter.getCloseCallBack() != null) {
            Host.callBack(parameter, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** What a person sees now, for the example. */
    public String describe() {
        List<String> ops = new ArrayList<>();
        operations.forEach(o -> ops.add(o.getOperateKey() + o.getOption()));
        String shows = list ? "rows=" + ((BillList) getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList())
                : "data=" + model.getDataEntity();
        return shows + "\nstatus=" + status + "\nnotifications=" + notifications + "\nshown=" + shownForms + "\nvisible=" + visible
                + "\nenabled=" + enabled + "\nupdated=" + updatedViews + "\noperations=" + ops
                + "\nreturned=" + returnData + " closed=" + closed;
    }
}

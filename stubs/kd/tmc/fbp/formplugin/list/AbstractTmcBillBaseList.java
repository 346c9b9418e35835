// Replacement of the treasury base library's bill list plug-in: the list's entity, permission item and filter columns.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
    protected String getDataEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    protected String getPermissionItem() {
        return "47156aff000000ac";
    }

    /** The values picked in that filter column on this page, or null when none were picked. */
    protected List<Object> getPageFilterColumnCache(String fieldName) {
        String cached = getPageCache().get(Host.FILTER_CACHE + fieldName);
        return cached == null ? null : JSON.parseArray(cached);
    }

    /** Extra conditions on the rows a filter column offers; null for none. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return null;
    }

    /** A common filter column with extra conditions offers only the rows that meet them. */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            List<QFilter> filters = addCustomFilterForFilterCol(column.getFieldName());
            if (filters != null) {
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject row : BusinessDataServiceHelper.load(column.getEntity(), "id,name", filters.toArray(new QFilter[0]))) {
                    items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
                }
                ((CommonFilterColumn) column).setComboItems(items);
            }
        }
    }
}

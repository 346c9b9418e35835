/*
 * Backs the proxy account list. It reloads the grid after three state-changing operations succeed,
 * and it limits the creating-organization filter to organizations the current user is authorized
 * for. getUseableOrgPks turns organization ids into combo items for that filter.
 */
package kd.tmc.am.formplugin.proxyaccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.common.helper.OrgHelper;

/**
 * description: 代理账户信息表 列表插件
 *
 */
public class ProxyAccountList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // syncmappedacct, disable and enable share one branch, which reloads the list data on
        // success; every case, including a failed or missing result, then returns.
        switch (operateKey) {
            case "syncmappedacct":
            case "disable":
            case "enable":
                if (null != result && result.isSuccess()) {
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                }
            default:
                return;
        }
    }


    /**
     * 过滤面板初始化
     * @param args  filterContainerInitEvent
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)iterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            // Each common filter column under createorg. has its combo options replaced by the
            // authorized bank organizations, looked up for entity am_proxyaccount with the given
            // permission item.
            if (fieldName.startsWith("createorg.")) {
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), "am_proxyaccount", "47156aff000000ac");
                HashSet<ComboItem> useableOrgItems = getUseableOrgPks(orgIds);
                commonFilterColumn.setComboItems(new ArrayList<>(useableOrgItems));
            }
        }

    }

    /**
     * Loads the bos_org rows with the given ids and maps each one to a combo item whose caption is
     * the name and whose value is the id as a string. When no row matches, the returned set is
     * empty.
     */
    public static HashSet<ComboItem> getUseableOrgPks(Collection<Long> orgIds) {
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{orgFilter});
        HashSet<ComboItem> orgItems = new HashSet<>(orgs.length);

        for(int i = 0; i < orgs.length; ++i) {
            DynamicObject org = orgs[i];
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            orgItems.add(item);
        }

        return orgItems;
    }


}

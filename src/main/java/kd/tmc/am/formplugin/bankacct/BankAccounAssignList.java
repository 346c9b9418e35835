/*
 * Checks and opens the assignment dialogs for selected bank account records in a list. The user
 * first picks rows in the "billlistap" grid and the page cache holds the operating org under
 * "createOrg". beforeItemClick runs first and cancels the click when a check fails, so the dialog
 * is never opened. itemClick and afterDoOperation then gather the same row ids and open a modal
 * form through BankAcctHelper.showForm, passing ids, the org as "useOrgId" and the entity
 * "am_accountbank". The dialog to open depends on the toolbar item clicked, or on a successful
 * "assign" operation. checkAssignDatas queries the rows and checks them in order: the org, the
 * control strategy, the row data, the permission and the control-view membership. Each failed step
 * shows its own notification.
 */
package kd.tmc.am.formplugin.bankacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.PermissionHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

/**
 * @Description 基础资料任务分配菜单
 */
public class BankAccounAssignList extends AbstractTmcDataBaseList {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Primary keys are cast to Long, so the list's key type must be Long or the click fails
        // with a ClassCastException.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        // 获取所勾选行的id
        Iterator<ListSelectedRow> row = rows.iterator();
        while (row.hasNext()) {
            ListSelectedRow select = row.next();
            ids.add((Long) select.getPrimaryKeyValue());
        }
        String itemkey = evt.getItemKey();
        // The "searchorg" item gets the full data check, while "amtblassign_search" gets only the
        // function permission check, and only if nothing earlier has already cancelled the event.
        if ("amtblassign_searchorg".equals(itemkey)) {
            // 分配查询
            if (!checkAssignDatas(ids, "assign_search")) {
                // Cancelling here stops itemClick from opening the "am_assign_query_inh" dialog
                // for rows that failed the check.
                evt.setCancel(true);
                return;
            }
        } else if (("amtblassign_search").equals(itemkey) && !evt.isCancel()) {
            if (!checkAssignByOrg()) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 权限校验
     */
    private boolean checkAssignByOrg() {
        long userId = RequestContext.get().getCurrUserId();
        // When no org has been cached, the permission is checked against the request's current
        // org.
        String createOrg = getCreateOrg();
        // The permission call returns an int, and only the value 1 counts as granted.
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, Long.parseLong(createOrg),
                "am", "am_accountbank",
                "80513208000000ac") == 1;
        if (!hasRight) {
            getView().showTipNotification(ResManager.loadKDString("您没有账户查询的分配查询操作的功能权限。", "BankAccounAssignList_2", "tmc-am-formplugin", new Object[0]));
            return false;
        }
        return true;

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        final String assignQueryCallBack = "assignQueryCallBack";

        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        // 获取所勾选行的id
        Iterator<ListSelectedRow> row = rows.iterator();
        while (row.hasNext()) {
            ListSelectedRow select = row.next();
            ids.add((Long) select.getPrimaryKeyValue());
        }
        Map<String, Object> params = new HashMap(16);
        CloseCallBack closeCallBack = null;

        // Both query items send the same parameters and differ only in the form id opened. Without
        // a cached "createOrg" they use the request's current org, the one checkAssignByOrg checked.
        String createOrg = getCreateOrg();
        switch (itemkey) {
            // 分配查询
            case "amtblassign_search":
                params.put("ids", ids);
                params.put("useOrgId", Long.valueOf(createOrg));
                params.put("entityNumber", "am_accountbank");
                closeCallBack = new CloseCallBack(this, assignQueryCallBack);
                BankAcctHelper.showForm("am_assign_query", params, closeCallBack, ShowType.Modal, getView());
                break;
            case "amtblassign_searchorg":
                params.put("ids", ids);
                params.put("useOrgId", Long.valueOf(createOrg));
                params.put("entityNumber", "am_accountbank");
                closeCallBack = new CloseCallBack(this, assignQueryCallBack);
                BankAcctHelper.showForm("am_assign_query_inh", params, closeCallBack, ShowType.Modal, getView());
                break;
            default:
                break;
        }
    }

    /**
     * 制单：分配成功，弹出分布查询单据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        final String assignQueryCallBack = "assignQueryCallBack";

        // The dialog opens only when the operation returned a result and that result succeeded, so
        // a failed or cancelled assign shows nothing.
        if (null != result && result.isSuccess()) {
            switch (operateKey) {
                case "assign":
                    BillList billList = this.getView().getControl("billlistap");
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    List<Long> ids = new ArrayList<>(rows.size());
                    // 获取所勾选行的id
                    Iterator<ListSelectedRow> row = rows.iterator();
                    while (row.hasNext()) {
                        ListSelectedRow select = row.next();
                        ids.add((Long) select.getPrimaryKeyValue());
                    }
                    Map<String, Object> params = new HashMap(16);
                    String createOrg = getCreateOrg();
                    params.put("ids", ids);
                    params.put("useOrgId", Long.valueOf(createOrg));
                    params.put("entityNumber", "am_accountbank");
                    CloseCallBack closeCallBack = new CloseCallBack(this, assignQueryCallBack);
                    // The ids are read again from the current selection, not from the operation
                    // result, so they match the rows the user had selected when the operation
                    // finished.
                    BankAcctHelper.showForm("am_assign_new", params, closeCallBack, ShowType.Modal, getView());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Returns true only when every check passes; each false return has already shown its own
     * notification to the user, except the no-rows case. The type only chooses the verb in
     * messages: "assign" gives the assign label, any other value gives the assign-query label.
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {
        String message = "";
        if ("assign".equals(type)) {
            message = ResManager.loadKDString("分配", "BaseDataListPlugin_15", "bos-form-business", new Object[0]);
        } else {
            message = ResManager.loadKDString("分配查询", "BaseDataListPlugin_16", "bos-form-business", new Object[0]);
        }
        // 校验操作组织是否有值。。。
        String createOrg = (String) this.getPageCache().get("createOrg");
        // A null cached org is treated as "nothing selected" and stops the check before any query
        // is made.
        if (createOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_56", "bos-form-business", new Object[0]));
            return false;
        }
        String name = "am_accountbank";
        String appId = "am";
        String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid";
        QFilter[] qfArr = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection dyCol = QueryServiceHelper.query(name, selectFields, qfArr);
        // No rows found, for example because the selection is empty, returns false silently with
        // no notification.
        if (dyCol.size() == 0) {
            return false;
        } else {
            // 验证控制策略和创建组织
            long orgId = dyCol.get(0).getLong("createorg");
            String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
            // The org id is turned into a string to compare with the cached value, for example
            // cached "100" against createorg 100 gives "100", which matches. Strategy "2" needs
            // the current org to be the create org for any type.
            if ("2".equals(ctrlstrategy) && !createOrg.equals(orgId + "")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织不是数据的“%1$s”，不能“%2$s”。", "BankAccounAssignList_3", "tmc-am-formplugin"
                        , new Object[0]), this.getCreateOrgName(), message));
                return false;
            } else if ("1".equals(ctrlstrategy) && !"assign".equals(type) && !createOrg.equals(orgId + "")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织不是数据的“%1$s”，不能“%2$s”。", "BankAccounAssignList_3", "tmc-am-formplugin"
                        , new Object[0]), this.getCreateOrgName(), message));
                return false;
            } else if (!checkDataStatus(dyCol, message)) {
                return false;
            } else if (!"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy) && !"3".equals(ctrlstrategy)
                    && !"4".equals(ctrlstrategy)) {
                // 校验数据控制策略必须是分配类型或全局分配类型
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，请先将“控制策略”调整为“分配”类型。", "BankAccounAssignList_5", "tmc-am-formplugin"
                        , new Object[0]), message));
                return false;
            } else {
                // 验证当前组织是否有操作权限
                boolean hasRight = PermissionHelper.checkCurUserPermission(Long.parseLong(createOrg), appId, name
                        , "80513208000000ac");
                if (!hasRight) {
                    String selectProperties = FormMetadataCache.getFormConfig(name).getCaption().getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有%1$s的%2$s操作的功能权限。", "BankAccounAssignList_0", "tmc-am-formplugin"
                            , new Object[0]), selectProperties, message));
                    return false;
                } else {
                    // 校验使用组织是否为管控单元:如果是，可以分配，如果不是校验数据的管控策略，如果策略是自由分配或按管控单元逐级分配，则使用组织必须是管控单元。如果策略是全局分配，则使用组织可以不是管控单元
                    String selectProperties = "isctrlunit,name";
                    QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
                    // The control view is looked up for the entity. Without one, the org structure
                    // cannot be filtered and the check fails.
                    DynamicObject view = BaseDataServiceHelper.getCtrlview(name);
                    if (view == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "BankAccounAssignList_6"
                                , "tmc-am-formplugin", new Object[0]));
                        return false;
                    } else {
                        QFilter viewFilter = new QFilter("view", "=", view.get("id"));
                        QFilter[] filters = new QFilter[]{orgFilter, viewFilter};
                        // The current org must have an org-structure row inside that view, and
                        // "isctrlunit" on that row decides the next step.
                        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", selectProperties, filters);
                        if (useOrg == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。", "BankAccounAssignList_7", "tmc-am-formplugin"
                                    , new Object[0]));
                            return false;
                        } else {
                            // Only strategies "1" and "2" need the org to be a control unit.
                            // Strategies "3" and "4" pass once the org is in the view.
                            if (("2".equals(ctrlstrategy) || "1".equals(ctrlstrategy)) && !useOrg.getBoolean("isctrlunit")) {
                                String ctrlstrategyName = null;
                                if ("2".equals(ctrlstrategy)) {
                                    ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配", "BankAccounAssignList_8"
                                            , "tmc-am-formplugin", new Object[0]);
                                } else {
                                    ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配", "BankAccounAssignList_17"
                                            , "tmc-am-formplugin", new Object[0]);
                                }
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("使用组织“%1$s”不是管控单元，不能分配“控制策略”为“%2$s”的基础数据。", "BankAccounAssignList_9", "tmc-am-formplugin"
                                        , new Object[0]), useOrg.getString("name"), ctrlstrategyName));
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验数据状态、启用禁用状态、数据的创建组织是否一致、控制策略
     */
    private boolean checkDataStatus(DynamicObjectCollection dyCol, String message) {
        // Every row is compared with row 0, so the first selected row sets the expected strategy
        // and create org for the whole batch.
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        long orgId = dyCol.get(0).getLong("createorg");

        for (int i = 0; i < dyCol.size(); ++i) {
            // Status is compared case-insensitively with "C", and any other status is reported as
            // unaudited data.
            if (!"C".equalsIgnoreCase(dyCol.get(i).getString("status"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("未审核的数据不能%s。", "BankAccounAssignList_12", "tmc-am-formplugin", new Object[0]), message));
                return false;
            } else if (!"1".equalsIgnoreCase(dyCol.get(i).getString("enable"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s 数据已经禁用，请先启用再%2$s。", "BankAccounAssignList_13", "tmc-am-formplugin",
                        new Object[0]), dyCol.get(i).getString("number"), message));
                return false;
            } else if ("2".equals(ctrlstrategy) && !dyCol.get(i).getString("id")
                    .equals(dyCol.get(i).getString("masterid"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s个性化的“自由分配”类型数据不能%2$s。", "BankAccounAssignList_1",
                        "tmc-am-formplugin", new Object[0]), dyCol.get(i).getString("number"), message));
                return false;
            } else if (!"1".equals(ctrlstrategy) && orgId != dyCol.get(i).getLong("createorg")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s相同的数据才能批量%2$s。", "BankAccounAssignList_14", "tmc-am-formplugin",
                        new Object[0]), this.getCreateOrgName(), message));
                return false;
            } else if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("“控制策略”相同的数据才能批量%s。", "BankAccounAssignList_15", "tmc-am-formplugin",
                        message));
                return false;
            }
        }

        return true;
    }

    /** The cached operating org, or the request's current org when none is cached. */
    private String getCreateOrg() {
        return getPageCache().get("createOrg") == null ? String.valueOf(RequestContext.get().getOrgId()) :
                getPageCache().get("createOrg");
    }

    private String getCreateOrgName() {
        // The create-org label is read from the list's bill form metadata, so messages show that
        // form's display name. If the form has no "createorg" property, a fixed label is used.
        String entityID = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        IDataEntityProperty createorgPro = EntityMetadataCache.getDataEntityType(entityID).getProperties().get("createorg");
        return null != createorgPro ? createorgPro.getDisplayName().getLocaleValue() :
                ResManager.loadKDString("创建组织", "BankAccounAssignList_16", "tmc-am-formplugin", new Object[0]);
    }

}

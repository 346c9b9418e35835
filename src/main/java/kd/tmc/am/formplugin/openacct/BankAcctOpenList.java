/*
 * Drives the list of bank account opening applications. It blocks creating a bill when the user
 * has no authorized bank organization, opens the bank account record behind a selected
 * application, and sorts the list. It also narrows every bank category filter to the categories
 * used by applications of the relevant companies. The filter column, the filter container F7 and
 * addCustomFilterForFilterCol all share getBankCateFilter. That method reads the company filter
 * picked on the page and otherwise falls back to the user's authorized bank organizations.
 */
package kd.tmc.am.formplugin.openacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.am.common.helper.AmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * description: 开户申请列表插件
 *
 */
public class BankAcctOpenList extends AbstractTmcBillBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        if(null == result) {
            return;
        }
        // Only a successful showacct operation continues, and the first selected row is taken as
        // the application to look up.
        if (result.isSuccess() && EmptyUtil.isNotEmpty(operateKey) && operateKey.equals("showacct")) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject openBill = TmcDataServiceHelper.loadSingle(pkValue , "am_accopenbill");//开户申请单
            // The account is found by the application's bankaccountnumber text rather than by a
            // reference, so when no account record carries that number the error branch runs and
            // quotes it.
            QFilter[] filters = new QFilter[]{new QFilter("bankaccountnumber","=",openBill.getString("bankaccountnumber"))};
            DynamicObject bankAcct = TmcDataServiceHelper.loadSingleFromCache("am_accountbank", filters);//开户申请单银行账号对应的银行账户
            if (Objects.isNull(bankAcct)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("银行账号【%s】不存在。", "BankAcctOpenList_1", "tmc-am-formplugin", new Object[0]), openBill.getString("bankaccountnumber")));
            } else {
                // The account record opens as a main-window tab through
                // AmCommonHelper.showWebBill, keyed by its primary key and form id.
                Map<String, Object> param = new HashMap<>();
                param.put("pkValue", bankAcct.getPkValue());
                param.put("formId", "am_accountbank");
                param.put("showType", ShowType.MainNewTabPage);
                AmCommonHelper.showWebBill(param, this);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the new operation is guarded: if the user holds no authorized bank organization for
        // this app, entity and permission item, an error is shown and the operation is cancelled.
        if (operate.getOperateKey().equals("new")) {
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userPK = Long.valueOf(RequestContext.get().getUserId());
            DynamicObjectCollection authorizedBankOrg = TmcOrgDataHelper.getAuthorizedBankOrgFromCache(userPK,appId,getDataEntityName(),getPermissionItem());
            if (CollectionUtils.isEmpty(authorizedBankOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有有权限的组织","BankAcctOpenList_0", "tmc-am-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Any common filter column on a field under bank.bank_cate. gets the category restriction
     * appended to the conditions the superclass built.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        // 按有权限组织下的银行类别过滤
        if (StringUtils.startsWith(filterCol.getFieldName(), "bank.bank_cate.")) {
            args.getQFilters().addAll(getBankCateFilter());
        }
    }

    /**
     * Returns the category restriction for the bank.bank_cate.name column and null for every other
     * field name.
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        switch (fieldName) {
            // 按有权限组织下的银行类别过滤
            case "bank.bank_cate.name":
                return getBankCateFilter();
            default:
                break;
        }
        return null;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The F7 lookup opened from the filter container gets the same category restriction, so it
        // offers the same choices as the filter column.
        if (StringUtils.startsWith(fieldName, "bank.bank_cate.")){
            args.getQfilters().addAll(getBankCateFilter());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest applications come first; ties are ordered by company number, then bank number.
        e.setOrderBy("applytime desc,company.number,bank.number");
    }

    /**
     * Works in three steps: pick company ids, load those companies' applications with their bank
     * categories, then build an id-in condition. For example, a page company filter of "", "101",
     * "102" gives ids 101 and 102; if their applications point at categories 5, 5 and 8, the
     * result is one condition id in {5, 8}.
     */
    private List<QFilter> getBankCateFilter() {
        List<QFilter> filters = new ArrayList<>();
        List<Object> pageFilterColumnCache = getPageFilterColumnCache("company.name");
        List<Long> authOrgIds = new ArrayList<>();
        // Empty-string entries are dropped first because Long.valueOf would throw
        // NumberFormatException on them.
        List<Long> filterCache =  EmptyUtil.isEmpty(pageFilterColumnCache) ? new ArrayList<>() : pageFilterColumnCache.stream()
                .filter(v-> !v.equals("")).map( p -> Long.valueOf(p.toString())).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(filterCache)) {
            authOrgIds = filterCache;
        }else {
            Long userPK = Long.valueOf(RequestContext.get().getUserId());
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection authorizedBankOrg = TmcOrgDataHelper.getAuthorizedBankOrgFromCache(userPK,appId,getDataEntityName(),getPermissionItem());
            for(DynamicObject obj:authorizedBankOrg) {
                authOrgIds.add(obj.getLong("id"));
            }
        }
        if (!EmptyUtil.isEmpty(authOrgIds)) {
            // Only bank.bank_cate.id is loaded, which is enough to walk through bank to bank_cate
            // below; the set removes categories shared by several applications.
            DynamicObject[] bankAccts = TmcDataServiceHelper.load("am_accopenbill", "bank.bank_cate.id", new QFilter[] {new QFilter("company.id","in",authOrgIds)});
            Set<Long> bankCateIds = new HashSet<>();
            if (!EmptyUtil.isEmpty(bankAccts)) {
                for (DynamicObject bankAcct : bankAccts) {
                    DynamicObject bank = bankAcct.getDynamicObject("bank");
                    DynamicObject bankCate = null;
                    // Applications without a bank, and banks without a category, contribute
                    // nothing.
                    if (EmptyUtil.isNoEmpty(bank)) {
                        bankCate = bank.getDynamicObject("bank_cate");
                    }
                    if (EmptyUtil.isNoEmpty(bankCate)) {
                        bankCateIds.add(bankCate.getLong("id"));
                    }
                }
            }
            if (bankCateIds != null && bankCateIds.size() > 0) {
                QFilter fi = new QFilter("id", "in", bankCateIds);
                filters.add(fi);
            }
        }
        // When no category id was found, an id = 0 condition is added, so the returned list is
        // never empty and callers always append at least one condition.
        if (EmptyUtil.isEmpty(filters)) {
            filters.add(new QFilter("id", "=", 0));
        }
        return filters;
    }
}

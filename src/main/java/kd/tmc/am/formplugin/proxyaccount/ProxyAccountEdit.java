/*
 * Edits a proxy account record by chaining three lookups: organization, then bank account, then
 * currency. The organization defaults from a SELECT_ORG_ID custom parameter or the current
 * organization. Each F7 list is filtered by the field before it, and the bank account and currency
 * lookups refuse to open until their predecessor is filled. Choosing a bank account also fills the
 * currency when the account carries exactly one, using getCurrencyPks, which the currency lookup
 * shares.
 */
package kd.tmc.am.formplugin.proxyaccount;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 代理账户信息表编辑插件
 *
 */
public class ProxyAccountEdit extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the bank account fills currency only when the account has exactly one currency.
        // With none or several, the currency is left as it was for the user to choose. For
        // example, an account whose currency set is {7} sets currency to 7.
        if ("bankacct".equalsIgnoreCase(key)) {
            DynamicObject accountBank = (DynamicObject)e.getChangeSet()[0].getNewValue();
            Set<Long> currencyIdSet = this.getCurrencyPks(accountBank);
            if (currencyIdSet != null && currencyIdSet.size() == 1) {
                this.getModel().setValue("currency", currencyIdSet.toArray()[0]);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller-supplied SELECT_ORG_ID wins; otherwise the organization of the current request
        // context is used.
        Object selectOrgId = this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
        if (selectOrgId != null) {
            this.getModel().setValue("org", selectOrgId);
        } else {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each F7 listener is attached once here, when the form registers its listeners.
        this.orgF7Event();
        this.bankAcctF7Event();
        this.currencyF7Event();
    }


    /**
     * Restricts the organization lookup to the ids of bank organizations the user is authorized
     * for in this app, checked against entity am_proxyinquiryaccount and the given permission
     * item.
     */
    private void orgF7Event(){
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // 获取应用id和用户id
                String appId = ProxyAccountEdit.this.getView().getFormShowParameter().getAppId();
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                // 获取有权限的 银行组织
                List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "am_proxyinquiryaccount", "47156aff000000ac");
                QFilter qFilter = new QFilter("id", "in", authOrgIds);
                ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });
    }

    private void bankAcctF7Event(){
        BasedataEdit bankAcct = this.getControl("bankacct");
        bankAcct.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // 获取组织属性
                DynamicObject orgOb = (DynamicObject) ProxyAccountEdit.this.getModel().getValue("org");
                // Without an organization the lookup is cancelled with a tip, since the account
                // filter below needs its primary key.
                if (EmptyUtil.isEmpty(orgOb)) {
                    e.setCancel(true);
                    ProxyAccountEdit.this.getView().showTipNotification(ResManager.loadKDString("请先选择“组织”。", "ProxyAccountEdit_2", "tmc-am-formplugin", new Object[0]));
                    return;
                }
                // Offers only accounts that were created by the chosen organization, are not in
                // closed status, and have bebankfunc text containing proxyinquiry.
                QFilter qFilter = new QFilter("createorg", "=", orgOb.getPkValue());
                qFilter.and(new QFilter("acctstatus", "!=", "closed"));
                qFilter.and(new QFilter("bebankfunc", "like", "%proxyinquiry%"));
                // 获取 表单控制器 获取过滤参数
                ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });
    }

    private void currencyF7Event(){
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                DynamicObject bankAcctObj = (DynamicObject)ProxyAccountEdit.this.getModel().getValue("bankacct");
                // The currency lookup is cancelled until a bank account is chosen, then limited to
                // that account's currency ids.
                if (bankAcctObj == null) {
                    ProxyAccountEdit.this.getView().showTipNotification(ResManager.loadKDString("请先选择“银行账户”。", "ProxyAccountEdit_1", "tmc-am-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    Set<Long> currencyIdSet = ProxyAccountEdit.this.getCurrencyPks(bankAcctObj);
                    QFilter qFilter = new QFilter("id", "in", currencyIdSet);
                    ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }
        });
    }


    /***
     *
     * @param accountBank  银行账户
     * @return: 账户的币种id集合
     */
    public Set<Long> getCurrencyPks(DynamicObject accountBank) {
        // A null account gives an empty set; otherwise the account's primary key is cast to Long
        // and passed to AccountBankHelper.
        Set<Long> currencyIdSet = new HashSet<>();
        if (accountBank != null) {
            long bankAcctId = (Long)accountBank.getPkValue();
            currencyIdSet = AccountBankHelper.getCurrencyPks(bankAcctId);
        }
        return currencyIdSet;
    }



}

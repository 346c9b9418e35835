/*
 * Sets defaults and keeps the fields of a bank account base data edit form in step. When a record
 * is created, the "company" field is filled from a single pre-filtered org or from the user's
 * permitted org. An org whose "fisbankroll" flag is false is cleared. "openorg" is then derived
 * from the company through TmcOrgDataHelper, and propertyChanged repeats that step whenever
 * company changes. The company F7 picker is limited to orgs the user is authorised for, using the
 * entity name and the permission item returned by the two protected methods at the end.
 */
package kd.tmc.am.formplugin.bankacct;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOpLogShowHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;

/**
 *@Description:基础资料编辑界面基类
 */
public class BankAccountBaseDataEdit extends AbstractBasePlugIn {
    private static final Log logger = LogFactory.getLog(TmcBaseDataEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any failure while setting defaults is logged and swallowed, so the new form still opens
        // with whatever values were already set.
        try {
            IBillModel model = (IBillModel) this.getModel();
            if (model.getProperty("company") != null && this.getView().getControl("company") != null) {
                // "selectedFilterOrgs" is a JSON array string, and only a single org preselects
                // company. For example, "[100]" sets 100, while "[100,200]" leaves it unset.
                if (this.getView().getFormShowParameter().getCustomParams().containsKey("selectedFilterOrgs")) {
                    String orgIds = (String)this.getView().getFormShowParameter().getCustomParams().get("selectedFilterOrgs");
                    if (EmptyUtil.isNoEmpty(orgIds)) {
                        List<Long> orgs = JSON.parseObject(orgIds, List.class);
                        if (orgs != null && orgs.size() == 1) {
                            this.getModel().setValue("company", orgs.get(0));
                        }
                    }
                }

                DynamicObject currentOrg = (DynamicObject)this.getModel().getValue("company");
                if (EmptyUtil.isNoEmpty(currentOrg) && !currentOrg.getBoolean("fisbankroll")) {
                    this.getModel().setValue("company", null);
                    currentOrg = null;
                }

                if (EmptyUtil.isEmpty(currentOrg)) {
                    String appId = this.getView().getFormShowParameter().getAppId();
                    // With no company yet (none preselected, or a non-funds org just cleared), the
                    // permitted org is looked up by app id, entity name and getPermissionItem, and
                    // its primary key is written into company.
                    currentOrg = TmcOrgDataHelper.getCurrentPermOrg(appId,this.getDataEntityName(), this.getPermissionItem());
                    this.getModel().setValue("company", currentOrg.getPkValue());
                }

                if (EmptyUtil.isNoEmpty(currentOrg)) {
                    if (model.getProperty("openorg") != null && this.getView().getControl("openorg") != null) {
                        // openorg follows the funds org, and it is cleared when no account org is
                        // found so that no earlier value stays behind.
                        DynamicObject accountOrg = TmcOrgDataHelper.getAccountOrgByFundsOrg(currentOrg);
                        if (!EmptyUtil.isEmpty(accountOrg)) {
                            this.getModel().setValue("openorg", accountOrg.getPkValue());
                        } else {
                            this.getModel().setValue("openorg", null);
                        }
                    }
                }
            }

            if (model.getProperty("status") != null) {
                model.setValue("status", BillStatusEnum.SAVE.getValue());
            }

            if (model.getProperty("enable") != null) {
                model.setValue("enable", BaseEnableEnum.ENABLE.getValue());
            }
        } catch (Exception error) {
            logger.error("TmcBaseDataEdit.afterCreateNewData error: \n", error);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // The "baritemap" toolbar item is hidden only while a new record is being added, and is
        // shown in every other status.
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(status), new String[]{"baritemap"});
    }

    protected void initControlEvi() {
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = this.getControl("company");
            if (company != null) {
                // The range is worked out on each F7 open, so changes to the user's authorisation
                // show up without reopening the form.
                company.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    Long userPK = Long.valueOf(RequestContext.get().getUserId());
                    String appId = getView().getFormShowParameter().getAppId();
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, this.getDataEntityName(), this.getPermissionItem());
                    // The "range" custom parameter carries the authorised org ids that the company
                    // list is limited to.
                    showParameter.setCustomParam("range", orgIdSet);
                });
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "barlog":
                Object number = this.getModel().getValue("number");
                // The log form is keyed by the entity's app id, the entity name and the record's
                // "number" value.
                FormShowParameter showPara = TmcOpLogShowHelper.create(this.getModel().getDataEntityType().getAppId(), this.getModel().getDataEntityType().getName(), number);
                this.getView().showForm(showPara);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch(propName) {
            case "company":
                DynamicObject currentOrg = (DynamicObject)this.getModel().getValue("company");
                // This works like the openorg step on creation, but it does nothing when the
                // openorg control is missing or company has been cleared.
                if (this.getView().getControl("openorg") != null && EmptyUtil.isNoEmpty(currentOrg)) {
                    DynamicObject accountOrg = TmcOrgDataHelper.getAccountOrgByFundsOrg(currentOrg);
                    if (!EmptyUtil.isEmpty(accountOrg)) {
                        this.getModel().setValue("openorg", accountOrg.getPkValue());
                    } else {
                        this.getModel().setValue("openorg", null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The entity name is read from the model, so subclasses on other entities pass their own name
     * to the permission lookups.
     */
    protected String getDataEntityName() {
        return this.getModel().getDataEntityType().getName();

    }

    /**
     * Both the default-org lookup and the F7 range use this permission item, so overriding it
     * changes both.
     */
    protected String getPermissionItem() {
        return "47156aff000000ac";
    }
}

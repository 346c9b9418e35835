/*
 * Edits an account usage strategy. It shows the bank accounts and inner accounts bound to the
 * strategy in two lists, and keeps three strategy entries ("entry", "limitentry", "keepentry").
 * Those entries are filled from ifm_strategysetting choosers and adjusted through the
 * am_strategy_updateop dialog. registerListener and beforeBindData limit both lists to this
 * strategy's accounts whose status is not closed. afterBindData turns the head limit fields into
 * limitwayentry rows, and save writes those rows back to the head fields. Each dialog's close
 * callback carries the entry name, or the entry name plus "#update", and closedCallBack uses that
 * id to send the result to the right handler.
 */
package kd.tmc.am.formplugin.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.common.constants.AmBizConstant;
import kd.tmc.am.common.enums.BillStrategyEnum;
import kd.tmc.am.common.enums.LimitWayEnum;
import kd.tmc.am.common.helper.PermissionHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 账户的使用策略编辑
 */
public class BankAcctStrategyEdit extends AbstractBasePlugIn implements HyperLinkClickListener {
    /**
     * Keys of the clickable controls registered in registerListener and handled in click. The OVER
     * panel opens the chooser for "entry", the LIMIT keys open it for "limitentry", and the KEEP
     * keys open it for "keepentry". The two update images open the check-op dialog for the current
     * row of their entry.
     */
    public static final String OVER_PANELAP_FLEX = "overpanelapflex";
    public static final String LIMIT_PANELAP_FLEX = "limitpanelapflex";
    public static final String LIMIT_ADD = "limitadd";
    public static final String LIMIT_ADD_CONTROL = "limitaddcontrol";
    public static final String LIMIT_UPDATE_IMG = "limitupdateimg";
    public static final String KEEP_PANELAP_FLEX = "keeppanelapflex";
    public static final String KEEP_ADD = "keepadd";
    public static final String KEEP_ADD_CONTROL = "keepaddcontrol";
    public static final String KEEP_UPDATE_IMG = "keepupdateimg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners(new String[]{OVER_PANELAP_FLEX, LIMIT_PANELAP_FLEX, LIMIT_ADD, LIMIT_ADD_CONTROL, LIMIT_UPDATE_IMG, KEEP_PANELAP_FLEX, KEEP_ADD, KEEP_ADD_CONTROL, KEEP_UPDATE_IMG});
        // 注册列表超链接点击事件
        BillList bankaccbilllistap = this.getControl("bankaccbilllistap");
        // Both lists send hyperlink clicks to hyperLinkClick, which picks the form to open from
        // the clicked field name.
        bankaccbilllistap.addHyperClickListener(this);
        BillList inneraccbilllistap = this.getControl("inneraccbilllistap");
        inneraccbilllistap.addHyperClickListener(this);

        // Outside ADDNEW, each list gets a set-filter listener that adds the filter again on every
        // filter event. This keeps the list limited to this strategy after later refreshes. Each
        // filter is built once here and then reused by its lambda.
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()) {
            QFilter strategyFilter = getQueryFilter("mulstrategy");
            bankaccbilllistap.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(strategyFilter));
            QFilter mgrstratgFilter = getQueryFilter("mgrstratg");
            inneraccbilllistap.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(mgrstratgFilter));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initBillListData();
    }

    /**
     * 将查询过滤条件提前
     */
    private void initBillListData() {
        // The same filters are added straight to the filter parameters, and the lists are
        // refreshed, so the first load is already limited. In ADDNEW, getQueryFilter returns "1 =
        // 2", so both lists show no rows.
        BillList bankaccbilllistap = this.getControl("bankaccbilllistap");
        QFilter strategyFilter = getQueryFilter("mulstrategy");
        bankaccbilllistap.getFilterParameter().getQFilters().add(strategyFilter);
        bankaccbilllistap.refreshData();

        BillList inneraccbilllistap = this.getControl("inneraccbilllistap");
        QFilter mgrstratgFilter = getQueryFilter("mgrstratg");
        inneraccbilllistap.getFilterParameter().getQFilters().add(mgrstratgFilter);
        inneraccbilllistap.refreshData();
    }

    private QFilter getQueryFilter(String idProp) {
        // mulstrategy is reached through its fbasedataid.id path, while mgrstratg is used as
        // given. For example, "mulstrategy" becomes "mulstrategy.fbasedataid.id".
        if ("mulstrategy".equals(idProp)) {
            idProp = idProp + ".fbasedataid.id";
        }
        // A new strategy has no saved id to match, so an always-false filter is returned and no
        // accounts are listed.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return QFilter.of("1 = 2");
        }
        // The id is cast to Long. The filter matches accounts pointing at this strategy and leaves
        // out those whose acctstatus equals the CLOSED value.
        Long pkId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter(idProp, "=", pkId);
        qFilter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        return qFilter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel) this.getModel();
        // Currency is filled only when the form has a currency property. It is set to the current
        // org's base currency, or to null when none is found.
        long orgId = TmcOrgDataHelper.getCurrentOrgId();
        if (model.getProperty("currency") != null) {
            DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
            model.setValue("currency", EmptyUtil.isEmpty(currency) ? null : currency.getPkValue());
        }
        // New strategies always start with isallowover set to "0".
        model.setValue("isallowover", "0");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = String.valueOf(this.getView().getFormShowParameter().getStatus());
        // The status is compared by its enum name as a string. ADDNEW hides the log bar and the
        // app list and expands the base info. EDIT and VIEW collapse the base info and lock the
        // number.
        if ("ADDNEW".equals(status)) {
            this.getView().setVisible(false, new String[]{"barlog"});
            this.getView().setVisible(false, new String[]{"applist"});
            Container fs_baseinfo = this.getView().getControl("fs_baseinfo");
            fs_baseinfo.setCollapse(false);
        } else if ("EDIT".equals(status) || "VIEW".equals(status)) {
            Container fs_baseinfo = this.getView().getControl("fs_baseinfo");
            this.getView().setEnable(false, new String[]{"number"});
            fs_baseinfo.setCollapse(true);
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            BillList bankaccbilllistap = this.getControl("bankaccbilllistap");
            BillList inneraccbilllistap = this.getControl("inneraccbilllistap");
            String mulStrategyId = "mulstrategy.fbasedataid.id";
            // The primary key is cast to long. A zero key is treated as an unsaved record, so both
            // lists are filtered on a null strategy id.
            if ((long) pkValue != 0) {
                QFilter strategyFilter = new QFilter(mulStrategyId, "=", pkValue);
                // This bank-account existence check runs before the acctstatus condition is added
                // to strategyFilter, so it counts bank accounts of any status. The inner-account
                // check below already leaves closed accounts out.
                boolean acctexists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{strategyFilter});
                strategyFilter.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
                QFilter mgrstratgFilter = new QFilter("mgrstratg", "=", pkValue);
                mgrstratgFilter.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
                boolean innerexists = TmcDataServiceHelper.exists("ifm_inneracct", new QFilter[]{mgrstratgFilter});
                // Once any account uses this strategy, the currency can no longer be changed.
                if (acctexists || innerexists) {
                    this.getView().setEnable(false, new String[]{"currency"});
                }
                bankaccbilllistap.setFilter(strategyFilter);
                inneraccbilllistap.setFilter(mgrstratgFilter);
            } else {
                bankaccbilllistap.setFilter(new QFilter(mulStrategyId, "=", null));
                inneraccbilllistap.setFilter(new QFilter("mgrstratg", "=", null));
            }
            bankaccbilllistap.refresh();
            inneraccbilllistap.refresh();
        }
        // Runs for every status, after the lists are set up, and builds the limitwayentry rows
        // from the head limit fields.
        initLimitEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Both flags are read and cast to boolean on every property change, not only in the cases
        // below, so both fields must hold non-null booleans.
        boolean bisoverdraftstrategy = (boolean) getModel().getValue("isoverstrgy");
        boolean bislimitstrategy = (boolean) getModel().getValue("islimitstrgy");
        switch (key) {
            case "isoverstrgy":
            case "islimitstrgy":
                // openstrgy gets display names joined by commas, and involstrgy gets codes wrapped
                // in commas. With both flags on, involStrgy is "1,2," and ",1,2," is stored. With
                // only the limit flag, ",2," is stored. With neither, the empty string is stored.
                String openStrgy = "";
                String involStrgy = "";
                if (bisoverdraftstrategy) {
                    openStrgy += new AmBizConstant().getOverdrafts();
                    involStrgy += "1,";
                }
                if (bislimitstrategy) {
                    if (EmptyUtil.isNoEmpty(openStrgy)) {
                        openStrgy += "," + new AmBizConstant().getLimit();
                    } else {
                        openStrgy += new AmBizConstant().getLimit();
                    }
                    involStrgy += "2,";
                }
                getModel().setValue("openstrgy", openStrgy);
                getModel().setValue("involstrgy", !"".equals(involStrgy) ? "," + involStrgy : "");
                break;
            // A limit way change switches limitcount on or off for the entry's current row.
            case "limitway":
                limitWayChange();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // On save, the limit rows are copied to the head fields before the operation runs, so the
        // saved head values always follow the entry.
        if ("save".equals(operateKey)) {
            setHeadLimitInfo();
        } else if ("overmodifyentry".equals(operateKey)) {
            updateCheckOp("entry");
        } else if ("overnewentry".equals(operateKey)) {
            openCardEntry("entry");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the OVER panel checks a permission before opening its chooser. The limit, keep and
        // update keys open their dialogs without a check.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case OVER_PANELAP_FLEX:
                String appId = this.getView().getFormShowParameter().getAppId();
                // Checks the current user against a fixed permission item id for this app and
                // entity. If the user lacks it, an error notification is shown and no chooser
                // opens.
                boolean hasAddNewRight = PermissionHelper.checkCurUserPermission(appId, this.getView().getEntityId(), "47156aff000000ac");
                if (!hasAddNewRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“账户管理策略”的“新增”权限，请联系管理员。", "BankAcctStrategyEdit_1", "tmc-am-formplugin", new Object[0]));
                    return;
                }
                openCardEntry("entry");
                break;
            case LIMIT_ADD:
            case LIMIT_ADD_CONTROL:
            case LIMIT_PANELAP_FLEX:
                openCardEntry("limitentry");
                break;
            case KEEP_ADD:
            case KEEP_ADD_CONTROL:
            case KEEP_PANELAP_FLEX:
                openCardEntry("keepentry");
                break;
            case LIMIT_UPDATE_IMG:
                updateCheckOp("limitentry");
                break;
            case KEEP_UPDATE_IMG:
                updateCheckOp("keepentry");
                break;
        }
    }

    /**
     * 打开单据控制策略列表
     */
    private void openCardEntry(String entryProp) {
        ListShowParameter billStrategyForm = ShowFormHelper.createShowListForm("ifm_strategysetting", Boolean.TRUE);
        // The close callback's action id is the entry name, which closedCallBack routes to
        // callBackSetEntryInfo.
        billStrategyForm.setCloseCallBack(new CloseCallBack(this, entryProp));
        DynamicObjectCollection entitys = this.getModel().getEntryEntity(entryProp);
        // Only enabled settings are offered. Their strategyrange must be "inner" or "bank",
        // depending on isinnerstrategy.
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        if ((boolean) this.getModel().getValue("isinnerstrategy")) {
            qFilter.and("strategyrange", "=", "inner");
        } else {
            qFilter.and("strategyrange", "=", "bank");
        }
        // For limitentry, only settings whose modeltype.detail matches a limit way already in
        // limitwayentry are offered. With no limit rows the filter is 1 = 2, so the list is empty
        // until a limit way is added.
        if ("limitentry".equals(entryProp)) {
            DynamicObjectCollection limitEntrys = this.getModel().getEntryEntity("limitwayentry");
            if (EmptyUtil.isNoEmpty(limitEntrys)) {

                Set<String> limitWay = limitEntrys.stream().map(s -> s.getString("limitway")).collect(Collectors.toSet());
                qFilter.and("modeltype.detail", "in", limitWay);
            } else {
                qFilter.and("1", "=", 2);
            }
        }

        // The model type comes from BillStrategyEnum for this entry.
        qFilter.and("modeltype.type", "=", BillStrategyEnum.getModelType(entryProp));
        // Settings already chosen in this entry are left out by id, so the same setting cannot be
        // added twice. Rows with no strategy value are skipped when collecting the ids.
        if (entitys.size() > 0) {
            List<Long> yetChooseIdList = entitys.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp)))).map(s -> s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp)).getLong("id")).collect(Collectors.toList());
            qFilter.and("id", "not in", yetChooseIdList);
        }
        billStrategyForm.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(billStrategyForm);
    }

    /**
     * 打开单据修改操作
     */
    private void updateCheckOp(String entryProp) {
        // Works on the entry's current row, and that row must have a strategy value. Otherwise
        // only a tip notification is shown.
        int row = this.getModel().getEntryCurrentRowIndex(entryProp);
        String strategyProp = BillStrategyEnum.getBillStrategyProp(entryProp);
        DynamicObject strategyValue = (DynamicObject) this.getModel().getValue(strategyProp, row);
        if (EmptyUtil.isNoEmpty(strategyValue)) {
            String checkOpProp = BillStrategyEnum.getCheckOpProp(entryProp);
            String checkOpValue = (String) this.getModel().getValue(checkOpProp, row);
            String checkOpNameProp = BillStrategyEnum.getCheckOpNameProp(entryProp);
            String checkOpNameValue = (String) this.getModel().getValue(checkOpNameProp, row);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("am_strategy_updateop");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog gets the row's current check-op value and name as its initial values. It
            // also gets the setting's full checkop and checkopname as the choices. The callback id
            // is the entry name plus "#update".
            parameter.setCustomParam("initCheckOpPropValue", checkOpValue);
            parameter.setCustomParam("initCheckOpNamePropValue", checkOpNameValue);
            parameter.setCustomParam("allCheckOpPropValue", strategyValue.getString("checkop"));
            parameter.setCustomParam("allCheckOpNamePropValue", strategyValue.getString("checkopname"));
            parameter.setCloseCallBack(new CloseCallBack(this, entryProp + "#update"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("对应的单据控制策略不存在，不允许进行修改操作。", "BankAcctStrategyEdit_2", "tmc-am-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Plain entry names come from choosers. Ids with "#update" come from the edit dialog and
        // are cut back to the entry name, so "keepentry#update" becomes "keepentry".
        switch (actionId) {
            case "entry":
            case "limitentry":
            case "keepentry":
                callBackSetEntryInfo(e, actionId);
                break;
            case "entry#update":
            case "limitentry#update":
            case "keepentry#update":
                callBackUpdateOpInfo(e, actionId.split("#")[0]);
        }

    }

    /**
     * 对对应的分录行进行赋值
     */
    private void callBackSetEntryInfo(ClosedCallBackEvent e, String entryProp) {
        Object returnData = e.getReturnData();
        // A null return means the chooser closed without a selection, so the entry is left
        // unchanged.
        if (returnData != null) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            // Only id, checkop and checkopname are loaded for the selected settings. Each setting
            // becomes one row map, keyed by the property names that BillStrategyEnum gives for
            // this entry, and the maps are then batch-filled into the entry.
            Map<Object, DynamicObject> setMap = TmcDataServiceHelper.loadFromCache("ifm_strategysetting", "id, checkop, checkopname", filter.toArray());
            List<Map<String, Object>> dataMap = new ArrayList<>(10);
            for (DynamicObject setting : setMap.values()) {
                Map<String, Object> map = new HashMap<>();
                map.put(BillStrategyEnum.getBillStrategyProp(entryProp), setting.getPkValue());
                map.put(BillStrategyEnum.getCheckOpNameProp(entryProp), setting.getString("checkopname"));
                map.put(BillStrategyEnum.getCheckOpProp(entryProp), setting.getString("checkop"));
                dataMap.add(map);
            }
            TmcViewInputHelper.batchFillEntity(entryProp, (AbstractFormDataModel) getModel(), dataMap, false);
        }
    }

    /**
     * 处理修改操作回调
     */
    private void callBackUpdateOpInfo(ClosedCallBackEvent e, String entryProp) {
        Map<String, String> returnData = (Map<String, String>) e.getReturnData();
        if (returnData != null) {
            // The result is written to the entry's current row at the time of the callback. This
            // expects that row to still be the one updateCheckOp read when it opened the dialog.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entryProp);
            String defaultName = returnData.get("defaultname");
            String defaultValue = returnData.get("defaultvalue");
            // The dialog returns its result under the keys "defaultname" and "defaultvalue". They
            // go into the row's check-op name and check-op value fields, written through
            // setValWithoutPropChgEvt.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), BillStrategyEnum.getCheckOpNameProp(entryProp), defaultName, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), BillStrategyEnum.getCheckOpProp(entryProp), defaultValue, rowIndex);
        }
    }

    /**
     * 当前分录的限定方式发生变化，触发修改限定次数字段的可编辑状态
     */
    private void limitWayChange() {
        int row = this.getModel().getEntryCurrentRowIndex("limitwayentry");
        String limitWay = (String) this.getModel().getValue("limitway", row);
        // The SINGLE way has no count. Its limitcount is cleared and disabled on that row, and
        // every other way enables the field again.
        if (LimitWayEnum.SINGLE.getValue().equals(limitWay)) {
            this.getModel().setValue("limitcount", null, row);
            getView().setEnable(false, row, new String[]{"limitcount"});
        } else {
            getView().setEnable(true, row, new String[]{"limitcount"});
        }
    }

    /**
     * 根据限定分录给主体字段中的限额字段赋值
     */
    private void setHeadLimitInfo() {
        boolean isPayLimit = (boolean) this.getModel().getValue("ispaylimit");
        // 当为启用额度管理（暂时叫限额）时，才根据分录对主体字段作对应的赋值
        if (isPayLimit) {
            // All head amount and count fields are cleared first, so a way removed from the entry
            // does not keep its old head value.
            clearLimitInfo();
            DynamicObjectCollection limitEntrys = this.getModel().getEntryEntity("limitwayentry");
            for (DynamicObject limitEntry : limitEntrys) {
                String limitWay = limitEntry.getString("limitway");
                boolean limitPersonal = limitEntry.getBoolean("limitpersonal");
                if (EmptyUtil.isNoEmpty(limitWay)) {
                    BigDecimal limitAmount = limitEntry.getBigDecimal("limitamount");
                    // The head field is chosen by the row's limit way and personal flag together.
                    // For example, a non-SINGLE row with limitpersonal true writes its amount and
                    // count to the two fields LimitWayEnum returns for that pair. Rows with an
                    // empty way are skipped. If two rows mapped to the same field, the later row
                    // would win, which verifyInput is there to prevent.
                    String limitAmtProp = LimitWayEnum.getLimitAmtProp(limitWay, limitPersonal);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), limitAmtProp, limitAmount);
                    if (!LimitWayEnum.SINGLE.getValue().equals(limitWay)) {
                        int limitCount = limitEntry.getInt("limitcount");
                        String limitCountProp = LimitWayEnum.getLimitCountProp(limitWay, limitPersonal);
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), limitCountProp, limitCount);
                    }
                }
            }
        }
    }

    /**
     * 初始化限定分录
     */
    private void initLimitEntry() {
        boolean isPayLimit = (boolean) this.getModel().getValue("ispaylimit");
        // 当为启用额度管理（暂时叫限额）时，分录才作对应的赋值
        if (isPayLimit) {
            // Each LimitWayEnum constant is packed as "value#personal#amtProp#countProp" and split
            // back below. This relies on none of those parts containing '#'.
            List<String> props = Arrays.stream(LimitWayEnum.values()).map(s -> s.getValue() + "#" + s.isLimitPersonal() + "#" + s.getLimitAmtProp() + "#" + s.getLimitCountProp()).collect(Collectors.toList());
            // index counts only the rows appended here. It matches their real row positions only
            // if limitwayentry had no rows before this loop.
            int index = 0;
            DynamicObjectCollection limitEntrys = this.getModel().getEntryEntity("limitwayentry");
            for (String prop : props) {
                String[] split = prop.split("#");
                String value = split[0];
                boolean limitPersonal = Boolean.parseBoolean(split[1]);
                String amtProp = split[2];
                Object amtValue = this.getModel().getValue(amtProp);
                Object countValue = null;
                // The SINGLE way never reads a count field, so its row depends only on the amount.
                if (!LimitWayEnum.SINGLE.getValue().equals(value)) {
                    String countProp = split[3];
                    countValue = this.getModel().getValue(countProp);
                }
                // A row is added only for a way whose head amount or count is filled. For example,
                // if only the head amount of SINGLE is set, exactly one row is added, and its
                // limitcount is disabled.
                if (EmptyUtil.isNoEmpty(amtValue) || EmptyUtil.isNoEmpty(countValue)) {
                    DynamicObject addNew = limitEntrys.addNew();
                    addNew.set("limitway", value);
                    addNew.set("limitamount", amtValue);
                    addNew.set("limitcount", countValue);
                    addNew.set("limitpersonal", limitPersonal);
                    if (LimitWayEnum.SINGLE.getValue().equals(value)) {
                        getView().setEnable(false, index, new String[]{"limitcount"});
                    }
                    ++index;
                }
            }
            // The grid is redrawn and the changed flag is reset, so building rows while opening
            // the form is not treated as a user edit.
            this.getView().updateView("limitwayentry");
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 清除当前限额的赋值
     */
    private void clearLimitInfo() {
        // Every way's amount field is set to null, and so is every count field except SINGLE's,
        // since SINGLE has no count.
        List<String> allAmountProps = Arrays.stream(LimitWayEnum.values()).map(LimitWayEnum::getLimitAmtProp).collect(Collectors.toList());
        allAmountProps.forEach(prop -> TmcViewInputHelper.setValWithoutDataChanged(getModel(), prop, null));
        List<String> allCountProps = Arrays.stream(LimitWayEnum.values()).filter(s -> !LimitWayEnum.SINGLE.getValue().equals(s.getValue())).map(LimitWayEnum::getLimitCountProp).collect(Collectors.toList());
        allCountProps.forEach(prop -> TmcViewInputHelper.setValWithoutDataChanged(getModel(), prop, null));
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        verifyInput(key, value, e);
    }

    /**
     * 验证限定分录输入信息
     */
    private void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // Only edits to limitway or limitpersonal are checked. The incoming value stands for the
        // edited half of the pair, and the other half is read from the same row.
        if ("limitway".equals(key) || "limitpersonal".equals(key)) {
            int index = e.getRowIndex();
            if (value != null) {
                String limitWay = "limitway".equals(key) ? (String) value : (String) getModel().getValue("limitway", index);
                Boolean limitPersonal = "limitpersonal".equals(key) ? (Boolean) value : (Boolean) getModel().getValue("limitpersonal", index);
                List<DynamicObject> limitWayEntry = new ArrayList<>(getModel().getEntryEntity("limitwayentry"));
                if (EmptyUtil.isEmpty(limitWay)) {
                    return;
                }
                // When the personal flag is the edited field, the edited row is removed from a copy
                // of the rows before the check, so its old flag value is not compared with the new
                // pair. The bill's own rows stay as they are.
                if ("limitpersonal".equals(key)) {
                    limitWayEntry.remove(index);
                }
                // The postback is cancelled with a tip if any row already holds the same way and
                // personal flag. For example, choosing way X with personal false is rejected when
                // another row already holds X with false.
                boolean exists = limitWayEntry.stream().anyMatch(s -> limitWay.equals(s.getString("limitway")) && limitPersonal == s.getBoolean("limitpersonal"));
                if (exists) {
                    getView().showTipNotification(ResManager.loadKDString("已经存在当前 “限定方式”、“限定对私”组合，请重新选择。", "BankAcctStrategyEdit_0", "tmc-am-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
            // Runs whether or not the postback was cancelled, and also for a null value, so the
            // cell is redrawn from the model's value.
            this.getView().updateView(key, index);
        }
    }

    /**
     * 对银行账户列表和内部账户列表的超链接字段进行跳转
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // A bankaccountnumber link opens bd_accountbanks, and a number link opens ifm_inneracct.
        // Both open the focused row's record in view mode in a new main tab. Any other field does
        // nothing.
        String fieldName = event.getFieldName();
        if (StringUtils.equals(fieldName, "bankaccountnumber")) {
            Object focusRowPkId = ((BillList) event.getSource()).getFocusRowPkId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("bd_accountbanks");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(focusRowPkId);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(fieldName, "number")) {
            Object focusRowPkId = ((BillList) event.getSource()).getFocusRowPkId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("ifm_inneracct");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(focusRowPkId);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }
}

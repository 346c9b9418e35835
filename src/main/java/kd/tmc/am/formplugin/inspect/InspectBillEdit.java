/*
 * Drives the inspection bill form's entry grid: after binding it limits keep dates to today
 * onward, enables each row's keep date only while its opinion is unhandled, shows the push and
 * change buttons only for status C, and fills in the status of each row's downstream close or
 * change bill. Manual push is checked before it runs, while batch fill and change handling act
 * only after their operation succeeds, opening modal forms whose form id doubles as the callback
 * action id. closedCallBack matches that id to write batch-fill values onto the selected rows, or
 * to refresh after a change. Clicking applyno opens the downstream bill chosen by the row's
 * opinion.
 */
package kd.tmc.am.formplugin.inspect;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.fbp.common.enums.BankChangeStatusEnum;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 巡检单动态表单插件
 * @Page AM -> 巡检分录界面：查看、批量填充、变更处理
 *
 */
public class InspectBillEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Hooks this plugin onto the entry grid as its hyperlink listener so that clicks on applyno
     * reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DateEdit dateEdit = this.getControl("keepdate");
        // Stops the user from picking a keep date earlier than the current date.
        dateEdit.setMinDate(DateUtils.getCurrentDate());
        // Runs after binding because it reads the opinion of every loaded entry row.
        this.setKeepDateEnable();
        String billStatus = (String) this.getModel().getValue("billstatus");
        //单据状态为D时表单只读
        if ("D".equals(billStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        this.setOpHandPushVisible(billStatus);
        // Fills a display-only column, and it resets the dirty flag itself, so opening the bill
        // does not count as an edit.
        this.initApplyBillStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "opinion":
                //处理意见
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.opinionPropChange(rowIndex);
                break;
            default:
        }
    }

    /**
     * Enables the row's keep date only while its opinion equals the unhandled value and locks it
     * for any other opinion; setKeepDateEnable reuses this for every row at bind time.
     */
    private void opinionPropChange(int rowIndex) {
        //处理意见
        String opinion = (String) this.getModel().getValue("opinion",rowIndex);
        //处理意见为未处理时，保持日期可编辑
        this.getView().setEnable((InspectOpinionEnum.UNHANDLE.getValue().equals(opinion)), rowIndex, "keepdate");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation's key picks the branch, and its option carries the selected rows on to the
        // operation.
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("handpush".equals(op.getOperateKey())) {
            //手工下推，校验是否勾选了需要手工下推的分录数据
            EntryGrid entryGrid =  this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected the push is cancelled before it reaches the operation.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("先勾选需要手工下推的巡检分录数据。", "AM-E-011128", "tmc-am-formplugin"));
                args.setCancel(true);
            } else {
                // One unhandled row, or one row that already has an applyid, cancels the whole
                // push with a single tip, so either every selected row qualifies or nothing is
                // pushed.
                for (int i = 0; i < selectRows.length; i++) {
                    int rowIndex = selectRows[i];
                    Long applyId = (Long) this.getModel().getValue("applyid", rowIndex);
                    String opinion = (String) this.getModel().getValue("opinion", rowIndex);
                    //仅允许处理意见不为未处理且不存在下游单据的分录
                    if ((InspectOpinionEnum.UNHANDLE.getValue().equals(opinion)) || (EmptyUtil.isNoEmpty(applyId))) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许手工下推处理意见为“账户销户”或“账户变更”，且不存在下游单据的分录。", "AM-E-520737", "tmc-am-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                // Hands the selected row indexes to the operation under the variable selectRows;
                // the int array is wrapped in a one-element list first, so selecting rows 2 and 5
                // sends a list holding the single array [2,5].
                op.getOption().setVariableValue("selectRows", SerializationUtils.toJsonString(Collections.singletonList(selectRows)));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Audit and unaudit change the bill status, so the bill is reloaded only when they
        // succeed.
        if (("audit".equals(opKey) || "unaudit".equals(opKey)) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }else if("handpush".equals(opKey)){
            // Manual push reloads the bill whatever its result.
            this.getView().invokeOperation("refresh");
        }else if ("batchfill".equals(opKey) && args.getOperationResult().isSuccess()) {
            // The batchfill operation acts only as a gate; the selection is checked here, after it
            // succeeds, and the modal is opened only for a non-empty selection.
            EntryGrid entryGrid =  this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要批量填充的巡检分录数据。", "AM-E-633210", "tmc-am-formplugin"));
            } else {
                this.showFormModal("am_inspect_batchfill", selectRows);
            }
        } else if ("changedeal".equals(opKey) && args.getOperationResult().isSuccess()) {
            EntryGrid entryGrid =  this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // Change handling needs exactly one selected row; zero or two rows only show a tip.
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行巡检分录数据进行变更处理。", "AM-E-236454", "tmc-am-formplugin"));
            } else {
                // Only status C runs the checks below; any other status opens the change form
                // directly.
                boolean checkPass = true;
                String billStatus = (String) this.getModel().getValue("billstatus");
                //若状态为已审核，判断分录是否同时满足以下条件：1、处理意见为销户或变更，2、存在下游单据且下游单据为暂存状态
                if ("C".equals(billStatus)) {
                    int rowIndex = selectRows[0];
                    String opinion = (String) this.getModel().getValue("opinion", rowIndex);
                    if (InspectOpinionEnum.UNHANDLE.getValue().equals(opinion)) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许变更同时满足以下条件的分录：1、处理意见为“账户销户”或“账户变更”；2、巡检状态为“账户处理中”且对应下游单据为“暂存”状态。", "AM-E-341675", "tmc-am-formplugin"));
                        // A failed check clears checkPass, so the modal stays closed even if later
                        // checks pass.
                        checkPass = false;
                    }
                    Long applyId = (Long) this.getModel().getValue("applyid", rowIndex);
                    if (EmptyUtil.isEmpty(applyId)) {
                        checkPass = false;
                        this.getView().showTipNotification(ResManager.loadKDString("仅允许变更同时满足以下条件的分录：1、处理意见为“账户销户”或“账户变更”；2、巡检状态为“账户处理中”且对应下游单据为“暂存”状态。", "AM-E-341675", "tmc-am-formplugin"));
                    } else {
                        //获取到单据实体
                        String destEntity = InspectOpinionEnum.getEntity(opinion);
                        QFilter qFilter = new QFilter("id", "=", applyId);
                        // Reads only the downstream bill's status, from the entity that
                        // InspectOpinionEnum maps the row's opinion to.
                        DynamicObject destBill = QueryServiceHelper.queryOne(destEntity, "billstatus", qFilter.toArray());
                        // Fails when no downstream bill is found or when its status is anything
                        // but SAVE.
                        if (EmptyUtil.isEmpty(destBill) || (!BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus")))) {
                            this.getView().showTipNotification(ResManager.loadKDString("仅允许变更同时满足以下条件的分录：1、处理意见为“账户销户”或“账户变更”；2、巡检状态为“账户处理中”且对应下游单据为“暂存”状态。", "AM-E-341675", "tmc-am-formplugin"));
                            checkPass = false;
                        }
                    }
                }
                if (checkPass) {
                    this.showFormModal("am_inspect_change", selectRows);
                }
            }
        }
    }

    /**
     * Opens formId as a modal whose close callback carries formId as its action id, which
     * closedCallBack matches; only the change form receives parameters.
     */
    private void showFormModal(String formId, int[] selectRows) {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId(formId);
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        showForm.setCloseCallBack(new CloseCallBack(this, formId));
        if ("am_inspect_change".equals(formId)){
            // Reads from the first selected row, which afterDoOperation guarantees is the only
            // one; the row's account must be set because its primary key is read without a null
            // check.
            int rowIndex = selectRows[0];
            //处理意见
            showForm.setCustomParam("opinion", this.getModel().getValue("opinion", rowIndex));
            //原因
            showForm.setCustomParam("reason", this.getModel().getValue("reason", rowIndex));
            //保持时间
            showForm.setCustomParam("keepdate", this.getModel().getValue("keepdate", rowIndex));
            //账户
            showForm.setCustomParam("account", ((DynamicObject)(this.getModel().getValue("account", rowIndex))).getPkValue());
            //单据id
            showForm.setCustomParam("id", this.getModel().getValue("id"));
            //单据状态
            showForm.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
            //分录行id
            showForm.setCustomParam("entry_id", this.getModel().getValue("entry.id",rowIndex));
            //分录行账户
            showForm.setCustomParam("entry_account", ((DynamicObject)(this.getModel().getValue("account", rowIndex))).getPkValue());
        }
        // The batch-fill form opens with no custom parameters and returns its values through
        // closedCallBack.
        this.getView().showForm(showForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("am_inspect_batchfill".equals(actionId)) {
            // The returned map carries the opinion, reason and keepdate keys that are copied
            // below.
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if(EmptyUtil.isNoEmpty(returnData)) {

                EntryGrid entryGrid =  this.getControl("entry");
                // Reads the grid selection again when the modal closes and writes the same three
                // values onto every selected row.
                int[] selectRows = entryGrid.getSelectRows();

                 for (int selectRow:selectRows){
                    this.getModel().setValue("opinion", returnData.get("opinion"), selectRow);
                    this.getModel().setValue("reason", returnData.get("reason"), selectRow);
                    this.getModel().setValue("keepdate", returnData.get("keepdate"), selectRow);
                }
            }
        } else if ("am_inspect_change".equals(actionId)) {
            Map<String,Object> returnData = (Map<String,Object>)event.getReturnData();
            // Only a non-empty return from the change form refreshes the bill and reports success;
            // closing it empty does nothing.
            if (EmptyUtil.isNoEmpty(returnData)) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("“变更处理”操作成功。","InspectBillEdit_0", "tmc-am-formplugin"));
            }
        }
    }

    /**
     * Reapplies the keep-date lock to every entry row; an empty or missing entry leaves the grid
     * unchanged.
     */
    private void setKeepDateEnable() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (EmptyUtil.isNoEmpty(entrys)) {
            for (int i = 0; i < entrys.size(); i++) {
                this.opinionPropChange(i);
            }
        }
    }

    private void setOpHandPushVisible(String billStatus) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // Manual push is shown only when the status is C and at least one row still has no
        // applyid; for rows with applyids 10, empty and 12 it is shown, for 10 and 12 alone it is
        // hidden.
        boolean showHandPush = "C".equals(billStatus) && EmptyUtil.isNoEmpty(entrys) && entrys.stream().anyMatch(s -> EmptyUtil.isEmpty(s.get("applyid")));
        this.getView().setVisible(showHandPush, "handpush");
        // Change handling is shown whenever the status is C, whatever the rows hold.
        this.getView().setVisible("C".equals(billStatus), "changedeal");
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the applyno column opens a downstream bill; other hyperlink fields are ignored.
        if ("applyno".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            DynamicObject rowData = this.getModel().getEntryEntity("entry").get(rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            // The row's opinion chooses the downstream entity and applyid its key; the bill opens
            // in a new main tab in edit status.
            showParameter.setFormId(InspectOpinionEnum.getEntity(rowData.getString("opinion")));
            showParameter.setPkId(rowData.getLong("applyid"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Groups rows by opinion, collects the non-empty applyids of close and change rows into one
     * set each, and queries each entity once to get a status name per id. It then writes those
     * names into applybillstatus, redraws the grid and clears the dirty flag.
     */
    private void initApplyBillStatus() {
        String billStatus = (String) this.getModel().getValue("billstatus");
        //仅单据状态为C或D时，赋值下游单据状态
        if ("C".equals(billStatus) || "D".equals(billStatus)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            // groupingBy rejects a null key, so every row must have an opinion here.
            Map<String, List<DynamicObject>> groupMap = entrys.stream().collect(Collectors.groupingBy(s -> s.getString("opinion")));
            Set<Object> closedIds = new HashSet(16);
            Set<Object> changeIds = new HashSet(16);
            for (Map.Entry<String, List<DynamicObject>> inspects : groupMap.entrySet()) {
                String opinion = inspects.getKey();
                List<DynamicObject> entryList = inspects.getValue();
                //仅处理意见为账户销户或账户变更
                if (!InspectOpinionEnum.CLOSE.getValue().equals(opinion) && !InspectOpinionEnum.CHANGE.getValue().equals(opinion)) {
                    continue;
                }
                // Collecting into a set queries a downstream bill only once even when several rows
                // share it.
                Set<Object> applyIdSet = entryList.stream().filter(s -> EmptyUtil.isNoEmpty(s.get("applyid"))).map(s -> s.get("applyid")).collect(Collectors.toSet());
                if (InspectOpinionEnum.CLOSE.getValue().equals(opinion)) {
                    closedIds.addAll(applyIdSet);
                } else {
                    changeIds.addAll(applyIdSet);
                }
            }
            Map<Object, String> statusMap = new HashMap<>(16);
            this.setStatusMap(statusMap, closedIds, "am_acctclosebill");
            this.setStatusMap(statusMap, changeIds, "am_changeapply");
            if (!statusMap.isEmpty()) {
                entrys.forEach(s -> {
                    Object applyId = s.get("applyid");
                    if (EmptyUtil.isNoEmpty(applyId)) {
                        // A row whose applyid was not found in either entity gets a null status.
                        s.set("applybillstatus", statusMap.get(applyId));
                    }
                });
                this.getView().updateView("entry");
                // Without this the display-only status column would leave the form marked as
                // changed.
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Skips the query for an empty id set, otherwise loads id and billstatus for all ids at once
     * and maps each id to a display name. Close bills are named through BankCloseStatusEnum and
     * change applications through BankChangeStatusEnum.
     */
    private void setStatusMap(Map<Object, String> statusMap, Set<Object> ids, String entity) {
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            DataSet rows = QueryServiceHelper.queryDataSet("initApplyBillStatus", entity, "id,billstatus", qFilter.toArray(), null);
            for (Row row : rows) {
                String name = "am_acctclosebill".equals(entity) ? BankCloseStatusEnum.getName(row.getString("billstatus")) : BankChangeStatusEnum.getName(row.getString("billstatus"));
                statusMap.put(row.get("id"), name);
            }
            rows.close();
        }
    }
}

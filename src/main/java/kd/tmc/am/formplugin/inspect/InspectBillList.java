/*
 * Carries out reassignment on the inspection bill list: once the transpond operation succeeds, a
 * multi-select user list opens, and when it closes the chosen users are added to the inspector
 * field of every selected bill, the bills are saved, and users not already inspectors get a
 * message. The picker's close callback reuses the operation key as its action id, which is how
 * closedCallBack recognises it. The selected bills are read from the list control only when the
 * picker closes.
 */
package kd.tmc.am.formplugin.inspect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 巡检单列表插件
 * @Page AM -> 巡检列表界面：转派
 *
 */
public class InspectBillList extends AbstractListPlugin  {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if ("transpond".equals(operateKey) && result.isSuccess()){
            //转派：打开用户列表选择转派人员
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user",true);
            parameter.setCloseCallBack(new CloseCallBack(this,operateKey));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("transpond".equals(event.getActionId())) {
            //转派
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(returnData)) {
                // Removes duplicate user ids; newUserIds begins as a copy and later keeps only
                // users who are not yet inspectors.
                Set<Object> userIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                List<Object> newUserIds = new ArrayList<>(userIds);

                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Bill ids come from the list's selection at the moment the picker closes.
                Object[] selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                QFilter qFilter = new QFilter("id", "in", selectIds);

                // Loads only the id and inspector fields needed to rewrite the inspector list.
                DynamicObject[] inspectBills = BusinessDataServiceHelper.load("am_inspectbill", "id,inspector",qFilter.toArray());
                for (DynamicObject inspectBill:inspectBills) {
                    Set<Object> billUserIds = new HashSet<>(userIds);
                    DynamicObjectCollection inspectors = inspectBill.getDynamicObjectCollection("inspector");
                    if (EmptyUtil.isNoEmpty(inspectors)) {
                        // Each inspector entry holds its user in fbasedataid, so their primary
                        // keys give the bill's current inspectors.
                        Set<Object> inspectorIds = inspectors.stream().map(s -> s.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                        billUserIds.addAll(inspectorIds);
                        // Picking users 1, 2 and 3 for a bill whose inspector is 2 leaves users 1
                        // and 3 to be notified.
                        newUserIds.removeAll(inspectorIds);
                    }
                    // Loads the user objects from cache and rebuilds the inspector collection from
                    // them, replacing the bill's old value.
                    Map<Object, DynamicObject> bosUser = BusinessDataServiceHelper.loadFromCache(billUserIds.toArray(), MetadataServiceHelper.getDataEntityType("bos_user"));
                    Set<DynamicObject> userSet = new HashSet(bosUser.values());
                    DynamicObjectCollection multiPropValue = TmcDataServiceHelper.generateMultiPropValue(inspectBill, "inspector", userSet.toArray(new DynamicObject[0]));
                    inspectBill.set("inspector",multiPropValue);
                }
                // All changed bills are saved in one call.
                SaveServiceHelper.save(inspectBills);

                if (newUserIds.size() > 0) {
                    // The message reports how many bills were reassigned and goes only to the new
                    // users.
                    this.sendMessageToNewUser(inspectBills.length, newUserIds);
                }

                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","InspectBillList_0", "tmc-am-formplugin"));
            }
        }
    }


    /**
     * 发送信息至新增用户
     * @param length 巡检单数量
     * @param newUserIds 新增用户id
     */
    private void sendMessageToNewUser(int length, List<Object> newUserIds) {
        // Builds and sends a warning message whose title states the bill count, so for 3 bills
        // "%s" becomes 3, and whose link opens the inspection bill list.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTag(ResManager.loadKDString("账户巡检处理", "InspectBillList_1", "tmc-am-formplugin"));
        messageInfo.setTitle(ResManager.loadKDString("您有%s条待处理的账户巡检处理单，请尽快处理", "InspectBillList_2", "tmc-am-formplugin", length));
        messageInfo.setContent(ResManager.loadKDString("请进入PC端\"账户管理->账户巡检->账户巡检处理\"菜单，或点击以下链接进行处理。", "InspectBillList_3", "tmc-am-formplugin"));
        //跳转到列表
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=am_inspectbill&type=list&list_formId=bos_list");
        // Each id is parsed from its text as a long, so every user key must be numeric or the
        // parse throws.
        messageInfo.setUserIds(newUserIds.stream().mapToLong(s->Long.parseLong(s.toString())).boxed().collect(Collectors.toList()));
        messageInfo.setType("warning");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }




}

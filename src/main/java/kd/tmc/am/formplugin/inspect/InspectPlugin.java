/*
 * Dialog plugin for entering an inspection handling opinion, a reason and a keep date. On creation
 * it blocks keep dates before today and prefills values passed in by the caller. On a successful
 * confirm that carries a bill id, it first checks that the opinion changed and that the downstream
 * bill is still in saved-draft status. It then writes the new values into the matching entry and
 * saves the bill. When the passed billstatus is "C", it deletes the downstream bill and then
 * either moves the account's inspect date or reapplies the new opinion. In every successful
 * confirm it returns the three values to the parent and closes.
 */
package kd.tmc.am.formplugin.inspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 巡检处理意见插件
 */
public class InspectPlugin extends AbstractFormPlugin {

    /**
     * 进入界面的时候，如果是变更后的处理意见，默认设置处理意见和原因，并日期框设置最小日期
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置保留日期最小日期，为当前日期
        DateEdit dateEdit = this.getControl("keepdate");
        // Keep dates earlier than the current date cannot be picked.
        dateEdit.setMinDate(DateUtils.getCurrentDate());

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // 变更后处理意见进来的
        if (customParams.containsKey("opinion")) {
            // Prefilling from the caller's values shows the current opinion, so an unchanged
            // confirm can be detected later.
            this.getModel().setValue("opinion", customParams.get("opinion"));
            this.getModel().setValue("reason", customParams.get("reason"));
            this.getModel().setValue("keepdate", customParams.get("keepdate"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();

        // Only a confirm whose operation result exists and succeeded goes on. Anything else leaves
        // the dialog open and untouched.
        if ("confirm".equals(opKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            String nowOpinion = (String) getModel().getValue("opinion");

            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            if (customParams.containsKey("id")) {// 具体单据
                // 先判断处理意见是否有变动，如果没有变动，就不需要处理了
                String srcOpinion = (String) customParams.get("opinion");
                // If the opinion matches the one passed in, only a tip is shown, nothing is saved,
                // and the dialog stays open.
                if (nowOpinion.equals(srcOpinion)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“变更后处理意见”未发生变动，请先修改。", "AM-E-654006", "tmc-am-formplugin"));
                    return;
                }

                Long inspectId = (Long) customParams.get("id");
                Long entryIdParam = (Long) customParams.get("entry_id");
                DynamicObject inspectBill = BusinessDataServiceHelper.loadSingle(inspectId, "am_inspectbill");

                DynamicObjectCollection entrys = inspectBill.getDynamicObjectCollection("entry");
                String billStatus = (String) customParams.get("billstatus");
                Date keepDate = (Date) getModel().getValue("keepdate");

                // applyId keeps 0 if no entry's id equals entry_id.
                Long applyId = 0L;// 巡检分录申请单据的id
                // The downstream entity is looked up from the opinion passed in rather than the
                // new one. The draft-status query and the later deletion therefore target the bill
                // created under the earlier opinion.
                String destEntity = InspectBillHelper.getExtDestEntity(srcOpinion);// 下游单据实体

                List<DynamicObject> entryList = new ArrayList<>();//封装满足条件的巡检分录----每个满足条件的巡检分录-对应一个下游单据
                for (DynamicObject entry : entrys) {
                    Long id = entry.getLong("id");
                    if (id.equals(entryIdParam)) {//符合条件的巡检分录
                        applyId = entry.getLong("applyid");

                        QFilter qFilter = new QFilter("id", "=", applyId);
                        // Only billstatus is read, since the status is all the check needs.
                        DynamicObject destBill = QueryServiceHelper.queryOne(destEntity, "billstatus", qFilter.toArray());
                        // 删除和变更前需要判断下游单的状态，如果不是暂存，则不能删除和更新
                        if (!EmptyUtil.isEmpty(destBill) && BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus"))) {
                            //更新巡检单分录
                            entry.set("opinion", nowOpinion);

                            // 终止业务事项，更新是否最终处理字段为是
                            if (InspectOpinionEnum.UNHANDLE.getValue().equals(nowOpinion)) {
                                // An unhandled opinion is marked as final on the entry.
                                entry.set("isfinish", "1");
                            }

                            entry.set("reason", getModel().getValue("reason"));
                            entry.set("keepdate", keepDate);
                            // Changed entries are collected for the extension push below.
                            entryList.add(entry);

                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("巡检分录对应的下游单据不为“暂存”状态，不允许提交变更。", "AM-E-284731", "tmc-am-formplugin"));
                            // Returning here happens before the bill is saved, so a non-draft
                            // downstream bill leaves everything unsaved and the dialog open.
                            return;
                        }
                    }
                }

                // 更新巡检单
                SaveServiceHelper.update(inspectBill);


                // 删除下游单据，并按变更后处理意见处理
                if ("C".equals(billStatus) && EmptyUtil.isNoEmpty(applyId)) {
                    // The deletion runs with an option flag that asks to skip delete validation.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("JUMP_DELETE_VALIDATE", "true");// 跳过删除校验
                    TmcOperateServiceHelper.execOperate("delete", destEntity, new Object[]{applyId}, option);

                    // 终止业务事项，更新账户的巡检日期为保留日期
                    if (InspectOpinionEnum.UNHANDLE.getValue().equals(nowOpinion)) {

                        // The account comes from the "account" parameter here. The push branch
                        // instead uses "entry_account".
                        Long accountId = (Long) customParams.get("account"); // 账户id
                        QFilter accFilter = new QFilter("id", "=", accountId);
                        // Only id and inspectdate are loaded, which is enough to set the keep date
                        // as the account's next inspection date.
                        DynamicObject[] accountBills = BusinessDataServiceHelper.load("am_accountbank", "id,inspectdate", accFilter.toArray());
                        if (EmptyUtil.isNoEmpty(accountBills)) {
                            for (DynamicObject accountBill : accountBills) {
                                accountBill.set("inspectdate", keepDate);
                            }
                            SaveServiceHelper.update(accountBills);
                        }
                    } else {
                        // 走扩展点 执行下游业务单变更处理策略--- list
                        boolean executeExtPush = InspectBillHelper.executeExtPush("changedeal", inspectBill, entryList);
                        // A false result means no extension handled the change, so the standard
                        // push runs.
                        if (!executeExtPush) {//使用标准下推、修改下游业务单
                            Long accountId = (Long) customParams.get("entry_account"); // 巡检分录中账户id
                            // 标准执行下游单据变更策略
                            Map<Object, String> errorMap = InspectBillHelper.executePush(inspectId, entryIdParam, nowOpinion, accountId);
                            if (!errorMap.isEmpty() && errorMap.containsKey(entryIdParam)) {
                                // CRLF pairs are stripped before storing.
                                String errorMsg = errorMap.get(entryIdParam).replaceAll("\r\n", "");
                                for (DynamicObject entry : entrys) {
                                    Long id = entry.getLong("id");
                                    if (id.equals(entryIdParam)) {
                                        // A 300-character message becomes its first 250 characters
                                        // plus "...", 253 in total. A 255-character message is
                                        // kept whole.
                                        entry.set("errorreason", errorMsg.length() > 255?errorMsg.substring(0, 250) + "...":errorMsg);//存储异常信息
                                    }
                                }
                                // The second save persists the error reason written after the
                                // first update.
                                SaveServiceHelper.update(inspectBill);
                            }
                        }
                    }
                }
            }

            // 返回值，处理意见/保留原因/保留日期
            Map<String, Object> returnMap = new HashMap<>(16);
            // Returning the values also happens when no id was passed, so the dialog then acts as
            // a plain input form for its parent.
            returnMap.put("opinion", nowOpinion);
            returnMap.put("reason", getModel().getValue("reason"));
            returnMap.put("keepdate", getModel().getValue("keepdate"));
            this.getView().returnDataToParent(returnMap);
            // The data is handed back before closing so the parent's close callback receives it.
            this.getView().close();
        }
    }
}

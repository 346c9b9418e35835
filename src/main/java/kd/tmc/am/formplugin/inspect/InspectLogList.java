/*
 * List plugin for inspection logs that takes over two user actions. Clicking the scheme number
 * cell opens the linked scheme in a new main tab in edit status. After a successful "viewinspect"
 * operation, it opens a bill list of am_inspectbill that is limited to the bills named in the
 * log's detail rows. Both paths load the focused row's log afresh through getInspectLogBill, so
 * they rely on a row having focus when the event fires.
 */
package kd.tmc.am.formplugin.inspect;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InspectLogList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if ("inspectscheme_number".equals(fieldName)) {// 巡检方案
            // Cancelling the default hyperlink handling means only the scheme form below is
            // opened.
            args.setCancel(true);
            DynamicObject inspectLog = getInspectLogBill();
            DynamicObject inspectScheme = inspectLog.getDynamicObject("inspectscheme");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(inspectScheme.getPkValue());
            parameter.setFormId("am_inspectscheme");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opening in EDIT status lets the scheme be changed directly from the log list.
            parameter.setBillStatus(BillOperationStatus.EDIT);
            getView().showForm(parameter);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult opResult = args.getOperationResult();
        if ("viewinspect".equals(args.getOperateKey()) && opResult.isSuccess()) {
            // 查看巡检分录的时候，弹列表展示
            DynamicObject inspectLog = getInspectLogBill();

            DynamicObjectCollection details = inspectLog.getDynamicObjectCollection("detail");
            // A log with no detail rows opens nothing at all.
            if (EmptyUtil.isNoEmpty(details)) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("am_inspectbill");
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // Every detail row contributes its inspectbillid, and duplicates are not removed.
                // Each id becomes a link-query key, so the list shows only those bills.
                List<Long> inspectBillId = details.stream().map(s -> s.getLong("inspectbillid")).collect(Collectors.toList());
                for (Long billId : inspectBillId) {
                    showParameter.addLinkQueryPkId(billId);
                }
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取巡检日志单据
     * @return
     */
    private DynamicObject getInspectLogBill() {
        BillList billList = this.getControl("billlistap");
        // The focused row's primary key is cast to Long and then used to reload the full log with
        // its detail entries.
        Long pkID = (Long) billList.getFocusRowPkId();
        return TmcDataServiceHelper.loadSingle(pkID, "am_inspectlog");
    }
}

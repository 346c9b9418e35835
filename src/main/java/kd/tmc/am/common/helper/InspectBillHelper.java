/*
 * Pushes inspection bill entries to downstream bills. executeExtPush offers the rows to each
 * InspectPushExtension found by ServiceLoader, and executePush is the standard path: it loads the
 * account and the inspection bill, saves a draft downstream bill of the entity the opinion maps to
 * for each entry whose id matches, writes that bill's id and number back on the entry and saves
 * the inspection bill. A missing account comes back as a map entry from entry id to message.
 */
package kd.tmc.am.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 巡检单下推下游单据
 */
public class InspectBillHelper {

    /**
     * 处理意见对应的下游单据实体
     */
    public static String getExtDestEntity(String opinion) {
        return InspectOpinionEnum.getEntity(opinion);
    }

    /**
     * 执行注册的下推扩展，有扩展处理了分录时返回 true
     */
    public static boolean executeExtPush(String opKey, DynamicObject inspectBill, List<DynamicObject> entries) {
        // Stops at the first extension that returns true; extensions are tried in ServiceLoader
        // order, and with none registered the result is false.
        for (InspectPushExtension extension : ServiceLoader.load(InspectPushExtension.class)) {
            if (extension.push(opKey, inspectBill, entries)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标准下推：为账户生成处理意见对应的暂存下游单据，回写分录的下游单据id和编号
     * @return 下推失败的分录id -> 原因
     */
    public static Map<Object, String> executePush(Long inspectId, Long entryId, String opinion, Long accountId) {
        Map<Object, String> errorMap = new HashMap<>(16);
        String destEntity = InspectOpinionEnum.getEntity(opinion);
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "am_accountbank");
        // A missing account is the only failure this method records; it returns before the
        // inspection bill is loaded or saved.
        if (account == null) {
            errorMap.put(entryId, ResManager.loadKDString("账户不存在。", "InspectBillHelper_1", "tmc-am-common"));
            return errorMap;
        }
        DynamicObject inspectBill = BusinessDataServiceHelper.loadSingle(inspectId, "am_inspectbill");
        DynamicObjectCollection entrys = inspectBill.getDynamicObjectCollection("entry");
        // An index loop is used because the downstream number is derived from the entry's
        // position.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (entryId.equals(entry.getLong("id"))) {
                DynamicObject destBill = BusinessDataServiceHelper.newDynamicObject(destEntity);
                // The number is the inspection bill number plus the one-based row position, for
                // example XJ1-2 for the second entry of bill XJ1.
                destBill.set("billno", inspectBill.getString("billno") + "-" + (i + 1));
                destBill.set("billstatus", BillStatusEnum.SAVE.getValue());
                destBill.set("accountbank", account);
                SaveServiceHelper.save(destBill);
                entry.set("applyid", destBill.getPkValue());
                entry.set("applyno", destBill.getString("billno"));
            }
        }
        // The inspection bill is saved even when no entry matched entryId, in which case its
        // entries are unchanged.
        SaveServiceHelper.save(inspectBill);
        return errorMap;
    }
}

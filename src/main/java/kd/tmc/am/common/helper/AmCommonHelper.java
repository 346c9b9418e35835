/*
 * Opens a bill form in the plugin's view from a parameter map carrying the form id, the primary
 * key and the show type.
 */
package kd.tmc.am.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 账户管理通用帮助
 */
public class AmCommonHelper {

    /**
     * 打开单据：formId、pkValue、showType
     */
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId((String) param.get("formId"));
        showParameter.setPkId(param.get("pkValue"));
        // The showType entry must be a ShowType instance; a value of any other type fails the cast
        // with ClassCastException.
        showParameter.getOpenStyle().setShowType((ShowType) param.get("showType"));
        plugin.getView().showForm(showParameter);
    }
}

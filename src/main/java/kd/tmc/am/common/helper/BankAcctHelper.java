/*
 * Opens a form in the given view with custom parameters, a close callback and a show type, so the
 * caller is called back when the form closes.
 */
package kd.tmc.am.common.helper;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 银行账户界面帮助
 */
public class BankAcctHelper {

    /**
     * 以参数打开表单，关闭时回调
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The params map becomes the opened form's custom parameters.
        showParameter.setCustomParams(params);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(showType);
        view.showForm(showParameter);
    }
}

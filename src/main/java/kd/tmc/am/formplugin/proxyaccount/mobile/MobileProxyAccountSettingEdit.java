/*
 * Edits one proxy-account row on a mobile form that a parent form opens with custom parameters.
 * When the form opens, it fills the currency, payment account, query account and swift code from
 * those parameters. The currency picker offers only the allowed currencies that other rows have
 * not already taken. Save or delete hands the parent a map with the row index and an op name, then
 * closes the form.
 */
package kd.tmc.am.formplugin.proxyaccount.mobile;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MobileProxyAccountSettingEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnsave", "btndelete");
        BasedataEdit p_currency = this.getView().getControl("p_currency");
        // Limit the F7 list to the allowed currencies that are not yet used, keeping the current one
        p_currency.addBeforeF7SelectListener((e1)->{
            // Both currency lists arrive as JSON strings and are parsed on every picker open, so
            // the filter reflects the parameters the form was opened with.
            Set<Long> currencyIDs = JSON.parseObject((String)this.getView().getFormShowParameter().getCustomParam("currencyIds"), Set.class);
            DynamicObject currency = (DynamicObject) getModel().getValue("p_currency");
            List<Long> selectedCurrencys = JSON.parseObject((String)this.getView().getFormShowParameter().getCustomParam("selectedCurrencys"), List.class);
            if (EmptyUtil.isNoEmpty(selectedCurrencys)) {
                // Example: allowed {1,2,3} and selected [2,3] leave {1}; if this row already holds
                // 2, the next step re-adds it, giving {1,2}.
                currencyIDs.removeAll(selectedCurrencys);
            }


            if (EmptyUtil.isNoEmpty(currency)) {
                currencyIDs.add(currency.getLong("id"));
            }
            QFilter currencyQFilter = new QFilter("id", "in", currencyIDs);
            ListShowParameter showParameter = (ListShowParameter) e1.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(currencyQFilter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control)evt.getSource()).getKey();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returnData = new HashMap<>(8);
        if ("btnsave".equals(btnKey)) {
            // The index is echoed back unchanged so the parent can find the row it passed in.
            returnData.put("index", customParams.get("index"));
            returnData.put("op", "setData");

            DynamicObject currency = (DynamicObject) getModel().getValue("p_currency");
            // Only the primary key is returned, or null when no currency is chosen.
            returnData.put("p_currency", currency == null ? null : currency.getPkValue());
            returnData.put("p_payaccount", getModel().getValue("p_payaccount"));
            returnData.put("p_queryaccount", getModel().getValue("p_queryaccount"));
            returnData.put("swift_code", getModel().getValue("swift_code"));
        }else if ("btndelete".equals(btnKey)) {
            returnData.put("index", customParams.get("index"));
            // Delete sends only the index and op, with no field values.
            returnData.put("op", "deleteData");
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (EmptyUtil.isNoEmpty(customParams)) {
            // The setValue calls are wrapped in beginInit and endInit so the prefill loads as
            // initial data, not as user edits.
            getModel().beginInit();

            getModel().setValue("p_currency", customParams.get("p_currency"));
            getModel().setValue("p_payaccount", customParams.get("p_payaccount"));
            getModel().setValue("p_queryaccount", customParams.get("p_queryaccount"));
            getModel().setValue("swift_code", customParams.get("swift_code"));

            getModel().endInit();
        }
    }
}

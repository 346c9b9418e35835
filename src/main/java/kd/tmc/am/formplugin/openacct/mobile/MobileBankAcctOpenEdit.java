/*
 * Adapts the bank account opening bill for mobile, where proxy entry rows are edited in a separate
 * floating form. Tapping the vector icon sends the selected row's values and the currency choices
 * to am_acctopen_proxyset_m. The close callback tagged PROXY_SET then writes the returned values
 * back to that same row or deletes it. The row index goes out in the custom parameters and comes
 * back in the return data, which is how the callback finds the row.
 */
package kd.tmc.am.formplugin.openacct.mobile;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.am.formplugin.openacct.BankAcctOpenEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 在移动端   银行账户申请单
 */
public class MobileBankAcctOpenEdit extends BankAcctOpenEdit {
    /**
     * Action id that links the floating form opened in click to its handling in closedCallBack.
     */
    private static final String PROXY_SET = "proxyset";

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers click listeners only for these two controls and does not call the superclass
        // registration.
        this.addClickListeners("cardentryflexpanelap", "vectorap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String btnKey = ((Control) evt.getSource()).getKey();
        // Nothing opens when no proxy entry row is selected; when several rows are selected, only
        // the first is edited.
        if ("vectorap".equals(btnKey)) {
            EntryGrid entryGrid = this.getView().getControl("proxyentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                int curIndex = selectRows[0];
                MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                mobileFormShowParameter.setFormId("am_acctopen_proxyset_m");
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, PROXY_SET));
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

                customParams.put("index", curIndex);

                DynamicObjectCollection multiCurrency = (DynamicObjectCollection) getModel().getValue("muiticurrency");
                // The bill's currencies go as a JSON array of distinct ids, so currencies 1 and 2
                // give a two-element array. selectedCurrencys lists the currencies already used on
                // proxy rows, keeps repeats, and skips rows without a currency.
                customParams.put("currencyIds", JSON.toJSONString(multiCurrency.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));

                customParams.put("selectedCurrencys", JSON.toJSONString(getModel().getEntryEntity("proxyentry").stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("p_currency"))).map(s -> s.getDynamicObject("p_currency").getLong("id")).collect(Collectors.toList())));

                DynamicObject p_currency = (DynamicObject) getModel().getValue("p_currency", curIndex);
                // A row without a currency sends null rather than a key.
                customParams.put("p_currency", p_currency == null ? null : p_currency.getPkValue());
                customParams.put("p_payaccount", getModel().getValue("p_payaccount", curIndex));
                customParams.put("p_queryaccount", getModel().getValue("p_queryaccount", curIndex));
                customParams.put("swift_code", getModel().getValue("swift_code", curIndex));

                mobileFormShowParameter.setCustomParams(customParams);
                this.getView().showForm(mobileFormShowParameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        // Runs only when the proxy form closes with return data; closing without data leaves the
        // row untouched.
        if (PROXY_SET.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            int curIndex = (int) returnData.get("index");
            String opName = (String) returnData.get("op");
            // setData overwrites the four fields of the row at the returned index, and deleteData
            // removes that row. The entry grid is refreshed in both cases, and also for any other
            // op value.
            if ("setData".equals(opName)) {
                getModel().setValue("p_currency", returnData.get("p_currency"), curIndex);
                getModel().setValue("p_payaccount", returnData.get("p_payaccount"), curIndex);
                getModel().setValue("p_queryaccount", returnData.get("p_queryaccount"), curIndex);
                getModel().setValue("swift_code", returnData.get("swift_code"), curIndex);
            } else if ("deleteData".equals(opName)) {
               getModel().deleteEntryRow("proxyentry", curIndex);
            }
            getView().updateView("proxyentry");
        }
    }
}

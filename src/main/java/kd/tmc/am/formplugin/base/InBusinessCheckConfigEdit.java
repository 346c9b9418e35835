/*
 * Configures, per entry row, which business bill a check applies to, a condition expression on
 * that bill, and lists of entity and organization fields taken from it. Clicking the condition,
 * entityfieldname or orgfieldname control opens a picker for the bill chosen in the current row of
 * entryentity. closedCallBack sends each result back into that row, using the callback id to
 * choose the target column. propertyChanged clears the stored values that depend on the bill, or
 * on a visible name that was emptied, so keys never outlive their bill. Every picker refuses to
 * open until the row has a bill.
 */
package kd.tmc.am.formplugin.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ExpressionType;

public class InBusinessCheckConfigEdit extends AbstractBasePlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys match the cases in click(), which opens a picker for each of them.
        this.addClickListeners(new String[]{"condition","entityfieldname","orgfieldname"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change is read, and its row index locates the entry row whose dependent
        // values get cleared.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        int rowIndex = changedata.getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {
            case "billentity":
                // Clearing the bill leaves the condition alone; only picking a new bill
                // invalidates it.
                if (newValue == null) {
                    return;
                }
                // The visible condition and both saved forms are cleared together, so no part of
                // an expression built on the old bill's fields remains.
                model.setValue("condition",null,rowIndex);
                model.setValue("savecondition",null,rowIndex);
                model.setValue("savecondition_tag",null,rowIndex);
                break;
            case "condition":
                if(EmptyUtil.isEmpty(newValue)){
                    model.setValue("savecondition",null,rowIndex);
                    model.setValue("savecondition_tag",null,rowIndex);
                    return;
                }
                break;
            case "entityfieldname":
                // Emptying the visible name also drops the hidden key list, keeping the pair in
                // step. A non-empty name is left as is, because closedCallBack always writes the
                // key and the name together.
                if(EmptyUtil.isEmpty(newValue)){
                    model.setValue("entityfieldkey",null,rowIndex);
                    return;
                }
                break;
            case "orgfieldname":
                if(EmptyUtil.isEmpty(newValue)){
                    model.setValue("orgfieldkey",null,rowIndex);
                    return;
                }
                break;
            default:
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control)evt.getSource();
        String key = ctr.getKey();
        int index = 0;
        switch (key){
            case "condition":
                // The field sign and the callback id are both savecondition_tag, so the same
                // column is read to open the form and matched in closedCallBack.
                this.openExpressionForm("savecondition_tag","savecondition_tag");
                break;
            case "entityfieldname":
            case "orgfieldname":
                index = this.getModel().getEntryCurrentRowIndex("entryentity");
                String entityName = getEntryEntityName();
                if (EmptyUtil.isEmpty(entityName)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务单据”。","InBusinessCheckConfigEdit_0","tmc-am-formplugin"));
                    return;
                }
                // The callback id is the key column itself (entityfieldkey or orgfieldkey), which
                // closedCallBack later writes to with setValue(actionId, ...).
                showEntityFieldSelectForm(entityName,StringUtils.equals(key,"entityfieldname") ? "entityfieldkey" : "orgfieldkey",index);
                break;
            default:
        }
    }


    /**
     * 打开实体字段、组织字段选择界面
     * @param entityName    单据实体
     * @param key           字段key
     * @param index         分录行号
     */
    private void showEntityFieldSelectForm(String entityName,String key,int index) {
        // The key column holds a comma-separated list of field keys chosen earlier; it is used
        // below to pre-mark them in the picker.
        String opKeyStr = (String) this.getModel().getValue(key,index);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("am_entity_field");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this,key));

        // Each field of the bill becomes a small map with its key and its name in the current
        // language, and the list is passed to the picker as operator.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(entityName, true, true, new String[0]);
        List<Map<String, Object>> fieldList = new ArrayList<>(10);
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            Map<String, Object> fieldMap = new HashMap<>(8);
            fieldMap.put("key",entry.getKey());
            fieldMap.put("name",displayName.get(Lang.get().toString()));
            fieldList.add(fieldMap);
        }
        showParameter.getCustomParams().put("operator",fieldList);
        //标记哪些操作字段已经被选过
        if (EmptyUtil.isNotEmpty(opKeyStr)) {
            // For example, "a,b" becomes ["a","b"] under operator_selected.
            String[] selectedKeyArr = opKeyStr.split(",");
            showParameter.getCustomParams().put("operator_selected", Arrays.asList(selectedKeyArr));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取当前分录的业务单据实体
     */
    private String getEntryEntityName(){
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index);
        // Returns null when the row has no bill, which both callers turn into the "choose a
        // business bill" error.
        return Optional.ofNullable(rowEntity.getDynamicObject("billentity")).map(o -> o.getString("number")).orElse(null);
    }


    /**
     * 打开条件表达式界面
     */
    public void openExpressionForm(String fieldSign, String callbackId) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index);
        String entityName = getEntryEntityName();
        if (EmptyUtil.isEmpty(entityName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务单据”。","InBusinessCheckConfigEdit_0","tmc-am-formplugin"));
            return;
        }

        // The saved expression JSON is handed to the expression form, so it opens showing the
        // existing condition.
        String conditionJson = rowEntity.getString(fieldSign);
        //获取字段节点
        String fieldNode = ExpressionFromHelper.getSourceBillFieldNode(entityName, fieldSign, ExpressionType.Condition, false, null, this);
        ExpressionFromHelper.openExpressionForm("am_applcondition", entityName, conditionJson, fieldNode, callbackId, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "savecondition_tag":
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, "condition","savecondition_tag", this);
                break;
            case "entityfieldkey":
            case "orgfieldkey":
                // The picker is expected to return "key" and "name" strings. A null or empty
                // result, such as closing without a choice, leaves the row unchanged.
                Map<String,String> returnData = (Map)evt.getReturnData();
                if(EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                String opKeyStr = returnData.get("key");
                String opNameStr = returnData.get("name");
                //文本字段的最大长度为2000
                if (opKeyStr.length() > 2000 || opNameStr.length() > 2000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作数量过多，超过文本最大长度限制（2000）， 请重新选择。","InBusinessCheckConfigEdit_1","tmc-am-formplugin"));
                    return;
                }
                // The row index is read again at close time, so the values go to whichever row is
                // current when the picker closes.
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue(actionId,opKeyStr,index);
                // The name goes to the paired display column (entityfieldkey to entityfieldname,
                // orgfieldkey to orgfieldname). That write fires propertyChanged with a non-empty
                // value, so the key just set is kept.
                this.getModel().setValue(StringUtils.equals(actionId,"entityfieldkey") ? "entityfieldname" : "orgfieldname",opNameStr,index);
                break;
            default:
        }
    }
}

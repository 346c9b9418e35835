/*
 * Edit-form plugin for inspection schemes. The inspector combo is filled with the user-type fields
 * of am_accountbank, and the chosen field's display name is copied into inspectorname. The
 * customrange control is shown whenever any entry row uses the custom date range. Clicking a
 * condition description opens a modal condition editor, passing the control key as the callback
 * id. closedCallBack uses that key to write the returned JSON into the matching tag field and a
 * shortened description into the clicked field on the current entry row. The useorg picker
 * excludes orgs already chosen in other rows, and a successful save refreshes the form.
 */
package kd.tmc.am.formplugin.inspect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.common.enums.InspectDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InspectSchemeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both condition description fields get click listeners, so clicking either one goes
        // through click() and opens the condition editor.
        this.addClickListeners("useconditiondesc","statconditiondesc");

        BasedataEdit useOrg = this.getControl("useorg");
        // Registering this plugin as the F7 listener makes beforeF7Select run whenever the useorg
        // picker opens.
        useOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The value is set without firing a change event, so propertyChanged does not run. The
        // name therefore has to be filled by the direct call that follows.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "inspector", "manager"); //默认取业务负责人
        inspectorPropChange("manager");

        // A new scheme has no rows using the custom range yet, so the control starts hidden.
        this.getView().setVisible(Boolean.FALSE, "customrange");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 给巡检负责人属性字段赋值
        initInspectorComboItem();

        // 控制自定义日期控件的显示隐藏
        setCustomRangeVisible();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Properties other than these three are ignored.
        switch(propName) {
            case "inspector":// 负责人，显示负责人名称
                String inspector = (String) this.getModel().getValue("inspector");
                inspectorPropChange(inspector);
                break;
            case "daterange":// 日期范围，控制自定义范围的显示
                dateRangePropChange();
                break;
            case "statsource":
                // 数据来源变更时，数据筛选描述和筛选条件标记都清空
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"statconditiondesc", null);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"statcondition_tag", null);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String ctrlName = source.getKey();
        if ("useconditiondesc".equals(ctrlName) || "statconditiondesc".equals(ctrlName)) {
            // Both the existing condition JSON and the data source are read from the entry row
            // that is currently selected.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            String tagProp = "useconditiondesc".equals(ctrlName) ? "usecondition_tag" : "statcondition_tag";
            // 原条件json
            String json = (String) this.getModel().getValue(tagProp, rowIndex);
            String statSource = (String) this.getModel().getValue("statsource", rowIndex);
            // Use conditions are always built on am_accountbank fields. Stat conditions use the
            // entity named by the row's statsource.
            String billEntity = "useconditiondesc".equals(ctrlName) ? "am_accountbank" : statSource;
            openFilter(billEntity, json, ctrlName);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // The action id is the control key given to CloseCallBack in showConditionForm, and it
        // decides which field pair is written.
        String sourceFldKey = event.getActionId();
        if ("useconditiondesc".equals(sourceFldKey) || "statconditiondesc".equals(sourceFldKey)) {
            String conditionJson = (String)event.getReturnData();
            // A blank result, such as a closed editor with no condition, keeps the existing
            // values.
            if (StringUtils.isNotBlank(conditionJson)) {
                String desc = getDescFromConditionString(conditionJson);
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                this.getModel().setValue(sourceFldKey, desc, rowIndex);

                String tagProp = "useconditiondesc".equals(sourceFldKey) ? "usecondition_tag" : "statcondition_tag";
                // 条件json，存json字段
                this.getModel().setValue(tagProp, conditionJson, rowIndex);
            }
        }
    }

    private String getDescFromConditionString(String conditionJson) {
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String desc = condition.getExprDesc();
        // The description is shortened to fit: 300 characters become the first 250 plus "...", 253
        // in total.
        if (desc.length() > 255) {
            desc = desc.substring(0, 250) + "...";
        }
        return desc;
    }

    private void openFilter(String billEntity, String conditionJson, String conditionDescCtrlKey) {
        // The entity's metadata is turned into a property tree and serialized to JSON, so the
        // editor can offer that entity's fields.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);

        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        showConditionForm(conditionJson, mainType.getName(), fldNodes, conditionDescCtrlKey);
    }

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "true");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("hiddenexpression", "true");
        // The callback carries this plugin and the source control key, which routes the result
        // back to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void inspectorPropChange(String inspector) {
        // 负责人改变，巡检负责人名称也随之变化
        if (EmptyUtil.isNoEmpty(inspector)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("am_accountbank");
            // The combo value is a field key of am_accountbank, so its localized display name
            // becomes the inspector name.
            IDataEntityProperty property = dataEntityType.findProperty(inspector);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"inspectorname",
                    property.getDisplayName().getLocaleValue());
        }
    }

    private void initInspectorComboItem() {
        ComboEdit comboEdit = this.getControl("inspector");
        List<ComboItem> coreComboItem = new ArrayList<>(10);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("am_accountbank");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            // Only user-type fields become options, with the display name as the caption and the
            // field key as the value.
            if (property instanceof UserProp) {
                coreComboItem.add(new ComboItem(property.getDisplayName(), entry.getKey()));
            }
        }
        comboEdit.setComboItems(coreComboItem);
    }

    private void dateRangePropChange() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        String dateRange = (String)this.getModel().getValue("daterange", rowIndex);
        if (InspectDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
            this.getView().setVisible(Boolean.TRUE,"customrange");
        } else {
            // Leaving custom on one row does not hide the control if another row still uses
            // custom, so all rows are rechecked.
            setCustomRangeVisible();
        }
    }

    private void setCustomRangeVisible() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // With no entry rows, visibility is left as it was.
        if (EmptyUtil.isNoEmpty(entrys)) {
            boolean match = entrys.stream().map(s -> s.getString("daterange"))
                    .anyMatch(a -> InspectDateRangeEnum.CUSTOM.getValue().equals(a));
            this.getView().setVisible(match,"customrange");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String fieldKey = event.getProperty().getName();
        if ("useorg".equals(fieldKey)) {
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity("orgentry");
            List<Long> yetChooseIdList = new ArrayList<>(10);

            // 范围内多选，需要去重，使用org不能重复选择，选中过了的不能再勾了
            int row = event.getRow();// 当前行
            // The row being edited is skipped, so its own org stays selectable while every other
            // chosen org is filtered out.
            for (int i = 0; i < orgEntrys.size(); i++) {
                DynamicObject orgEntry = orgEntrys.get(i);
                if (i != row) { // 去除当前编辑行
                    if (EmptyUtil.isNoEmpty(orgEntry) && EmptyUtil.isNoEmpty(orgEntry.getDynamicObject("useorg"))) {
                        yetChooseIdList.add((Long)orgEntry.getDynamicObject("useorg").getPkValue());// 除了当前编辑行，都去掉
                    }
                }
            }

            // The "not in" filter is only added when other rows already hold an org.
            if (!yetChooseIdList.isEmpty()) {
                parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", yetChooseIdList));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        if ("save".equals(opKey)) {
            // Refreshing after a successful save reloads the saved data into the form.
            if (args.getOperationResult().isSuccess()) {
                // 保存成功后，刷新界面
                this.getView().invokeOperation("refresh");
            }
        }
    }
}

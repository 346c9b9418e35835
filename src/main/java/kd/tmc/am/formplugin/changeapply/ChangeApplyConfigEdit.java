/*
 * Edits account change-apply settings that choose which fields of the am_accountbank bill are
 * shown. On binding, company is set to the current user's organization, and the showfields combo
 * is filled with that bill's header fields, minus a fixed hidden set and with two captions
 * replaced. When showfields changes, the chosen keys are turned into a readable description stored
 * in showfieldsdesc.
 */
package kd.tmc.am.formplugin.changeapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户变更申请参数设置编辑
 */
public class ChangeApplyConfigEdit extends AbstractBillPlugIn {

    private static final String HEAD_SHOWFIELDS = "showfields"; // 展示字段
    private static final String HEAD_COMPANY = "company"; // 组织
    private static final String HEAD_SHOWFIELDSDESC = "showfieldsdesc"; // 展示字段描述

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"showfields"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Whatever was saved, company is overwritten with the current organization id every time
        // data is bound.
        this.getModel().setValue(HEAD_COMPANY, RequestContext.get().getOrgId());
        this.initBillBusinessFieldComboEditControl();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (HEAD_SHOWFIELDS.equals(key)) {
            // An empty selection clears the description and returns before any splitting.
            if (ObjectUtils.isEmpty(newValue)) {
                this.getModel().setValue(HEAD_SHOWFIELDSDESC, "");
                return;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("am_accountbank");

            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // The combo value is a comma-separated key list, such as "a,b".
            String[] selectFields = newValue.toString().split(",");
            StringBuilder showFields = new StringBuilder();
            for (String selectField : selectFields) {
                // Blank segments and keys the bill no longer defines are skipped, so they never
                // appear in the description.
                if (StringUtils.isEmpty(selectField) || EmptyUtil.isEmpty(allFields.get(selectField))) {
                    continue;
                }
                // Names are joined with a full-width semicolon. For fields named A and B this
                // builds "A；B；", which the substring below trims to "A；B"; with no name it is "".
                showFields.append(allFields.get(selectField).getDisplayName()).append("；");
            }
            this.getModel().setValue(HEAD_SHOWFIELDSDESC, showFields.substring(0, Math.max(0, showFields.lastIndexOf("；"))));
        }
    }

    /**
     * <p>业务单据字段级联下拉列表项设置</p>
     */
    private void initBillBusinessFieldComboEditControl() {
        ComboEdit businessBillComboEdit = this.getControl(HEAD_SHOWFIELDS);
        Map<String, LocaleString> fieldColumn = getFields();
        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());

        // 不在下拉列表中展示的字段
        Set<String> hideFields = new HashSet<>(36);
        // These header fields are never offered in the combo.
        hideFields.addAll(Arrays.asList(
            "sourcedata", "modifier", "netbank", "number", "scorg", "sourcebillid",
            "authquerpt", "acctstatus", "status", "modifytime", "financialchapter", "ismulcurrency",
            "createtime", "creator", "inneracct", "org", "bankaccountnumber", "closereason",
            "bitindex", "srcindex", "finorgtype", "commonseal", "legalperson", "closedate", "createorg"));
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            ComboItem comboItem = new ComboItem();
            if (hideFields.contains(key)) {
                continue;
            }
            // These two fields get fixed captions from resources instead of their metadata names.
            if ("managecurrency".equals(key)) {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("账户管理费币种", "ChangeApplyEdit_0", "tmc-am-formplugin")));
                comboItem.setValue(key);
            } else if ("acctmanageamt".equals(key)) {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("账户管理费金额", "ChangeApplyEdit_1", "tmc-am-formplugin")));
                comboItem.setValue(key);
            } else {
                comboItem.setCaption(displayName);
                comboItem.setValue(key);
            }
            businessBillComboItemList.add(comboItem);
        }
        // The item list is rebuilt and replaced on every bind, so it always follows the current
        // metadata.
        businessBillComboEdit.setComboItems(businessBillComboItemList);
    }


    private Map<String, LocaleString> getFields() {
        String businessBill = "am_accountbank";
        // 获取基础字段
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true, new String[0]);

        // 获取实体字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        // Only fields defined directly on the bill's main entity are kept; columns that
        // getFieldColumn reports from other entities are dropped.
        Set<String> keySet = dataEntityType.getAllEntities().get(businessBill).getFields().keySet();
        return fieldColumn.entrySet().stream()
            .filter(entry -> keySet.contains(entry.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}

// Replacement of the treasury base library's expression helper: an entity's fields, and the expression form's round trip.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.util.ExpressionType;

public class ExpressionFromHelper {
    /** Field key -> display name of the entity's header fields, with the entries' when withEntry, references only when withRef. */
    public static Map<String, LocaleString> getFieldColumn(String entity, boolean withEntry, boolean withRef, String[] excludeKeys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> excluded = Arrays.asList(excludeKeys);
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        (withEntry ? type.getAllFields() : type.getFields()).forEach((key, p) -> {
            if (!excluded.contains(key) && (withRef || ((FieldProp) p).getRef() == null)) {
                columns.put(key, p.getDisplayName());
            }
        });
        return columns;
    }

    /** The entity's field tree as JSON, for the expression form: the entries' fields too when withEntry. */
    public static String getSourceBillFieldNode(String entity, String fieldSign, ExpressionType type, boolean withEntry,
                                                Object extra, AbstractFormPlugin plugin) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entity);
        option.setIncludeEntry(withEntry);
        return SerializationUtils.toJsonString(FormTreeBuilder.buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entity), option));
    }

    public static void openExpressionForm(String formId, String entity, String expression, String fieldNodes, String callbackId,
                                          AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entitynumber", entity);
        parameter.setCustomParam("expression", expression);
        parameter.setCustomParam("treenodes", fieldNodes);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /** Writes the returned expression (CRCondition JSON) and its description into the current row; nothing when none came back. */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent event, String descField, String jsonField, AbstractFormPlugin plugin) {
        String json = (String) event.getReturnData();
        if (StringUtils.isNotBlank(json)) {
            CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
            plugin.getModel().setValue(jsonField, json);
            plugin.getModel().setValue(descField, condition.getExprDesc());
        }
    }
}

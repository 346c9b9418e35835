// Replacement of the treasury base library's view input helper.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {
    /** Sets a value without firing propertyChanged or marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String prop, Object value) {
        model.beginInit();
        model.setValue(prop, value);
        model.endInit();
    }

    /** Sets a row's value without firing propertyChanged, then redraws it. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value, int row) {
        model.beginInit();
        model.setValue(prop, value, row);
        model.endInit();
        view.updateView(prop, row);
    }

    /** Appends a row to the entry for each map of values (after emptying it when clearEntry). */
    public static void batchFillEntity(String entry, AbstractFormDataModel model, List<Map<String, Object>> rows, boolean clearEntry) {
        if (clearEntry) {
            model.getEntryEntity(entry).clear();
        }
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entry);
            values.forEach((k, v) -> model.setValue(k, v, row));
        }
    }
}

// Replacement of the treasury base library's operation log helper: the log list of one record.
package kd.tmc.fbp.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TmcOpLogShowHelper {
    public static FormShowParameter create(String appId, String entity, Object number) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bos_log_operation");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(
                new QFilter("bizappid", "=", appId).and("bizobjid", "=", entity).and("billno", "=", number));
        return parameter;
    }
}

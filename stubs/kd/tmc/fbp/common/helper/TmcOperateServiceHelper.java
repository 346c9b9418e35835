// Replacement of the treasury base library's operation helper: delete removes the rows; other operations do nothing.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.Store;

public class TmcOperateServiceHelper {
    public static void execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        if ("delete".equals(operateKey)) {
            Store.delete(entity, ids);
        }
    }
}

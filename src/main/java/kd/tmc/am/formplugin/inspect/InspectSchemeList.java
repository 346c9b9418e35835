/*
 * List plugin that marks the executeinspect operation, when started from this list, with
 * executetype "hand" on its option before it runs. The operation can then read that variable.
 */
package kd.tmc.am.formplugin.inspect;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class InspectSchemeList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The event source is cast to AbstractOperate to reach the operation key and its option.
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("executeinspect".equals(op.getOperateKey())) {
            op.getOption().setVariableValue("executetype", "hand");// 手动执行巡检，否则就是自动执行巡检
        }
    }
}

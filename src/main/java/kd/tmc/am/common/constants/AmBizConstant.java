/*
 * Gives the display names of the overdraft strategy and the limit strategy, each loaded through
 * ResManager from the tmc-am-common resources with its Chinese text as the default.
 */
package kd.tmc.am.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户管理业务常量
 */
public class AmBizConstant {

    /**
     * 透支策略的名称
     */
    public String getOverdrafts() {
        return ResManager.loadKDString("透支策略", "AmBizConstant_0", "tmc-am-common");
    }

    /**
     * 限额策略的名称
     */
    public String getLimit() {
        return ResManager.loadKDString("限额策略", "AmBizConstant_1", "tmc-am-common");
    }
}

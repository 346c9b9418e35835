/*
 * Returns the funds orgs a user is authorised for on an entity and permission item, with the app
 * fixed to am.
 */
package kd.tmc.am.common.helper;

import java.util.List;

import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 账户管理的组织帮助
 */
public class OrgHelper {

    /**
     * 用户在账户管理应用有权限的资金组织
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String entity, String permItem) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, "am", entity, permItem);
    }
}

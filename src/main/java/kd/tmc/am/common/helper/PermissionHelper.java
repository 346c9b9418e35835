/*
 * Checks whether the current user holds a permission item on an entity in an app, either on a
 * given org or on the request context's current org.
 */
package kd.tmc.am.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户的功能权限
 */
public class PermissionHelper {

    /**
     * 当前用户在组织上是否有该权限项
     */
    public static boolean checkCurUserPermission(long orgId, String appId, String entity, String permItem) {
        // The permission service reports 1 for granted; any other result counts as not granted.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entity, permItem) == 1;
    }

    /**
     * 当前用户在当前组织上是否有该权限项
     */
    public static boolean checkCurUserPermission(String appId, String entity, String permItem) {
        return checkCurUserPermission(RequestContext.get().getOrgId(), appId, entity, permItem);
    }
}

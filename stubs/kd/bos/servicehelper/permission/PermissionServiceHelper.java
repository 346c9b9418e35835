// Stand-in for the platform's permission service: perm_grant rows (user, org, app, entity, permitem) of the store.
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and("org", "=", orgId).and("app", "=", appId)
                .and("entity", "=", entity).and("permitem", "=", permItem);
        return Store.query("perm_grant", grant).isEmpty() ? 0 : 1;
    }
}

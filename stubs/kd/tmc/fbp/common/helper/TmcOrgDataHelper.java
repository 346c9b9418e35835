// Replacement of the treasury base library's org helper: authorised funds orgs are the bos_org rows with fisbankroll that the user holds the permission item on.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static DynamicObjectCollection getAuthorizedBankOrgFromCache(Long userId, String appId, String entity, String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", permItem);
        List<Object> orgIds = QueryServiceHelper.query("perm_grant", "org", grant.toArray()).stream()
                .map(g -> g.get("org")).collect(Collectors.toList());
        DynamicObjectCollection orgs = new DynamicObjectCollection("bos_org");
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name,number",
                new QFilter[]{new QFilter("fisbankroll", "=", true), new QFilter("id", "in", orgIds)})) {
            orgs.add(org);
        }
        return orgs;
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItem) {
        return getAuthorizedBankOrgFromCache(userId, appId, entity, permItem).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /** The current org when it is an authorised funds org, else the first authorised one; null when there is none. */
    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        DynamicObjectCollection orgs = getAuthorizedBankOrgFromCache(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        return orgs.stream().filter(o -> o.getLong("id") == getCurrentOrgId()).findFirst()
                .orElse(orgs.isEmpty() ? null : orgs.get(0));
    }

    /** The account org that the funds org names, or null. */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(fundsOrg.getPkValue(), "bos_org");
        return org == null ? null : org.getDynamicObject("accountorg");
    }
}

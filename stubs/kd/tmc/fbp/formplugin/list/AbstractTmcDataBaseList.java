// Replacement of the treasury base library's base data list plug-in: keeps the org the list works in under "createOrg".
package kd.tmc.fbp.formplugin.list;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Host;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDataBaseList extends AbstractListPlugin {
    private static final String CREATE_ORG = "createorg.id";

    /** The list opens in the current org. */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }

    /** A create org picked in the list's filter column becomes the org the list works in. */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (CREATE_ORG.equals(((FilterColumn) args.getSource()).getFieldName())) {
            List<Object> picked = JSON.parseArray(getPageCache().get(Host.FILTER_CACHE + CREATE_ORG));
            if (!picked.isEmpty()) {
                getPageCache().put("createOrg", picked.get(0).toString());
            }
        }
    }
}

/*
 * Loads one bank account and returns the ids of the currencies held in its currency collection.
 */
package kd.tmc.am.common.helper;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行账户帮助
 */
public class AccountBankHelper {

    /**
     * 银行账户的币种id
     */
    public static Set<Long> getCurrencyPks(long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "am_accountbank");
        // A missing account gives an empty set rather than null.
        if (account == null) {
            return new HashSet<>();
        }
        // Each currency entry holds the referenced currency under fbasedataid; collecting to a set
        // drops repeated ids.
        return account.getDynamicObjectCollection("currency").stream()
                .map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }
}

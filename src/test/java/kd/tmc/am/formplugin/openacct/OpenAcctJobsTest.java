/*
 * Tests cover the account-opening application list, the mobile application with its proxy-row
 * setting form, and the proxy account form and list. Each test seeds rows in Store first, then
 * opens a list or form through Host. It then invokes operations, clicks, edits or picker queries,
 * and asserts on the model and on the forms and notifications the view records. Helpers build
 * funds orgs, permission grants, multi-select collections and proxy entry rows, and read back list
 * keys and filter combo items.
 */
package kd.tmc.am.formplugin.openacct;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;

/**
 * Account opening and proxy account jobs through the host stand-in.
 */
public class OpenAcctJobsTest {

    @Before
    public void signIn() {
        // User 1 matches the user every grant writes, and org 100 is the org a new proxy account
        // form starts with in proxyAccountPickerRules.
        Host.reset(1L, 100L);
    }

    /**
     * The fisbankroll flag decides whether an org counts as a funds org: 101 in
     * newApplicationNeedsAnAuthorisedFundsOrg and 103 in the proxy list test are rejected for
     * being false. The name "O" + id becomes the caption in combo items such as "101=O101".
     */
    private static DynamicObject org(long id, boolean funds) {
        return Store.add("bos_org", "id", id, "name", "O" + id, "number", "N" + id, "fisbankroll", funds);
    }

    /**
     * Grants user 1 the fixed permission item on app am for one entity, so an org only counts as
     * authorised for the entities it is granted.
     */
    private static void grant(DynamicObject org, String entity) {
        Store.add("perm_grant", "user", 1L, "org", org.getPkValue(), "app", "am", "entity", entity, "permitem", "47156aff000000ac");
    }

    /**
     * Each given row is wrapped under fbasedataid, the shape of a multi-select base-data field.
     * Passing no rows yields an empty collection.
     */
    private static DynamicObjectCollection multi(String name, DynamicObject... rows) {
        DynamicObjectCollection items = new DynamicObjectCollection(name);
        for (DynamicObject row : rows) {
            items.addNew().set("fbasedataid", row);
        }
        return items;
    }

    /**
     * Query account and swift code are derived from the pay account, so "P0" gives "QP0" and
     * "SP0", as the round-trip assertions expect. A fresh id from Store.newId lets a deleted row
     * be told apart by key.
     */
    private static DynamicObject proxyRow(DynamicObjectCollection entry, DynamicObject currency, String pay) {
        DynamicObject row = entry.addNew();
        row.set("id", Store.newId());
        row.set("p_currency", currency);
        row.set("p_payaccount", pay);
        row.set("p_queryaccount", "Q" + pay);
        row.set("swift_code", "S" + pay);
        return row;
    }

    private static List<Object> listRows(Host h) {
        // Keys come back in the order the billlistap control shows its rows, so ordering
        // assertions depend on it.
        return ((BillList) h.view().getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> combo(Host h, String field) {
        // Items are flattened as "value=caption" and sorted, so assertions ignore the column's own
        // item order. A field with no column gives an empty list.
        return h.view().getFilterColumns().stream().filter(c -> c.getFieldName().equals(field))
                .flatMap(c -> ((CommonFilterColumn) c).getComboItems().stream()).map(i -> i.getValue() + "=" + i.getCaption())
                .sorted().collect(Collectors.toList());
    }

    /** The showacct operation opens the account carrying the application's number in a new tab; none -> error quoting it. */
    @Test
    public void showAcctOpensTheApplicationsAccount() {
        // Account 1 carries a different number, so the match must go by number and not by taking
        // the first account.
        Store.add("am_accountbank", "id", 1L, "bankaccountnumber", "6001");
        DynamicObject acct = Store.add("am_accountbank", "id", 2L, "bankaccountnumber", "6222");
        Store.add("am_accopenbill", "id", 11L, "bankaccountnumber", "6222");
        Store.add("am_accopenbill", "id", 12L, "bankaccountnumber", "7777");
        Host h = Host.openList("am_accopenbill");
        h.selectListRows(11L);
        h.invoke("showacct");
        BillShowParameter shown = h.view().lastShown();
        assertEquals("am_accountbank", shown.getFormId());
        assertEquals(acct.getPkValue(), shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // Application 12's number 7777 matches no account.
        h.selectListRows(12L);
        h.invoke("showacct");
        // The count of shown forms stays at 1, so the failed lookup opens no second form.
        assertEquals(1, h.view().getShownForms().size());
        assertEquals(1, h.view().getNotifications().size());
        assertTrue(h.view().getNotifications().get(0).matches("error: .*7777.*"));
    }

    /** The new operation is cancelled with an error for a user without an authorised funds org, and runs once there is one. */
    @Test
    public void newApplicationNeedsAnAuthorisedFundsOrg() {
        // Org 101 is granted but is not a funds org, so the grant alone is not enough.
        grant(org(101L, false), "am_accopenbill");
        Host h = Host.openList("am_accopenbill");
        assertFalse(h.invoke("new").isSuccess());
        // No operation is recorded, which shows the new operation was cancelled before it ran.
        assertTrue(h.view().getOperations().isEmpty());
        assertTrue(h.view().getNotifications().get(0).startsWith("error: "));

        grant(org(102L, true), "am_accopenbill");
        assertTrue(h.invoke("new").isSuccess());
        // The count stays at 1, so the successful run adds no message beside the earlier error.
        assertEquals(1, h.view().getNotifications().size());
    }

    /** Categories 11, 12, 13; banks 21 (11), 22 (12), 23 (none); funds orgs 101 (authorised), 102, 103. */
    private static void bankCateData() {
        // C13 is used by no bank, bank 23 has no category, one application has no bank, and 102's
        // application is the only one with C12. Org 103 has no applications.
        DynamicObject c11 = Store.add("bd_bankcgsetting", "id", 11L, "name", "C11");
        DynamicObject c12 = Store.add("bd_bankcgsetting", "id", 12L, "name", "C12");
        Store.add("bd_bankcgsetting", "id", 13L, "name", "C13");
        DynamicObject b21 = Store.add("bd_finorginfo", "id", 21L, "bank_cate", c11);
        DynamicObject b22 = Store.add("bd_finorginfo", "id", 22L, "bank_cate", c12);
        DynamicObject b23 = Store.add("bd_finorginfo", "id", 23L);
        DynamicObject o101 = org(101L, true);
        DynamicObject o102 = org(102L, true);
        org(103L, true);
        grant(o101, "am_accopenbill");
        Store.add("am_accopenbill", "company", o101, "bank", b21);
        Store.add("am_accopenbill", "company", o101, "bank", b23);
        Store.add("am_accopenbill", "company", o101);
        Store.add("am_accopenbill", "company", o102, "bank", b22);
    }

    /** Without a company picked, the column's items, its filter and the filter F7 offer the authorised orgs' categories. */
    @Test
    public void bankCateFiltersOfferTheAuthorisedOrgsCategories() {
        bankCateData();
        Host h = Host.openList("am_accopenbill");
        // Only authorised org 101 counts. Its banks give C11 through bank 21, nothing through bank
        // 23, and nothing from the bankless row, so the result is only 11.
        assertEquals(asList("11=C11"), combo(h, "bank.bank_cate.name"));
        assertEquals(Collections.emptyList(), combo(h, "company.name"));
        assertEquals(asList(11L), h.filter("bank.bank_cate.name"));
        assertEquals(asList(11L), h.filterF7("bank.bank_cate.name"));
    }

    /** The companies picked in the company filter decide; picked companies without categories give none. */
    @Test
    public void bankCateFiltersFollowThePickedCompanies() {
        bankCateData();
        Host h = Host.openList("am_accopenbill");
        // The empty value alongside 102 adds nothing, and 102's single application gives only
        // category 12.
        h.filter("company.name", "", 102L);
        assertEquals(asList(12L), h.filter("bank.bank_cate.name"));
        assertEquals(asList(12L), h.filterF7("bank.bank_cate.name"));

        // Org 103 has no applications, so the result is empty rather than the authorised orgs'
        // categories.
        h.filter("company.name", 103L);
        assertEquals(Collections.emptyList(), h.filter("bank.bank_cate.name"));
        assertEquals(Collections.emptyList(), h.filterF7("bank.bank_cate.name"));
    }

    /** Newest applications first, then by company number, then by bank number. */
    @Test
    public void listIsOrderedByApplyTimeCompanyAndBank() {
        DynamicObject o1 = org(101L, true);
        DynamicObject o2 = org(102L, true);
        DynamicObject b1 = Store.add("bd_finorginfo", "number", "B1");
        DynamicObject b2 = Store.add("bd_finorginfo", "number", "B2");
        // Trace: 2 leads with the later time 2000. Among the time-1000 rows, o1's number N101
        // sorts before N102, putting 4 and 3 ahead of 1. Within o1, bank B1 puts 4 before 3.
        Date early = new Date(1000L);
        Store.add("am_accopenbill", "id", 1L, "applytime", early, "company", o2, "bank", b1);
        Store.add("am_accopenbill", "id", 2L, "applytime", new Date(2000L), "company", o2, "bank", b2);
        Store.add("am_accopenbill", "id", 3L, "applytime", early, "company", o1, "bank", b2);
        Store.add("am_accopenbill", "id", 4L, "applytime", early, "company", o1, "bank", b1);
        assertEquals(asList(2L, 4L, 3L, 1L), listRows(Host.openList("am_accopenbill")));
    }

    /** The whole proxy row round between the mobile application and its floating setting form, save then delete. */
    @Test
    public void mobileProxyRowRound() {
        DynamicObject c1 = Store.add("bd_currency", "id", 1L);
        DynamicObject c2 = Store.add("bd_currency", "id", 2L);
        DynamicObject c3 = Store.add("bd_currency", "id", 3L);
        // Currency 4 is not among the application's currencies, so no picker ever offers it.
        Store.add("bd_currency", "id", 4L);
        DynamicObjectCollection entry = new DynamicObjectCollection("proxyentry");
        proxyRow(entry, c2, "P0");
        DynamicObject second = proxyRow(entry, c3, "P1");
        proxyRow(entry, null, "P2");
        // The application allows currencies 1, 2 and 3, while the entry rows use 2, 3 and none.
        Store.add("am_accopenbill_m", "id", 5L, "muiticurrency", multi("muiticurrency", c1, c2, c3), "proxyentry", entry);
        Host p = Host.open("am_accopenbill_m", 5L);
        // With no entry row selected, the click opens nothing.
        p.click("vectorap");
        assertNull(p.view().lastShown());

        p.selectEntryRows("proxyentry", 0);
        p.click("vectorap");
        FormShowParameter shown = p.view().lastShown();
        Map<String, Object> params = shown.getCustomParams();
        assertEquals("am_acctopen_proxyset_m", shown.getFormId());
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        // Parameters give the row index, every allowed currency, the currencies already used by
        // rows with the null skipped, and the row's own values.
        assertEquals(0, params.get("index"));
        assertEquals("[1,2,3]", params.get("currencyIds"));
        assertEquals("[2,3]", params.get("selectedCurrencys"));
        assertEquals(2L, params.get("p_currency"));
        assertEquals("P0", params.get("p_payaccount"));

        Host set = Host.open(shown);
        assertEquals(2L, ((DynamicObject) set.model().getValue("p_currency")).getPkValue());
        assertEquals(asList("P0", "QP0", "SP0"), asList(set.model().getValue("p_payaccount"),
                set.model().getValue("p_queryaccount"), set.model().getValue("swift_code")));
        // Loading the passed values must not mark the setting form as changed.
        assertFalse(set.model().getDataChanged());
        // Currency 3 is taken by row 1, so the offer is the allowed currencies minus those used by
        // other rows, keeping the row's own 2.
        assertEquals(asList(1L, 2L), set.f7("p_currency"));
        set.edit("p_currency", 1L);
        set.edit("swift_code", "NEW");
        // Saving writes the values back into row 0 of the parent and closes the setting form.
        set.click("btnsave");
        assertTrue(set.view().isClosed());
        DynamicObject row = p.model().getEntryRowEntity("proxyentry", 0);
        assertEquals(1L, row.getDynamicObject("p_currency").getPkValue());
        // Only swift_code was edited, so both account fields keep their original values.
        assertEquals(asList("P0", "QP0", "NEW"), asList(row.get("p_payaccount"), row.get("p_queryaccount"), row.get("swift_code")));
        assertTrue(p.view().getUpdatedViews().contains("proxyentry"));

        p.selectEntryRows("proxyentry", 2);
        p.click("vectorap");
        set = Host.open((FormShowParameter) p.view().lastShown());
        // Row 2 has no currency, so the field starts empty.
        assertNull(set.model().getValue("p_currency"));
        // Currency 1 now sits on row 0 and currency 3 on row 1, which leaves only 2.
        assertEquals(asList(2L), set.f7("p_currency"));
        p.selectEntryRows("proxyentry", 1);
        p.click("vectorap");
        // Deleting from the setting form removes the parent row it was opened for, here row 1.
        Host.open((FormShowParameter) p.view().lastShown()).click("btndelete");
        assertEquals(2, p.model().getEntryEntity("proxyentry").size());
        assertFalse(p.model().getEntryEntity("proxyentry").stream().anyMatch(r -> r.getPkValue().equals(second.getPkValue())));
    }

    /** Funds orgs 101 (authorised for proxy inquiry), 102; accounts of 101 and 102 with one or two currencies. */
    private static void proxyData() {
        DynamicObject o101 = org(101L, true);
        DynamicObject o102 = org(102L, true);
        // Org 100 is the signed-in org but has no grant for this entity.
        org(100L, true);
        grant(o101, "am_proxyinquiryaccount");
        DynamicObject c1 = Store.add("bd_currency", "id", 1L);
        DynamicObject c2 = Store.add("bd_currency", "id", 2L);
        // Only 31 and 35 are normal, belong to 101 and carry proxyinquiry. Account 32 is closed,
        // 33 lacks the function and 34 belongs to 102.
        Store.add("am_accountbank", "id", 31L, "createorg", o101, "acctstatus", "normal", "bebankfunc", "pay,proxyinquiry", "currency", multi("currency", c2));
        Store.add("am_accountbank", "id", 32L, "createorg", o101, "acctstatus", "closed", "bebankfunc", "proxyinquiry");
        Store.add("am_accountbank", "id", 33L, "createorg", o101, "acctstatus", "normal", "bebankfunc", "pay");
        Store.add("am_accountbank", "id", 34L, "createorg", o102, "acctstatus", "normal", "bebankfunc", "proxyinquiry");
        Store.add("am_accountbank", "id", 35L, "createorg", o101, "acctstatus", "normal", "bebankfunc", "proxyinquiry", "currency", multi("currency", c1, c2));
    }

    /** A new proxy account takes SELECT_ORG_ID; org, bank account and currency pickers chain; one currency fills it. */
    @Test
    public void proxyAccountPickersChain() {
        proxyData();
        BillShowParameter param = new BillShowParameter();
        param.setFormId("am_proxyaccount");
        // SELECT_ORG_ID replaces the signed-in org 100 as the new form's org.
        param.setCustomParam("SELECT_ORG_ID", 101L);
        Host h = Host.open(param);
        assertEquals(101L, ((DynamicObject) h.model().getValue("org")).getPkValue());
        // The org picker is limited to the orgs authorised for proxy inquiry.
        assertEquals(asList(101L), h.f7("org"));
        assertEquals(asList(31L, 35L), h.f7("bankacct"));
        h.edit("bankacct", 31L);
        // Bank account 31 has exactly one currency, so picking it fills the currency.
        assertEquals(2L, ((DynamicObject) h.model().getValue("currency")).getPkValue());
        assertEquals(asList(2L), h.f7("currency"));
        assertTrue(h.view().getNotifications().isEmpty());
    }

    /** Current org by default; no org or no account -> tip and no picker; two currencies leave currency empty. */
    @Test
    public void proxyAccountPickerRules() {
        proxyData();
        Host h = Host.open("am_proxyaccount");
        // With no SELECT_ORG_ID, the org defaults to 100 even though 100 is not authorised.
        assertEquals(100L, ((DynamicObject) h.model().getValue("org")).getPkValue());
        // With no bank account picked, the currency picker is empty and records the bank-account
        // tip, the first of the two tips asserted below.
        assertEquals(Collections.emptyList(), h.f7("currency"));
        h.edit("org", null);
        // Clearing the org empties the bank account picker and adds the org tip.
        assertEquals(Collections.emptyList(), h.f7("bankacct"));
        assertEquals(asList("tip: 请先选择“银行账户”。", "tip: 请先选择“组织”。"), h.view().getNotifications());
        h.edit("bankacct", 35L);
        // Account 35 has two currencies, so the currency is left for the user to choose.
        assertNull(h.model().getValue("currency"));
    }

    /** The createorg column offers the authorised funds orgs; a successful state op reloads the list, others do not. */
    @Test
    public void proxyAccountListReloadsAndOffersAuthorisedOrgs() {
        grant(org(101L, true), "am_proxyaccount");
        grant(org(102L, true), "am_proxyaccount");
        // Org 103 is granted but is not a funds org, and 104 is a funds org without a grant, so
        // neither is offered.
        grant(org(103L, false), "am_proxyaccount");
        org(104L, true);
        Host h = Host.openList("am_proxyaccount");
        assertEquals(asList("101=O101", "102=O102"), combo(h, "createorg.name"));
        assertEquals(Collections.emptyList(), listRows(h));
        // Row 41 is added after the list opened, so it only appears once something reloads the
        // list.
        Store.add("am_proxyaccount", "id", 41L);
        h.invoke("disable");
        assertEquals(asList(41L), listRows(h));

        Store.add("am_proxyaccount", "id", 42L);
        // Every enable operation fails from here on.
        Host.failOperations("enable");
        h.invoke("enable");
        h.invoke("audit");
        // Row 42 stays hidden, so neither the failed enable nor audit reloaded the list.
        assertEquals(asList(41L), listRows(h));
    }
}

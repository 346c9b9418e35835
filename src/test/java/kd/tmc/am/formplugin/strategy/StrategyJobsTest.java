/*
 * Drives the account strategy form am_accountstrategy end to end and checks how it behaves. Each
 * test seeds Store with records, opens the form through Host, and then clicks, edits, invokes
 * operations and closes dialogs. It then asserts on the model, the view's controls, the
 * notifications, the forms shown and the saved record. signIn runs before every test, so each one
 * starts with user 1 in org 100, whose base currency is the record with id 7. The helpers build
 * the saved strategy 50, strategy settings, entry rows and multi-reference items. They also turn
 * list ids, the last shown form and the limit-way rows into strings, so that one assertEquals
 * covers several values.
 */
package kd.tmc.am.formplugin.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;

/**
 * Account strategy jobs through the host stand-in.
 */
public class StrategyJobsTest {
    private static final String FORM = "am_accountstrategy";
    /**
     * The tip the form is expected to show when an edit would give two limitwayentry rows the same
     * limit way and personal pair, as limitWayEdits checks.
     */
    private static final String DUPLICATE = "tip: 已经存在当前 “限定方式”、“限定对私”组合，请重新选择。";

    @Before
    public void signIn() {
        // User 1 in org 100 is the pair that the permission grant in overPanelFillsEntry names.
        // The org's basecurrency points at currency 7, which newStrategyDefaultsAndLayout expects
        // a new strategy to take.
        Host.reset(1L, 100L);
        Store.add("bos_org", "id", 100L, "basecurrency", Store.add("bd_currency", "id", 7L, "number", "CNY"));
    }

    /** The saved strategy 50 with its flags off, then the given values. */
    private static DynamicObject strategy(Object... values) {
        DynamicObject s = Store.add(FORM, "id", 50L, "number", "S01", "isinnerstrategy", false, "isoverstrgy", false,
                "islimitstrgy", false, "ispaylimit", false);
        // values are read as name, value pairs, so an odd count fails at values[i + 1]. A pair for
        // a name already set, such as "id", overwrites the fixed value on the returned object.
        for (int i = 0; i < values.length; i += 2) {
            s.set((String) values[i], values[i + 1]);
        }
        return s;
    }

    private static DynamicObject setting(String range, String type, String detail, String enable) {
        // Each call adds a new setting with its own ifm_strategymodel holding type and detail. The
        // check ops are always "save,submit", so tests can tell them apart from the single "save"
        // that entry() puts on a row. The enable argument is a string, and "1" marks a setting the
        // choosers may offer.
        return Store.add("ifm_strategysetting", "enable", enable, "strategyrange", range,
                "modeltype", Store.add("ifm_strategymodel", "type", type, "detail", detail),
                "checkop", "save,submit", "checkopname", "保存,提交");
    }

    /** Entry rows holding these settings under the entry's setting and check-op fields. */
    private static DynamicObjectCollection entry(String entry, String prefix, DynamicObject... settings) {
        // prefix "" fills the main entry's billstrategy, checkop and checkopname, while "keep" or
        // "limit" fills the fields of those entries. A null setting gives a row whose three fields
        // are all null, which currentRowAndRowWithoutSetting uses for a row without a setting.
        DynamicObjectCollection rows = new DynamicObjectCollection(entry);
        for (DynamicObject s : settings) {
            DynamicObject row = rows.addNew();
            row.set(prefix + "billstrategy", s);
            row.set(prefix + "checkop", s == null ? null : "save");
            row.set(prefix + "checkopname", s == null ? null : "保存");
        }
        return rows;
    }

    private static DynamicObjectCollection strategies(DynamicObject s) {
        DynamicObjectCollection items = new DynamicObjectCollection("mulstrategy");
        // The single item sits under fbasedataid, the same shape the model's convert builds for a
        // multi-reference field.
        items.addNew().set("fbasedataid", s);
        return items;
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        // getPkValue reads each row's "id", so a row stored without an id gives null in the list.
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<Object> listed(Host h, String list) {
        return ids(((BillList) h.view().getControl(list)).getRows());
    }

    /** The settings that the chooser the form showed last lists. */
    private static List<Object> offered(Host h) {
        // Reads the chooser by opening the last shown parameter as a host of its own and listing
        // its billlistap control, so it needs a preceding click or invoke that showed a form.
        return listed(Host.open((FormShowParameter) h.view().lastShown()), "billlistap");
    }

    private static ListSelectedRowCollection chosen(DynamicObject... rows) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        Arrays.stream(rows).forEach(r -> c.add(new ListSelectedRow(r.getPkValue())));
        return c;
    }

    private static String shown(Host h) {
        BillShowParameter p = h.view().lastShown();
        // Gives, for example, "bd_accountbanks 1 VIEW MainNewTabPage": form id, primary key,
        // status and show type.
        return p.getFormId() + " " + p.getPkId() + " " + p.getStatus() + " " + p.getOpenStyle().getShowType();
    }

    private static String limitRows(Host h) {
        // One "limitway limitpersonal limitamount limitcount" group per row, joined by ", ", for
        // example "single false 100 null, day true 500 3".
        return h.model().getEntryEntity("limitwayentry").stream().map(r -> r.get("limitway") + " " + r.get("limitpersonal")
                + " " + r.get("limitamount") + " " + r.get("limitcount")).collect(Collectors.joining(", "));
    }

    /** What the check-op dialog returns when "submit" is chosen. */
    private static Map<String, String> submit() {
        // defaultvalue is the chosen check op and defaultname its display name; closeShown hands
        // this map back to the form as the dialog's result.
        Map<String, String> result = new HashMap<>();
        result.put("defaultname", "提交");
        result.put("defaultvalue", "submit");
        return result;
    }

    private static boolean collapsed(Host h) {
        return ((Container) h.view().getControl("fs_baseinfo")).isCollapse();
    }

    /** Both lists show this strategy's open accounts, currency is locked, the links open the accounts. */
    @Test
    public void accountsOfTheStrategy() {
        DynamicObject s = strategy();
        // Strategy 51 owns accounts 3 and 6, so the lists must filter by strategy 50 and not only
        // by status.
        DynamicObject other = Store.add(FORM, "id", 51L);
        // Of strategy 50's accounts, 1 and 4 are normal and 2 and 5 are closed, so only 1 and 4
        // are expected.
        Store.add("bd_accountbanks", "id", 1L, "acctstatus", "normal", "mulstrategy", strategies(s));
        Store.add("bd_accountbanks", "id", 2L, "acctstatus", "closed", "mulstrategy", strategies(s));
        Store.add("bd_accountbanks", "id", 3L, "acctstatus", "normal", "mulstrategy", strategies(other));
        Store.add("ifm_inneracct", "id", 4L, "acctstatus", "normal", "mgrstratg", s);
        Store.add("ifm_inneracct", "id", 5L, "acctstatus", "closed", "mgrstratg", s);
        Store.add("ifm_inneracct", "id", 6L, "acctstatus", "normal", "mgrstratg", other);
        Host h = Host.open(FORM, 50L);
        assertEquals(Arrays.asList(1L), listed(h, "bankaccbilllistap"));
        assertEquals(Arrays.asList(4L), listed(h, "inneraccbilllistap"));
        // Currency is expected to be locked once the strategy has an open account.
        assertFalse(h.view().isEnabled("currency"));
        // A link in either list is expected to open that account in VIEW status on a new main tab.
        h.clickListLink("bankaccbilllistap", "bankaccountnumber", 1L);
        assertEquals("bd_accountbanks 1 VIEW MainNewTabPage", shown(h));
        h.clickListLink("inneraccbilllistap", "number", 4L);
        assertEquals("ifm_inneracct 4 VIEW MainNewTabPage", shown(h));
    }

    /** No accounts while adding; only closed inner accounts list nothing and leave currency open. */
    @Test
    public void noAccountsWhileAddingOrOnlyClosedInner() {
        DynamicObject s = strategy();
        // These records belong to no strategy, so a form opened for adding must list neither of
        // them.
        Store.add("bd_accountbanks", "acctstatus", "normal", "mulstrategy", new DynamicObjectCollection("mulstrategy"));
        Store.add("ifm_inneracct", "acctstatus", "normal");
        Host added = Host.open(FORM);
        assertTrue(listed(added, "bankaccbilllistap").isEmpty() && listed(added, "inneraccbilllistap").isEmpty());
        // Strategy 50 now has only a closed inner account, so both lists stay empty and, unlike in
        // accountsOfTheStrategy, currency stays enabled.
        Store.add("ifm_inneracct", "acctstatus", "closed", "mgrstratg", s);
        Host h = Host.open(FORM, 50L);
        assertTrue(listed(h, "bankaccbilllistap").isEmpty() && listed(h, "inneraccbilllistap").isEmpty());
        assertTrue(h.view().isEnabled("currency"));
    }

    /** A new strategy takes the org's base currency and isallowover "0"; the layout follows the status. */
    @Test
    public void newStrategyDefaultsAndLayout() {
        Host h = Host.open(FORM);
        // The new strategy's currency is the org's basecurrency, the record with id 7 that signIn
        // added.
        assertEquals(7L, ((DynamicObject) h.model().getValue("currency")).getPkValue());
        assertEquals("0", h.model().getValue("isallowover"));
        // While adding, barlog and applist are hidden and fs_baseinfo stays expanded; opening a
        // saved strategy shows barlog, collapses fs_baseinfo and locks number.
        assertFalse(h.view().isVisible("barlog") || h.view().isVisible("applist") || collapsed(h));
        assertTrue(h.view().isEnabled("number"));
        strategy();
        Host edit = Host.open(FORM, 50L);
        assertTrue(edit.view().isVisible("barlog") && collapsed(edit));
        assertFalse(edit.view().isEnabled("number"));
        // With the org's basecurrency cleared, a new form is expected to leave currency null
        // rather than fail.
        Store.get("bos_org", 100L).set("basecurrency", null);
        assertNull(Host.open(FORM).model().getValue("currency"));
    }

    /** The two flags give the strategies' names and codes, in every combination. */
    @Test
    public void flagsFillOpenAndInvolvedStrategies() {
        Host h = Host.open(FORM);
        h.edit("isoverstrgy", true);
        // isoverstrgy alone gives the name "透支策略" and the code ",1,"; the two values are joined by
        // one space for a single comparison.
        assertEquals("透支策略 ,1,", h.model().getValue("openstrgy") + " " + h.model().getValue("involstrgy"));
        h.edit("islimitstrgy", true);
        // Both flags give over before limit, whatever the order of the edits, and codes such as
        // ",1,2,".
        assertEquals("透支策略,限额策略 ,1,2,", h.model().getValue("openstrgy") + " " + h.model().getValue("involstrgy"));
        h.edit("isoverstrgy", false);
        assertEquals("限额策略 ,2,", h.model().getValue("openstrgy") + " " + h.model().getValue("involstrgy"));
        h.edit("islimitstrgy", false);
        // The lone space means that both fields are emptied to "" and not null, since null would
        // print as "null".
        assertEquals(" ", h.model().getValue("openstrgy") + " " + h.model().getValue("involstrgy"));
    }

    /** With the permission the over panel offers the enabled bank overdraft settings; the chosen fill the entry. */
    @Test
    public void overPanelFillsEntry() {
        // The permission grant the over panel checks for; without it, chooserRules gets an error
        // and no chooser.
        Store.add("perm_grant", "user", 1L, "org", 100L, "app", "am", "entity", FORM, "permitem", "47156aff000000ac");
        strategy();
        DynamicObject over = setting("bank", "overdraft", null, "1");
        DynamicObject over2 = setting("bank", "overdraft", null, "1");
        // The disabled setting, the inner-range setting and the keep setting must all be left out,
        // so only over and over2 qualify for a bank strategy.
        setting("bank", "overdraft", null, "0");
        setting("inner", "overdraft", null, "1");
        setting("bank", "keep", null, "1");
        Host h = Host.open(FORM, 50L);
        h.click("overpanelapflex");
        assertEquals(ids(Arrays.asList(over, over2)), offered(h));
        // Closing the chooser with over selected adds one entry row, which takes the setting's
        // full "save,submit" check ops.
        h.closeShown(h.view().lastShown(), chosen(over));
        DynamicObject row = h.model().getEntryEntity("entry").get(0);
        assertEquals(over.getPkValue(), row.getDynamicObject("billstrategy").getPkValue());
        assertEquals("save,submit 保存,提交", row.get("checkop") + " " + row.get("checkopname"));
    }

    /** No permission; inner range; model types; limits by the ways present; chosen left out; no choice. */
    @Test
    public void chooserRules() {
        DynamicObject keep = setting("inner", "keep", null, "1");
        DynamicObject keep2 = setting("inner", "keep", null, "1");
        DynamicObject single = setting("inner", "limit", "single", "1");
        DynamicObject over = setting("inner", "overdraft", null, "1");
        setting("inner", "limit", "day", "1");
        setting("bank", "keep", null, "1");
        // The strategy is an inner one and already holds keep in keepentry, so the keep chooser
        // must leave keep out.
        strategy("isinnerstrategy", true, "keepentry", entry("keepentry", "keep", keep));
        Host h = Host.open(FORM, 50L);
        h.click("overpanelapflex");
        assertEquals(Arrays.asList("error: 无“账户管理策略”的“新增”权限，请联系管理员。"), h.view().getNotifications());
        assertTrue(h.view().getShownForms().isEmpty());
        // The overnewentry operation is expected to show the chooser even without the grant,
        // offering only the inner overdraft setting.
        h.invoke("overnewentry");
        assertEquals(ids(Arrays.asList(over)), offered(h));
        h.click("keepadd");
        assertEquals(ids(Arrays.asList(keep2)), offered(h));
        // With no limitwayentry rows yet, the limit chooser offers nothing.
        h.click("limitadd");
        assertTrue(offered(h).isEmpty());
        // A single limit-way row makes the limit chooser offer the "single" detail setting and
        // leave out the "day" one.
        h.edit("limitway", "single", h.model().createNewEntryRow("limitwayentry"));
        h.click("limitpanelapflex");
        assertEquals(ids(Arrays.asList(single)), offered(h));
        // Closing the chooser with no selection adds no limitentry rows.
        h.closeShown(h.view().lastShown(), null);
        assertTrue(h.model().getEntryEntity("limitentry").isEmpty());
    }

    /** The update image opens the dialog with the row's and the setting's check ops; its result lands in the row. */
    @Test
    public void updateImageChangesCheckOps() {
        strategy("limitentry", entry("limitentry", "limit", setting("bank", "limit", "single", "1")));
        Host h = Host.open(FORM, 50L);
        h.click("limitupdateimg");
        FormShowParameter p = h.view().lastShown();
        assertEquals("am_strategy_updateop Modal", p.getFormId() + " " + p.getOpenStyle().getShowType());
        // The init values come from the row ("save") and the all values from the setting
        // ("save,submit"). The TreeMap sorts the keys, so the string is stable.
        assertEquals("{allCheckOpNamePropValue=保存,提交, allCheckOpPropValue=save,submit, initCheckOpNamePropValue=保存, "
                + "initCheckOpPropValue=save}", new TreeMap<>(p.getCustomParams()).toString());
        // The dialog's result is written to limit row 0, and the view is told to refresh
        // limitcheckop#0.
        h.closeShown(p, submit());
        assertEquals("submit 提交", h.model().getValue("limitcheckop", 0) + " " + h.model().getValue("limitcheckopname", 0));
        assertTrue(h.view().getUpdatedViews().contains("limitcheckop#0"));
    }

    /** The overmodifyentry operation works on the current row; a row without a setting gets a tip and nothing opens. */
    @Test
    public void currentRowAndRowWithoutSetting() {
        DynamicObject over = setting("bank", "overdraft", null, "1");
        // The main entry has two rows on the same setting, and keepentry has one row with no
        // setting.
        strategy("entry", entry("entry", "", over, over), "keepentry", entry("keepentry", "keep", (DynamicObject) null));
        Host h = Host.open(FORM, 50L);
        h.click("keepupdateimg");
        assertEquals(Arrays.asList("tip: 对应的单据控制策略不存在，不允许进行修改操作。"), h.view().getNotifications());
        assertTrue(h.view().getShownForms().isEmpty());
        // With row 1 focused, overmodifyentry is expected to change only that row, while row 0
        // keeps "save".
        h.focusRow("entry", 1);
        h.invoke("overmodifyentry");
        h.closeShown(h.view().lastShown(), submit());
        assertEquals("save submit", h.model().getValue("checkop", 0) + " " + h.model().getValue("checkop", 1));
    }

    /** Head limits become rows (single's count locked), unchanged; save clears the head, writes the rows back. */
    @Test
    public void headLimitsToRowsAndBack() {
        // singlelimitamt becomes a non-personal single row. The _p fields become a personal day
        // row with amount 500 and count 3, and the single row's count is null.
        strategy("ispaylimit", true, "singlelimitamt", new BigDecimal("100"), "daylimitamt_p", new BigDecimal("500"),
                "daylimitcount_p", 3);
        Host h = Host.open(FORM, 50L);
        assertEquals("single false 100 null, day true 500 3", limitRows(h));
        assertFalse(h.view().isEnabled("limitcount", 0));
        assertTrue(h.view().isEnabled("limitcount", 1));
        // Building the limit rows on load must not mark the data as changed.
        assertFalse(h.model().getDataChanged());
        int row = h.model().createNewEntryRow("limitwayentry");
        h.edit("limitway", "day", row);
        h.edit("limitamount", new BigDecimal("50"), row);
        h.edit("limitcount", 2, row);
        h.model().deleteEntryRow("limitwayentry", 0);
        // Saving writes the non-personal day row to daylimitamt and daylimitcount, keeps the
        // personal fields and clears singlelimitamt, because the single row was deleted.
        h.invoke("save");
        DynamicObject saved = Store.get(FORM, 50L);
        assertEquals("null 500 3 50 2", saved.get("singlelimitamt") + " " + saved.get("daylimitamt_p") + " "
                + saved.get("daylimitcount_p") + " " + saved.get("daylimitamt") + " " + saved.get("daylimitcount"));
        // When reopened, the rows come back in head-field order: the non-personal day row first,
        // then the personal one.
        assertEquals("day false 50 2, day true 500 3", limitRows(Host.open(FORM, 50L)));
        // ispaylimit stays false here, so a head amount on its own gives no limit rows.
        strategy("id", 51L, "singlelimitamt", new BigDecimal("100"));
        assertTrue(Host.open(FORM, 51L).model().getEntryEntity("limitwayentry").isEmpty());
    }

    /** A pair already present is refused (a personal edit keeps its row); single clears and locks the count. */
    @Test
    public void limitWayEdits() {
        strategy("ispaylimit", true, "singlelimitamt", new BigDecimal("100"), "daylimitamt", new BigDecimal("50"),
                "daylimitcount", 2, "daylimitamt_p", new BigDecimal("70"), "daylimitcount_p", 4);
        Host h = Host.open(FORM, 50L);
        // Rows start as single false, day false and day true. Turning row 1 into single would
        // repeat row 0's pair, so the edit returns false and the DUPLICATE tip appears.
        assertFalse(h.edit("limitway", "single", 1));
        assertEquals(Arrays.asList(DUPLICATE), h.view().getNotifications());
        // Row 2 is personal, so single is allowed there; its count of 4 is cleared and the field
        // is locked.
        assertTrue(h.edit("limitway", "single", 2));
        assertEquals("single false 100 null, day false 50 2, single true 70 null", limitRows(h));
        assertFalse(h.view().isEnabled("limitcount", 2));
        // Switching back to day unlocks the count but leaves it null, as the final rows show.
        h.edit("limitway", "day", 2);
        assertTrue(h.view().isEnabled("limitcount", 2));
        // Row 2 becoming non-personal would repeat row 1's day false pair, so the edit is refused.
        // Row 0 may become personal because row 2 is now day true.
        assertFalse(h.edit("limitpersonal", false, 2));
        assertTrue(h.edit("limitpersonal", true, 0));
        assertEquals(Arrays.asList(DUPLICATE, DUPLICATE), h.view().getNotifications());
        assertEquals("single true 100 null, day false 50 2, day true 70 null", limitRows(h));
    }
}

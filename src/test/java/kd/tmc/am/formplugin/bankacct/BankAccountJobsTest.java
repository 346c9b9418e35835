/*
 * Drives the bank account list and bill forms through Host, with rows put straight into Store, and
 * checks what each form shows, notifies or stores. Each test starts signed in as user 1 on org
 * 100; the helpers add orgs, permission grants and audited accounts, open the list with rows
 * selected, and assert that an item was refused with one notification or opened a modal form with
 * the expected ids. The cases cover the assign query checks, the defaulting of a new account's
 * company and open org, the company picker, the log link, the change apply settings and the
 * in-business check configuration.
 */
package kd.tmc.am.formplugin.bankacct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

/**
 * Bank account jobs through the host stand-in.
 */
public class BankAccountJobsTest {
    /**
     * ASSIGN and FUNDS are permission item ids written into grant rows; BY_ORG is the list item
     * key of the assign query by org.
     */
    private static final String ASSIGN = "80513208000000ac", FUNDS = "47156aff000000ac", BY_ORG = "amtblassign_searchorg";

    @Before
    public void signIn() {
        // Every test runs as user 1 with org 100 current; shown relies on this for useOrgId.
        Host.reset(1L, 100L);
    }

    private static DynamicObject org(long id, boolean funds, DynamicObject accountOrg) {
        // funds goes into fisbankroll; accountOrg is the row the new-account tests expect to see
        // as openorg.
        return Store.add("bos_org", "id", id, "name", "org" + id, "fisbankroll", funds, "accountorg", accountOrg);
    }

    private static void grant(long org, String item) {
        // A grant row for user 1 in app am on am_accountbank; tests that need no right leave it
        // out.
        Store.add("perm_grant", "user", 1L, "org", org, "app", "am", "entity", "am_accountbank", "permitem", item);
    }

    /** An audited, enabled account of its own master; more name/value pairs override. */
    private static void acct(long id, String strategy, DynamicObject createOrg, Object... more) {
        // The defaults pass the row checks of the assign query: status C, enable 1 and masterid
        // equal to the own id. Overriding one of them, as the refusal test does, trips a single
        // check.
        DynamicObject a = Store.add("am_accountbank", "id", id, "number", "A" + id, "ctrlstrategy", strategy,
                "status", "C", "enable", "1", "createorg", createOrg, "masterid", id);
        // more holds name/value pairs; an odd length fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            a.set((String) more[i], more[i + 1]);
        }
    }

    /** The account list with that create org picked (unless null) and the rows selected. */
    private static Host list(Long createOrg, Object... pks) {
        Host h = Host.openList("am_accountbank");
        if (createOrg != null) {
            // Picking a create org filters the list by createorg.id; the assign tests expect their
            // org and right checks to run against this picked org.
            h.filter("createorg.id", createOrg);
        }
        h.selectListRows(pks);
        return h;
    }

    /** Clicks an item that must be cancelled with nothing shown: its one notification. */
    private static String refused(Host h, String item) {
        // false means the click was cancelled; the returned text is the kind and the message, such
        // as "error: ...".
        assertFalse(h.clickItem(item));
        assertNull(h.view().lastShown());
        assertEquals(1, h.view().getNotifications().size());
        return h.view().getNotifications().get(0);
    }

    private static void shown(Host h, String formId, Long... ids) {
        FormShowParameter p = h.view().lastShown();
        // Form id and show type are joined into one string so a failure shows both.
        assertEquals(formId + " " + ShowType.Modal, p.getFormId() + " " + p.getOpenStyle().getShowType());
        Map<String, Object> params = new HashMap<>();
        params.put("ids", Arrays.asList(ids));
        params.put("useOrgId", 100L);
        params.put("entityNumber", "am_accountbank");
        // The custom params must be exactly these three: the selected ids in order, the current
        // org as useOrgId and the entity number.
        assertEquals(params, p.getCustomParams());
    }

    private static Host newAcct(String filterOrgs) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("am_accountbank");
        if (filterOrgs != null) {
            // selectedFilterOrgs is passed as text such as "[100]"; left out, the form gets no
            // preselection.
            p.setCustomParam("selectedFilterOrgs", filterOrgs);
        }
        return Host.open(p);
    }

    private static Object id(Host h, String field) {
        DynamicObject o = (DynamicObject) h.model().getValue(field);
        // Reads a basedata field as its primary key, null when the field is empty.
        return o == null ? null : o.getPkValue();
    }

    /** Checked rows of the cached org open the assign query by org. */
    @Test
    public void assignQueryByOrgOpens() {
        DynamicObject o = org(100, true, null);
        grant(100, ASSIGN);
        // The control view for am_accountbank plus a structure row putting org 100 in it as a
        // control unit are what strategy 2 needs; the next tests remove each piece in turn.
        Store.add("bd_ctrlview", "id", 900L, "entity", "am_accountbank");
        Store.add("bos_org_structure", "org", 100L, "view", 900L, "isctrlunit", true, "name", "org100");
        acct(10, "2", o);
        acct(11, "2", o);
        Host h = list(100L, 10L, 11L);
        // Both rows share create org 100 and strategy 2, so the click goes through and opens the
        // by-org query with their ids.
        assertTrue(h.clickItem(BY_ORG));
        shown(h, "am_assign_query_inh", 10L, 11L);
    }

    /** The org, strategy and row checks, in their order. */
    @Test
    public void assignQueryByOrgRefusesBadRows() {
        // No grant and no control view here, so each case is refused by a row check. Account 15
        // belongs to org 200, 17 has strategy 5, and 12 to 14 each break one default.
        DynamicObject o = org(100, true, null), other = org(200, true, null);
        acct(10, "2", o);
        acct(11, "1", o);
        acct(12, "3", o, "status", "A");
        acct(13, "3", o, "enable", "0");
        acct(14, "2", o, "masterid", 99L);
        acct(15, "3", other);
        acct(16, "3", o);
        acct(17, "5", o);
        String notCreator = "error: 当前组织不是数据的“创建组织”，不能“分配查询”。";
        // With org 200 picked, accounts created by org 100 are refused for strategy 2 and strategy
        // 1 alike.
        assertEquals(notCreator, refused(list(200L, 10L), BY_ORG));
        assertEquals(notCreator, refused(list(200L, 11L), BY_ORG));
        assertEquals("error: 未审核的数据不能分配查询。", refused(list(100L, 12L), BY_ORG));
        // The disabled message names the account number, A13.
        assertEquals("error: A13 数据已经禁用，请先启用再分配查询。", refused(list(100L, 13L), BY_ORG));
        assertEquals("tip: A14个性化的“自由分配”类型数据不能分配查询。", refused(list(100L, 14L), BY_ORG));
        // Two rows with different create orgs, then two with different strategies, are each
        // refused as a batch.
        assertEquals("error: 创建组织相同的数据才能批量分配查询。", refused(list(100L, 15L, 16L), BY_ORG));
        assertEquals("error: “控制策略”相同的数据才能批量分配查询。", refused(list(100L, 11L, 16L), BY_ORG));
        // Strategy 5 is refused with a request to switch to an assign strategy.
        assertEquals("error: 操作失败，请先将“控制策略”调整为“分配”类型。", refused(list(100L, 17L), BY_ORG));
    }

    /** Then the permission, the control view, the org in it and, for strategies 1 and 2, a control unit. */
    @Test
    public void assignQueryByOrgNeedsRightAndControlUnit() {
        DynamicObject o = org(100, true, null);
        acct(10, "2", o);
        acct(11, "1", o);
        acct(12, "3", o);
        // The row checks pass here, so the missing grant is the first refusal.
        assertEquals("tip: 您没有银行账户的分配查询操作的功能权限。", refused(list(100L, 10L), BY_ORG));
        grant(100, ASSIGN);
        // With the grant in place, a missing control view for the entity comes next.
        assertEquals("error: 获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", refused(list(100L, 10L), BY_ORG));
        Store.add("bd_ctrlview", "id", 900L, "entity", "am_accountbank");
        // The org's structure row sits in view 901, not in view 900 registered for am_accountbank.
        Store.add("bos_org_structure", "org", 100L, "view", 901L, "isctrlunit", true, "name", "org100");
        assertEquals("tip: 当前业务组织不在管控视图中。", refused(list(100L, 10L), BY_ORG));
        // A second structure row puts org 100 in view 900, but not as a control unit.
        Store.add("bos_org_structure", "org", 100L, "view", 900L, "isctrlunit", false, "name", "org100");
        String notUnit = "error: 使用组织“org100”不是管控单元，不能分配“控制策略”为“按管控单元%s分配”的基础数据。";
        // Strategy 2 is refused as free assignment (自由) and strategy 1 as level by level (逐级); the
        // org name in the message comes from the structure row.
        assertEquals(String.format(notUnit, "自由"), refused(list(100L, 10L), BY_ORG));
        assertEquals(String.format(notUnit, "逐级"), refused(list(100L, 11L), BY_ORG));
        // Strategy 3 needs no control unit, so the same setup lets it through.
        assertTrue(list(100L, 12L).clickItem(BY_ORG));
    }

    /** The assign query needs the right on the picked create org, else on the current org. */
    @Test
    public void assignQueryNeedsRight() {
        // Only org 100 is granted the assign right.
        grant(100, ASSIGN);
        String tip = "tip: 您没有账户查询的分配查询操作的功能权限。";
        // The right is checked on the picked create org 200 and fails.
        assertEquals(tip, refused(list(200L, 10L), "amtblassign_search"));
        // With no org picked the current org decides: 200 is refused, then 100 passes. It is set
        // back to 100 before the opening click because shown expects useOrgId 100.
        RequestContext.get().setOrgId(200L);
        assertEquals(tip, refused(list(null, 10L), "amtblassign_search"));
        RequestContext.get().setOrgId(100L);
        Host h = list(null, 10L);
        assertTrue(h.clickItem("amtblassign_search"));
        shown(h, "am_assign_query", 10L);
    }

    /** A successful assign opens the new assignment of the selected rows; a failed one nothing. */
    @Test
    public void assignOpensNewAssignment() {
        Host h = list(100L, 10L, 11L);
        // The assign operation succeeds by default and opens the new assignment with the selected
        // ids.
        h.invoke("assign");
        shown(h, "am_assign_new", 10L, 11L);
        // From here on the assign operation reports failure, and a failed assign shows nothing.
        Host.failOperations("assign");
        h = list(100L, 10L);
        h.invoke("assign");
        assertNull(h.view().lastShown());
    }

    /** A new account takes the single preselected funds org and its account org, saved status and enabled. */
    @Test
    public void newAccountTakesPreselectedFundsOrg() {
        // Org 100 is a funds org whose account org 101 is not.
        org(100, true, org(101, false, null));
        // A single preselected funds org is taken without any grant.
        Host h = newAcct("[100]");
        assertEquals(100L, id(h, "company"));
        assertEquals(101L, id(h, "openorg"));
        // A new account starts in status A and enabled.
        assertEquals(Arrays.asList("A", "1"), Arrays.asList(h.model().getValue("status"), h.model().getValue("enable")));
    }

    /** Without one preselected funds org, the permitted one (the current org first); none named, no openorg. */
    @Test
    public void newAccountFallsBackToPermittedFundsOrg() {
        // Only 300 and 500 hold the FUNDS grant; current org 100 holds none, 400 is not a funds
        // org and 500 has no account org.
        org(100, true, org(101, false, null));
        org(300, true, org(301, false, null));
        org(400, false, org(401, false, null));
        org(500, true, null);
        grant(300, FUNDS);
        grant(500, FUNDS);
        // No preselection, two preselected orgs, and one that is not a funds org all fall back to
        // 300 and its account org 301; the filter text serves as the assert message.
        for (String orgs : new String[]{null, "[100,500]", "[400]"}) {
            Host h = newAcct(orgs);
            assertEquals(orgs, Arrays.asList(300L, 301L), Arrays.asList(id(h, "company"), id(h, "openorg")));
        }
        // Once the current org is itself permitted it is taken over 300, and with no account org
        // the openorg stays empty.
        RequestContext.get().setOrgId(500L);
        Host h = newAcct(null);
        assertEquals(500L, id(h, "company"));
        assertNull(id(h, "openorg"));
    }

    /** Changing company sets openorg to its account org, cleared when it names none. */
    @Test
    public void companyChangeSetsOpenOrg() {
        org(100, true, org(101, false, null));
        org(300, true, null);
        // A bare account row is enough to open the bill.
        Store.add("am_accountbank", "id", 10L);
        Host h = Host.open("am_accountbank", 10L);
        // Org 300 names no account org, so switching to it clears openorg rather than keeping 101.
        h.edit("company", 100L);
        assertEquals(101L, id(h, "openorg"));
        h.edit("company", 300L);
        assertNull(id(h, "openorg"));
    }

    /** The company F7 offers only the funds orgs the user is authorised for. */
    @Test
    public void companyPickerOffersAuthorisedFundsOrgs() {
        org(100, true, null);
        org(200, true, null);
        org(300, false, null);
        org(400, true, null);
        // Only 100 is both a funds org and granted FUNDS: 200 has no grant, 300 is not a funds org
        // and 400 holds only ASSIGN.
        grant(100, FUNDS);
        grant(300, FUNDS);
        grant(400, ASSIGN);
        Store.add("am_accountbank", "id", 10L);
        assertEquals(Arrays.asList(100L), Host.open("am_accountbank", 10L).f7("company"));
    }

    /** The log item opens the record's operation log; the bar item is hidden only while adding. */
    @Test
    public void logOpensRecordOperationLog() {
        org(100, true, null);
        grant(100, FUNDS);
        Store.add("am_accountbank", "id", 10L, "number", "A10");
        Host h = Host.open("am_accountbank", 10L);
        // An existing bill shows baritemap; a new one, checked below, hides it.
        assertTrue(h.view().isVisible("baritemap"));
        h.clickItem("barlog");
        ListShowParameter p = h.view().lastShown();
        // The log list is filtered on the am app, the entity and the bill number A10.
        assertEquals("bos_log_operation [bizappid = am AND bizobjid = am_accountbank AND billno = A10]",
                p.getBillFormId() + " " + p.getListFilterParameter().getQFilters());
        assertFalse(newAcct(null).view().isVisible("baritemap"));
    }

    /** The settings take the current org, offer the account's own fields and describe the chosen ones. */
    @Test
    public void changeApplySettingsDescribeChosenFields() {
        org(100, true, null);
        Host h = Host.open("am_changeapplyconfig");
        // With no company given, the settings take current org 100.
        assertEquals(100L, id(h, "company"));
        // A TreeMap orders the combo items by value so the expected string is stable.
        Map<String, String> items = new TreeMap<>();
        for (ComboItem i : ((ComboEdit) h.view().getControl("showfields")).getComboItems()) {
            items.put(i.getValue(), i.getCaption().getLocaleValue());
        }
        assertEquals("{acctmanageamt=账户管理费金额, bank=开户行, bebankfunc=银企功能, comment=备注, company=资金组织, "
                + "ctrlstrategy=控制策略, currency=币种, enable=使用状态, inspectdate=巡检日期, managecurrency=账户管理费币种, "
                + "manager=业务负责人, masterid=主数据内码, name=账户名称, openorg=开户组织}", items.toString());
        // Empty and unknown keys are skipped; the remaining captions are joined with a full-width
        // semicolon in the chosen order.
        h.edit("showfields", "name,,bank,gone");
        assertEquals("账户名称；开户行", h.model().getValue("showfieldsdesc"));
        // Clearing the field gives an empty description, not null.
        h.edit("showfields", "");
        assertEquals("", h.model().getValue("showfieldsdesc"));
    }

    private static Host checkConfig() {
        // Entity objects 50, 51 and 52 let a row's billentity point at the change apply settings,
        // the bank account and the inspection bill; one entry row is added so row 0 exists.
        Store.add("bos_entityobject", "id", 50L, "number", "am_changeapplyconfig");
        Store.add("bos_entityobject", "id", 51L, "number", "am_accountbank");
        Store.add("bos_entityobject", "id", 52L, "number", "am_inspectbill");
        Host h = Host.open("am_inbusinesscheck");
        h.addEntryRow("entryentity");
        return h;
    }

    private static Map<String, String> picked(String key, String name) {
        // The value a field picker closes with: comma-joined keys and their comma-joined names.
        Map<String, String> r = new HashMap<>();
        r.put("key", key);
        r.put("name", name);
        return r;
    }

    /** The condition and field pickers open for the row's bill and their results land in the row. */
    @Test
    public void inBusinessCheckPickersFillRow() {
        Host h = checkConfig();
        h.edit("billentity", 50L, 0);
        // The condition picker gets the row's bill entity and that entity's fields as tree nodes.
        h.click("condition");
        FormShowParameter p = h.view().lastShown();
        assertEquals("am_applcondition am_changeapplyconfig", p.getFormId() + " " + p.getCustomParam("entitynumber"));
        assertTrue(p.<String>getCustomParam("treenodes").contains("showfieldsdesc"));
        String json = "{\"exprDesc\":\"组织 = 100\",\"expression\":\"company = 100\"}";
        // Closing with the JSON puts exprDesc in condition and the whole JSON in
        // savecondition_tag.
        h.closeShown(p, json);
        assertEquals(Arrays.asList("组织 = 100", json), Arrays.asList(h.model().getValue("condition", 0), h.model().getValue("savecondition_tag", 0)));
        h.click("condition");
        // Reopening hands the saved JSON back as the expression.
        assertEquals(json, h.view().lastShown().getCustomParam("expression"));
        h.click("entityfieldname");
        p = h.view().lastShown();
        List<Map<String, Object>> fields = p.getCustomParam("operator");
        // The field picker lists the bill's fields, sorted here for comparison, with nothing
        // preselected yet.
        assertEquals("am_entity_field [company 组织, showfields 展示字段, showfieldsdesc 展示字段描述] null", p.getFormId() + " "
                + fields.stream().map(f -> f.get("key") + " " + f.get("name")).sorted().collect(Collectors.toList()) + " " + p.getCustomParam("operator_selected"));
        h.closeShown(p, picked("company,showfields", "组织,展示字段"));
        h.click("orgfieldname");
        h.closeShown(h.view().lastShown(), picked("company", "组织"));
        // Keys and names land in separate columns, entity fields and org fields apart.
        assertEquals(Arrays.asList("company,showfields", "组织,展示字段", "company", "组织"), Arrays.asList(h.model().getValue("entityfieldkey", 0),
                h.model().getValue("entityfieldname", 0), h.model().getValue("orgfieldkey", 0), h.model().getValue("orgfieldname", 0)));
        h.click("entityfieldname");
        // Reopened, the stored keys come back split into a preselected list.
        assertEquals(Arrays.asList("company", "showfields"), h.view().lastShown().getCustomParam("operator_selected"));
        h.edit("billentity", 52L, 0);
        h.click("condition");
        String nodes = h.view().lastShown().getCustomParam("treenodes");
        // Switched to the inspection bill, the tree offers billno but not opinion.
        assertEquals(Arrays.asList(true, false), Arrays.asList(nodes.contains("\"id\":\"billno\""), nodes.contains("\"id\":\"opinion\"")));
    }

    /** No bill, no picker; a too long result refused; a new bill clears the condition trio; an emptied name its key. */
    @Test
    public void inBusinessCheckRules() {
        Host h = checkConfig();
        h.click("condition");
        h.click("entityfieldname");
        // With no billentity each picker is refused with the same error and nothing opens.
        assertEquals(Arrays.asList("error: 请选择“业务单据”。", "error: 请选择“业务单据”。"), h.view().getNotifications());
        assertNull(h.view().lastShown());
        h.edit("billentity", 50L, 0);
        h.click("orgfieldname");
        // A key of 2001 characters is one past the 2000 limit; it is refused as the third
        // notification and orgfieldkey stays empty.
        h.closeShown(h.view().lastShown(), picked(String.join("", Collections.nCopies(2001, "a")), "a"));
        assertEquals("error: 操作数量过多，超过文本最大长度限制（2000）， 请重新选择。", h.view().getNotifications().get(2));
        assertNull(h.model().getValue("orgfieldkey", 0));
        List<String> all = Arrays.asList("condition", "savecondition", "savecondition_tag", "entityfieldkey", "entityfieldname", "orgfieldkey", "orgfieldname");
        // Every column holds v first so the clearing below can be seen.
        all.forEach(f -> h.model().setValue(f, "v", 0));
        h.edit("billentity", 51L, 0);
        h.edit("entityfieldname", "", 0);
        // A new billentity leaves the three condition columns null; emptying entityfieldname nulls
        // entityfieldkey; the org columns keep v.
        assertEquals(Arrays.asList(null, null, null, null, "", "v", "v"), all.stream().map(f -> h.model().getValue(f, 0)).collect(Collectors.toList()));
        h.edit("orgfieldname", "", 0);
        // Emptying orgfieldname clears orgfieldkey the same way.
        assertNull(h.model().getValue("orgfieldkey", 0));
    }
}

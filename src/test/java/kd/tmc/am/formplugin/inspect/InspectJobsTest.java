/*
 * Drives the inspection bill, its batch-fill and change dialogs, the inspection and log lists and
 * the inspection scheme through Host, over rows placed in Store. Each test signs in as user 1 on
 * org 100 and stores account 10; bill builds an inspection bill numbered XJ1 whose entry rows all
 * point at that account, and draft adds a downstream bill in a given status. The change dialog is
 * opened from what changedeal showed and confirmed as its own Host, after which the stored bill,
 * the downstream rows and the account are read back from Store.
 */
package kd.tmc.am.formplugin.inspect;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Inspection jobs through the host stand-in.
 */
public class InspectJobsTest {
    /**
     * The tip changedeal gives when the selected row fails its opening checks.
     */
    private static final String NOT_DRAFT = "tip: 仅允许变更同时满足以下条件的分录：1、处理意见为“账户销户”或“账户变更”；2、巡检状态为“账户处理中”且对应下游单据为“暂存”状态。";
    /**
     * One day (86,400,000 ms) after the current date, so it lies after the keepdate minimum,
     * today, which openAuditedBill checks.
     */
    private static final Date KEEP = new Date(DateUtils.getCurrentDate().getTime() + 86_400_000L);
    private DynamicObject acct;

    @Before
    public void signIn() {
        Host.reset(1L, 100L);
        // Account 10, referenced through a copy by every entry row that bill builds.
        acct = Store.add("am_accountbank", "id", 10L);
    }

    /** Entry rows of (id, opinion, applyid), all on the account. */
    private Host bill(String status, Object... rows) {
        // rows is read in threes: entry id, opinion, applyid. For example 11L, "close", close
        // makes one row; a length that is not a multiple of three fails with
        // ArrayIndexOutOfBoundsException.
        DynamicObjectCollection entry = new DynamicObjectCollection("entry");
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject r = entry.addNew();
            r.set("id", rows[i]);
            r.set("account", acct.copy());
            r.set("opinion", rows[i + 1]);
            r.set("applyid", rows[i + 2]);
            // Every row starts with reason r, which the refusal tests check is left untouched.
            r.set("reason", "r");
        }
        // The bill is always id 1, so a test that builds a second one empties the store first.
        return Host.open("am_inspectbill", Store.add("am_inspectbill", "id", 1L, "billno", "XJ1", "billstatus", status, "entry", entry).getPkValue());
    }

    private static Object draft(String entity, String status) {
        // A downstream bill with only a status; its primary key goes into an entry's applyid.
        return Store.add(entity, "billstatus", status).getPkValue();
    }

    private static DynamicObject stored(int row) {
        // Reads the saved row from Store, so asserts see what was persisted rather than the open
        // form's model.
        return Store.get("am_inspectbill", 1L).getDynamicObjectCollection("entry").get(row);
    }

    /** Selects the rows, runs changedeal and opens the change form it showed (null when none). */
    private static Host changeDeal(Host h, int... rows) {
        // Counting the shown forms before the call tells a refusal, which adds none, from an
        // opened dialog.
        int shown = h.view().getShownForms().size();
        h.selectEntryRows("entry", rows);
        h.invoke("changedeal");
        // The new dialog is opened as its own Host so it can be filled and confirmed.
        return h.view().getShownForms().size() == shown ? null : Host.open(h.view().lastShown());
    }

    /** Opening an audited bill. */
    @Test
    public void openAuditedBill() {
        Object close = draft("am_acctclosebill", "A");
        Object change = draft("am_changeapply", "B");
        // Row 11 has a draft close bill, 12 a submitted change bill, and 13 is unhandled with no
        // downstream bill.
        Host h = bill("C", 11L, "close", close, 12L, "change", change, 13L, "unhandle", null);
        HostView v = h.view();
        // The keepdate control cannot go before today, and only the unhandled row may edit it.
        assertEquals(DateUtils.getCurrentDate(), ((DateEdit) v.getControl("keepdate")).getMinDate());
        assertEquals(asList(false, false, true), asList(v.isEnabled("keepdate", 0), v.isEnabled("keepdate", 1), v.isEnabled("keepdate", 2)));
        // An audited bill still opens in edit, with both hand push and change deal shown.
        assertEquals(OperationStatus.EDIT, v.getStatus());
        assertTrue(v.isVisible("handpush") && v.isVisible("changedeal"));
        // applybillstatus shows the downstream bill's status text: draft for A, submitted for B,
        // none without a bill; filling it does not mark the model changed.
        assertEquals(asList("暂存", "已提交", null), h.model().getEntryEntity("entry").stream().map(r -> r.get("applybillstatus")).collect(toList()));
        assertFalse(h.model().getDataChanged());
    }

    /** The applyno link opens the row's downstream bill in edit in a new tab. */
    @Test
    public void applyNoOpensDownstream() {
        Object change = draft("am_changeapply", "A");
        Host h = bill("C", 11L, "unhandle", null, 12L, "change", change);
        // Clicks the link on row 1, whose applyid is the draft change bill.
        h.clickEntryLink("entry", "applyno", 1);
        BillShowParameter p = h.view().lastShown();
        assertEquals(asList("am_changeapply", change, ShowType.MainNewTabPage, OperationStatus.EDIT),
                asList(p.getFormId(), p.getPkId(), p.getOpenStyle().getShowType(), p.getStatus()));
    }

    /** D is view only, no push or change; C with every row pushed has no push. */
    @Test
    public void openRulesByStatus() {
        Object close = draft("am_acctclosebill", "A");
        // Status D opens read-only and hides both actions.
        HostView d = bill("D", 11L, "close", close).view();
        assertEquals(OperationStatus.VIEW, d.getStatus());
        assertFalse(d.isVisible("handpush") || d.isVisible("changedeal"));
        // Empties the store before a second bill with id 1 is added; close still sits in the row's
        // applyid.
        Store.clear();
        HostView c = bill("C", 11L, "close", close).view();
        // The only row has an applyid, so nothing is left to push, while change deal stays.
        assertFalse(c.isVisible("handpush"));
        assertTrue(c.isVisible("changedeal"));
    }

    /** The opinion enables or locks the row's keep date. */
    @Test
    public void opinionTogglesKeepDate() {
        Host h = bill("A", 11L, "close", null);
        // Only unhandle leaves the keep date editable.
        h.edit("opinion", "unhandle", 0);
        assertTrue(h.view().isEnabled("keepdate", 0));
        h.edit("opinion", "change", 0);
        assertFalse(h.view().isEnabled("keepdate", 0));
    }

    /** The selected rows go on the push's option, then the bill refreshes. */
    @Test
    public void handPushCarriesSelectedRows() {
        Host h = bill("C", 11L, "close", null, 12L, "unhandle", null, 13L, "change", null);
        // Rows 0 and 2 are the close and change rows without downstream bills.
        h.selectEntryRows("entry", 0, 2);
        assertTrue(h.invoke("handpush").isSuccess());
        // The operation option carries the selection as JSON, here [[0,2]]; the second recorded
        // operation is the refresh.
        assertEquals("[[0,2]]", h.view().getOperations().get(0).getOption().getVariableValue("selectRows"));
        assertEquals("refresh", h.view().getOperations().get(1).getOperateKey());
    }

    /** Nothing selected, an unhandled row, a row already pushed: tip and cancelled. */
    @Test
    public void handPushRefusals() {
        Host h = bill("C", 11L, "close", null, 12L, "unhandle", null, 13L, "change", 99L);
        String[] tips = {"tip: 先勾选需要手工下推的巡检分录数据。", "tip: 仅允许手工下推处理意见为“账户销户”或“账户变更”，且不存在下游单据的分录。"};
        // No selection, a selection including the unhandled row, and the row already pushed to 99.
        // The first gets the selection tip and the other two the push-rule tip, chosen by
        // Math.min(i, 1).
        int[][] selections = {{}, {0, 1}, {2}};
        for (int i = 0; i < selections.length; i++) {
            h.selectEntryRows("entry", selections[i]);
            assertFalse(h.invoke("handpush").isSuccess());
            assertEquals(tips[Math.min(i, 1)], h.view().getNotifications().get(i));
        }
        // No push operation is recorded for any of them.
        assertTrue(h.view().getOperations().isEmpty());
    }

    /** The batch-fill dialog's values land on the selected rows; none selected -> tip. */
    @Test
    public void batchFillRound() {
        Host h = bill("A", 11L, "close", null, 12L, "close", null, 13L, "change", null);
        // Rows 0 and 2 are selected; row 1 must stay as it was.
        h.selectEntryRows("entry", 0, 2);
        h.invoke("batchfill");
        FormShowParameter p = h.view().lastShown();
        assertEquals(asList("am_inspect_batchfill", ShowType.Modal), asList(p.getFormId(), p.getOpenStyle().getShowType()));
        // The shown dialog is opened and filled; confirming closes it.
        Host d = Host.open(p);
        d.edit("opinion", "unhandle");
        d.edit("reason", "still used");
        d.edit("keepdate", KEEP);
        d.invoke("confirm");
        assertTrue(d.view().isClosed());
        // Saved so stored() reads the filled values.
        h.invoke("save");
        for (int row : new int[]{0, 2}) {
            assertEquals(asList("unhandle", "still used", KEEP), asList(stored(row).get("opinion"), stored(row).get("reason"), stored(row).get("keepdate")));
        }
        // Row 1 keeps close and r.
        assertEquals(asList("close", "r"), asList(stored(1).get("opinion"), stored(1).get("reason")));

        // An empty selection gets the tip and opens no second dialog; the batch-fill dialog from
        // above stays the only shown form.
        h.selectEntryRows("entry");
        h.invoke("batchfill");
        assertEquals("tip: 请先勾选需要批量填充的巡检分录数据。", h.view().getNotifications().get(0));
        assertEquals(1, h.view().getShownForms().size());
    }

    /** Close -> change on an audited bill: draft close bill deleted, draft change bill pushed. */
    @Test
    public void changeDealRound() {
        Object close = draft("am_acctclosebill", "A");
        Host h = bill("C", 11L, "unhandle", null, 12L, "close", close);
        // Row 1 holds a draft close bill, so the change dialog opens.
        Host d = changeDeal(h, 1);
        FormShowParameter p = d.view().getFormShowParameter();
        assertEquals("am_inspect_change", p.getFormId());
        // The dialog gets bill id 1, entry id 12, account 10 twice and bill status C as custom
        // params.
        assertEquals(asList(1L, 12L, 10L, 10L, "C"), asList("id", "entry_id", "account", "entry_account", "billstatus")
                .stream().map(p.getCustomParams()::get).collect(toList()));
        // The dialog starts from the row's opinion and reason.
        assertEquals(asList("close", "r"), asList(d.model().getValue("opinion"), d.model().getValue("reason")));
        d.edit("opinion", "change");
        d.edit("reason", "renamed");
        d.invoke("confirm");

        // Confirming deletes the draft close bill and pushes a change apply in status A for
        // account 10.
        assertNull(Store.get("am_acctclosebill", close));
        DynamicObject apply = Store.rows("am_changeapply").get(0);
        assertEquals(asList("A", 10L), asList(apply.get("billstatus"), apply.getDynamicObject("accountbank").getPkValue()));
        DynamicObject e = stored(1);
        // The stored row takes the new opinion and reason and points at the pushed bill by id and
        // number.
        assertEquals(asList("change", "renamed", apply.getPkValue(), apply.get("billno")),
                asList(e.get("opinion"), e.get("reason"), e.get("applyid"), e.get("applyno")));
        assertEquals("success: “变更处理”操作成功。", h.view().getNotifications().get(0));
        // After the success notification the open bill shows the new downstream bill as a draft.
        assertEquals(asList(apply.getPkValue(), "暂存"), asList(h.model().getValue("applyid", 1), h.model().getValue("applybillstatus", 1)));
    }

    /** Opening rules: one row; for status C not unhandled, an applyid, a draft; other status unchecked. */
    @Test
    public void changeDealOpeningChecks() {
        Object submitted = draft("am_acctclosebill", "B");
        // Row 0 is unhandled, row 1 a close with no downstream bill, row 2 a close whose bill is
        // submitted.
        Host h = bill("C", 11L, "unhandle", null, 12L, "close", null, 13L, "close", submitted);
        // Two selected rows are refused with the one-row tip.
        assertNull(changeDeal(h, 1, 2));
        assertEquals("tip: 请选中一行巡检分录数据进行变更处理。", h.view().getNotifications().get(0));
        for (int row = 0; row < 3; row++) {
            // Each single row then fails a different opening check and gets NOT_DRAFT.
            assertNull(changeDeal(h, row));
        }
        assertEquals(Collections.nCopies(4, NOT_DRAFT), h.view().getNotifications().subList(1, 5));
        Store.clear();
        // On a bill in status A the row checks are skipped, so even an unhandled row opens the
        // dialog.
        assertEquals("am_inspect_change", changeDeal(bill("A", 11L, "unhandle", null), 0).view().getFormShowParameter().getFormId());
    }

    /** Confirm rules: unchanged opinion, downstream no longer a draft: tip, nothing saved. */
    @Test
    public void changeDealConfirmRefusals() {
        Object close = draft("am_acctclosebill", "A");
        Host d = changeDeal(bill("C", 11L, "close", close), 0);
        // Only the reason changes, so confirm is refused for an unchanged opinion.
        d.edit("reason", "other");
        d.invoke("confirm");
        assertEquals("tip: “变更后处理意见”未发生变动，请先修改。", d.view().getNotifications().get(0));
        // The close bill is submitted in the store while the dialog is open; confirm sees the new
        // status and refuses.
        Store.get("am_acctclosebill", close).set("billstatus", "B");
        d.edit("opinion", "change");
        d.invoke("confirm");
        assertEquals("tip: 巡检分录对应的下游单据不为“暂存”状态，不允许提交变更。", d.view().getNotifications().get(1));
        // The dialog stays open, and neither the entry nor the close bill changes.
        assertFalse(d.view().isClosed());
        assertEquals(asList("close", "r"), asList(stored(0).get("opinion"), stored(0).get("reason")));
        assertEquals(1, Store.rows("am_acctclosebill").size());
    }

    /** To unhandled: final entry, account's inspect date = keep date. */
    @Test
    public void changeDealToUnhandledMovesInspectDate() {
        Object change = draft("am_changeapply", "A");
        Host d = changeDeal(bill("C", 11L, "change", change), 0);
        d.edit("opinion", "unhandle");
        d.edit("keepdate", KEEP);
        d.invoke("confirm");
        // The draft change bill is deleted and nothing is pushed for unhandle.
        assertTrue(Store.rows("am_changeapply").isEmpty() && Store.rows("am_acctclosebill").isEmpty());
        // The row is finished (isfinish 1) with the keep date, which also becomes the account's
        // inspectdate.
        assertEquals(asList("unhandle", "1", KEEP), asList(stored(0).get("opinion"), stored(0).get("isfinish"), stored(0).get("keepdate")));
        assertEquals(KEEP, Store.get("am_accountbank", 10L).get("inspectdate"));
    }

    /** A push that fails (the account is gone) leaves its message in errorreason. */
    @Test
    public void changeDealPushErrorLandsInErrorReason() {
        Object close = draft("am_acctclosebill", "A");
        Host d = changeDeal(bill("C", 11L, "close", close), 0);
        // The account is deleted after the dialog opened, so the push finds none.
        Store.delete("am_accountbank", 10L);
        d.edit("opinion", "change");
        d.invoke("confirm");
        // The opinion is still saved; errorreason holds the same text executePush records for a
        // missing account.
        assertEquals(asList("change", "账户不存在。"), asList(stored(0).get("opinion"), stored(0).get("errorreason")));
        // The draft close bill is deleted anyway and no change apply is created.
        assertTrue(Store.rows("am_changeapply").isEmpty() && Store.rows("am_acctclosebill").isEmpty());
    }

    /** The chosen users join each selected bill's own inspectors; the new ones get one warning. */
    @Test
    public void transpondAddsInspectors() {
        // Bill 1 gets inspector 1, bill 2 inspector 2 and bill 3 none; only bills 1 and 2 are
        // selected.
        for (long u = 1; u <= 3; u++) {
            Store.add("bos_user", "id", u);
        }
        DynamicObjectCollection first = new DynamicObjectCollection("inspector"), inspectors = new DynamicObjectCollection("inspector");
        first.addNew().set("fbasedataid", Store.get("bos_user", 1L).copy());
        inspectors.addNew().set("fbasedataid", Store.get("bos_user", 2L).copy());
        Store.add("am_inspectbill", "id", 1L, "inspector", first);
        Store.add("am_inspectbill", "id", 2L, "inspector", inspectors);
        Store.add("am_inspectbill", "id", 3L);
        Host h = Host.openList("am_inspectbill");
        h.selectListRows(1L, 2L);
        h.invoke("transpond");
        ListShowParameter p = h.view().lastShown();
        // transpond offers a multi-select user list.
        assertEquals(asList("bos_user", true), asList(p.getBillFormId(), p.isMultiSelect()));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(2L));
        chosen.add(new ListSelectedRow(3L));
        // Users 2 and 3 are chosen.
        h.closeShown(p, chosen);

        // Chosen users are added to each selected bill without repeating one already there; bill 3
        // stays empty.
        assertEquals(asList(asList(1L, 2L, 3L), asList(2L, 3L), asList()), asList(inspectorIds(1L), inspectorIds(2L), inspectorIds(3L)));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        // A single warning goes to user 3 only, its title counting two bills, with a link to the
        // inspection bill list.
        assertEquals(asList("您有2条待处理的账户巡检处理单，请尽快处理", asList(3L), "warning",
                "http://localhost:8080/index.html?formId=am_inspectbill&type=list&list_formId=bos_list"),
                asList(sent.get(0).getTitle(), sent.get(0).getUserIds(), sent.get(0).getType(), sent.get(0).getContentUrl()));
        assertEquals("success: 操作成功。", h.view().getNotifications().get(0));
    }

    private static List<Object> inspectorIds(long bill) {
        // Ids are sorted so the comparison does not depend on entry order.
        return Store.get("am_inspectbill", bill).getDynamicObjectCollection("inspector").stream()
                .map(i -> i.getDynamicObject("fbasedataid").getPkValue()).sorted().collect(toList());
    }

    /** Scheme link; viewinspect lists the log's bills only; nothing for a log without details. */
    @Test
    public void inspectLogLinks() {
        DynamicObject scheme = Store.add("am_inspectscheme");
        for (long b = 1; b <= 3; b++) {
            Store.add("am_inspectbill", "id", b);
        }
        DynamicObjectCollection detail = new DynamicObjectCollection("detail");
        detail.addNew().set("inspectbillid", 1L);
        detail.addNew().set("inspectbillid", 3L);
        // Log 7 lists bills 1 and 3 in its details; log 8 has none.
        Store.add("am_inspectlog", "id", 7L, "inspectscheme", scheme.copy(), "detail", detail);
        Store.add("am_inspectlog", "id", 8L, "inspectscheme", scheme.copy());
        Host h = Host.openList("am_inspectlog");
        // Clicking the scheme number on log 7 opens the scheme in edit.
        h.clickListLink("billlistap", "inspectscheme_number", 7L);
        BillShowParameter s = h.view().lastShown();
        assertEquals(asList("am_inspectscheme", scheme.getPkValue(), BillOperationStatus.EDIT), asList(s.getFormId(), s.getPkId(), s.getBillStatus()));

        // viewinspect opens a bill list that shows only bills 1 and 3, the ones log 7 details.
        h.invoke("viewinspect");
        BillList bills = Host.open(h.view().<ListShowParameter>lastShown()).view().getControl("billlistap");
        assertEquals(asList(1L, 3L), bills.getRows().stream().map(DynamicObject::getPkValue).collect(toList()));
        // For log 8, which has no details, nothing new is shown, so the count stays at two.
        h.selectListRows(8L);
        h.invoke("viewinspect");
        assertEquals(2, h.view().getShownForms().size());
    }

    /** A new scheme's inspector and its name; the combo of user fields; changing the inspector. */
    @Test
    public void newSchemeInspector() {
        Host h = Host.open("am_inspectscheme");
        // A new scheme defaults to the manager field and its caption as the inspector name.
        assertEquals(asList("manager", "业务负责人"), asList(h.model().getValue("inspector"), h.model().getValue("inspectorname")));
        List<ComboItem> items = h.view().<ComboEdit>getControl("inspector").getComboItems();
        // The inspector combo offers the creator, manager and modifier fields, sorted here for
        // comparison.
        assertEquals(asList("creator", "manager", "modifier"), items.stream().map(ComboItem::getValue).sorted().collect(toList()));
        // customrange starts hidden.
        assertFalse(h.view().isVisible("customrange"));
        h.edit("inspector", "creator");
        assertEquals("创建人", h.model().getValue("inspectorname"));
    }

    /** The customrange control, statsource clearing, useorg F7, save refreshing. */
    @Test
    public void schemeEntryRules() {
        Host h = Host.open("am_inspectscheme");
        h.model().createNewEntryRow("entry");
        h.model().createNewEntryRow("entry");
        h.edit("daterange", "custom", 0);
        h.edit("daterange", "custom", 1);
        // With row 1 still custom, customrange stays visible after row 0 changes; it hides once no
        // row is custom.
        h.edit("daterange", "month", 0);
        assertTrue(h.view().isVisible("customrange"));
        h.edit("daterange", "month", 1);
        assertFalse(h.view().isVisible("customrange"));

        h.model().setValue("statconditiondesc", "d", 1);
        h.model().setValue("statcondition_tag", "{}", 1);
        // Changing statsource clears that row's condition description and tag.
        h.edit("statsource", "am_inspectbill", 1);
        assertEquals(asList(null, null), asList(h.model().getValue("statconditiondesc", 1), h.model().getValue("statcondition_tag", 1)));

        Object a = Store.add("bos_org").getPkValue();
        Object b = Store.add("bos_org").getPkValue();
        Object c = Store.add("bos_org").getPkValue();
        h.model().createNewEntryRow("orgentry");
        h.model().createNewEntryRow("orgentry");
        h.edit("useorg", a, 0);
        h.edit("useorg", b, 1);
        // Row 0's useorg picker offers its own org a and the unused c, but not b, which row 1
        // holds.
        assertEquals(asList(a, c), h.f7("useorg", 0));

        h.invoke("save");
        // Saving is followed by a refresh, and one scheme is stored.
        assertEquals("refresh", h.view().getOperations().get(1).getOperateKey());
        assertEquals(1, Store.rows("am_inspectscheme").size());
    }

    /** The condition editor gets the entity's fields; its JSON gives tag and shortened description. */
    @Test
    public void schemeConditionEditor() {
        Host h = Host.open("am_inspectscheme");
        h.model().createNewEntryRow("entry");
        // The stat condition editor works on the row's statsource entity.
        h.edit("statsource", "am_inspectbill", 0);
        h.click("statconditiondesc");
        FormShowParameter p = h.view().lastShown();
        assertEquals(asList("fcs_ctrlcondition", "am_inspectbill"), asList(p.getFormId(), p.getCustomParam("entitynumber")));
        h.click("useconditiondesc");
        p = h.view().lastShown();
        // The use condition editor works on am_accountbank, whose fields include inspectdate.
        assertEquals("am_accountbank", p.getCustomParam("entitynumber"));
        assertTrue(p.<String>getCustomParam("treenodes").contains("\"id\":\"inspectdate\""));
        // A 300-character description: ten digits repeated 30 times.
        String desc = String.join("", Collections.nCopies(30, "0123456789"));
        String json = "{\"exprDesc\":\"" + desc + "\",\"expression\":\"a = 1\"}";
        h.closeShown(p, json);
        // It is cut to its first 250 characters plus "...", while the tag keeps the full JSON.
        assertEquals(asList(desc.substring(0, 250) + "...", json), asList(h.model().getValue("useconditiondesc", 0), h.model().getValue("usecondition_tag", 0)));
    }

    /** Running an inspection from the scheme list marks the operation as started by hand. */
    @Test
    public void executeInspectFromListIsByHand() {
        Host list = Host.openList("am_inspectscheme");
        list.invoke("executeinspect");
        // The operation started from the list carries executetype hand.
        assertEquals("hand", list.view().getOperations().get(0).getOption().getVariableValue("executetype"));
    }
}

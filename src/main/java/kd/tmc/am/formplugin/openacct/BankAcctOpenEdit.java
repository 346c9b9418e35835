package kd.tmc.am.formplugin.openacct;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 银行账户开户申请单编辑插件
 */
public class BankAcctOpenEdit extends AbstractBillPlugIn {
}

/*
 * Gson fills each field from the data key of the same name, so renaming a field, PrintName for
 * example, leaves it null; orderId comes from Order.
 */
package com.teltalio.payplugin.ui.pay;

import com.teltalio.payplugin.ui.Order;

/** A recharge the pay host approved: what the slip shows, and the issuer's answer for IC cards. */
public class AccountRechargeOrder extends Order {
	public String dealType;
	public String PrintName;
	public String customerNumber;
	public String terminalNumber;
	public String customerID;
	public String cardNumber;
	public String flowId;
	public String singleInstitution;
	public String issueCardInstitution;
	public String createTime;
	public String money;
	public String memberId;
	public String useCash;
	public String gainCash;
	public String useShop;
	public String gainShop;
	public String batchNumber;
	public String grantNumber;
	public String referenceNumber;
	public String icResponse;
}

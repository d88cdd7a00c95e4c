/*
 * Outgoing side of a payment: given a Bill, it produces the script for the payment page form or
 * issues a refund.
 */
package cn.js.icode.common.payment;

public interface IPaymentSender {

	public void setBill(Bill bill);

	/**
	 * 用于页面支付的表单，包括值和Script脚本（如JQuery提交表单）
	 * @return
	 */
	public String getPayFormScript();

	/**
	 * 退款
	 * @return
	 */
	public String refund();

}

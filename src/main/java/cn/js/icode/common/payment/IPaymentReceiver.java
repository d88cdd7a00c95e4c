/*
 * Reads an incoming payment result: the Bill it refers to, whether it verifies and succeeded, a
 * message, and whether it is a purchase or a refund.
 */
package cn.js.icode.common.payment;

public interface IPaymentReceiver {

	public Bill getBill();

	/**
	 * 验证
	 * @return
	 */
	public boolean verify();

	/**
	 * 是否支付成功
	 * @return
	 */
	public boolean isSuccess();

	/**
	 * 支付结果的描述
	 * @return
	 */
	public String getMessage();

	/**
	 * 交易类型（购买或退款）
	 * @return
	 */
	public TransactionType getTransactionType();

	public enum TransactionType {
		Buy, Refund
	}

}

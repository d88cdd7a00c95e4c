/*
 * Hooks supplied by the shop side of a payment. They load an order by its business number, convert
 * it into a Bill and produce the payment number. They also react when a payment completes, fails
 * or is canceled. Sessions and business objects are passed as plain Object, so implementations
 * cast them to their own types.
 */
package cn.js.icode.common.payment;

import cn.js.icode.common.exception.ICodeException;

public interface IPaymentAddition {

	/**
	 * 获取商城的业务单（订单）数据
	 * @param javaSession
	 * @param bizNo
	 * @return
	 * @throws ICodeException
	 */
	public Object getBizData(Object javaSession, String bizNo) throws ICodeException;

	/**
	 * 从商城的业务单（订单）对象转换成支付单
	 * @param javaSession
	 * @param bizData
	 * @return
	 * @throws ICodeException
	 */
	public Bill toPaymentBill(Object javaSession, Object bizData) throws ICodeException;

	/**
	 * 获取支付单的支付单号
	 * @param javaSession
	 * @param bill
	 * @param max
	 * @return
	 * @throws ICodeException
	 */
	public String getPayNo(Object javaSession, Object bill, Integer max) throws ICodeException;

	/**
	 * 支付完成后，进行会话处理
	 * @param session
	 * @param bill
	 * @return
	 * @throws ICodeException
	 */
	public Object onPayCompleted(Object session, Bill bill) throws ICodeException;

	/**
	 * 支付失败处理
	 * @param session
	 * @param bill
	 * @return
	 * @throws ICodeException
	 */
	public Object onPayFailed(Object session, Bill bill) throws ICodeException;

	/**
	 * 支付取消
	 * @param session
	 * @param bill
	 * @return
	 * @throws ICodeException
	 */
	public Object onPayCanceled(Object session, Bill bill) throws ICodeException;

}

/*
 * Runnable worker whose description is logged when its threads start.
 */
package cn.js.icode.common.service;

public interface IWorker extends Runnable {

	public String getDescription();

}

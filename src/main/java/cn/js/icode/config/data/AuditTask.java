/*
 * Plain holder of an audit task: applicant, auditor, business code and number, and whether it has
 * been audited.
 */
package cn.js.icode.config.data;

/**
 * 审批任务（由权限管理系统提供）
 */
public class AuditTask {
	public Long id = null;
	public Long applicantId = null;
	public Long auditUserId = null;
	public String bizCode = null;
	public String bizNo = null;
	public Boolean audited = null;
}

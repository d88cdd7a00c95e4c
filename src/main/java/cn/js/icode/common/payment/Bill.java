/*
 * Payment record passed between the payment interfaces. Identity rests on payNo alone, so two
 * Bills with an equal payNo are equal and hash alike whatever their amounts or other fields.
 */
package cn.js.icode.common.payment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Bill {
	public String payNo = "";
	public String buyerName = "";
	public String goodsName = "";
	public Integer amount = 0;
	public String memo = "";
	public Date payTime = null;
	/**
	 * Holds extra values that have no dedicated field.
	 */
	public Map<String, Object> restData = new HashMap<String, Object>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((payNo == null) ? 0 : payNo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Bill other = (Bill) obj;
		if (payNo == null) {
			if (other.payNo != null) return false;
		} else if (!payNo.equals(other.payNo)) return false;
		return true;
	}

}

/*
 * Holds organization ids marked as included or excluded and renders them as an SQL " in (1,2)" or
 * " not in (1,2)" fragment; an empty scope gives null when inclusive and "" when exclusive.
 */
package cn.js.icode.system.data;

import java.util.Set;

public class OrganzationScope{
	private boolean in=true;
	private Set<Long> scope=null;

	public boolean isIn(){
		return in;
	}

	public void setIn(boolean in){
		this.in=in;
	}

	public Set<Long> getScope(){
		return scope;
	}

	public void setScope(Set<Long> scope){
		this.scope=scope;
	}
	
	
	public String toSQLWhere(){
		if(scope!=null&&!scope.isEmpty()){
			StringBuffer sb=new StringBuffer();
			for(Long l:scope)
				if(sb.length()>0)
					sb.append(",").append(l);
				else
					sb.append(l);
			sb.insert(0,in?" in (":" not in (");
			sb.append(")");
			return sb.toString();
		}
		return in?null:"";
	}
	
	
}

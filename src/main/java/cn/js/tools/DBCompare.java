/*
 * Command-line report that compares two configured database connections. The "application" alias
 * is the reference and "other" is the target. It first prints the tables that exist only in the
 * reference. Then, for each table found in both, it lists columns missing from the target (-),
 * changed in type or size (*), or present only in the target (+). Column metadata is read through
 * JDBC DatabaseMetaData on connections taken from SQLPool by alias. Tables found only in the
 * target are not listed.
 */
package cn.js.tools;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.sql.SQLPool;
import cn.js.icode.common.sql.generator.TableKeyMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 比较两个库的差异
 */
public class DBCompare {
	private static final String ALIAS_DEFAULT="application";//以*为基准
	private static final String ALIAS_OTHER="other";//*的另一个环境
	
	public static void main(String[] args) {
		//表范围	
		Set<String> tbls1=TableKeyMetaData.getTables(ALIAS_DEFAULT);
		Set<String> tbls2=TableKeyMetaData.getTables(ALIAS_OTHER);
		List<String> joinList=new ArrayList<String>();
		
		System.out.print("## 1. 以default为基准，other缺少的表 ");
		List<String> noList=new ArrayList<String>();
		// Only tables present on both sides go to joinList, and only those get a column
		// comparison.
		for(String table:tbls1){
			if(!tbls2.contains(table))
				noList.add(table);
			else
				joinList.add(table);
		}
		System.out.println(noList.size()+" 张");
		Collections.sort(noList);
		for(int i=0;i<noList.size();i++)
			System.out.println("\t"+(i+1)+"  - "+noList.get(i));
		System.out.println("\n");
		
		//字段范围
		Collections.sort(joinList);
		System.out.println("## 2. 以default为基准，other缺少（-）、修改（*）、增加（+）的字段");
		for(int i=0;i<joinList.size();i++){
			String table=joinList.get(i);
			Map<String,Field> mp1=getFields(ALIAS_DEFAULT,table);
			Map<String,Field> mp2=getFields(ALIAS_OTHER,table);
			StringBuffer sb=new StringBuffer();
			String missing=compareMissingFields(table,mp1,mp2);
			if(missing!=null&&missing.trim().length()>0){
				if(sb.length()>0)
					sb.append("\n");
				sb.append(missing);
			}
			
			String changed=compareChangedFields(table,mp1,mp2);
			if(changed!=null&&changed.trim().length()>0){
				if(sb.length()>0)
					sb.append("\n");
				sb.append(changed);
			}
			
			String added=compareAddedFields(table,mp1,mp2);
			if(added!=null&&added.trim().length()>0){
				if(sb.length()>0)
					sb.append("\n");
				sb.append(added);
			}
			
			// A table with no column differences prints nothing, not even its name.
			if(sb.length()>0){
				sb.insert(0,"\t "+table+"\n");
				System.out.println(sb);
				System.out.println();
			}
		}
	}
	
	// 比较字段 其它环境更多的字段(+)
	private static String compareAddedFields(String table, Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb=new StringBuffer();
		
		// Walking the target's columns finds the ones the reference lacks.
		for(String name:mp2.keySet()){
			Field f1=mp1.get(name);
			Field f2=mp2.get(name);
			if(f1==null){
				if(sb.length()>0)
					sb.append("\n");
				sb.append("\t  + "+f2.name+" "+f2.type+"("+f2.size+")");
			}
		}
		return sb.toString();
	}

	// 比较字段 其它环境类型和大小更改了(*)
	private static String compareChangedFields(String table, Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb=new StringBuffer();
		
		for(String name:mp1.keySet()){
			Field f1=mp1.get(name);
			Field f2=mp2.get(name);
			if(f2==null)
				continue;//是-了，不在这里处理了
			
			// A size of 0 marks types whose length is ignored, so two datetime columns can differ
			// only by type name.
			if(f1.type.equals(f2.type)&&f1.size==f2.size)//无修改
				continue;
			
			if(sb.length()>0)
				sb.append("\n");
			sb.append("\t  * "+f1.name+" "+f1.type+getTypeSize(f1.size)+" ==> "+f2.name+" "+f2.type+getTypeSize(f2.size));
		}
		return sb.toString();
	}
	
	private static String  getTypeSize(int size){
		// A size of 0 or less prints no parentheses: bigint stays "bigint", while varchar with
		// size 50 prints "varchar(50)".
		return size<=0?"":"("+size+")";
	}
	// 比较字段 其它环境缺少的字段(-)
	private static String compareMissingFields(String table,Map<String, Field> mp1, Map<String, Field> mp2) {
		StringBuffer sb=new StringBuffer();
		
		for(String name:mp1.keySet()){
			Field f1=mp1.get(name);
			Field f2=mp2.get(name);
			if(f2==null){
				if(sb.length()>0)
					sb.append("\n");
				sb.append("\t  - "+f1.name);
			}
		}
		return sb.toString();
	}

	
	private static Map<String,Field> getFields(String alias,String table){
		Map<String,Field> mp=new HashMap<String,Field>();
		Connection conn=null;
		ResultSet rs=null;
		try{
			conn=SQLPool.getConnection(alias);
			String catalog=conn.getCatalog();
			DatabaseMetaData dmd=conn.getMetaData();
			String schema=getSchema(dmd,alias);
			
			rs=dmd.getColumns(catalog,schema,table,null);
			if(rs!=null){
				while(rs.next()){
					Field f=new Field();
					f.name=rs.getString("COLUMN_NAME");
					// Type names are lower-cased so comparison ignores case. bigint, tinyint and
					// any type containing "date" or "time" get size 0, so a different reported
					// size on those types is not shown as a change.
					f.type=rs.getString("TYPE_NAME").toLowerCase();
					if(f.type.equals("bigint")||f.type.equals("tinyint")||f.type.indexOf("date")>=0||f.type.indexOf("time")>=0)
						f.size=0;
					else
						f.size=rs.getInt("COLUMN_SIZE");
					mp.put(f.name,f);
				}
				rs.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(rs!=null){
				try{
					rs.close();
				}catch(SQLException e){}
			}
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return mp;
	}
	
	private static String getSchema(DatabaseMetaData dmd,String alias){
		// An explicit <alias>.connection.schema setting wins. Otherwise the first schema whose
		// name equals the configured user name, ignoring case, is used.
		String schema=Config.getProperty(alias+".connection.schema");
		if(schema==null){
			String username=Config.getProperty(alias+".connection.username");
			ResultSet rs=null;
			try{
				rs=dmd.getSchemas();
				while(rs!=null&&rs.next()){
					String temp=rs.getString(1);
					if(temp!=null&&temp.equalsIgnoreCase(username)){
						schema=temp;
						break;
					}
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}finally{
				if(rs!=null){
					try{
						rs.close();
					}catch(SQLException exp){
						exp.printStackTrace();
					}
				}
			}
		}
		// A blank schema becomes null, which tells getColumns not to narrow the search by schema.
		if(schema!=null&&schema.trim().length()==0)
			schema=null;
		return schema;
	}
	
	/** 字段：名称、类型、大小 **/
	static class Field{
		String name;
		String type;
		int size;
	}
}

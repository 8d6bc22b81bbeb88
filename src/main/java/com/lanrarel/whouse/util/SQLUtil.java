/*
 * Opens a writable database through DBHelper and answers whether a named table exists by listing
 * the table rows of sqlite_master.
 */
package com.lanrarel.whouse.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrarel.whouse.sql.DBHelper;

import java.util.ArrayList;

public class SQLUtil {
	
	private DBHelper helper;
	private SQLiteDatabase db;
	//返回所有表的名称
	ArrayList<String> tableNameList =null ;
	
	public SQLUtil(Context context){
	
		 helper = new DBHelper(context);
		 db = helper.getWritableDatabase();
		 
	}
	/**
	 * 判断表是否存在
	 * @return
	 */
	public boolean isExist(String tabName){
		String sql ="select name from sqlite_master where type='table'";
		Cursor cursor = db.rawQuery(sql, null);
		// The list is rebuilt on every call, so afterwards it holds the names from that call's
		// query.
		tableNameList =new ArrayList<String>(); 
		if (cursor != null) {  
            while (cursor.moveToNext()) {  
                String name = cursor.getString(0);  
                System.out.println("表的名称："+name);
                tableNameList.add(name);  
            } 
            cursor.close();
		}
		// The result is true only on an exact, case-sensitive match, and false when there are no
		// tables. Example: with tables android_metadata and scan, "scan" returns true and "Scan"
		// returns false.
		boolean flag = true ;
		if(tableNameList.size() == 0){
			flag = false ;
		}else {
            for(int i=0 ;i < tableNameList.size() ;i++){
            	if(tabName.equals(tableNameList.get(i))){
            		flag = true;
            		break;
            	}else {
					
            		flag = false;
				}
            }
		}
		return flag;
	}
	

}

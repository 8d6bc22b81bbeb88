/*
 * Static SQLite schema helper.
 */
package com.lanrarel.whouse.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Utils {
	/**
	 * 判断表中是否有某一列：读表的建表语句，再看新加的列
	 */
	public static boolean checkColumnExists2(SQLiteDatabase db, String tableName, String columnName) {
		// True when sqlite_master has an entry with that name whose CREATE text contains
		// columnName anywhere, ASCII case ignored.
		Cursor cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",
				new String[] { tableName, "%" + columnName + "%" });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}

/*
 * Creates and versions the SQLite database nibp.db, which holds one table of readings with time,
 * systolic, diastolic and pulse columns. The table and column names come from the nested FELLINFO
 * constants. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version
 * differs from DATABASE_VERSION.
 */
package com.taltavel.luckbaby.pressure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//创建数据表
public class DBOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "nibp.db";
    public static final int DATABASE_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MY_ID is filled by SQLite's autoincrement, so inserts can leave it out. Every other
        // column is not null, so an insert missing any of them fails; SYS and HR are text columns
        // while DIA is INTEGER.
        String sql = "create table " + FELLINFO.TABLE_NAME +
                "(" +
                FELLINFO.ID + " INTEGER primary key autoincrement," +
                FELLINFO.TIME + " text not null," +
                FELLINFO.SYS + " text not null," +
                FELLINFO.DIA + " INTEGER  not null," +
                FELLINFO.HR + " text not null" +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored reading, because the table is dropped before onCreate
        // builds it again empty.
        db.execSQL("drop table if exists " + FELLINFO.TABLE_NAME);
        onCreate(db);
    }

    public interface FELLINFO {
        String TABLE_NAME = "MY_NIBP";//表名
        String ID = "MY_ID";//id
        String TIME = "MY_TIME";//时间
        String SYS = "MY_SYS";//收缩压
        String DIA = "MY_DIA";//舒张压
        String HR = "MY_HR";//脉率
    }
}

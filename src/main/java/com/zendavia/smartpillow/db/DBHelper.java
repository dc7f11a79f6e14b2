/*
 * Opens the sleep_data.db SQLite database at schema version 4 and defines the summary, detail and
 * analysis tables that the DAOs read and write. Creating the database drops any of the three
 * tables that already exist and then recreates them. An upgrade from any older version runs the
 * same path, so a version change discards all stored rows.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = DBHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "sleep_data.db"; // 数据库名称
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
	 * rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 4; // 版本

	// 表名
	public static final String TB_SUMMARY = "tbSummary";
	public static final String TB_DETAIL = "tbDetail";
	public static final String TB_ANALYSIS = "tbAnalysis";
	/**
	 * dropTables works only from this array; a table added in createTables but not listed here
	 * survives a version change with its old schema, because creation uses "if not exists".
	 */
	private static final String[] TABLES = { TB_SUMMARY, TB_DETAIL, TB_ANALYSIS};

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//如果以前有表就删掉表
		ArrayList<String> dropTableSqls = dropTables();
		for(String s : dropTableSqls){
			db.execSQL(s);
		}
		//创建新的表
		ArrayList<String> createTableSqls = createTables();
		for(String s : createTableSqls){
			db.execSQL(s);
		}
	}

	/**
	 * 创建表sql
	 * 
	 * @return
	 */
	private ArrayList<String> createTables() {
		// Column order in these statements fixes the indexes the DAOs' fillBean methods read
		// through select *.
		ArrayList<String> sqls = new ArrayList<String>();
		// 创建数据汇总表
		String tbSummary = "create table if not exists " + TB_SUMMARY + "("
				+ "_id integer primary key autoincrement,"
				+ "deviceAddr varchar(64) not null," + "starttime integer not null,"
				+ "recordcount integer not null," + "year integer not null,"
				+ "month integer not null," + "day integer not null)";
		// 创建数据详情表
		String tbDetail = "create table if not exists " + TB_DETAIL + "("
				+ "_id integer primary key autoincrement,"
				+ "deviceAddr varchar(64) not null," + "starttime integer not null,"
				+ "heartRate text not null," + "breathRate text not null,"
				+ "status text not null," + "statusValue text not null)";
		// 创建数据报表统计表
		String tbAnalysis = "create table if not exists " + TB_ANALYSIS + "("
				+ "_id integer primary key autoincrement,"
				+ "deviceAddr varchar(64) not null," + 
				"starttime integer not null,"
				+ "duration integer not null,"
				+ "avgHr integer not null,"
				+ "avgBr integer not null," 
				+ "asleepTime integer not null,"
				+ "awakeTime integer not null," 
				+ "lightTime integer not null,"
				+ "deepTime integer not null," 
				+ "breathSlowTime integer not null,"
				+ "breathFastTime integer not null," 
				+ "heartSlowTime integer not null,"
				+ "heartFastTime integer not null," 
				+ "snoreCount integer not null,"
				+ "leavePillowCount integer not null," 
				+ "breathPauseCount integer not null,"
				+ "breathPauseTime integer not null," 
				+ "turnOverCount integer not null,"
				+ "score integer not null," 
				+ "sleepState integer not null,"
				+ "bestQuota integer not null default 0," 
				+ "worstQuota integer not null default 0)";

		sqls.add(tbSummary);
		sqls.add(tbDetail);
		sqls.add(tbAnalysis);
		return sqls;
	}

	private ArrayList<String> dropTables() {
		ArrayList<String> sqls = new ArrayList<String>();
		String sql = null;
		int len = TABLES.length;
		for (int i = 0; i < len; i++) {
			sql = "drop table if exists " + TABLES[i];
			sqls.add(sql);
		}
		return sqls;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores oldVersion and newVersion: all three tables are dropped and recreated empty.
		onCreate(db);
	}

}

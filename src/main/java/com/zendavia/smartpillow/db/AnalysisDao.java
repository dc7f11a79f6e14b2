/*
 * Stores and reads per-session sleep analysis rows in the analysis table, keyed by device address
 * and start time in seconds. Inserts come one at a time through execSQL or as a batch through one
 * compiled statement inside a transaction. Reads run raw queries and turn each row into an
 * Analysis through fillBean, whose column indexes follow the table order DBHelper creates. Every
 * public method gets the database from the helper and closes it before returning. The sleep-state
 * byte array is stored as its Arrays.toString text and parsed back by StringUtil when read.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AnalysisDao {
	private static final String TAG = AnalysisDao.class.getSimpleName();
			
	private static AnalysisDao instance = null;

	/**
	 * Creates the single instance lazily under the class lock, so two concurrent first calls don't
	 * build two helpers; only the Context from the first call reaches the DBHelper, and later ones
	 * are ignored.
	 */
	public static synchronized AnalysisDao getInstance(Context context) {
		if(instance == null){
			instance = new AnalysisDao(context);
		}
		return instance;
	}

	private DBHelper dbHelper;

	private AnalysisDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 添加一条记录，不检查同一时间点是否有数据
	 * @param starttime
	 */
	private static final String SQL_INSERT = "insert into "+DBHelper.TB_ANALYSIS+"(deviceAddr,starttime,duration,avgHr,avgBr,asleepTime,awakeTime,lightTime,deepTime,breathSlowTime,breathFastTime,heartSlowTime,heartFastTime,snoreCount,leavePillowCount,breathPauseCount,breathPauseTime,turnOverCount,score,sleepState,bestQuota,worstQuota) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Values fill the placeholders in SQL_INSERT's column order, so wakeTime goes into awakeTime.
	 * sleepState is written as text such as "[1, 2, 3]". The database is closed after every
	 * insert, so each call reopens it.
	 */
	public void addAnalysis(String deviceAddr, int starttime, int duration, int avgHr, int avgBr, int asleepTime, int wakeTime, int lightTime, int deepTime, int breathSlowTime, int breathFastTime, int heartSlowTime, int heartFastTime, int snoreCount, int leavePillowCount, int breathPauseCount, int breathPauseTime, int turnOverCount, byte score, byte[] sleepState, byte bestQuota, byte worstQuota){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(SQL_INSERT, new Object[]{deviceAddr, starttime, duration, avgHr, avgBr, asleepTime, wakeTime, lightTime, deepTime, breathSlowTime, breathFastTime, heartSlowTime, heartFastTime, snoreCount, leavePillowCount, breathPauseCount, breathPauseTime, turnOverCount, score, Arrays.toString(sleepState), bestQuota, worstQuota});
		db.close();
	}
	
	/**
	 * 批量添加，不检查同一时间点是否有数据
	 * @param list
	 */
	public void addAnalysis(List<Analysis> list){
		int size = (list == null) ? 0 : list.size();
		if(size > 0){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Compiled once and re-bound for each row; all 22 indexes are bound on every pass, so
			// no value carries over from the previous row.
			SQLiteStatement statement = db.compileStatement(SQL_INSERT);
			// The whole list is one transaction: if any insert throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back every row of the batch.
			db.beginTransaction();
			try {
				for(int i=0; i<size; i++){
					Analysis analysis = list.get(i);
					// Every value is bound as a string, and SQLite's integer column affinity turns
					// numeric text back into integers. bindString throws on null, so each item
					// needs a device address.
					statement.bindString(1, analysis.getDeviceAddr());
					statement.bindString(2, String.valueOf(analysis.getStartTime()));
					statement.bindString(3, String.valueOf(analysis.getDuration()));
					statement.bindString(4, String.valueOf(analysis.getAvgHr()));
					statement.bindString(5, String.valueOf(analysis.getAvgBr()));
					statement.bindString(6, String.valueOf(analysis.getAsleepTime()));
					statement.bindString(7, String.valueOf(analysis.getAwakeTime()));
					statement.bindString(8, String.valueOf(analysis.getLightTime()));
					statement.bindString(9, String.valueOf(analysis.getDeepTime()));
					statement.bindString(10, String.valueOf(analysis.getBreathSlowTime()));
					statement.bindString(11, String.valueOf(analysis.getBreathFastTime()));
					statement.bindString(12, String.valueOf(analysis.getHeartSlowTime()));
					statement.bindString(13, String.valueOf(analysis.getHeartFastTime()));
					statement.bindString(14, String.valueOf(analysis.getSnoreCount()));
					statement.bindString(15, String.valueOf(analysis.getLeavePillowCount()));
					statement.bindString(16, String.valueOf(analysis.getBreathPauseCount()));
					statement.bindString(17, String.valueOf(analysis.getBreathPauseTime()));
					statement.bindString(18, String.valueOf(analysis.getTurnOverCount()));
					statement.bindString(19, String.valueOf(analysis.getScore()));
					statement.bindString(20, Arrays.toString(analysis.getSleepState()));
					statement.bindString(21, String.valueOf(analysis.getBestQuota()));
					statement.bindString(22, String.valueOf(analysis.getWorstQuota()));
					statement.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				// The statement is released first, then the transaction is ended (committed or
				// rolled back), and only then is the database closed.
				statement.close();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 查询指定起始时间的数据，查询不到返回null
	 * @param deviceAddr
	 * @param starttime
	 * @return 
	 */
	public Analysis getAnalysis(String deviceAddr, int starttime){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from "+DBHelper.TB_ANALYSIS+" where deviceAddr = ? and starttime = ?";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(starttime)});
		Analysis item = null;
		// Only the first matching row is turned into a bean; with several rows for the same start
		// time, SQLite decides which one comes first.
		if(cur.moveToNext()){
			item = fillBean(cur);
		}
		cur.close();
		db.close();
		return item;
	}
	
	/**
	 * 查询当月数据，起始于当月第一天0时0分0秒，终止于下一个月第一天0时0分0秒
	 * @param deviceAddr
	 * @param year
	 * @param month
	 * @return
	 */
	public List<Analysis> getMonthData(String deviceAddr, int year, int month){
		// month is Calendar's zero-based month, so 0 is January. Both bounds are local midnights
		// in seconds: a record starting exactly on the first is returned, one on the second is not.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// MILLISECOND still holds the current time's value, but integer division by 1000 drops it,
		// so stime is the local midnight in whole seconds.
		int stime = (int)(cal.getTimeInMillis()/1000);
		// Calendar carries into the next year, so month 11 plus one gives 1 January of the
		// following year as the exclusive end.
		cal.add(Calendar.MONTH, 1);
		int etime = (int)(cal.getTimeInMillis()/1000);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from "+DBHelper.TB_ANALYSIS+" where deviceAddr = ? and starttime >= ? and starttime < ?";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(stime), String.valueOf(etime)});
		List<Analysis> list = new ArrayList<Analysis>();
		while (cur.moveToNext()) {
			Analysis item = fillBean(cur);
			list.add(item);
		}
		cur.close();
		db.close();
		return list;
	}
	
	/**
	 * 查询指定起始时间的数据
	 * @param deviceAddr
	 * @param stimes
	 * @return
	 */
	public List<Analysis> getMonthData(String deviceAddr, int[] stimes){
		List<Analysis> list = new ArrayList<Analysis>();
		int len = (stimes == null) ? 0 : stimes.length;
		if(len > 0){
			// Builds the IN list from the int values, e.g. {100, 200} becomes "(100,200)". A null
			// or empty array returns an empty list without running any query.
			StringBuffer args = new StringBuffer();
			args.append("(");
			for(int i=0; i<len; i++){
				args.append(stimes[i]);
				if(i < len-1){
					args.append(",");
				}
			}
			args.append(")");
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select * from "+DBHelper.TB_ANALYSIS+" where deviceAddr = ? and starttime in "+args.toString();
			Cursor cur = db.rawQuery(sql, new String[]{deviceAddr});
			while (cur.moveToNext()) {
				Analysis item = fillBean(cur);
				list.add(item);
			}
			cur.close();
			db.close();
		}
		return list;
	}
	
	public Analysis getLastAnalysis(String deviceAddr){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest start time first, so the first row is the device's latest session.
		String sql = "select * from "+DBHelper.TB_ANALYSIS+" where deviceAddr = ? order by starttime desc";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr});
		Analysis item = null;
		if(cur.moveToNext()){
			item = fillBean(cur);
		}
		//获取当天的时长最长的记录
		if(item != null){
			int starttime = item.getStartTime();
			Calendar cal = Calendar.getInstance();
			// Multiplying by 1000L keeps the arithmetic in long; an int product would overflow for
			// present-day second counts.
			cal.setTimeInMillis(starttime * 1000L);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			int stime = (int)(cal.getTimeInMillis()/1000);
			// The window spans the 86400 seconds after the local midnight of the latest session's
			// day; a latest start at 23:30 puts the window over that whole calendar day, where the
			// longest session is picked.
			int etime = stime+86400;
			sql = "select * from "+DBHelper.TB_ANALYSIS+" where deviceAddr = ? and starttime > ? and starttime < ? order by duration desc";
			cur.close();
			cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(stime), String.valueOf(etime)});
			// When this query finds no row, item stays the latest session from the first query.
			if(cur.moveToNext()){
				item = fillBean(cur);
			}
		}
		cur.close();
		db.close();
		return item;
	}
	
	/**
	 * Indexes follow the analysis table's column order in DBHelper.createTables (_id at 0 through
	 * worstQuota at 22), because the queries select *.
	 */
	private Analysis fillBean(Cursor cur){
        Analysis item = new Analysis();
        item.setId(cur.getInt(0));
        item.setDeviceAddr(cur.getString(1));
        item.setStartTime(cur.getInt(2));
        item.setDuration(cur.getInt(3));
        item.setAvgHr(cur.getInt(4));
        item.setAvgBr(cur.getInt(5));
        item.setAsleepTime(cur.getInt(6));
        item.setAwakeTime(cur.getInt(7));
        item.setLightTime(cur.getInt(8));
        item.setDeepTime(cur.getInt(9));
        item.setBreathSlowTime(cur.getInt(10));
        item.setBreathFastTime(cur.getInt(11));
        item.setHeartSlowTime(cur.getInt(12));
        item.setHeartFastTime(cur.getInt(13));
        item.setSnoreCount(cur.getInt(14));
        item.setLeavePillowCount(cur.getInt(15));
        item.setBreathPauseCount(cur.getInt(16));
        item.setBreathPauseTime(cur.getInt(17));
        item.setTurnOverCount(cur.getInt(18));
        item.setScore((byte)cur.getInt(19));
        item.setSleepState(StringUtil.str2ByteArray(cur.getString(20)));
        item.setBestQuota((byte)cur.getInt(21));
        item.setWorstQuota((byte)cur.getInt(22));
		return item;
	}
}

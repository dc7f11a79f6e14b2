/*
 * Stores per-session summary rows (start time, record count and the session's year, month and day)
 * and answers the calendar queries built on them. Inserts come one at a time or as a transactional
 * batch through one compiled statement. Reads return either one summary per day of a month or the
 * distinct months of a year that have data. Year, month and day are stored exactly as the caller
 * passes them, and DetailDao's monthly query filters on these same columns.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SummaryDao {
	private static final String TAG = SummaryDao.class.getSimpleName();
			
	private static SummaryDao instance = null;

	/**
	 * Lazy single instance under the class lock; later contexts are ignored.
	 */
	public static synchronized SummaryDao getInstance(Context context) {
		if(instance == null){
			instance = new SummaryDao(context);
		}
		return instance;
	}

	private DBHelper dbHelper;

	private SummaryDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 添加一条记录，不检查同一时间点是否有数据
	 * @param deviceAddr
	 * @param starttime 起始时间，精确到秒
	 * @param recordCount 数据总条数
	 * @param year
	 * @param month
	 * @param day
	 */
	public void addSummary(String deviceAddr, int starttime, int recordCount, int year, int month, int day){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "insert into "+DBHelper.TB_SUMMARY+"(deviceAddr,starttime,recordcount,year,month,day) values (?,?,?,?,?,?)";
		db.execSQL(sql, new Object[]{deviceAddr, starttime, recordCount, year, month, day});
		db.close();
	}
	
	/**
	 * 批量添加，不检查同一时间点是否有数据
	 * @param list
	 */
	public void addSummary(List<Summary> list){
		int size = (list == null) ? 0 : list.size();
		if(size > 0){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into "+DBHelper.TB_SUMMARY+"(deviceAddr,starttime,recordcount,year,month,day) values (?,?,?,?,?,?)";
			// Compiled once and re-bound on every pass; a null device address makes bindString
			// throw, and the finally block then ends the transaction without commit, rolling back
			// the batch.
			SQLiteStatement statement = db.compileStatement(sql);
			db.beginTransaction();
			try {
				for(int i=0; i<size; i++){
					Summary summ = list.get(i);
					statement.bindString(1, summ.getDeviceAddr());
					statement.bindString(2, String.valueOf(summ.getStartTime()));
					statement.bindString(3, String.valueOf(summ.getRecordCount()));
					statement.bindString(4, String.valueOf(summ.getYear()));
					statement.bindString(5, String.valueOf(summ.getMonth()));
					statement.bindString(6, String.valueOf(summ.getDay()));
					statement.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				statement.close();
				db.endTransaction();
				db.close();
			}
		}
	}

	public List<Summary> getMonthData(String deviceAddr, int year, int month){
		LogUtil.log(TAG+" getMonthData addr:"+deviceAddr+",y:"+year+",m:"+month);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordering by start time ascending, then record count descending, makes the first row seen
		// for each day that day's earliest session, with the larger record count winning a tie.
		String sql = "select * from "+DBHelper.TB_SUMMARY+" where deviceAddr = ? and year = ? and month = ? order by starttime asc, recordcount desc";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(year), String.valueOf(month)});
		List<Summary> list = new ArrayList<Summary>();
		List<String> cache = new ArrayList<String>();//记录已添加的日期
		while (cur.moveToNext()) {
			Summary item = fillBean(cur);
			LogUtil.log(TAG+" getMonthData item:"+item);
			String day = item.getYear()+"-"+item.getMonth()+"-"+item.getDay();
			// Keeps only the first row for each year-month-day key; e.g. two rows for the same day
			// starting at 1000 and 5000 yield only the 1000 one. The lookup scans a list holding
			// at most one key per day.
			if(!cache.contains(day)){
				cache.add(day);
				list.add(item);
			}
		}
		cur.close();
		db.close();
		LogUtil.log(TAG+" getMonthData list:"+list);
		return list;
	}
	
	public List<Integer> getMonthData(String deviceAddr, int year){
		LogUtil.log(TAG+" getMonthData addr:"+deviceAddr+",y:"+year);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// distinct returns each month once; with no order by, the order of the months is not
		// fixed.
		String sql = "select distinct month from "+DBHelper.TB_SUMMARY+" where deviceAddr = ? and year = ?";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(year)});
		List<Integer> list = new ArrayList<Integer>();
		while (cur.moveToNext()) {
			list.add(cur.getInt(0));
		}
		cur.close();
		db.close();
		LogUtil.log(TAG+" getMonthData list:"+list);
		return list;
	}
	
	/**
	 * Indexes follow tbSummary's column order in DBHelper.createTables; year comes back as a
	 * short, and month and day are narrowed to byte.
	 */
	private Summary fillBean(Cursor cur){
        Summary item = new Summary();
        item.setId(cur.getInt(0));
        item.setDeviceAddr(cur.getString(1));
        item.setStartTime(cur.getInt(2));
        item.setRecordCount(cur.getInt(3));
        item.setYear(cur.getShort(4));
        item.setMonth((byte)cur.getInt(5));
        item.setDay((byte)cur.getInt(6));
		return item;
	}
}

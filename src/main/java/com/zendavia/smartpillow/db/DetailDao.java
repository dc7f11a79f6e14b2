/*
 * Stores and reads per-session sample arrays (heart rate, breath rate, status and status value) in
 * the detail table, keyed by device address and start time. Each array is written as its
 * Arrays.toString text and parsed back by StringUtil in fillBean. The monthly read has no date
 * columns to filter on; it selects the start times that the summary table records for that year
 * and month. A detail therefore only shows up there once a matching summary row exists.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailDao {
	private static final String TAG = DetailDao.class.getSimpleName();
			
	private static DetailDao instance = null;

	/**
	 * Lazy single instance created under the class lock; only the first caller's Context reaches
	 * the DBHelper.
	 */
	public static synchronized DetailDao getInstance(Context context) {
		if(instance == null){
			instance = new DetailDao(context);
		}
		return instance;
	}

	private DBHelper dbHelper;

	private DetailDao(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * 添加一条记录，不检查同一时间点是否有数据
	 * @param detail
	 */
	private static final String SQL_INSERT = "insert into "+DBHelper.TB_DETAIL+"(deviceAddr,starttime,heartRate,breathRate,status,statusValue) values (?,?,?,?,?,?)";
	public void addDetail(Detail detail){
		// Unpacks the bean and forwards to the field-by-field overload, so both paths write
		// identical rows.
		addDetail(detail.getDeviceAddr(), detail.getStartTime(), detail.getHeartRate(), detail.getBreathRate(), detail.getStatus(), detail.getStatusValue());
	}
	
	/**
	 * 添加一条记录，不检查同一时间点是否有数据
	 * @param starttime
	 * @param heartRate
	 * @param breathRate
	 * @param status
	 * @param statusValue
	 */
	public void addDetail(String deviceAddr, int starttime, short[] heartRate, short[] breathRate, byte[] status, byte[] statusValue){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Arrays.toString turns a null array into the text "null", which passes the not-null
		// constraint, and fillBean later has to parse that text.
		db.execSQL(SQL_INSERT, new Object[]{deviceAddr, starttime, Arrays.toString(heartRate), Arrays.toString(breathRate), Arrays.toString(status), Arrays.toString(statusValue)});
		db.close();
	}
	
	/**
	 * 批量添加，不检查同一时间点是否有数据
	 * @param list
	 */
	public void addDetail(List<Detail> list){
		int size = (list == null) ? 0 : list.size();
		if(size > 0){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			SQLiteStatement statement = db.compileStatement(SQL_INSERT);
			// All rows commit together; an exception in any insert skips setTransactionSuccessful,
			// and endTransaction rolls the whole list back.
			db.beginTransaction();
			try {
				for(int i=0; i<size; i++){
					Detail detail = list.get(i);
					statement.bindString(1, detail.getDeviceAddr());
					statement.bindString(2, String.valueOf(detail.getStartTime()));
					statement.bindString(3, Arrays.toString(detail.getHeartRate()));
					statement.bindString(4, Arrays.toString(detail.getBreathRate()));
					statement.bindString(5, Arrays.toString(detail.getStatus()));
					statement.bindString(6, Arrays.toString(detail.getStatusValue()));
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
	
	public Detail getDetail(String deviceAddr, int starttime){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from "+DBHelper.TB_DETAIL+" where deviceAddr = ? and starttime = ?";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, String.valueOf(starttime)});
		Detail item = null;
		// Returns the first row for that start time, or null when there is none.
		if(cur.moveToNext()){
			item = fillBean(cur);
		}
		cur.close();
		db.close();
		return item;
	}
	
	public List<Detail> getMonthData(String deviceAddr, int year, int month){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// tbDetail has no date columns: the details are those whose start times the month's summaries hold.
		String sql = "select * from "+DBHelper.TB_DETAIL+" where deviceAddr = ? and starttime in (select starttime from "+DBHelper.TB_SUMMARY+" where deviceAddr = ? and year = ? and month = ?)";
		Cursor cur = db.rawQuery(sql, new String[]{deviceAddr, deviceAddr, String.valueOf(year), String.valueOf(month)});
		List<Detail> list = new ArrayList<Detail>();
		while (cur.moveToNext()) {
			Detail item = fillBean(cur);
			list.add(item);
		}
		cur.close();
		db.close();
		return list;
	}
	
	/**
	 * Indexes match tbDetail's column order in DBHelper.createTables, read through select *.
	 */
	private Detail fillBean(Cursor cur){
        Detail item = new Detail();
        item.setId(cur.getInt(0));
        item.setDeviceAddr(cur.getString(1));
        item.setStartTime(cur.getInt(2));
        item.setHeartRate(StringUtil.str2ShortArray(cur.getString(3)));
        item.setBreathRate(StringUtil.str2ShortArray(cur.getString(4)));
        item.setStatus(StringUtil.str2ByteArray(cur.getString(5)));
        item.setStatusValue(StringUtil.str2ByteArray(cur.getString(6)));
		return item;
	}
}

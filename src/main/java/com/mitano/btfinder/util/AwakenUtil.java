/*
 * Decides whether the current moment falls inside a user-set sleep window and how long remains
 * until it ends. Settings come from SharedPreferencesUtils: an on/off flag, "HH:mm" start and end
 * times, and a string of Chinese weekday characters. The current weekday and time come from
 * getWeekOfDate and getCurrentTime, and times are compared as decimals after swapping ':' for '.'.
 */
package com.mitano.btfinder.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class AwakenUtil {

	private static final String TAG = AwakenUtil.class.getName();

	/**
	 * 查询设备是否处于睡眠时间
	 *
	 * @return
	 */
	public static boolean isDeviceSleep(Context context) {
		boolean flag;

		// Only the value 0 lets the check continue; any other value means not asleep.
		int awakenSleep = SharedPreferencesUtils.getAwakenSleep(context);
		//等于0的时候为打开状态,否则为关闭
		if (awakenSleep != 0) {
			return false;
		}
		String start = SharedPreferencesUtils.getSleepStartTime(context);
		String end = SharedPreferencesUtils.getSleepEndTime(context);
		String week = SharedPreferencesUtils.getSleepWeek(context);

		LogUtil.i(TAG, " start=" + start + " end=" + end + " repeat=" + week);
		//判断相关字段的有效性
		if ("".equals(week) || "".equals(start) || "".equals(end)) {
			return false;
		}
		String dayOfWeek = getWeekOfDate(new Date(System.currentTimeMillis()));
		LogUtil.i(TAG, "星期" + dayOfWeek);
		String currentTime = getCurrentTime();
		LogUtil.i(TAG, "" + currentTime);
		//判断当前日期时候在指定日期中
		if (week.contains(dayOfWeek)) {
			// "22:30" becomes 22.30; because minutes are always two digits, comparing these
			// doubles orders times correctly within a day.
			start = start.replace(":", ".");
			end = end.replace(":", ".");
			currentTime = currentTime.replace(":", ".");
			LogUtil.i(TAG, "isDeviceSleep start=" + start + " end=" + end + " currentTime=" + currentTime);
			double iStart = Double.parseDouble(start);
			double iEnd = Double.parseDouble(end);
			double cEnd = Double.parseDouble(currentTime);
			//当前时间位于开始和结束时间之间
			if (cEnd > iStart && cEnd < iEnd || iStart > iEnd && (cEnd > iStart || cEnd < iEnd)) {
				flag = true;
			} else {
				flag = false;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取距离睡眠结束时间的剩余时长
	 *
	 * @return
	 */
	public static String getRemainSleepTime(Context context) {
		String sleepTime = "";

		String start = SharedPreferencesUtils.getSleepStartTime(context);
		String end = SharedPreferencesUtils.getSleepEndTime(context);

		LogUtil.e(TAG, " start=" + start + " end=" + end);
		//判断相关字段的有效性
		if ("".equals(start) || "".equals(end)) {
			return sleepTime;
		}
		String dayOfWeek = getWeekOfDate(new Date(System.currentTimeMillis()));
		LogUtil.e(TAG, "星期" + dayOfWeek);
		String currentTime = getCurrentTime();
		LogUtil.e(TAG, "" + currentTime);
		start = start.replace(":", ".");
		end = end.replace(":", ".");
		currentTime = currentTime.replace(":", ".");
		LogUtil.e(TAG, "getRemainSleepTime start=" + start + " end=" + end + " currentTime=" + currentTime);
		String[] ee = end.split("\\.");
		String[] cc = currentTime.split("\\.");
		LogUtil.e(TAG, " ee.length=" + ee.length + " cc.length=" + cc.length);
		// Example: end 07:30, now 23:45 gives modifyHour -16 and modifyMinute -15.
		int modifyHour = Integer.parseInt(ee[0]) - Integer.parseInt(cc[0]);
		int modifyMinute = Integer.parseInt(ee[1]) - Integer.parseInt(cc[1]);
		int tHour;	//保存实际的小时数量
		int tMinute;	//保存实际的分钟数量
		// Continuing the example, the borrow yields -17 hours and 45 minutes, and the wrap below
		// turns -17 into 7, giving "7小时45分钟".
		if (modifyMinute < 0) {
			tHour = modifyHour - 1;
			tMinute = modifyMinute + 60;
		} else {
			tHour = modifyHour;
			tMinute = modifyMinute;
		}
		if (tHour < 0) {	//结束时间在次日
			tHour += 24;
		}
		sleepTime = tHour + "小时" + tMinute + "分钟";
		return sleepTime;
	}

	/**
	 * 根据指定的日期返回该日期是星期几
	 *
	 * @param date
	 * @return
	 */
	public static String getWeekOfDate(Date date) {
		String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes weekDays from "日".
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	// 获取当前时间
	public static String getCurrentTime() {
		Date d = new Date();
		// "HH" gives 24-hour zero-padded hours, matching the stored "HH:mm" format the callers
		// compare against.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String time;
		time = sdf.format(d);
		return time;
	}

}

/*
 * Converts between Time fields and epoch seconds in the device's default time zone, and orders
 * Time values field by field from year down to second.
 */
package com.dh.mm.android.client;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProtocolDefine {
	public static final int HEADER_SIZE	= 32;

	public static long getSeconds(Time time) {
		// calendar.set leaves the millisecond field from the moment of creation, and the division
		// by 1000 drops it.
		Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
		calendar.set(time.nYear, time.nMonth - 1, time.nDay, time.nHour,
				time.nMinute, time.nSecond);

		Date date = calendar.getTime();

		return date.getTime() / 1000;
	}

	public static Time getAV_Time(long nSeconds) {
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, hence the +1; the last Time field is always 0.
		long mill = nSeconds * 1000;
		cal.setTimeInMillis(mill);
		return new Time(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),0);
	}
	
	public static Time timeMax(Time t1,Time t2){
		// On a tie, timeMax and timeMin both return t2.
		if (timeCmp(t1,t2)>0) {
			return t1;
		}
		return t2;
	}
	
	public static Time timeMin(Time t1,Time t2){
		if (timeCmp(t1,t2)<0) {
			return t1;
		}
		return t2;
	}
	
	/**
	 * Fields are compared from year down to second and any other field is ignored; values equal
	 * except for minutes 5 and 7 give -1.
	 */
	public static int timeCmp(Time t1,Time t2){
		if (t1.nYear != t2.nYear) {
			return t1.nYear > t2.nYear?1:-1;
		}else {
			if (t1.nMonth != t2.nMonth) {
				return t1.nMonth > t2.nMonth?1:-1;
			}
			if (t1.nDay != t2.nDay) {
				return t1.nDay > t2.nDay?1:-1;
			}
			if (t1.nHour != t2.nHour) {
				return t1.nHour > t2.nHour?1:-1;
			}
			if (t1.nMinute != t2.nMinute) {
				return t1.nMinute > t2.nMinute?1:-1;
			}
			if (t1.nSecond != t2.nSecond) {
				return t1.nSecond > t2.nSecond?1:-1;
			}
			return 0;
		}
	}
	
	public static int getDifSeconds(Time t1,Time t2){
		// Date 的年份从 1900 起算，月份从 0 起算
		Date date1 = new Date(t1.nYear - 1900, t1.nMonth - 1, t1.nDay,
				t1.nHour,	t1.nMinute, t1.nSecond);		

		Date date2 = new Date(t2.nYear - 1900, t2.nMonth - 1, t2.nDay,
				t2.nHour,	t2.nMinute, t2.nSecond);	
		
		// The result is t1 minus t2, cast to int: 10:00:30 against 10:00:00 on the same day gives
		// 30.
		return (int) ((date1.getTime() - date2.getTime()) / 1000);
	}
}

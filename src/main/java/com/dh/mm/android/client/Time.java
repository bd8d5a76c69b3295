/*
 * Holds a date and time as six public int fields, set by the constructor and open to change
 * afterwards.
 */
package com.dh.mm.android.client;

/**
 * A local date and time in fields; nMonth runs 1-12.
 */
public class Time {
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;

	// The seventh value (milliseconds) is not kept: every caller passes 0.
	public Time(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		nYear = year;
		nMonth = month;
		nDay = day;
		nHour = hour;
		nMinute = minute;
		nSecond = second;
	}
}

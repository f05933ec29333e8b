/*
 * Checks each table from the helper's table list for a due pill, period or ovulation reminder, and
 * posts a notification for each one that is due. onReceive takes one snapshot of the current date
 * and time into the b fields. listdbtables then switches the shared DBHelper to each table and
 * runs the three checkers in a fixed order. The period and ovulation checkers call getperioddatas,
 * which derives the next dates from the stored period starts. Methods pass results through
 * instance fields rather than return values, so the call order matters.
 */
package com.pridevex.mydays;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.sql.Date;
import java.util.Calendar;

public class RepeatingAlarm extends BroadcastReceiver {
	/**
	 * Cursor over the table list; listdbtables always closes it in its finally block.
	 */
	private Cursor cursi2;
	/**
	 * Row count and last read position for the table loop in listdbtables.
	 */
	int db_ccount2;
	int db_cpos2;
	DBHelper dbHelper;
	int db_ccount;
	int db_cpos;
	/**
	 * Used to load each table's language into langstring.
	 */
	Resources resources;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

		String dbname = "Default_User";
		// The helper stays open for the whole broadcast and is closed only after every table is
		// checked; each checker switches it to its own table first.
		dbHelper = new DBHelper(context, dbname);

		resources = context.getResources();
		// Bestimmung der Zeit
		Calendar cali = Calendar.getInstance();
		// Zerlegung in Tag, Monat, Jahr
		bYear = cali.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so bMonth runs 0 to 11; done dates are stored with this
		// same value, so they compare directly.
		bMonth = cali.get(Calendar.MONTH);
		bDay = cali.get(Calendar.DAY_OF_MONTH);
		bHour = cali.get(Calendar.HOUR_OF_DAY);
		bMinute = cali.get(Calendar.MINUTE);

		// Every check compares against the snapshot above, so a run that crosses midnight still
		// uses the start time.
		listdbtables(context);

		dbHelper.close();
	}

	/**
	 * The first character of the pill setting is the on flag, and only "1" enables the check. The
	 * alarm time is "H:M", and the done date is "Y.M.D" with a zero-based month. A value of three
	 * characters or fewer is ignored. Without a stored value, the alarm time is 0:00 and the done
	 * date never matches today.
	 */
	public void pillchecker(Context context, String actualdbtable) {
		dbHelper.changedbtable(actualdbtable);
		String temppi1 = dbHelper.GetPillAlarm();
		// A non-digit or empty setting throws here; listdbtables catches it, so the period and
		// ovulation checks for this table are skipped too.
		pillalarmactivated = Integer.parseInt(temppi1.substring(0, 1));
		String temppi2 = dbHelper.GetAlarmTime();
		// Reset on every call; periodchecker and ovulationchecker keep these values when their own
		// read of the alarm time is too short.
		dHour = 0;
		dMinute = 0;
		if (temppi2.length() > 3) {
			Sstring = temppi2.split("\\:");
			dHour = Integer.parseInt(Sstring[0]);
			dMinute = Integer.parseInt(Sstring[1]);
		}
		if (pillalarmactivated == 1) {
			dYear = 2000;
			dMonth = 1;
			dDay = 1;
			temppi2 = dbHelper.GetPillAlarmDoneDate();
			if (temppi2.length() > 3) {
				Sstring = temppi2.split("\\.");
				dYear = Integer.parseInt(Sstring[0]);
				dMonth = Integer.parseInt(Sstring[1]);
				dDay = Integer.parseInt(Sstring[2]);
			}
			// Fires at most once per day: the done date must differ from today. Now must be at or
			// past the alarm time.
			if ((dDay != bDay || dMonth != bMonth || dYear != bYear) && (dHour < bHour || (dHour == bHour && dMinute <= bMinute))) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification =
						new Notification(R.drawable.mydays, ChrisClasses.GetXmlNr("notify_pillalarm", langstring, 0) + " " + actualdbtable.replace("_", " "), System.currentTimeMillis());
				Intent i = new Intent(context, alarminfo.class);

				i.putExtra("db_table", actualdbtable.replace("_", " "));
				// Random id from 1 to 999999999, used both as the notification id and as the
				// PendingIntent request code, so each notification keeps its own intent and
				// extras.
				pillnotification = (int) (Math.random() * 999999999) + 1;
				i.putExtra("notification", "" + pillnotification);

				// Android 12 and later need an explicit mutability flag on a PendingIntent; older
				// releases take 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i, PendingIntent.FLAG_MUTABLE);
				} else {
					notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i, 0);
				}

				notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
				notification.defaults = Notification.DEFAULT_SOUND;
				Log.d(TAG, "pillchecker() notify notification = [" + notification + "]");
				notificationManager.notify(pillnotification, notification);
				// Stored with the zero-based bMonth, the same form the check above compares, so
				// later broadcasts today skip this alarm.
				dbHelper.SetPillAlarmDoneDate(bYear + "." + bMonth + "." + bDay);
			}
		}
	}

	/**
	 * Reads the period alarm as three space-separated numbers: on flag, repeat flag and days
	 * before. For example, "1 0 3" means on, no repeat, three days ahead.
	 */
	public void periodchecker(Context context, String actualdbtable) {
		dbHelper.changedbtable(actualdbtable);

		String temppi1 = dbHelper.GetPeriodAlarm();
		periodalarmactivated = 0;
		if (temppi1.length() > 3) { //checking for a real setting
			Sstring = temppi1.split(" ");
			periodalarmactivated = Integer.parseInt(Sstring[0]);
			periodrepeatalarm = Integer.parseInt(Sstring[1]);
			periodbeforedays = Integer.parseInt(Sstring[2]);
		}
		if (periodalarmactivated == 1) { //alarm active?
			nextperiodestr = "";
			getperioddatas(); //look for new calculations

			// nextperiods ends the date with a space; trimming leaves "YYYY-MM-DD" for
			// Date.valueOf below.
			nextperiodestr=nextperiodestr.trim();
			// Stays empty when no period date on or after today falls in the four-month window,
			// and then nothing fires.
			if (nextperiodestr.length() > 5) { //if a next period det found
				Sstring = nextperiodestr.split("\\-");
				np_year = Integer.parseInt(Sstring[0]);
				np_month = Integer.parseInt(Sstring[1]);
				np_day = Integer.parseInt(Sstring[2]);

				dYear = 2000;
				dMonth = 1;
				dDay = 1;
				temppi1 = dbHelper.GetPeriodAlarmDoneDate();
				if (temppi1.length() > 3) {
					Sstring = temppi1.split("\\.");
					dYear = Integer.parseInt(Sstring[0]);
					dMonth = Integer.parseInt(Sstring[1]);
					dDay = Integer.parseInt(Sstring[2]);
				}
				// Skips the table once it has already been notified today.
				if ((dDay != bDay || dMonth != bMonth || dYear != bYear)) {
					inpdaterange = 0;
					// The Calendar gives a zero-based month again, so the x fields compare
					// directly with the b snapshot.
					Date sqlDate = Date.valueOf(nextperiodestr);

					Calendar cal = Calendar.getInstance();
					cal.setTime(sqlDate);
					int i = periodbeforedays;
					xYear = cal.get(Calendar.YEAR);
					xMonth = cal.get(Calendar.MONTH);
					xDay = cal.get(Calendar.DAY_OF_MONTH);
					// The period day itself counts whatever the repeat flag is.
					if (bYear == xYear && bMonth == xMonth && bDay == xDay) {
						inpdaterange = 1;
						ChrisClasses.GetXmlNr("notify_ptoday", langstring, 0);
					}
					// Walks back one day per pass. With 3 days before, no repeat and a period on
					// the 10th, today the 7th fires, the 8th and 9th are cleared below, and the
					// 10th fires from the check above.
					while (i > 0) {
						cal.add(Calendar.DATE, -1); // one day back
						xYear = cal.get(Calendar.YEAR);
						xMonth = cal.get(Calendar.MONTH);
						xDay = cal.get(Calendar.DAY_OF_MONTH);
						i--;
						if (bYear == xYear && bMonth == xMonth && bDay == xDay) {
							inpdaterange = 1;
							// After the decrement this is the distance from the period date: for 3
							// days before, the passes give 1, 2 and 3.
							int daysbefore = periodbeforedays - i;
							// without repeat only the first reminder day counts
							if (daysbefore < periodbeforedays && periodrepeatalarm == 0) {
								inpdaterange = 0;
							}
							if (daysbefore == 1) {
								ChrisClasses.GetXmlNr("notify_ptomorrow", langstring, 0);
							} else {
								ChrisClasses.GetXmlNr("notify_pindays", langstring, 0);
								ChrisClasses.GetXmlNr("days", langstring, 0);
							}
						}
					}
					// When this string is too short, the values pillchecker set for this table
					// stay in force.
					temppi1 = dbHelper.GetAlarmTime();
					if (temppi1.length() > 3) {
						Sstring = temppi1.split("\\:");
						dHour = Integer.parseInt(Sstring[0]);
						dMinute = Integer.parseInt(Sstring[1]);
					}
					// Same at-or-after rule as the pill alarm: hours first, then minutes within
					// the same hour.
					if ((dHour < bHour || (dHour == bHour && dMinute <= bMinute))) {
						if (inpdaterange == 1) {
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification =
									new Notification(R.drawable.mydays, (ChrisClasses.GetXmlNr("notify_periodalarm", langstring, 0) + " " + actualdbtable.replace("_", " ")), System.currentTimeMillis());

							Intent i2 = new Intent(context, alarminfo.class);
							i2.putExtra("db_table", actualdbtable.replace("_", " "));
							pillnotification = (int) (Math.random() * 999999999) + 1;
							i2.putExtra("notification", "" + pillnotification);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i2, PendingIntent.FLAG_MUTABLE);
							} else {
								notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i2, 0);
							}

							notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
							notification.defaults = Notification.DEFAULT_SOUND;
							Log.d(TAG, "periodchecker() notify notification = [" + notification + "]");
							notificationManager.notify(pillnotification, notification);

							// Done date in Y.M.D form with the zero-based month, so the check
							// above blocks a second notification today.
							dbHelper.SetPeriodAlarmDoneDate(bYear + "." + bMonth + "." + bDay);
						} //element found
					}
				}
			}
		}
	}

	/**
	 * Tag for the debug log lines.
	 */
	private static final String TAG = "RepeatingAlarm";

	/**
	 * Same flow as periodchecker, with the ovulation setting and nexteisprungstr as the target
	 * date.
	 */
	public void ovulationchecker(Context context, String actualdbtable) {
		dbHelper.changedbtable(actualdbtable);

		String temppi1 = dbHelper.GetOvulationAlarm();
		ChrisClasses.GetXmlNr("notify_fertileno", langstring, 0);
		ovulationalarmactivated = 0;
		if (temppi1.length() > 3) { //checking for a real setting
			Sstring = temppi1.split(" ");
			ovulationalarmactivated = Integer.parseInt(Sstring[0]);
			ovulationrepeatalarm = Integer.parseInt(Sstring[1]);
			ovulationbeforedays = Integer.parseInt(Sstring[2]);
		}
		if (ovulationalarmactivated == 1) { //alarm active?
			nexteisprungstr = "";
			getperioddatas(); //look for new calculations

			// Drops the trailing space that nexteisprungs writes.
			nexteisprungstr=nexteisprungstr.trim();
			if (nexteisprungstr.length() > 5) { //if a next period det found
				Sstring = nexteisprungstr.split("\\-");
				no_year = Integer.parseInt(Sstring[0]);
				no_month = Integer.parseInt(Sstring[1]);
				no_day = Integer.parseInt(Sstring[2]);

				dYear = 2000;
				dMonth = 1;
				dDay = 1;
				temppi1 = dbHelper.GetOvulationAlarmDoneDate();
				if (temppi1.length() > 3) {
					Sstring = temppi1.split("\\.");
					dYear = Integer.parseInt(Sstring[0]);
					dMonth = Integer.parseInt(Sstring[1]);
					dDay = Integer.parseInt(Sstring[2]);
				}
				if ((dDay != bDay || dMonth != bMonth || dYear != bYear)) {
					inpdaterange = 0;
					Date sqlDate = Date.valueOf(nexteisprungstr);

					Calendar cal = Calendar.getInstance();
					cal.setTime(sqlDate);
					int i = ovulationbeforedays;
					xYear = cal.get(Calendar.YEAR);
					xMonth = cal.get(Calendar.MONTH);
					xDay = cal.get(Calendar.DAY_OF_MONTH);
					if (bYear == xYear && bMonth == xMonth && bDay == xDay) {
						inpdaterange = 1;
						ChrisClasses.GetXmlNr("notify_ovulattoday", langstring, 0);
						ChrisClasses.GetXmlNr("notify_fertileyes", langstring, 0);
					}
					// The loop counts daysbefore as in periodchecker: 1 on the day before
					// ovulation, up to ovulationbeforedays on the earliest day.
					while (i > 0) {
						cal.add(Calendar.DATE, -1); // one day back
						xYear = cal.get(Calendar.YEAR);
						xMonth = cal.get(Calendar.MONTH);
						xDay = cal.get(Calendar.DAY_OF_MONTH);
						i--;
						if (bYear == xYear && bMonth == xMonth && bDay == xDay) {
							inpdaterange = 1;
							int daysbefore = ovulationbeforedays - i;
							// without repeat only the first reminder day counts
							if (daysbefore < ovulationbeforedays && ovulationrepeatalarm == 0) {
								inpdaterange = 0;
							}
							if (daysbefore == 1) {
								ChrisClasses.GetXmlNr("notify_ovulattomorrow", langstring, 0);
								ChrisClasses.GetXmlNr("notify_fertileyes", langstring, 0);
							} else {
								ChrisClasses.GetXmlNr("notify_ovulatindays", langstring, 0);
								ChrisClasses.GetXmlNr("days", langstring, 0);
								// The fertile wording is added only from two to five days ahead;
								// one day ahead and the ovulation day add it in their own
								// branches.
								if (daysbefore <= 5) {
									ChrisClasses.GetXmlNr("notify_fertileyes", langstring, 0);
								}
							}
						}
					}
					temppi1 = dbHelper.GetAlarmTime();
					if (temppi1.length() > 3) {
						Sstring = temppi1.split("\\:");
						dHour = Integer.parseInt(Sstring[0]);
						dMinute = Integer.parseInt(Sstring[1]);
					}
					if ((dHour < bHour || (dHour == bHour && dMinute <= bMinute))) {
						if (inpdaterange == 1) {
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification =
									new Notification(R.drawable.mydays, (ChrisClasses.GetXmlNr("notify_ovulatalarmfor", langstring, 0) + " " + actualdbtable.replace("_", " ")), System.currentTimeMillis());

							Intent i2 = new Intent(context, alarminfo.class);
							i2.putExtra("db_table", actualdbtable.replace("_", " "));
							pillnotification = (int) (Math.random() * 999999999) + 1;
							i2.putExtra("notification", "" + pillnotification);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i2, PendingIntent.FLAG_MUTABLE);
							} else {
								notification.contentIntent = PendingIntent.getActivity(context, pillnotification, i2, 0);
							}

							notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
							notification.defaults = Notification.DEFAULT_SOUND;
							Log.d(TAG, "ovulationchecker() notify notification = [" + notification + "]");
							notificationManager.notify(pillnotification, notification);

							// Marks the ovulation alarm done for today in the same Y.M.D form.
							dbHelper.SetOvulationAlarmDoneDate(bYear + "." + bMonth + "." + bDay);
						} //element found
					}
				}
			}
		}
	}

	/**
	 * On flags parsed from the settings; only 1 enables a check.
	 */
	int pillalarmactivated, periodalarmactivated, ovulationalarmactivated;
	/**
	 * Reminder lead time in days, counted back from the target date.
	 */
	int periodbeforedays, ovulationbeforedays;
	/**
	 * With 0, only the earliest lead day and the target day itself fire.
	 */
	int periodrepeatalarm, ovulationrepeatalarm;
	/**
	 * pillnotification holds the latest random id, reused by all three checkers.
	 */
	int periodnotification, pillnotification;
	/**
	 * Next dates as "YYYY-MM-DD " with a trailing space, or "" when none is found; strongtimestr
	 * holds a "start - end" range built by nexteisprungs.
	 */
	String nextperiodestr, nexteisprungstr, strongtimestr;

	/**
	 * For each listed table, switches the helper to it, loads its language, and runs all three
	 * checks. Returns the last table name, or "" when there is none. An exception in one table's
	 * checks is logged, and the tables after it are still checked.
	 */
	public String listdbtables(Context context) {
		String returndata = "";
		try {
			// Get the the list of tables
			cursi2 = dbHelper.listTables2();

			// A count of 0 skips the loop, so "" is returned.
			db_ccount2 = cursi2.getCount();
			if (db_ccount2 > 0) {
				cursi2.moveToFirst();
				do {
					String mDataArrayId = cursi2.getString(cursi2.getColumnIndexOrThrow("name"));
					returndata = mDataArrayId;

					// Switched before GetLanguage so the language comes from this table's
					// settings.
					dbHelper.changedbtable(mDataArrayId);

					langstring = ChrisClasses.loadlanguage(dbHelper.GetLanguage(resources), resources);

					// An inner catch, so a failing table does not stop the walk over the remaining
					// tables.
					try {
						pillchecker(context, mDataArrayId);
						periodchecker(context, mDataArrayId);
						ovulationchecker(context, mDataArrayId);
					} catch (Exception tablee) {
						Log.e("MyDays", tablee.toString());
					}
					// The position is taken before moving, so the loop ends right after the last
					// row is handled.
					db_cpos2 = cursi2.getPosition();
					cursi2.moveToNext();
				} while (db_cpos2 < db_ccount2 - 1);
			}
		} catch (Exception sqle) {
			Log.e("MyDays", sqle.toString());
		} finally {
			if (cursi2 != null)
				cursi2.close();
		}
		return returndata;
	}

	private Cursor cursi;
	String[] Sstring;

	/**
	 * Prepends twelve zeros and keeps the last digits characters: preZeros(7, 2) gives "07", and
	 * preZeros(123, 2) gives "23".
	 */
	String preZeros(int int_input, int digits) {
		String str_output = "000000000000" + int_input;
		str_output = str_output.substring(str_output.length() - digits);
		return str_output;
	}

	Calendar nextperiodcal;
	Calendar cali;
	/**
	 * d fields hold the parsed done date and alarm time of the current check.
	 */
	int dYear = 0;
	int dMonth = 0;
	int dDay = 0;
	int dHour = 0;
	int dMinute = 0;

	/**
	 * x fields hold the candidate date being compared with today.
	 */
	int xYear = 0;
	int xMonth = 0;
	int xDay = 0;
	int xHour = 0;
	int xMinute = 0;

	/**
	 * Snapshot of now from onReceive, with a zero-based month.
	 */
	int bYear = 0;
	int bMonth = 0;
	int bDay = 0;
	int bHour = 0;
	int bMinute = 0;

	/**
	 * Parsed next period date; the defaults hold until a date is found.
	 */
	int np_year = 2000;
	int np_month = 1;
	int np_day = 1;

	int no_year = 2000;
	int no_month = 1;
	int no_day = 1;

	/**
	 * Set to 1 when today is the target day or a reminder day that counts.
	 */
	int inpdaterange = 0;
	String langstring;
	/**
	 * Replaced by the stored cycle length on each getperioddatas call.
	 */
	int periodrange = 28;
	private int mYear, mMonth;

	/**
	 * Fills both nextperiodestr and nexteisprungstr. A cycle length that is not a number throws,
	 * and listdbtables catches it.
	 */
	public void getperioddatas() {
		periodrange = Integer.parseInt(dbHelper.GetCycleLength());
		cali = Calendar.getInstance();
		mYear = cali.get(Calendar.YEAR);
		mMonth = cali.get(Calendar.MONTH);
		// The cycle length in days that both projections step by.
		int addperiod = calcperiodslength();
		nextperiods(getlastperiod(), mYear, mMonth, addperiod);
		nexteisprungs(getlastperiod(), mYear, mMonth, addperiod);
	}

	/**
	 * Returns the whole days from the first to the second date, rounded across clock changes. The result
	 * is negative when the second date is earlier.
	 */
	public int datediff(String fullyank, String fullybig) {
		// Trimming is needed because Date.valueOf rejects spaces, and the date strings here end
		// with one.
		fullyank = fullyank.trim();
		Date sqlDate = Date.valueOf(fullyank);
		Calendar cal = Calendar.getInstance();
		cal.setTime(sqlDate);
		fullybig = fullybig.trim();
		Date sqlDate2 = Date.valueOf(fullybig);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(sqlDate2);
		long timeincal1 = cal.getTimeInMillis();
		long timeincal2 = cal2.getTimeInMillis();
		// Dividing by a 24-hour day and rounding keeps a 23- or 25-hour day at 1: 23 hours gives
		// 0.96, which rounds to 1.
		return (int) Math.round((timeincal2 - timeincal1) / (24 * 60 * 60 * 1000d));
	}

	/**
	 * Averages the gaps between stored period starts, in cursor order, and falls back to
	 * periodrange when there are fewer than two starts or an error occurs.
	 */
	public int calcperiodslength() {
		String searchstring;
		int returnvalue = periodrange;
		String tmpmoon = "";
		String fullday = "";

		int periodlengthaverage, periodlengthamount;

		try {
			searchstring = "startp LIKE '%!sp!%'";
			cursi = dbHelper.SearchRows(searchstring);

			db_ccount = cursi.getCount();
			// At least two rows are needed to form one gap.
			if (db_ccount > 1) {
				cursi.moveToFirst();
				periodlengthaverage = 0;
				periodlengthamount = 0;
				do {
					fullday = cursi.getString(cursi.getColumnIndexOrThrow("startp"));
					// The start date is the text before the "!sp!" marker.
					String startday = fullday.substring(0, fullday.indexOf("!sp!"));
					// The first row has no previous start, so it only seeds tmpmoon.
					if (tmpmoon != "") {
						periodlengthaverage += datediff(tmpmoon, startday);
						periodlengthamount++;
					}
					db_cpos = cursi.getPosition();
					cursi.moveToNext();
					tmpmoon = startday;
				} while (db_cpos < db_ccount - 1);
				if (periodlengthamount > 0) {
					// Gaps of 27, 29 and 30 give 86 / 3 = 28.67, which rounds to 29.
					returnvalue = Math.round((float) periodlengthaverage / periodlengthamount);
				}
			}
		} catch (Exception sqle) {
			Log.e("MyDays", sqle.toString());
		} finally {
			if (cursi != null)
				cursi.close();
		}
		// Unless auto calculation is 1, the stored cycle length wins even when an average was
		// computed.
		if (dbHelper.GetAutoCalc() != 1) {
			returnvalue = periodrange ;
		}
		return returnvalue;
	}

	public void nextperiods(String startdate, int mYear, int mMonth, int addperiod) {
		startdate = startdate.trim();
		// Months as one running index, year * 12 + zero-based month, so month and year bounds
		// compare as one number.
		int thismonth = mMonth + mYear * 12;
		boolean isfirstone = false;
		nextperiodestr = "";
		// Without a last start, nextperiodestr stays "".
		if (startdate != "") {
			Date sqlDate = Date.valueOf(startdate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(sqlDate);
			// The first candidate is one cycle after the last recorded start.
			cal.add(Calendar.DATE, addperiod); // number of days to add
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			int mDay = cal.get(Calendar.DAY_OF_MONTH);

			int movemonth = (mMonth + (mYear * 12));

			// only cycles in the current month or the three months after it
			while (movemonth <= (thismonth + 3)) {
				// Candidates before this month fail this test and are only stepped past.
				if ((movemonth == thismonth) || ((movemonth - 1) == thismonth) || ((movemonth - 2) == thismonth) || ((movemonth - 3) == thismonth)) {
					startdate = "" + mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(mDay, 2) + " ";
					// Y*10000 + M*100 + D orders dates correctly, since M is at most 11 and D at
					// most 31. The first candidate on or after today wins, and later candidates
					// are ignored.
					if (!isfirstone && (mYear * 10000 + mMonth * 100 + mDay) >= (bYear * 10000 + bMonth * 100 + bDay)) {
						nextperiodestr = startdate;
						isfirstone = true;
					}
				}
				cal.add(Calendar.DATE, addperiod); // number of days to add
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DAY_OF_MONTH);
				movemonth = (mMonth + (mYear * 12));
			}
		}
	}

	/**
	 * Projects ovulation dates as half a cycle after each period start, with the same window and
	 * first-on-or-after-today rule as nextperiods.
	 */
	public void nexteisprungs(String startdate, int mYear, int mMonth, int addperiod) {
		nexteisprungstr = "";
		startdate = startdate.trim();
		int thismonth = mMonth + mYear * 12;

		boolean isfirstone = false;
		boolean strongstartset = false;
		boolean strongrangeset = false;
		if (startdate != "") {
			Date sqlDate = Date.valueOf(startdate);
			Calendar cal = Calendar.getInstance();
			Calendar nextcal = Calendar.getInstance();
			cal.setTime(sqlDate);
			// For 28 days this gives 14; for 29, 14.5 rounds to 15.
			int gap = Math.round(addperiod / 2.0F);
			cal.add(Calendar.DATE, gap); // number of days to add
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			int mDay = cal.get(Calendar.DAY_OF_MONTH);

			int movemonth = (mMonth + (mYear * 12));

			// only cycles in the current month or the three months after it
			while (movemonth <= (thismonth + 3)) {
				if ((movemonth == thismonth) || ((movemonth - 1) == thismonth) || ((movemonth - 2) == thismonth) || ((movemonth - 3) == thismonth)) {
					startdate = "" + mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(mDay, 2) + " ";
					if (!isfirstone && (mYear * 10000 + mMonth * 100 + mDay) >= (bYear * 10000 + bMonth * 100 + bDay)) {
						nexteisprungstr = startdate;
						isfirstone = true;
					}
					//here we have a new centered eisprung in abs value: cal
					Calendar newcal = (Calendar) cal.clone();
					// Below a 12-day cycle the span shrinks to (addperiod - 1) / 2 in integer
					// division, so 10 gives 4.
					int centerval = 5; // days counted back from the ovulation
					if (addperiod < 12) {
						centerval = (int) Math.floor((addperiod - 1) / 2);
					}
					// Walks back centerval days from the ovulation date. The first pass also
					// records the ovulation date itself as the end of the range. After the loop,
					// startdate is the earliest day.
					for (int i2 = 0; i2 < centerval; ++i2) {
						newcal.add(Calendar.DATE, -1);
						mYear = newcal.get(Calendar.YEAR);
						mMonth = newcal.get(Calendar.MONTH);
						mDay = newcal.get(Calendar.DAY_OF_MONTH);
						startdate = "" + mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(mDay, 2) + " ";
						if (!strongstartset) {
							// the ovulation day itself ends the strong time
							newcal.add(Calendar.DATE, +1);
							mYear = newcal.get(Calendar.YEAR);
							mMonth = newcal.get(Calendar.MONTH);
							mDay = newcal.get(Calendar.DAY_OF_MONTH);
							strongtimestr = "" + mYear + "-" + preZeros(mMonth + 1, 2) + "-" + preZeros(mDay, 2) + " ";
							startdate = strongtimestr;
							newcal.add(Calendar.DATE, -1);
							strongstartset = true;
						}
					}
					// Set only for the first cycle in the window, even when that ovulation is
					// already past.
					if (!strongrangeset) {
						// With ovulation on the 20th and centerval 5 this builds "Y-MM-15 -
						// Y-MM-20 ", with both dates ending in a space.
						strongtimestr = startdate + "- " + strongtimestr;
						strongrangeset = true;
					}
				}
				cal.add(Calendar.DATE, addperiod); // number of days to add
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH);
				mDay = cal.get(Calendar.DAY_OF_MONTH);
				movemonth = (mMonth + (mYear * 12));

			}
		}
	}

	/**
	 * Returns the start date of the last matching row in cursor order, or "" when there is none or
	 * on error. moveToLast makes the loop run once.
	 */
	public String getlastperiod() {
		String tmpmoon = "";
		try {
			String searchstring = "startp LIKE '%!sp!%'";
			cursi = dbHelper.SearchRows(searchstring);
			db_ccount = cursi.getCount();
			if (db_ccount > 0) {
				cursi.moveToLast();
				do {
					// get the value from the table
					tmpmoon = cursi.getString(cursi.getColumnIndexOrThrow("startp"));
					tmpmoon = tmpmoon.substring(0, tmpmoon.indexOf("!sp!"));
					db_cpos = cursi.getPosition();
					cursi.moveToNext();
				} while (db_cpos < db_ccount - 1);
			}
		} catch (Exception sqle) {
			Log.e("MyDays", sqle.toString());
		} finally {
			if (cursi != null)
				cursi.close();
		}
		return tmpmoon;
	}

}

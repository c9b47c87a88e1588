/*
 * Sends log calls to logcat and, when enabled, appends them to a per-day, per-cid file in an
 * "HmMessageSdkLog" folder on external storage. writeLogFile turns file output on or off, records
 * the cid and removes old files. File lines are written only after a cid is set, because
 * writeLogtoFile returns early while cid is null. Error logs always reach logcat, while the other
 * levels need TEST.
 */
package com.veltefen.messagesdk.utils;

import android.util.Log;

import com.veltefen.messagesdk.entity.CidInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class LogUtil {

	// enables logcat output for w/d/i/v
	public static boolean TEST = false;

	// whether logs are also written to the sd card
    private static boolean LOG_WRITE_TO_FILE = TEST;

	// login return cid
	public static String cid;

	// days a log file is kept on the sd card
	private static int SDCARD_LOG_FILE_SAVE_DAYS = 10;

	private static String MSG_SDK_LOG_DIR = "HmMessageSdkLog";

    private static SimpleDateFormat sdfDayTime = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");

	public static void w(String tag, String text) {
		if (TEST) {
			Log.w(tag, text);
		}
		if (LOG_WRITE_TO_FILE) {
			writeLogtoFile("w", tag, text);
		}
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
		if (LOG_WRITE_TO_FILE) {
			writeLogtoFile("e", tag, text);
		}
	}

	public static void d(String tag, String text) {
		if (TEST) {
			Log.d(tag, text);
		}
		if (LOG_WRITE_TO_FILE) {
			writeLogtoFile("d", tag, text);
		}
	}

	public static void i(String tag, String text) {
		if (TEST) {
			Log.i(tag, text);
		}
		if (LOG_WRITE_TO_FILE) {
			writeLogtoFile("i", tag, text);
		}
	}

	public static void v(String tag, String text) {
		if (TEST) {
			Log.v(tag, text);
		}
		if (LOG_WRITE_TO_FILE) {
			writeLogtoFile("v", tag, text);
		}
	}

	private static void writeLogtoFile(String logtype, String tag, String text) {
		if(cid == null){
			return;
		}

        Date nowtime = new Date();
        String needWriteFile = sdfDay.format(nowtime);
        String needWriteMessage = sdfDayTime.format(nowtime) + "-" + logtype
                + "-" + tag + ":" + text;

		File msgSdkDir = new File(FileAccess.getSDPath(), MSG_SDK_LOG_DIR);
		if (!msgSdkDir.exists()) {
			msgSdkDir.mkdirs();
		}
		// The file name is the day, a hyphen and the cid. Each call opens the file in append mode,
		// so every line of one day and cid goes into the same file.
		File file = new File(msgSdkDir.getPath(), needWriteFile + "-" + cid + ".log");
		try (FileWriter filerWriter = new FileWriter(file, true);
             BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}

    /**
     * 根据不同的环境来设置log的状态
     *
     * @param WrtiteLogToFile
     * @param cidInfo
     */
	public static void writeLogFile(boolean WrtiteLogToFile, CidInfo cidInfo) {
		LOG_WRITE_TO_FILE = WrtiteLogToFile;

		// login set cid
		if (cidInfo != null){
			cid = cidInfo.getCid();
		}

		if (LOG_WRITE_TO_FILE) {
			deleteFiles();
		}
	}

	public static void deleteFiles() {
        Date overdue = getDateOverdue();
		File hmMsgSdkLogDir = new File(FileAccess.getSDPath(),
                MSG_SDK_LOG_DIR);
		File[] files = hmMsgSdkLogDir.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
		for (File file : files) {
			String fileName = file.getName();
            // The text before the last hyphen is parsed as a day. SimpleDateFormat.parse reads a
            // leading date and ignores trailing text, so a cid containing hyphens still yields the
            // day. Names that cannot be parsed give null and are kept.
            String strDate = fileName.substring(0, fileName.lastIndexOf("-"));
            Date date = getDateFromString(strDate);
			if (file.exists()) {
				// Example: at day 20, 15:00, the cutoff is day 10, 15:00. A file of day 10 parses
				// to midnight, which is before the cutoff, so it is deleted, while a file of day
				// 11 is kept.
				if(date != null && date.before(overdue)) {
					file.delete();
				}
			}
		}
	}

	private static Date getDateOverdue() {
		Date nowtime = new Date();
		Calendar now = Calendar.getInstance();
		now.setTime(nowtime);
		// Subtracting past the start of a month works because the default lenient Calendar rolls
		// the day back into the previous month.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);
		return now.getTime();
	}

	private static Date getDateFromString(String time) {
		Date date = null ;
		try {
			date = sdfDay.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}

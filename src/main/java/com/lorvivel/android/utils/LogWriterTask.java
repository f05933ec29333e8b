/*
 * Runnable that prefixes a message with the local time, formatted as yyyy-MM-dd HH:mm:ss and
 * followed by a comma, and inserts it into the logs table. A null category falls back to DEFAULT.
 */
package com.lorvivel.android.utils;

import com.lorvivel.android.database.LogsTableHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriterTask implements Runnable {
        public final Logger logger;
        public final String message;
        public final Logger.Category category;
        public final String logLevel;

        public LogWriterTask(Logger logger, String message, Logger.Category category, String logLevel) {
            this.logger = logger;
            this.message = message;
            this.category = category;
            this.logLevel = logLevel;
        }

        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateTime = simpleDateFormat.format(calendar.getTime());
            // A message m becomes "<date> <time>, m".
            String filteredMessage = dateTime +","+ " " + message;
            LogsTableHandler.getInstance().insertLog(logger.context, category != null ? category : Logger.Category.DEFAULT, logLevel, filteredMessage);
        }
    }

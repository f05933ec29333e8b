/*
 * Runnable that turns an HTTP method code, an endpoint and a success flag into one text record,
 * then inserts it into the logs table under the DEFAULT category with the level text "API".
 */
package com.lorvivel.android.utils;

import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ApiRequestLogTask implements Runnable {
    public final Logger logger;
    public final String endpoint;
    public final boolean success;
    public final int httpMethod;

    public ApiRequestLogTask(Logger logger, int httpMethod, String endpoint, boolean success) {
        this.logger = logger;
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.success = success;
    }

    @Override
    public void run() {
        String method = "";
        // Codes 0 to 3 map to GET, POST, PUT and DELETE. Any other code leaves the method empty,
        // so endpoint "users" with success gives "users()----Success".
        switch (httpMethod) {
            case 0:
                method = "GET";
                break;
            case 1:
                method = "POST";
                break;
            case 2:
                method = "PUT";
                break;
            case 3:
                method = "DELETE";
                break;
        }
        String message;
        message = endpoint + "(" + method + ")" + "----" + (this.success ? "Success" : "Failure");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateTime = simpleDateFormat.format(calendar.getTime());
        // The SDK time value, integer-divided by 1000 and so truncated. The record carries both
        // the local wall-clock string and this numeric stamp.
        long timeStamp = LorvivelTimeStampUtil.getInstance().getTime(logger.context) / 1000;
        // Fields are joined by comma and space in this order: the fixed marker, the formatted
        // local time, the numeric stamp, then the message.
        String requestLog = "ApiRequest" + ", " + dateTime + ", " + timeStamp + ", " + message;
        LogsTableHandler.getInstance().insertLog(logger.context, Logger.Category.DEFAULT, "API",
                requestLog);
    }
}

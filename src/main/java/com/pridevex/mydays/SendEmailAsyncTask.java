/*
 * Posts an email address to a fixed subscription URL on a background thread, then reports the
 * outcome to a listener on the main thread. doInBackground runs one blocking OkHttp request and
 * wraps the outcome in an EmailResult. onPostExecute turns that result into a success or failed
 * callback.
 */
package com.pridevex.mydays;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendEmailAsyncTask extends AsyncTask<String, Void, SendEmailAsyncTask.EmailResult> {

    private static final String URL = "https://app.example/%21uploaduserdata/upload_subscription.php";
    /**
     * May be null, in which case the result is dropped.
     */
    private onEmailSentResult mListener;

    public SendEmailAsyncTask(onEmailSentResult listener) {
        mListener = listener;
    }

    @Override
    protected EmailResult doInBackground(String... params) {
        if (params!=null) {
            // Only the first argument is used.
            String email = params[0];
            if (!TextUtils.isEmpty(email)) {
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, "[]");
                Request request = new Request.Builder()
                        .url(URL)
                        .post(body)
                        .addHeader("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
                        .addHeader("email", email)
                        .addHeader("language", "en")
                        .addHeader("platform", "101")
                        .addHeader("cache-control", "no-cache")
                        .build();
                try {
                    // A blocking call is fine here because AsyncTask runs doInBackground off the
                    // main thread.
                    Response response = client.newCall(request).execute();
                    String body2str = response.body().string();
                    // Only a body that is exactly "success" counts as success.
                    if (!TextUtils.isEmpty(body2str) && body2str.equals("success")) {
                        return new EmailResult(true, null);
                    }
                } catch (IOException e) {
                    // Network errors report their own message as the cause.
                    return new EmailResult(false, e.toString());
                }
            }
        }
        // Reached for null params and an empty address, and also when the server answers with
        // anything other than "success".
        return new EmailResult(false, "Empty email string");
    }

    @Override
    protected void onPostExecute(EmailResult result) {
        if (mListener!=null) {
            if (result.success) {
                mListener.success();
            } else {
                mListener.failed(result.cause);
            }
        }
    }

    /**
     * cause is null on success and holds a message otherwise.
     */
    class EmailResult {
        public EmailResult(boolean success, String cause) {
            this.success = success;
            this.cause = cause;
        }
        boolean success;
        String cause;
    }

    /**
     * Both callbacks run on the main thread, from onPostExecute.
     */
    public interface onEmailSentResult {
        void success();
        void failed(String cause);
    }
}

package com.lorvivel.internal;

import static org.junit.Assert.assertEquals;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.lorvivel.sdk.util.LorvivelUtil;
import com.lorvivel.standalonesdk.service.BackendTestSupport;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How the server's answers become the SDK's error codes: HTTP status to error text
 * (ErrorResponseListener), error text to code (LorvivelUtil.StringCodeToErrorCode).
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorResponseListenerTest {

    private BackendTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new BackendTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void serverAnswersBecomeSdkErrorCodes() {
        LorvivelApiClient client = support.signIn();

        // 400: invalid params (after the subscription's own retries)
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        client.subscribeToEvent("", "", SubscriptionMethod.PUSH, answer);
        assertEquals(1, (int) answer.error("empty event name"));

        // 401: a token the server does not know is reported as an expired access token
        SecurePreferences.getInstance(support.app).setUserAuthToken("revoked-token");
        answer = new BackendTestSupport.Answer();
        client.getUserDetails(answer);
        assertEquals(33, (int) answer.error("unknown token"));

        // a time before the epoch is refused before any request
        answer = new BackendTestSupport.Answer();
        client.getUserSituation(answer, 0);
        assertEquals(38, (int) answer.error);

        // no answer at all: a server error
        support.backend.stop();
        answer = new BackendTestSupport.Answer();
        client.getSubscriptions(answer);
        assertEquals(2, (int) answer.error("no server"));

        assertEquals(7, LorvivelUtil.StringCodeToErrorCode("AuthFailureError"));
        assertEquals(1, LorvivelUtil.StringCodeToErrorCode("The passed params are invalid"));
        assertEquals(40, LorvivelUtil.StringCodeToErrorCode(SDKUtils.errorCodeToString(40)));
        assertEquals(1, LorvivelUtil.StringCodeToErrorCode(null));
    }

    @Test
    public void anAnswerWithoutASuccessStatusReachesTheErrorCallback() {
        List<String> errors = new ArrayList<>();
        ResponseListener listener = new ResponseListener() {
            @Override public void onResultSuccess(BaseResponseData data, Object tag) { }
            @Override public void onResultError(String message, Object tag) { errors.add(message); }
        };
        new SleepProfileListener(listener, null).onResponse("{\"status_code\": 500}");
        new StatusResponseHandler(listener, null).onResponse("{\"status_code\": 500}");
        assertEquals(Arrays.asList(SDKUtils.errorCodeToString(1), SDKUtils.errorCodeToString(1)), errors);
    }
}

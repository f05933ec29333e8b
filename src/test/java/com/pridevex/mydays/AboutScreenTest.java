package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    /** The e-mail a support button hands to the chooser; the button may answer from another thread. */
    private static Intent mailFrom(about screen, int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        for (int i = 0; i < 200; i++) {
            Intent chooser = started();
            if (chooser != null) {
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no e-mail");
    }

    /** The line under the mail's separator: the user's ids, Base64-encoded. */
    private static String decodedId(Intent mail) {
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String encoded = body.substring(body.lastIndexOf("_\n") + 2);
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void helpShowsVersionAndSendsSupportAndDeletionMailsAndRevokesConsent() throws Exception {
        SharedPreferences consent = app().getSharedPreferences("Lorvivel_Prefs", Context.MODE_PRIVATE);
        consent.edit().putBoolean("USER_AGREED", true).putBoolean("CONSENT_IS_SENT_SUCCESSFULLY", true).commit();
        // the process-wide 30 s throttle of the client's start outlives earlier tests' calendars
        Field throttle = BaseActivity.class.getDeclaredField("latestAuthenticationTime");
        throttle.setAccessible(true);
        throttle.setLong(null, 0);
        datepicker calendar = calendar("Default_User");
        // the consent check runs shortly after the calendar shows; an agreed user's Lorvivel client starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        about help = fromMenu(calendar, R.id.menu_item_help);

        assertTrue(text(help, R.id.about).contains("Version: 4.0.9"));
        assertEquals(View.VISIBLE, help.findViewById(R.id.prov).getVisibility());
        help.findViewById(R.id.prov).performClick();
        assertEquals(Intent.ACTION_VIEW, started().getAction());

        Intent support = mailFrom(help, R.id.contact_support);
        assertEquals("Help needed", support.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(decodedId(support).startsWith("LorvivelId:UnKnown Timestamp:"));
        help = fromMenu(calendar, R.id.menu_item_help);
        Intent deletion = mailFrom(help, R.id.delete_my_data);
        assertEquals("Delete my Data request", deletion.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"support@app-maker.example"}, deletion.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(decodedId(deletion).startsWith("LorvivelId:UnKnown ADID: UNKNOWN Timestamp:"));

        help.findViewById(R.id.revoke_my_consent).performClick();
        assertEquals(datepicker.class.getName(), started().getComponent().getClassName());
        assertFalse(consent.getBoolean("USER_AGREED", true));
        assertTrue(help.isFinishing());
    }
}

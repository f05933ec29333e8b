/*
 * Decides whether a feature may run by combining a stored enable flag from PermissionPrefs with
 * whether Google Play services report success, and builds the app's signing-certificate
 * fingerprint. It also reports a stored region flag, starting a background geolocation lookup when
 * the last one is at least two hours old. The response goes to listeners outside this class, so
 * callers read the previous result. PermissionPrefs is the state both paths share.
 */
package com.lorvivel.state;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvivel.wtf.GetRequest;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.PermissionPrefs;
import com.lorvivel.wtf.RequestQueueProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class StateManager {


    /**
     * All four public checks pass the same arguments to isReady, so each returns true only when
     * the stored flag is enabled and Play services are available.
     */
    public static boolean isStateEnabled(Context context)
    {

        return isReady(context, isGooglePlayServicesAvailable2(context), true);

    }


    public static boolean isStateAllowed(Context context)
    {

        return isReady(context, isGooglePlayServicesAvailable2(context), true);

    }

    public static boolean isStateActive(Context context)
    {

        return isReady(context, isGooglePlayServicesAvailable2(context), true);
    }

    public static boolean isStateOk(Context context)  {


        return isReady(context, isGooglePlayServicesAvailable2(context), true);

    }

    /**
     * Any exception from the availability query is printed and yields false, as does any status
     * other than SUCCESS.
     */
    public static boolean isGooglePlayServicesAvailable2(Context c)
    {
        boolean result = false;
        try
        {
            result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c)==ConnectionResult.SUCCESS;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the SHA-1 of the first signing certificate's full encoding as colon-separated
     * uppercase hex, then a semicolon and the package name; any failure, such as an empty
     * signature array, returns MCODE_ERROR.
     */
    public static String getAppSignature(Context context){
        String result;
        try {
            PackageInfo packageInfo = null;
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            byte[] publicKey = MessageDigest.getInstance("SHA1").digest(
                c.getEncoded());
            result = bytesToHex(publicKey) + ";" + packageName;

        } catch (Exception e) {
            e.printStackTrace();
            result = "MCODE_ERROR";
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        final StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for( int i = 0; i < bytes.length; i++ )
        {
            // toHexString sign-extends negative bytes, e.g. -1 gives ffffffff, trimmed below to
            // ff; 5 gives 5, padded to 05. len is taken before padding, so only the sign-extended
            // case is trimmed.
            String hex = Integer.toHexString( bytes[i] );
            final int len = hex.length();
            if (len == 1)
                hex = "0" + hex;
            if (len > 2)
                hex = hex.substring(len-2,len);

            hexString.append(hex.toUpperCase());

            if (i < bytes.length - 1)
                hexString.append(':');
        }
        return hexString.toString();

    }

    private static boolean isReady(Context context, boolean googleServices, boolean userApproval)
    {
        PermissionPrefs perms = PermissionPrefs.getInstance(context);
        boolean enabled = perms.isEnabled();
        // A false userApproval or a disabled stored flag short-circuits to false; only then does
        // the Play services result decide.
        if (!userApproval || !enabled)
        {
            return false;
        }
        return googleServices;
    }

    public enum IsChina {
        Yes,
        No,
        Unknown
    }

    /**
     * Starts a lookup when due but does not wait for it; the returned value comes from the stored
     * flag, so Unknown is never returned here.
     */
    public static IsChina checkChinaStatus(Context context)
    {
        if (isIpCheckDue(context))
        {
            new IpCheckTask().execute(context);
        }
        PermissionPrefs permissionPrefs = PermissionPrefs.getInstance(context);
        return permissionPrefs.isOutsideChina() ? IsChina.No : IsChina.Yes;
    }

    private static boolean isIpCheckDue(Context context)
    {
        long l = System.currentTimeMillis() - PermissionPrefs.getInstance(context).getLastIpCheckTime();
        // Two hours in milliseconds, 7,200,000.
        return l >= 2*60*60*1000L;
    }

    static class IpCheckTask extends AsyncTask<Context, Void, Void>
    {

        private IpCheckTask() {}

        @Override
        protected Void doInBackground(Context[] context)
        {
            return runIpCheck(context);
        }


        protected Void runIpCheck(Context... contexts)
        {
            Thread.currentThread().setName(getClass().getSimpleName());
            Context context = contexts[0];
            // Repeats the due check on the worker thread before queuing the request; the task
            // returns without waiting for the response.
            if (isIpCheckDue(context)) {
                Logger.getInstance(context).log("State", "Preforming ip check in order to detect if we're currently using Chinese ip");

                GetRequest maxMindGeo = new GetRequest("https://geoip.maxmind.com/geoip/v2.1/country/me?pretty", new IpCheckSuccessListener(this,context),new IpCheckErrorListener(this, context));

                RequestQueueProvider.getInstance(context).getRequestQueue().add(maxMindGeo);

            }
            return null;
        }
    }

}

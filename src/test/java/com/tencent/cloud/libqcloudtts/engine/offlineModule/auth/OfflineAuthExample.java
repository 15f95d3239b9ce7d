package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app calls it, with Robolectric as the app that holds it. Every input comes
 * from a system property named after its parameter; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAuthExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        // Boolean.getBoolean gives true only for the text "true" in any case, so an unset
        // onlyOnline means false. Any unset string property reaches the library as null.
        print("authenticate", OfflineAuth.authenticate(context, Boolean.getBoolean("onlyOnline"),
                System.getProperty("secretId"), System.getProperty("secretKey"), System.getProperty("templateId"),
                System.getProperty("deviceId"), System.getProperty("bundleId")));
        // Runs even when authenticate failed; with licensePath unset it ends in the parameters
        // error.
        print("authorizeWithLicense", OfflineAuth.authorizeWithLicense(context,
                System.getProperty("deviceId"), System.getProperty("bundleId"), System.getProperty("licensePath")));
    }

    private static void print(String call, AuthInfo info) {
        System.out.println(call + ": code=" + info.authResult.code + " response=" + info.response + " deviceId=" + info.deviceId
                + " expireTime=" + info.expireTime + " licenseType=" + info.licenseType);
    }
}

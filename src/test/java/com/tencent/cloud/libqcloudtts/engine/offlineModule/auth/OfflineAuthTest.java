/*
 * Checks OfflineAuth's offline paths under Robolectric: a licence file that fails verification
 * gives a decode error with empty expiry and licence type, a null path gives a parameters error,
 * and native integer codes map to AuthCode by position.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineAuthTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void authorizeWithLicenseRefusesALicenceTheEngineCannotVerify() {
        File licence = new File(context.getFilesDir(), "given.lic");
        // The file exists and holds a JSON License field, so the case tested is a readable licence
        // that verification refuses.
        OfflineAuth.writeFile(licence.getPath(), "{\"License\":\"from the app\"}");

        AuthInfo info = OfflineAuth.authorizeWithLicense(context, "device-1", context.getPackageName(), licence.getPath());

        assertEquals(AuthCode.OFFLINE_AUTH_DECODE_ERROR, info.authResult.code);
        // A refused licence leaves these fields as empty strings, not null.
        assertEquals("", info.expireTime);
        assertEquals("", info.licenseType);
    }

    @Test
    public void authorizeWithLicenseWithoutAPathIsAParametersError() {
        AuthInfo info = OfflineAuth.authorizeWithLicense(context, "device-1", context.getPackageName(), null);

        assertEquals(AuthCode.OFFLINE_AUTH_PARAMETERS_ERROR, info.authResult.code);
    }

    @Test
    public void resultForCodeMapsNativeCodesAndTreatsOthersAsUnknown() {
        AuthCode[] codes = AuthCode.values();
        // Native codes 0 through 10 must map to the AuthCode at the same ordinal, so reordering or
        // inserting AuthCode constants breaks this mapping.
        for (int code = 0; code <= 10; code++) {
            assertEquals(codes[code], OfflineAuth.resultForCode(code).code);
        }
        // Codes above 10 or below 0 give OFFLINE_AUTH_UNKNOWN_ERROR rather than throwing.
        assertEquals(AuthCode.OFFLINE_AUTH_UNKNOWN_ERROR, OfflineAuth.resultForCode(11).code);
        assertEquals(AuthCode.OFFLINE_AUTH_UNKNOWN_ERROR, OfflineAuth.resultForCode(-1).code);
    }
}

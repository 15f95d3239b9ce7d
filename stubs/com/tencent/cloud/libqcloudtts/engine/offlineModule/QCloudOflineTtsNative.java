// Stand-in for the Java face of the SDK's native offline TTS engine library, which is not to be
// had here. It holds no key and can verify no licence, so every licence check is refused with 9
// (OFFLINE_AUTH_DECODE_ERROR). Only the device id is real: the device's ANDROID_ID.
package com.tencent.cloud.libqcloudtts.engine.offlineModule;

import android.content.Context;
import android.provider.Settings;

public class QCloudOflineTtsNative {

    private static final int LICENSE_NOT_VERIFIABLE = 9;

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** No licence ever passed, so no voice is authorized. */
    public String getAuthVoiceList() {
        return "";
    }

    /** Unix seconds; no licence ever passed, so there is no expiry. */
    public long getExpireTime() {
        return 0;
    }

    public int doAuthJson(Context context, String licenceJson, String bundleId) {
        return LICENSE_NOT_VERIFIABLE;
    }

    public int doAuthLic(Context context, String deviceId, String bundleId, String licensePath) {
        return LICENSE_NOT_VERIFIABLE;
    }
}

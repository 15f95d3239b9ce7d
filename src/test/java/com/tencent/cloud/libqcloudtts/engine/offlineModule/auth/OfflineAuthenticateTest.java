/*
 * Drives OfflineAuth.authenticate against LicenceServerStub by pointing the JVM's https proxy
 * properties at it, so each request reaches the local server, which refuses it. Each test starts a
 * fresh server on a free port and fixes the Robolectric ANDROID_ID, which comes back as the device
 * id; teardown closes the server and clears the proxy properties and the static useTestServer so
 * no test leaks into the next. The cases are a server refusal, a stored licence that is refused,
 * an unreachable server, a null SecretId and the TC3-HMAC-SHA256 signature.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import licenceserver.LicenceServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineAuthenticateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File localLicence = new File(context.getFilesDir(), "qcloud_tts.lic");
    private LicenceServerStub server;

    @Before
    public void startServer() throws Exception {
        // This value must match the deviceId and DeviceId the assertions below expect.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Port 0 lets the OS choose a free port; getPort reports the one chosen.
        server = new LicenceServerStub(0);
        useProxyPort(server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        OfflineAuth.useTestServer = false;
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static void useProxyPort(int port) {
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    private AuthInfo authenticate(String secretId) {
        // The sixth argument, key-1, fills the deviceId slot yet is sent as Key in the request
        // body, while the body's DeviceId and the returned deviceId both come from ANDROID_ID.
        return OfflineAuth.authenticate(context, false, secretId, "secret-key", "", "key-1", context.getPackageName());
    }

    @Test
    public void authenticateIsRefusedByTheServerAndSavesNoLicence() {
        AuthInfo info = authenticate("AKID-unknown");

        // The stub answers HTTP 200 with an error body, so this code follows from the JSON, not
        // from the status line.
        assertEquals(AuthCode.OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED, info.authResult.code);
        assertTrue(info.response.contains("\"Code\":\"AuthFailure.SecretIdNotFound\""));
        assertTrue(info.response.contains("AKID-unknown"));
        assertEquals("a1b2c3d4e5f60718", info.deviceId);
        // With useTestServer false the request is addressed to the production host.
        assertEquals("tts.tencentcloudapi.com", server.lastRequest.headers.get("host"));
        // A refused activation must leave no licence file behind.
        assertFalse(localLicence.exists());
    }

    @Test
    public void aLocalLicenceTheEngineRefusesStillGoesOnline() {
        OfflineAuth.writeFile(localLicence.getPath(), "{\"License\":\"saved earlier\"}");

        AuthInfo info = authenticate("AKID-unknown");

        // Proves that a stored licence that fails verification does not end the call before the
        // network step.
        assertNotNull(server.lastRequest);
        assertEquals(AuthCode.OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED, info.authResult.code);
    }

    @Test
    public void withoutTheServerItIsAConnectFailureEvenWithAnUnreadableLocalLicence() throws Exception {
        int freePort;
        // Binding port 0 and closing the socket at once yields a port that most likely has no
        // listener, so the proxy connection fails.
        try (ServerSocket probe = new ServerSocket(0)) {
            freePort = probe.getLocalPort();
        }
        useProxyPort(freePort);

        assertEquals(AuthCode.OFFLINE_AUTH_NETWORK_CONNECT_FAILED, authenticate("AKID-1").authResult.code);

        // A licence path that can't be read is no passed check.
        assertTrue(new File(localLicence, "unreadable").mkdirs());
        // localLicence is now a directory, so reading it fails, and the outcome is still the
        // connect failure rather than a read error.
        assertEquals(AuthCode.OFFLINE_AUTH_NETWORK_CONNECT_FAILED, authenticate("AKID-1").authResult.code);
    }

    @Test
    public void withoutASecretIdItIsAParametersError() {
        assertEquals(AuthCode.OFFLINE_AUTH_PARAMETERS_ERROR, authenticate(null).authResult.code);
    }

    @Test
    public void theRequestIsSignedWithTc3HmacSha256() throws Exception {
        // useTestServer switches the Host header to the test endpoint; the request still reaches
        // the stub through the proxy.
        OfflineAuth.useTestServer = true;
        authenticate("AKID-1");
        LicenceServerStub.Request request = server.lastRequest;

        String host = request.headers.get("host");
        // x-tc-timestamp is Unix seconds, and the signing date is its UTC day, so at 00:30 UTC the
        // new day is used even where local time is still the day before.
        String timestamp = request.headers.get("x-tc-timestamp");
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd");
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = utcDay.format(new Date(Long.parseLong(timestamp) * 1000));
        // The canonical request signs only content-type and host, with an empty query string and
        // the hex SHA-256 of the body, so any change to those headers or the body after signing
        // breaks the signature.
        String canonicalRequest = "POST\n/\n\ncontent-type:" + request.headers.get("content-type") + "\nhost:" + host
                + "\n\ncontent-type;host\n" + sha256Hex(request.body);
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + date + "/tts/tc3_request\n" + sha256Hex(canonicalRequest);
        // The key is derived in a chain: HMAC of the date under TC3 plus the secret key, then of
        // the service tts, then of tc3_request.
        byte[] key = hmac(("TC3secret-key").getBytes(StandardCharsets.UTF_8), date);
        key = hmac(hmac(key, "tts"), "tc3_request");

        assertEquals("tts.test.tencentcloudapi.com", host);
        assertEquals("ActivateAuth", request.headers.get("x-tc-action"));
        // The exact field order and empty DeviceInfo matter, since the body's hash enters the
        // signature.
        assertEquals("{\"Key\":\"key-1\",\"DeviceId\":\"a1b2c3d4e5f60718\",\"DeviceInfo\":\"\"}", request.body);
        // Credential carries the SecretId that the stub's secretIdOf parses out; Signature is the
        // hex HMAC-SHA256 of stringToSign under the derived key.
        assertEquals("TC3-HMAC-SHA256 Credential=AKID-1/" + date + "/tts/tc3_request, SignedHeaders=content-type;host, Signature="
                + HexFormat.of().formatHex(hmac(key, stringToSign)), request.headers.get("authorization"));
    }

    private static String sha256Hex(String text) throws Exception {
        // HexFormat.of() gives lower-case hex, the form the canonical request and signature use.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }
}

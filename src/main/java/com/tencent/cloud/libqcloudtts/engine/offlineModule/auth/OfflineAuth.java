/*
 * Obtains and checks an offline speech-synthesis license, either from a license file reused in the
 * app's files directory, from a caller-supplied license path, or by a signed HTTPS activation
 * request to the cloud API. authenticate first lets the native engine verify the stored license,
 * then calls requestOnlineAuth, then hands the response body back to the same native doAuthJson
 * check, and saves the body as the new license only when the native check accepts it. The native
 * object is the shared state: getExpireTime and getAuthVoiceList report whatever the most recent
 * doAuthJson or doAuthLic call loaded, so they are read only after that call. Native integer
 * results become AuthResult values through resultForCode.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

import android.content.Context;
import android.util.Log;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOflineTtsNative;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineAuth{

    /**
     * Read on every authenticate call to pick the test host instead of the production host, so
     * changing it affects only later calls.
     */
    public static Boolean useTestServer =false;
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * TTS 离线鉴权 sdk 路径
     *
     * @param context                 Context 当前应用的上下文
     * @param setOnlyOnlineVoiceType  String 仅鉴权在线音色
     * @param secretId                String secretId
     * @param secretKey               String secretKey
     * @param templateId              String 鉴权模版 id
     * @param deviceId                String 鉴权设备号
     * @param bundleId                String 当前应用的 bundle id
     * @return AuthInfo      鉴权相关信息
     */

    public static AuthInfo authenticate(Context context, boolean setOnlyOnlineVoiceType, String secretId, String secretKey, String templateId, String deviceId, String bundleId) {
        // templateId is not checked here; a null templateId only means no X-TC-Token header is
        // sent.
        if (context == null || secretId == null || secretKey == null || deviceId == null || bundleId == null) {
            return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_PARAMETERS_ERROR), "", "", "","");
        }

        String deviceIdInfo = new QCloudOflineTtsNative().getDeviceId(context);
        String authVoiceList = new QCloudOflineTtsNative().getAuthVoiceList();
        String deviceInfo = "";

        String licensePath = context.getFilesDir().toString() ;
        licensePath += "/qcloud_tts.lic";
        File licenseFile = new File(licensePath);

        Boolean haveValidLocalLicense = false;

        // An empty file is treated like a missing one, so the network request is always made.
        if (licenseFile.exists() && licenseFile.length()!=0) {
            String localLicenseStr = readFile(licenseFile);
            int isAuth = -1;
            // When only online voice types are requested, the local license is never passed to the
            // native check, isAuth stays -1, and the code always goes online.
            if( localLicenseStr!= null && !setOnlyOnlineVoiceType) {
                isAuth = new QCloudOflineTtsNative().doAuthJson(context, localLicenseStr, bundleId);
                authVoiceList =new QCloudOflineTtsNative().getAuthVoiceList();
            }

            if (isAuth == 0 && !setOnlyOnlineVoiceType) {

                // A locally valid license returns at once without network use unless three days or
                // fewer remain; otherwise it is kept as a fallback and renewal is attempted.
                if (!isLicenseNearExpiry()) {
                    long expireTime = new QCloudOflineTtsNative().getExpireTime();
                    String licenseType = new QCloudOflineTtsNative().getAuthVoiceList();
                    String expireTimeString = "";
                    if (expireTime > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // expireTime is in seconds; times 1000 gives the milliseconds
                        // SimpleDateFormat expects, printed in the device's default time zone.
                        expireTimeString = dateFormat.format(expireTime * 1000);

                    }
                    return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), "", deviceIdInfo, expireTimeString, licenseType);
                }
                // 本地 license 有效但即将过期，在线更新失败时仍可使用
                haveValidLocalLicense = true;
            }
        }

        HttpResult result;
        String host = "tts.tencentcloudapi.com";
        if (OfflineAuth.useTestServer) {
            host = "tts.test.tencentcloudapi.com";
        }

        String service = "tts";
        result = requestOnlineAuth(host, service, secretId, secretKey, templateId,deviceId, deviceIdInfo, deviceInfo);

        // Code -1 (HTTP error or exception) or -2 (empty 200 body) lands here; with a still-valid
        // local license the call reports success, but without an expiry string.
        if (result.code != 0) {
            if(haveValidLocalLicense == true) {
                return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), "", deviceIdInfo, "", authVoiceList);
            }
            return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_NETWORK_CONNECT_FAILED), "", "", "", authVoiceList);


        }

        JSONObject responseJSON = null;
        try {
             responseJSON = new JSONObject(result.body);
            // The server can answer HTTP 200 with a Response.Error object, so a 200 status alone
            // does not mean the activation worked.
            if (responseJSON.has("Response") && responseJSON.getJSONObject("Response").has("Error")) {
                Log.d("TTS", "Server Response Failed \n"+result.body);
                if(haveValidLocalLicense == true) {
                    return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), "", deviceIdInfo, "", authVoiceList);
                }
                return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED), result.body, deviceIdInfo, "","");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(haveValidLocalLicense == true) {
                return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), "", deviceIdInfo, "", authVoiceList);
            }
            return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_JSON_PARSE_FAILED), result.body, deviceIdInfo, "", "");
        }
        // The native engine, not this class, decides whether the returned JSON is a usable
        // license; its nonzero codes are mapped by resultForCode.
        int retValue = new QCloudOflineTtsNative().doAuthJson(context, result.body, bundleId);
        long expireTime = new QCloudOflineTtsNative().getExpireTime();
        String licenseType = new QCloudOflineTtsNative().getAuthVoiceList();
        String expireTimeString ="";
        if(expireTime>0){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expireTimeString = dateFormat.format(expireTime*1000);
        }
        if(retValue!=0){

            return new AuthInfo(resultForCode(retValue), result.body,deviceIdInfo, expireTimeString, licenseType);
        }
        // Writing only after the native check passes means a rejected response never replaces the
        // stored license; writeFile's result is not checked.
        writeFile(licenseFile.toString(), result.body);
        return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), result.body,deviceIdInfo, expireTimeString, licenseType);
    }

    /**
     * TTS 离线鉴权 lic 所在的本地路径
     *
     * @param context       Context 当前应用的上下文
     * @param deviceId      String 鉴权设备号
     * @param bundleId      String 当前应用的 bundle id
     * @param licensePath   String licence 本地路径
     * @return AuthInfo      鉴权相关信息
     */
    public static AuthInfo authorizeWithLicense(Context context, String deviceId, String bundleId, String licensePath) {
        if (context == null || deviceId == null || bundleId == null || licensePath == null) {
            return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_PARAMETERS_ERROR), "", "", "","");
        }

        // The license is read from licensePath by the native code; nothing is fetched or written
        // to the files directory on this path.
        int retValue = new QCloudOflineTtsNative().doAuthLic(context, deviceId, bundleId, licensePath);

        // Expiry and voice list are read whatever retValue is, so a failed result can still carry
        // values the native side reports.
        long expireTime = new QCloudOflineTtsNative().getExpireTime();
        String expireTimeString ="";
        if(expireTime>0){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expireTimeString = dateFormat.format(expireTime*1000);
        }
       String licenseType = new QCloudOflineTtsNative().getAuthVoiceList();
        if (retValue != 0) {
            return new AuthInfo(resultForCode(retValue), "", "",expireTimeString, licenseType);
        } else {
        	return new AuthInfo(new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS), "", "",expireTimeString, licenseType);
        }
    }

    /**
     * Carries the outcome of requestOnlineAuth: code 0 with the response text, -1 for a non-200
     * status or I/O failure, -2 for an empty 200 body; body is null whenever code is nonzero.
     */
    public static class HttpResult {
        public String body;
        public int code;

        HttpResult(String bodyParam, int codeParam) {
            body = bodyParam;
            code = codeParam;
        }
    }

    /**
     * Returns the whole file decoded with the platform default charset, or null if opening or
     * reading throws an IOException, which authenticate then treats as no local license.
     */
    public static String readFile(File file) {
        String content = null;
        try {
            FileInputStream in = new FileInputStream(file);
            //available()返回文件的字节长度
            byte [] buffer = new byte[in.available()];
            //将文件中的字节读取到buffter这个字节数组中
            in.read(buffer);
            in.close();
            //将字节数组转换成字符串
            content = new String(buffer);
        } catch (IOException e){
        }

        return content;
    }

    /**
     * Writes text in the platform default charset, replacing any existing file, and returns false
     * if any exception occurs.
     */
    public static boolean writeFile(String path, String text){
        try {
            FileOutputStream fout = new FileOutputStream(path);
            byte [] bytes =  text.getBytes();

            fout.write(bytes);
            fout.close();
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the raw HMAC-SHA256 of the UTF-8 message under the given key bytes; each signing
     * step feeds its output in as the next key.
     */
    private static byte[] hmacSha256(byte[] key, String message) {

        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(new SecretKeySpec(key, sha256_HMAC.getAlgorithm()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return sha256_HMAC.doFinal(message.getBytes(utf8Charset));
    }

    /**
     * Hex is built by bytesToHex, already lowercase from Character.forDigit, so toLowerCase leaves
     * it unchanged.
     */
    private static String sha256Hex(String data) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(data.getBytes(utf8Charset));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return bytesToHex(digest).toLowerCase();
    }

    /**
     * Both values are turned into seconds before subtracting, and integer division truncates
     * toward zero: 4 days 23 hours left gives 4 and false, 3 days 23 hours gives 3 and true, and
     * an expired license or an expiry of 0 gives a negative count and true.
     */
    private static boolean isLicenseNearExpiry() {
        long expireTime = new QCloudOflineTtsNative().getExpireTime();
        Date date = new Date();
        long currentTimeStamp = date.getTime();

        long validTime = expireTime - currentTimeStamp / 1000;
        long expireTimeInDays = validTime / 3600 / 24;
        return (expireTimeInDays <= 3);
    }

    /**
     * Builds a signed POST to the host's root path and reads the whole response; the signature
     * chain below ties the secret key, the UTC date, the service name and a hash of the exact
     * payload together, so changing any of these without re-signing makes the request fail.
     */
    public static HttpResult requestOnlineAuth(String host,String service, String secretId, String secretKey, String templateId, String deviceId, String deviceIdInfo, String deviceInfo) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://"+host);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false); //不缓存
            // Connect waits at most 3 seconds and each read at most 8, so a slow network falls
            // through to the IOException branch and code -1.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(8000);
            // Whole seconds are padded with "000" to get milliseconds on a second boundary, for
            // example 12345678 ms becomes 12345 s and then 12345000.
            String unixTimestamp = String.valueOf(System.currentTimeMillis()/1000L) + "000";
            long timeStamp = Long.valueOf(unixTimestamp);
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            // The date is taken in UTC so the credential scope matches the UTC day of the
            // timestamp sent in X-TC-Timestamp.
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date time = new Date(timeStamp);
            String date= sdfDate.format(time);
            String payload = "{\"Key\":\"" + deviceId + "\",\"DeviceId\":\"" + deviceIdInfo + "\",\"DeviceInfo\":\"" + deviceInfo + "\"}";

            String hashedRequestPayload = sha256Hex(payload);
            String contentType = "application/json; charset=utf-8";
            String canonicalHeaders = "content-type:" + contentType + "\n"
                    + "host:" + host + "\n";
            String signedHeaders = "content-type;host";

            // Parts in order: method, path "/", an empty query string, the header block, the
            // signed header names and the payload hash, joined by newlines.
            String canonicalRequest = "POST" + "\n"
                    + "/" + "\n"
                    + "" + "\n"
                    + canonicalHeaders + "\n"
                    + signedHeaders + "\n"
                    + hashedRequestPayload;
            String algorithm = "TC3-HMAC-SHA256";

            // The timestamp here and in X-TC-Timestamp is the same seconds value that the signed
            // string uses.
            String timestamp = String.valueOf((int)(timeStamp/1000L));
            String credentialScope = date + "/" + service + "/" + "tc3_request";
            String hashedCanonicalRequest = sha256Hex(canonicalRequest);
            String stringToSign = algorithm + "\n" + timestamp + "\n" + credentialScope + "\n" + hashedCanonicalRequest;

            //************* 步骤 3：计算签名 *************
            byte[] secretDate = hmacSha256(("TC3" + secretKey).getBytes(utf8Charset), date);
            // Each HMAC result becomes the key for the next step, date, then service, then the
            // fixed "tc3_request" label, giving the signing key.
            byte[] secretService = hmacSha256(secretDate, service);
            byte[] secretSigning = hmacSha256(secretService, "tc3_request");
            String signature = bytesToHex(hmacSha256(secretSigning, stringToSign));

            //************* 步骤 4：拼接 Authorization *************
            String authorization =  algorithm + " " + "Credential=" + secretId + "/" + credentialScope + ", "
                    + "SignedHeaders=" + signedHeaders + ", " + "Signature=" + signature;

            conn.setRequestProperty("Authorization", authorization);

            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Host", host);
            conn.setRequestProperty("X-TC-Action", "ActivateAuth");
            conn.setRequestProperty("X-TC-Timestamp", timestamp);
            conn.setRequestProperty("X-TC-Version", "2019-08-23");
            conn.setRequestProperty("X-TC-Region", "ap-guangzhou");
            // A templateId of zero or one character is treated as absent and no token header is
            // sent.
            if (templateId != null && templateId.length() > 1) {
                conn.setRequestProperty("X-TC-Token", templateId);
            }
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(payload.getBytes());

            outputStream.flush();
            outputStream.close();

            if (conn.getResponseCode()==200) {
                InputStream is = conn.getInputStream();
                BufferedReader bfrd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder responseStringBuilder = new StringBuilder("");
                String oneLine;
                while ((oneLine = bfrd.readLine()) != null) {
                    responseStringBuilder.append(oneLine);
                }
                // A 200 with no body lines is reported as -2, separate from transport failures, so
                // authenticate never parses an empty string.
                if (responseStringBuilder.length() < 1) {
                    return new HttpResult(null, -2);
                }
                String responseString = responseStringBuilder.toString();
                return new HttpResult(responseString, 0);
            } else {
                Log.e("ERROR", "ResponseCode: " + conn.getResponseCode());
                return new HttpResult(null, -1);
            }
        } catch (MalformedURLException e) {
            // Each catch logs a different tag text so the failing stage can be told apart in logs,
            // but all return code -1.
            Log.e("doAuthOnline:", "222");
            return new HttpResult(null, -1);
        } catch (UnsupportedEncodingException e) {
            Log.e("doAuthOnline:", " 333");
            return new HttpResult(null, -1);
        } catch (IOException e) {
            Log.e("doAuthOnline:", " 444");
            return new HttpResult(null, -1);
        }
    }

    /**
     * Each byte becomes exactly two lowercase hex characters, so a 32-byte SHA-256 digest yields
     * 64 characters.
     */
    public static String bytesToHex(byte[] bytes) {

        StringBuffer hexString = new StringBuffer();
        //把数组每一字节换成16进制连成字符串
        for (int i = 0; i < bytes.length; i++) {
            hexString.append(byteToHex(bytes[i]));
        }
        return hexString.toString();
    }

    public static String byteToHex(final byte num) {
        char[] hexDigits = new char[2];
        // Masking with 0xF drops the sign bits that the shift carries in from a negative byte, so
        // byte -1 gives 15 for both nibbles and the string "ff".
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    /**
     * Maps the native return code to an AuthResult; 10 and any code outside 0 to 10, including
     * negative values, both give OFFLINE_AUTH_UNKNOWN_ERROR.
     */
    public static AuthResult resultForCode(int code) {
        switch (code) {
            case 0:
                return new AuthResult(AuthCode.OFFLINE_AUTH_SUCCESS);
            case 1:
                return new AuthResult(AuthCode.OFFLINE_AUTH_PARAMETERS_ERROR);
            case 2:
                return new AuthResult(AuthCode.OFFLINE_AUTH_PACKAGENAME_ERROR);
            case 3:
                return new AuthResult(AuthCode.OFFLINE_AUTH_DEVICE_ID_ERROR);
            case 4:
                return new AuthResult(AuthCode.OFFLINE_AUTH_GET_DEVICE_ID_FAILED);
            case 5:
                return new AuthResult(AuthCode.OFFLINE_AUTH_PLATFORM_ERROR);
            case 6:
                return new AuthResult(AuthCode.OFFLINE_AUTH_BIZCODE_ERROR);
            case 7:
                return new AuthResult(AuthCode.OFFLINE_AUTH_EXPIRED);
            case 8:
                return new AuthResult(AuthCode.OFFLINE_AUTH_JSON_PARSE_FAILED);
            case 9:
                return new AuthResult(AuthCode.OFFLINE_AUTH_DECODE_ERROR);
            case 10:
                return new AuthResult(AuthCode.OFFLINE_AUTH_UNKNOWN_ERROR);
            default:
                return new AuthResult(AuthCode.OFFLINE_AUTH_UNKNOWN_ERROR);
        }
    }
}

/*
 * Carries one authorization outcome in public, mutable fields: the result code, the server's raw
 * reply, the device id, the licence expiry and the licence type.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

/**
 * 鉴权相关信息
 */
public class AuthInfo {
    public AuthResult authResult;
    /** 鉴权服务器返回的原始内容 */
    public String response;
    public String deviceId;
    /** licence 过期时间，格式 yyyy-MM-dd HH:mm:ss */
    public String expireTime;
    /** 已鉴权的音色列表 */
    public String licenseType;

    /**
     * Assigns each argument unchanged, so a null passed in stays null.
     */
    public AuthInfo(AuthResult authResultParam, String responseParam, String deviceIdParam, String expireTimeParam, String licenseTypeParam) {
        authResult = authResultParam;
        response = responseParam;
        deviceId = deviceIdParam;
        expireTime = expireTimeParam;
        licenseType = licenseTypeParam;
    }
}

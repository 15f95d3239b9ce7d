/*
 * Wraps one AuthCode, which callers read as authResult.code.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

public class AuthResult {
    public AuthCode code;

    public AuthResult(AuthCode codeParam) {
        code = codeParam;
    }
}

/*
 * Networks known to the package; only FACEBOOK and GOOGLE are registered in SnsProvider, so
 * getProvider returns null for the rest.
 */
package com.pelvador.ilib.share.sns;

public enum SnsType {
    FACEBOOK,
    GOOGLE,
    GOOGLE_PLUS,
    TWITTER,
    WECHAT
}

/*
 * Picks the server base URL from a static mode: 1 selects the test host, and 0 or any other value
 * the production host. The system property "hippo.test.server" points the test host elsewhere,
 * such as a server on this machine; the fixed address is its default.
 */
package com.sydedex.api.ad.payload;

public class ApiConfig {

    // 0 正式环境
    // 1 测试环境
    private static int mode = 0;

    public static void setMode(int mode){
        ApiConfig.mode = mode;
    }

    public static String getBaseUrl(){
        switch (mode){
            case 1:
                return System.getProperty("hippo.test.server", "http://203.0.113.10:65010");
            case 0:
            default:
                return "https://ads.example";
        }
    }
}

// Stand-in for the host product's sign-in service, which is not rebuilt: the signed-in user is the account
// the JVM runs as.
package com.adventnet.authentication.util;

public class AuthUtil {

    public static Credential getUserCredential() {
        return new Credential(System.getProperty("user.name"));
    }

    public static class Credential {
        private final String loginName;

        Credential(String loginName) {
            this.loginName = loginName;
        }

        public String getLoginName() {
            return loginName;
        }
    }
}

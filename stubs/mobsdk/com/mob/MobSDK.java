// Stands in for MobSDK, the base of the share SDK, which is told the user's answer to the privacy
// policy. The share stand-in (stubs/sharelib) sends nothing anywhere, so the answer needs no
// keeping; the callers pass no callback.
package com.mob;

public class MobSDK {
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}

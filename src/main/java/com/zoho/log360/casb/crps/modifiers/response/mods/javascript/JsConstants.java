/*
 * Holds no members; the private constructor blocks creating instances.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods.javascript;

public class JsConstants {
    private JsConstants() {
    }
}

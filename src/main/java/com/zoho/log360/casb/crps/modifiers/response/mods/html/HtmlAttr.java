/*
 * Pairs an attribute name with a selector its element must match.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods.html;

public record HtmlAttr(String name, String selector) {}

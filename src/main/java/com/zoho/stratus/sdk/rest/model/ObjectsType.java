/*
 * Selection kinds; ObjectSerializer writes All as "*", Top as "Top", and Defined as explicit keys
 * and prefixes.
 */
package com.zoho.stratus.sdk.rest.model;

public enum ObjectsType {
    Defined, All, Top
}

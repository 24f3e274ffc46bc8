package com.zoho.stratus.sdk.core.exception;

/**
 * The JSON error body the service sends: {"code": ..., "message": ...}.
 */
public class StratusErrorStructure {

    public String code;

    public String message;
}

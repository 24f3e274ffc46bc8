package com.zoho.platformai.ai.constants;

public interface GooglePalmConstants {
    /** The most output tokens the PaLM text models take. */
    int TEXT_MAX_TOKENS = 1024;
}

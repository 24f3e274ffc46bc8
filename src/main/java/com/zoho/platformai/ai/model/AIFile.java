package com.zoho.platformai.ai.model;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * A file to upload to a provider.
 */
@Getter
@Setter
public class AIFile {
    private File file;
    private String name;
    private long size;
}

package com.zoho.platformai.ai.model;

/**
 * An event of a fine-tuning job. The providers in this library do not run jobs, so it carries nothing yet.
 */
public class AIJobEvent {
}

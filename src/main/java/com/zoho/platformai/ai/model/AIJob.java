package com.zoho.platformai.ai.model;

/**
 * A fine-tuning job. The providers in this library do not run jobs, so it carries nothing yet.
 */
public class AIJob {
}

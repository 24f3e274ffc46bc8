package com.zoho.platformai.ai.model;

import java.util.ArrayList;

/**
 * A list of items returned by a provider's list call.
 */
public class ResponseList<T> extends ArrayList<T> {
}

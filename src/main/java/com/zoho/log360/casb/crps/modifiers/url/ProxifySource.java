/*
 * Pairs a source value of any type with its rewriting strategy.
 */
package com.zoho.log360.casb.crps.modifiers.url;

import lombok.NonNull;

public record ProxifySource<T>(T source, @NonNull ProxifyType type) {
}

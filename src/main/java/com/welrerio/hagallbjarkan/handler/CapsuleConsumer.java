/*
 * Tells TimeCapsuleUtils.putAndUpdate what to store for a new key (get) and how to update the
 * object already stored (accept).
 */
package com.welrerio.hagallbjarkan.handler;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface CapsuleConsumer<T> extends Supplier<T>, Consumer<T> {
}

/*
 * Generic wrapper for the payload passed to bridge handlers.
 */
package com.weltario.miaomubao.bridge;

public interface BridgeArgs<T> {
    T getArgs();
}

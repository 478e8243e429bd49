/*
 * Marker type for dispatched events; it declares no methods.
 */
package com.weltario.miaomubao.startup;

public interface Event<T> {
}

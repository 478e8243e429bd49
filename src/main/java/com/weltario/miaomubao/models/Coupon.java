/*
 * Declares an empty model class with no fields or methods.
 */
package com.weltario.miaomubao.models;

public class Coupon {
}

package com.weltario.miaomubao.beans;

/**
 * 优惠卷
 */
public class Coupon {
}

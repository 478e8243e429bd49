/*
 * Declares ReportPrice, a class with no fields or methods.
 */
package com.weltario.miaomubao.models;

public class ReportPrice {
}

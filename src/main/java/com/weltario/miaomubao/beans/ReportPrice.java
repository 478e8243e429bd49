/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.weltario.miaomubao.beans;

public class ReportPrice {
}

/*
 * Empty type with no members or behaviour of its own.
 */
package com.garrano.excel.bean;

public class Expression{
}

/*
 * Gives an object a string id, which Sheet uses to key its lookup map.
 */
package com.garrano.excel.bean;

public interface MarkAble {
	public String getId();
}

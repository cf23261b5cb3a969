/*
 * Keyword prefixes that ExcelServiceImpl matches with startsWith against each dot-separated part
 * of expression and mapping paths; kw_array and kw_mark share one value.
 */
package com.garrano.excel.service;

public interface KeyWords {

	
	String kw_sheet = "sheet";
	String kw_parent = "parent";
	String kw_child = "child";
	String kw_brother = "brother";
	String kw_array = "mark";
	String kw_mark = "mark";
	String kw_var = "var";
	String kw_attr = "attr";
	
	String kw_left = "left";
	String kw_up = "up";
	String kw_right = "right";
	String kw_down = "down";
	
	String kw_next = "next";
	String kw_last = "last";
	
	String kw_master = "master";
	String kw_sub = "sub";
	
	
}

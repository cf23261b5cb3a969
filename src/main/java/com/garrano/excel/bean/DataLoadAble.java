/*
 * Data source contract: a list function, its raw parameters and their resolved values.
 */
package com.garrano.excel.bean;

public interface DataLoadAble
{
	public String getListFunc(); 	// 内容的产生服务

	public String getListParam(); 	// 参数
	
	public String[] getRealParams();
}

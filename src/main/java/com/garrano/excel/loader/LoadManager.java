/*
 * Declares how a named list function runs with string parameters, and the data map keys for a
 * dynamic sub-array query.
 */
package com.garrano.excel.loader;

import java.util.List;

/*
 * 界面设置实体加载器
 */
public interface LoadManager
{

	String list_func = "listFunc";
	String list_param = "listParam";
	String dynamic_sub_array = "dynamic_sub_array"; // 动态查询子数组的加载函数([listFunc,listParam])
	
	/*
	 * 加载list函数指定的数据(list列表或行）
	 */
	public List loadData(String listFunc,String[] listParam);

}

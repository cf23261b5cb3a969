/*
 * Fills one data-loadable container with queried data; failures propagate as exceptions.
 */
package com.garrano.excel.service;

import com.garrano.excel.bean.DataLoadAble;

/*
 * 数据加载器
 */
public interface DataService extends KeyWords
{
	public void loadData(DataLoadAble container) throws Exception;
}

/*
 * Runs an entity's list query through a LoadManager: the entity's list function name and resolved
 * parameters go to loadData, and the list it returns is passed back. The result is null when no
 * manager is available or the function name fails StringUtil.isStrGood.
 */
package com.garrano.excel.loader;

import com.garrano.excel.bean.DataLoadAble;
import com.garrano.excel.service.DataService;
import com.garrano.excel.service.DataServiceImpl;
import com.garrano.excel.util.StringUtil;

import java.util.List;

/*
 * 数据加载实体处理器
 */
public class ExcelDataLoader
{

	// 加载器
	static LoadManager manager;
	
	DataService dataService = new DataServiceImpl();
	
	
	public static List loadDataMapList(DataLoadAble entity) {
		List result = null;
		if (manager != null) {
			String func = entity.getListFunc();
			if (StringUtil.isStrGood(func)) {
				result = manager.loadData(func, entity.getRealParams());
			}
		}
		return result;
	}
	
	public static List loadDataMapList(LoadManager manager,DataLoadAble entity) {
		if (manager == null) {
			// A null manager argument falls back to the static manager set through setManager.
			return loadDataMapList(entity);
		}
		List result = null;
		if (manager != null) {
			String func = entity.getListFunc();
			if (StringUtil.isStrGood(func)) {
				result = manager.loadData(func, entity.getRealParams());
			}
		}
		return result;
	}

	public static LoadManager getManager() {
		return manager;
	}

	public static void setManager(LoadManager manager) {
		ExcelDataLoader.manager = manager;
	}

}

/*
 * Collects cells during a load pass so that work can finish later. Formula and mapping expressions
 * are keyed by HSSFCell, while styles, variable data maps and cells still waiting for a position
 * or for cross-table data are keyed by cell id. Loaders register cells as they go. rePositionCells
 * then retries positioning and reports whether any cell is still pending, initAnyUnInitDataCell
 * runs the deferred data step, and fillAllMappedCellValue writes the stored formulas.
 */
package com.garrano.excel.service;

import com.garrano.excel.bean.Cell;
import com.garrano.excel.bean.VisibleCells;
import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/*
 * cell注册登记表
 */
public class CellRegister
{
	// 公式表达式的cell
	Map expsMap = new HashMap();
	Map mappingMap = new HashMap();

	// 样式
	Map styleMap = new HashMap();

	// 待定的cell
	Map unPositionCellMap = new HashMap(); // 待定位置id: cell

	// 待定数据的map
	Map varDataMap = new HashMap(); // id :map

	// 待定数据的交叉表
	Map unInitDataMap = new HashMap(); // id: cell

	/**
	 * Keyed by id, so a second cell with the same id replaces the first.
	 */
	public void addUnInitDataCell(VisibleCells cell) {
		unInitDataMap.put(cell.getId(), cell);
	}

	public boolean hasUnInitDataCell() {
		return !unInitDataMap.isEmpty();
	}

	public void initAnyUnInitDataCell() {
		if (!this.hasUnInitDataCell()) {
			return;
		}
		// The values are copied to a list first, so the loop does not iterate the map itself
		// during the initDataIfPossible calls. Entries stay in the map, so calling this again runs
		// every cell again.
		List cells = new ArrayList();
		Iterator it = unInitDataMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			cells.add(entry.getValue());
		}
		it = cells.iterator();
		while (it.hasNext()) {
			VisibleCells cell = (VisibleCells) it.next();
			cell.initDataIfPossible();
		}
	}

	/**
	 * The first registration per id wins. A null data map stores nothing, so a later non-null map
	 * for the same id can still be stored.
	 */
	public void addVariableDataMap(Cell cell) {
		if (!varDataMap.containsKey(cell.getId())) {
			if (cell.getDataMap() != null) {
				varDataMap.put(cell.getId(), cell.getDataMap());
			}
		}
	}

	public Map getVariableDataMap(String id) {
		return (Map) varDataMap.get(id);
	}

	/**
	 * Keeps the first cell registered under an id; later cells with the same id are ignored.
	 */
	public void addUnPositionCell(VisibleCells cells) {
		if (!this.unPositionCellMap.containsKey(cells.getId())) {
			unPositionCellMap.put(cells.getId(), cells);
		}
	}

	public boolean hasUnPositionCell(String id) {
		return unPositionCellMap.containsKey(id);
	}

	/**
	 * The cell gets the placeholder formula 0 now, and the stored expression replaces it only in
	 * fillAllMappedCellValue, so that call must come after all cells are registered.
	 */
	public void addExpsCell(HSSFCell cell, String exps) {

		// 处理cel的格式
		cell.setCellFormula("0");
		cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);

		expsMap.put(cell, exps);
	}

	/**
	 * Handled like addExpsCell but kept in a separate map; fillAllMappedCellValue writes both
	 * maps.
	 */
	public void addMappingCell(HSSFCell cell, String map) {

		// 处理cel的格式
		cell.setCellFormula("0");
		cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);

		mappingMap.put(cell, map);
	}

	/**
	 * Builds the style once per id, and every cell with that id then gets the first style from
	 * getCellStyle.
	 */
	public void addCellStyle(VisibleCells cellData) {

		if (!hasStyle(cellData)) {

			// 构建cell的样式

			HSSFCellStyle style = ExcelUtil.loadCellDataStyle(cellData);

			styleMap.put(cellData.getId(), style);
		}
	}

	public boolean hasStyle(VisibleCells cellData) {
		return styleMap.containsKey(cellData.getId());
	}

	public HSSFCellStyle getCellStyle(VisibleCells cellData) {

		return (HSSFCellStyle) styleMap.get(cellData.getId());
	}

	public void fillAllMappedCellValue() {

		// An expression that fails StringUtil.isStrGood leaves the cell with the formula 0.
		Iterator it = expsMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			HSSFCell cell = (HSSFCell) entry.getKey();
			String exp = (String) entry.getValue();

			if (cell != null && StringUtil.isStrGood(exp)) {
				cell.setCellFormula(exp);
			}
		}

		it = mappingMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			HSSFCell cell = (HSSFCell) entry.getKey();
			String exp = (String) entry.getValue();

			if (cell != null && StringUtil.isStrGood(exp)) {
				cell.setCellFormula(exp);
			}
		}
	}

	public List getUnPositionCells() {
		List result = new ArrayList();
		Iterator it = this.unPositionCellMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			result.add(entry.getValue());
		}
		return result;
	}

	/*
	 * 位置调整并返回是否全部处理
	 */
	public boolean rePositionCells() throws Exception {

		List cells = getUnPositionCells();

		// The map is replaced, and only cells that still report isFinishInitPosi false after
		// makeAbsolutePosition go back in. With three pending cells and one still unresolved, one
		// entry remains and the method returns false.
		unPositionCellMap = new HashMap();
		Iterator it = cells.iterator();
		while (it.hasNext()) {
			VisibleCells cell = (VisibleCells) it.next();
			cell.makeAbsolutePosition();

			if (!cell.isFinishInitPosi()) {
				unPositionCellMap.put(cell.getId(), cell);
			}
		}
		return unPositionCellMap.isEmpty();
	}
}

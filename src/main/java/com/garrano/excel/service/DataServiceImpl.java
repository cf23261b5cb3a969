/*
 * Loads query results into sheet containers and writes them into cell text. A single cell takes
 * either the first row of its query or the data map of a parent or marked array element. A cross
 * stores its first row and is queued in the cell register for later initialisation. A line or row
 * clones its sample cell once per result row, places each clone at the array's next position and
 * loads that cell's sub squares through fillSubSquareData, which can recurse back into loadLine
 * and loadRow. Queries go through ExcelDataLoader with this instance's manager.
 */
package com.garrano.excel.service;

import com.garrano.excel.bean.Cell;
import com.garrano.excel.bean.CellArray;
import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.Cross;
import com.garrano.excel.bean.DataLoadAble;
import com.garrano.excel.bean.ExcelFile;
import com.garrano.excel.bean.FamilyAbleCell;
import com.garrano.excel.bean.Line;
import com.garrano.excel.bean.MarkAble;
import com.garrano.excel.bean.Row;
import com.garrano.excel.bean.VisibleCells;
import com.garrano.excel.loader.ExcelDataLoader;
import com.garrano.excel.loader.LoadManager;
import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataServiceImpl implements DataService
{

	/**
	 * May be null, in which case ExcelDataLoader uses its static manager.
	 */
	LoadManager manager;
	
	public DataServiceImpl(){
	}
	public DataServiceImpl(LoadManager manager){
		this.manager = manager;
	}
	
	/**
	 * Only Line, Row, Cell and Cross are handled; any other DataLoadAble type does nothing.
	 */
	public void loadData(DataLoadAble container) throws Exception
	{
		if (container instanceof Line) {
			loadLine((Line) container);
		}
		else if (container instanceof Row) {
			loadRow((Row) container);
		}
		else if (container instanceof Cell) {
			loadCell((Cell) container);
		}
		else if (container instanceof Cross) {
			loadCross((Cross) container);
		}
	}

	void loadCell(Cell cell) throws Exception
	{
		// Position and style are set before any data lookup, so they apply even when no data is
		// found and the method returns early.
		cell.makeAbsolutePosition();

		// 注册风格
		cell.registSelfCellStyle();

		// 判断是否是继承，如果是的话，继承对象
		if (StringUtil.isStrGood(cell.getDataSet())) {
			String name = cell.getDataSet();
			
			Map dataMap = null;
			
			try{
				Cell parent = null;
				
				if(name.startsWith("mark")){
					// The name after "mark" and one separator character names a marked CellArray
					// on the top sheet, so "mark:arr" looks up "arr". A FamilyAbleCell picks the
					// array element with its own array index, so a cell at index 2 reads element
					// 2; other cells read element 0.
					String markName = name.substring("mark".length()+1);
					
					try {
						
						CellArray arr = (CellArray) cell.findTopSheet().findMarkAble(markName);
						int arrayIdx = 0;
						if(cell instanceof FamilyAbleCell){
							arrayIdx = ((FamilyAbleCell) cell).getArrayIdx();
						}
						parent = arr.findFamilyAbleCellOfIndex(arrayIdx);
					}
					catch (Exception e) {
						
						// Any failure here, including a mark that is not a CellArray, is printed
						// and the cell is left without data.
						e.printStackTrace();
						return ;
					}
				}
				else{
					// Any other name is cut after "parent" and one separator character, so
					// "parent.order" searches for "order" with ExcelUtil.findDataSetCell.
					String realName = name.substring("parent".length() + 1);
					parent = ExcelUtil.findDataSetCell(cell, realName);
				}
				
				// 找不到接近的family able cell 
				if(parent == null){
					return ;
				}
				dataMap = parent.getDataMap();
			}
			catch (Exception e) {
				
				throw e;
			}
			
			// On this path no dataId is set, unlike the query path below.
			if (dataMap != null) {
				cell.setDataMap(dataMap);
				// 填写文字
				fillCellText(cell, dataMap);
			}
		}
		else {

			// 进行查询
			List dataList = ExcelDataLoader.loadDataMapList(manager,cell);

			// Only the first result row is used, and an empty or null result leaves the cell
			// untouched. dataId is the text of the key column and becomes "null" when that column
			// is absent, because String.valueOf is used.
			if (dataList != null && dataList.size() > 0) {
				Map dataMap = (Map) dataList.get(0);
				cell.setDataMap(dataMap);

				cell.setDataId(String.valueOf(dataMap.get(cell.getKey())));
				// 填写文字
				fillCellText(cell, dataMap);
			}

		}
	}

	void loadCross(Cross cross) throws Exception
	{

		cross.makeAbsolutePosition();

		// A cross uses only the first result row. The try below prints a failed cast of that row
		// to Map and leaves dataMap null.
		List dataList = ExcelDataLoader.loadDataMapList(manager,cross);

		Map dataMap = null;
		try {

			if (dataList != null && dataList.size() > 0) {
				dataMap = (Map) dataList.get(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Arrays are linked and the cross is queued only when its row has data; otherwise the
		// cross gets no data and is not registered.
		if (dataMap != null && !dataMap.isEmpty()) {

			findCrossRelation(cross);

			cross.setDataMap(dataMap);
			
			// Cell values are not filled here. The register's initAnyUnInitDataCell later calls
			// initDataIfPossible on this cross.
			cross.getCellRegister().addUnInitDataCell(cross);
		}

	}

	/**
	 * Both extend names are required. Each is resolved to a visible CellArray, and both are set
	 * only after both lookups succeed, so any lookup or cast failure is printed and leaves both
	 * unset.
	 */
	void findCrossRelation(Cross cross)
	{
		String colExtend = cross.getColExtend();
		String rowExtend = cross.getRowExtend();

		if (StringUtil.isStrGood(colExtend) && StringUtil.isStrGood(rowExtend)) {
			try {
				CellArray colArr = (CellArray) ExcelUtil.tryFindOneVisible(cross, colExtend);
				CellArray rowArr = (CellArray) ExcelUtil.tryFindOneVisible(cross, rowExtend);
				
				cross.setColArray(colArr);
				cross.setRowArray(rowArr);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	void loadLine(Line line) throws Exception
	{

		// 如果没有确定绝对坐标系的数据的，加载数据
		line.makeAbsolutePosition();

		// 寻找close的master
		findMasterExtend(line);

		// Position and master link are set before the query, so they apply even when the query
		// returns nothing.
		List dataList = ExcelDataLoader.loadDataMapList(manager,line);

		FamilyAbleCell cellSample = line.getCellSample();

		if (dataList != null && dataList.size() > 0) {

			for (int i = 0; i < dataList.size(); i++) {
				try {
					Map dataMap = (Map) dataList.get(i);
					
					// The row map itself gets a 1-based row number under "#rownum"; the third row
					// gets "3".
					dataMap.put("#rownum", String.valueOf(i+1));
					
					boolean hasDynSubLine = dataMap.containsKey(LoadManager.dynamic_sub_array);
					
					// 克隆一个
					FamilyAbleCell newCell = cellSample == null ? new FamilyAbleCell() : ((FamilyAbleCell) cellSample.clone());
					line.addFamilyAbleCell(newCell);
					
					//初始化
					newCell.setStartPosition(line.genNextCellPosition());
					line.fixArrayNextPositionNewNext();
					newCell.setArrayIdx(i);
					
					newCell.setDataMap(dataMap);
					// The id is the line id, "_" and the result index, so the first row of line
					// "L" gets "L_0", matching array index 0.
					newCell.setId(line.getId() + "_" + i);
					newCell.registSelfCellStyle();

					// These casts need the key and join-key values to be Strings or null; any
					// other type throws out of the loop.
					newCell.setDataId((String) dataMap.get(newCell.getKey()));
					newCell.setJoinId((String) dataMap.get(line.getJoinKey()));

					fillCellText(newCell, dataMap);

					Line lineClone = null;
					// A dynamic sub-array entry must be a Map giving listFunc and listParam. The
					// line is cloned per row with that query and with join extend and join key
					// cleared, so findMasterExtend does not link the clone to a master.
					if (hasDynSubLine) {
						Map subMap = (Map) dataMap.get(LoadManager.dynamic_sub_array);
						
						lineClone = (Line) line.clone();
						lineClone.setListFunc((String) subMap.get(LoadManager.list_func));
						lineClone.setListParam((String) subMap.get(LoadManager.list_param));
						lineClone.setJoinExtend(null);
						lineClone.setJoinKey(null);
					}
					
					// 判断对象是否有sub square，有的话需要复制sub square 的结构（源结构子square可能有多个）
					if (newCell.hasSubSquare()) {
						newCell.clearChildren();

						// 先加入源数据父对象的子元素的一份新副本
						List subSquares = cellSample.getAllSquareChild();
						Iterator it2 = subSquares.iterator();

						while (it2.hasNext()) {
							CellSquare square = (CellSquare) it2.next();

							CellSquare newSquare = (CellSquare) square.clone();
							
							// The line clone starts just after this line inside the new square. It
							// is attached only for the fillSubSquareData call below and detached
							// afterwards.
							if (hasDynSubLine && lineClone!=null) {
								
								// 初始化位置
								String start = "parent:" + line.getId() + ".next:1";
								// 初始化子位置
								lineClone.initPositionByStart(newSquare, start);

								newSquare.addVisibleCell(lineClone);
							}

							newCell.addSquareChild(newSquare);
							
							newSquare.makeAbsolutePosition();

							// 填充新的子square的cell数据
							fillSubSquareData(newCell, newSquare);
							
							// 解除所有由lineClone造成的子square的个iarray的链接
							if(hasDynSubLine && lineClone!=null){
								newSquare.dropVisibleCell(lineClone);
							}
						}
					}
					else {

						if (hasDynSubLine && lineClone!=null) {
							
							CellSquare newSquare = new CellSquare();
							// With no sample squares, a new square anchored at "0,0" of the new
							// cell hosts the sub line. It takes the cell's id, so that the clone's
							// start finds this line through it.
							newSquare.setId(newCell.getId());
							newSquare.initPositionByStart(newCell, "0,0");
							
							String start = "parent:" + line.getId() + ".next:1";
							
							lineClone.initPositionByStart(newSquare, start);
							
							newSquare.addVisibleCell(lineClone);
							newCell.addSquareChild(newSquare);
							
							newSquare.makeAbsolutePosition();
							
							// 填充新的子square的cell数据
							fillSubSquareData(newCell, newSquare);
							
							newSquare.dropVisibleCell(lineClone);
						}
					}

				}
				catch (Exception e) {
					// A failure on any row is rethrown, so later rows are not loaded and
					// finishInitData stays false.
					throw e;
				}

			}
		}
		line.setFinishInitData(true);

	}

	void loadRow(Row row) throws Exception
	{

		// 如果没有确定绝对坐标系的数据的，加载数据
		row.makeAbsolutePosition();

		// 寻找close的master
		findMasterExtend(row);

		// Mirrors loadLine step for step, with Row in place of Line; keep the two in step when
		// changing either.
		List dataList = ExcelDataLoader.loadDataMapList(manager,row);

		FamilyAbleCell cellSample = row.getCellSample();

		if (dataList != null && dataList.size() > 0) {

			for (int i = 0; i < dataList.size(); i++) {
				try {
					Map dataMap = (Map) dataList.get(i);
					
					dataMap.put("#rownum", String.valueOf(i+1));
					
					boolean hasDynSubLine = dataMap.containsKey(LoadManager.dynamic_sub_array);
					
					// 克隆一个
					FamilyAbleCell newCell = cellSample == null ? new FamilyAbleCell() : ((FamilyAbleCell) cellSample.clone());
					row.addFamilyAbleCell(newCell);
					
					//初始化
					newCell.setStartPosition(row.genNextCellPosition());
					row.fixArrayNextPositionNewNext();
					newCell.setArrayIdx(i);

					newCell.setDataMap(dataMap);
					newCell.setId(row.getId() + "_" + i);
					newCell.registSelfCellStyle();

					newCell.setDataId((String) dataMap.get(newCell.getKey()));
					newCell.setJoinId((String) dataMap.get(row.getJoinKey()));

					fillCellText(newCell, dataMap);

					Row rowClone = null;
					if (hasDynSubLine) {
						Map subMap = (Map) dataMap.get(LoadManager.dynamic_sub_array);
						
						rowClone = (Row) row.clone();
						rowClone.setListFunc((String) subMap.get(LoadManager.list_func));
						rowClone.setListParam((String) subMap.get(LoadManager.list_param));
						rowClone.setJoinExtend(null);
						rowClone.setJoinKey(null);
					}

					// 判断对象是否有sub square，有的话需要复制sub square 的结构（源结构子square可能有多个）
					if (newCell.hasSubSquare()) {
						newCell.clearChildren();

						// 先加入源数据父对象的子元素的一份新副本
						List subSquares = cellSample.getAllSquareChild();
						Iterator it2 = subSquares.iterator();

						while (it2.hasNext()) {
							CellSquare square = (CellSquare) it2.next();

							CellSquare newSquare = (CellSquare) square.clone();
							
							if (hasDynSubLine && rowClone!=null) {
								
								// 初始化位置
								String start = "parent:" + row.getId() + ".next:1";
								// 初始化子位置
								rowClone.initPositionByStart(newSquare, start);

								newSquare.addVisibleCell(rowClone);
							}

							newCell.addSquareChild(newSquare);
							
							newSquare.makeAbsolutePosition();
							
							// 填充新的子square的cell数据
							fillSubSquareData(newCell, newSquare);
							
							// 解除所有由rowClone造成的子square的个iarray的链接
							if(hasDynSubLine && rowClone!=null){
								newSquare.dropVisibleCell(rowClone);
							}
						}
					}
					else {

						if (hasDynSubLine && rowClone!=null) {
							
							CellSquare newSquare = new CellSquare();
							newSquare.setId(newCell.getId());
							newSquare.initPositionByStart(newCell, "0,0");
							
							String start = "parent:" + row.getId() + ".next:1";
							
							rowClone.initPositionByStart(newSquare, start);
							
							newSquare.addVisibleCell(rowClone);
							newCell.addSquareChild(newSquare);
							
							
							newSquare.makeAbsolutePosition();
							
							// 填充新的子square的cell数据
							fillSubSquareData(newCell, newSquare);
							
							newSquare.dropVisibleCell(rowClone);
							
							
						}
					}

				}
				catch (Exception e) {
					// As in loadLine, a failing row stops the load before finishInitData is set.
					throw e;
				}

			}
		}

		row.setFinishInitData(true);
	}

	/**
	 * Registers the array as a sub extend of the CellArray marked by its join extend, searched
	 * across the file through the top sheet's parent, and returns that array. Returns null when
	 * the name fails StringUtil.isStrGood, is not found or is not a CellArray. Both callers ignore
	 * the return value.
	 */
	CellArray findMasterExtend(CellArray cell)
	{

		if (StringUtil.isStrGood(cell.getJoinExtend())) {
			String extend = cell.getJoinExtend();

			ExcelFile file = cell.findTopSheet().getParent();

			MarkAble entity = ExcelUtil.findMarkAbleOfSheet(file, extend);
			if (entity != null && entity instanceof CellArray) {
				CellArray parentColumn = (CellArray) entity;
				parentColumn.addSubExtend(cell);
				return parentColumn;
			}
		}
		return null;
	}

	void fillCellText(Cell cell, Map dataMap)
	{
		// A text cell fills a text template first. "%{a}-%{b}" with a=1 and b=2 gives "1-2". The search
		// resumes after the inserted value, so a value containing "%{" is not expanded again, and
		// an unclosed "%{" stops substitution.
		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			
			// 优先搜索的是纯字符串
			String str = cell.getText();
			
			if (StringUtil.isStrGood(str)) {
				
				int idx = str.indexOf("%{");
				while(idx!=-1){
					int idx2 = str.indexOf("}", idx);
					if(idx2==-1){
						break;
					}
					String key = str.substring(idx+2,idx2);
					String val = ExcelUtil.findValueOfTextVar(cell, key);
					
					str = str.substring(0,idx) + val + str.substring(idx2+1);
					
					idx = str.indexOf("%{",idx+val.length());
				}
				cell.setText(str);
			}
			else {
				// 查找字符串
				String key = cell.getValue();

				// Without template text, the trimmed value names a column. A present column sets
				// the text with any fore text in front, so fore text "No." and 12 give "No.12",
				// and a null value gives "null". A missing column sets empty text.
				if (StringUtil.isStrGood(key)) {
					key = key.trim();
					if (dataMap.containsKey(key)) {
						String val = String.valueOf(dataMap.get(key));
						
						if(StringUtil.isStrGood(cell.getForeText())){
							val = cell.getForeText() + val;
						}
						
						cell.setText(val);
					}
					else {
						cell.setText("");
					}
				}
			}
		}
		else if (cell.getCellType() == Cell.CELL_TYPE_INTEGER) {

			// 如果是文件内容
			String key = cell.getValue();

			// Integer cells use the same column lookup as plain string cells but have no template
			// step.
			if (StringUtil.isStrGood(key)) {

				key = key.trim();
				if (dataMap.containsKey(key)) {
					String val = String.valueOf(dataMap.get(key));
					
					if(StringUtil.isStrGood(cell.getForeText())){
						val = cell.getForeText() + val;
					}

					cell.setText(val);
				}
				else {
					cell.setText("");
				}
			}
		}
		else if (cell.getCellType() == Cell.CELL_TYPE_VARIABLE) {
			// Variable cells are hidden and only store their data map by id, where
			// getVariableDataMap can read it later.
			cell.setHiddenCell(true);
			cell.getCellRegister().addVariableDataMap(cell);
		}
	}

	/**
	 * Line, Row and Cell children load here; Cross children are skipped.
	 */
	void fillSubSquareData(FamilyAbleCell parentCell, CellSquare square) throws Exception
	{
		// Each Line or Row child loaded here can reach this method again for its own rows' sub
		// squares.
		List sonList = square.getVisibleCells();

		Iterator it3 = sonList.iterator();
		while (it3.hasNext()) {
			VisibleCells son = (VisibleCells) it3.next();

			if (son instanceof Line) {
				// 触碰关联关系
				loadLine((Line) son);
			}
			else if (son instanceof Row) {
				loadRow((Row) son);
			}
			else if (son instanceof Cell) {
				loadCell((Cell) son);
			}
			else if (son instanceof Cross) {
				// 交叉表在此处不加载
			}
		}
	}
}

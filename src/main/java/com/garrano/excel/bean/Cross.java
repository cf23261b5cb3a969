/*
 * A cross table filled from a map keyed by "column dataId,row dataId". Once both its column and
 * row arrays have finished loading, initCells creates one Cell per row and column pair, offset
 * from the cross's start by the row index on x and the column index on y. Positive colSum or
 * rowSum values add sum formula cells for each row or column, plus one grand total. All generated
 * cells go into the cross's own list, which getAllCells returns.
 */
package com.garrano.excel.bean;

import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 十字数组单元
 *
 */
public class Cross extends VisibleCells implements DataLoadAble
{
	String listFunc; 	// 内容的产生服务
	String listParam; 	// 参数
	
	String colExtend; // 数据行扩展
	String rowExtend; // 数据列扩展
	
	CellArray colArray; // 数据行集合
	CellArray rowArray; // 数据行集合
	
	List cells = new ArrayList(); // 内容单元数组，以便获取
	
	Map dataMap; // 交叉后，对应的key-value对

	boolean finishInitData; // 是否完成初始化

	int colSum; //是否合计列
	int rowSum; //是否合计行
	
	@Override
	public void initDataIfPossible()
	{
		initCells();
	}
	
	public void initCells() 
	{
		// Both early returns leave finishInitData false, so a later initDataIfPossible call can
		// build the cells.
		if( dataMap == null ) {
			// 没有获取到映射map无法产生单元
			return ;
		} 
		
		if( colArray == null || !colArray.isFinishInitData() 
			|| rowArray == null || !rowArray.isFinishInitData()) {
			// 行和列没有装载完无法进行合计绘制
			return ;
		}
		
		FamilyAbleCell[] colCells = colArray.getAllFamilyAbleCells();
		FamilyAbleCell[] rowCells = rowArray.getAllFamilyAbleCells();
		
		Position start = getStartPosition();
		
		int startX = start.getX();
		int startY = start.getY();
		
		String sumHead = "sum(";
		String sumTail = ")";
		
		Cell totalSumCell = new Cell();
		Position totalSumPosition = new Position();
		// The total sits past the last row and column: start (0,0) with 3 rows, 2 columns and both
		// sums 1 gives (3,2); with rowSum 0, x is 0+3+0-1=2, the last data row.
		totalSumPosition.setX( startX + rowCells.length + rowSum - 1 );
		totalSumPosition.setY( startY + colCells.length + colSum - 1 );
		totalSumCell.setStartPosition(totalSumPosition);
		
		StringBuffer totalSumSb = new StringBuffer();
		
		for( int r=0; r<rowCells.length; r++)
		{
			Cell colSumCell = new Cell();
			colSumCell.setCellType(Cell.CELL_TYPE_EXPRESSION);
			StringBuffer sumSb = new StringBuffer();
			Position colSumPosition = new Position();	
			
			for( int c=0; c<colCells.length; c++)
			{
				Cell cell = new Cell();
				Position position = new Position();
				position.setX(startX + r);
				position.setY(startY + c);
				
				// 十字装载，行列成为一对值
				String key = colCells[c].getDataId() + "," + rowCells[r].getDataId();
				// Example: column dataId "c1" and row dataId "r2" give key "c1,r2"; a key missing
				// from the map leaves the cell text null.
				cell.setText( (String)dataMap.get( key  ) ); 
				cell.setStartPosition(position);
				cell.setParent(this.getParent());
				// Data cells take the cross's own cell type, while sum cells are set to
				// CELL_TYPE_EXPRESSION.
				cell.setCellType(this.getCellType());
			
				if( colSum > 0 ) {
					// 竖排合计
					sumSb.append(",").append(ExcelUtil.makeExcelPosition(position));
				}
				
				addCell(cell);
			}
			
			if( colSum > 0 ) {
				// 竖排合计
				colSumCell.setValue(sumHead + sumSb.toString().substring(1) + sumTail);
				colSumPosition.setX(startX + r);
				// colSum acts as an offset: with colSum 1 the row's sum lands one place after its
				// last column.
				colSumPosition.setY(startY + colCells.length + colSum - 1);
				colSumCell.setStartPosition(colSumPosition);
				colSumCell.setParent(this.getParent());
				addCell(colSumCell);
				
				// With column sums present, the grand total adds up these per-row sum cells.
				totalSumSb.append(",").append(ExcelUtil.makeExcelPosition(colSumPosition));
			}
			
		}

		if( rowSum > 0 ){
			for( int c=0; c<colCells.length; c++)
			{
				Cell rowSumCell = new Cell();
				rowSumCell.setCellType(Cell.CELL_TYPE_EXPRESSION);
				StringBuffer sumSb = new StringBuffer();
				Position rowSumPosition = new Position();
				
				// Rebuilds the positions of column c across all rows rather than reading the data
				// cells.
				for( int r=0; r<rowCells.length; r++)
				{
					Position position = new Position();
					position.setX(startX + r);
					position.setY(startY + c);
				
					// 横排合计
					sumSb.append(",").append(ExcelUtil.makeExcelPosition(position));
				}

				rowSumCell.setValue(sumHead + sumSb.toString().substring(1) + sumTail);
				rowSumPosition.setX(startX + rowCells.length + rowSum - 1);
				rowSumPosition.setY(startY + c);
				rowSumCell.setStartPosition(rowSumPosition);
				rowSumCell.setParent(this.getParent());
				addCell(rowSumCell);
				
				// When per-row sums exist, the total already uses them, so the per-column sums are
				// left out to avoid counting twice.
				if( colSum <= 0 ) {
					// 总和可以直接由横排和合得来
					totalSumSb.append(",").append(ExcelUtil.makeExcelPosition(rowSumPosition));
				}
			}
		}
		
		// The grand total is created only when at least one kind of sum was requested.
		if( rowSum > 0 || colSum > 0) {
			// 要合计就要有总和
			totalSumCell.setCellType(Cell.CELL_TYPE_EXPRESSION);
			totalSumCell.setParent(this.getParent());
			totalSumCell.setValue(sumHead + totalSumSb.toString().substring(1) + sumTail);
			addCell(totalSumCell);
		}
		
		setFinishInitData(true);
	}
	
	@Override
	public int xSize() {
		// Rows are laid along x, so the width is the row array's size and the height is the column
		// array's size.
		if( rowArray != null ) return rowArray.size();
		return 0;
	}
	
	public void addCell(Cell cell)
	{
		cells.add(cell);
	}
	
	@Override
	public int ySize() { 
		if( colArray != null ) return colArray.size();
		return 0;
	}

	public String getListFunc()
	{
		return listFunc;
	}

	public void setListFunc(String listFunc)
	{
		this.listFunc = listFunc;
	}

	public String getListParam()
	{
		return listParam;
	}

	public void setListParam(String listParam)
	{
		this.listParam = listParam;
	}

	@Override
	public List getAllCells()
	{
		return cells;
	}

	@Override
	public String[] getRealParams() {
		String[] params = null;
	
		// A null or empty listParam returns null; otherwise each comma-separated part is resolved
		// only as a variable.
		if( !StringUtil.isStrGood( listParam ) ) {
			return params;
		}
	
		// 分解为多个列参，一般一个参也可以形成这样一个列表
		params = listParam.split(",");
		
		for( int i = 0; i < params.length; i++) {
			String realParam = params[i];
	
			// 变量替换
			realParam = ExcelUtil.findRealParamValueOfVariable(this, realParam);
			
			params[i] = realParam;
		}
		
		return params;
	}

	public String getColExtend()
	{
		return colExtend;
	}

	public void setColExtend(String colExtend)
	{
		this.colExtend = colExtend;
	}

	public String getRowExtend()
	{
		return rowExtend;
	}

	public void setRowExtend(String rowExtend)
	{
		this.rowExtend = rowExtend;
	}

	public CellArray getColArray()
	{
		return colArray;
	}

	public void setColArray(CellArray colArray)
	{
		this.colArray = colArray;
	}

	public CellArray getRowArray()
	{
		return rowArray;
	}

	public void setRowArray(CellArray rowArray)
	{
		this.rowArray = rowArray;
	}

	public List getCells()
	{
		return cells;
	}

	public void setCells(List cells)
	{
		this.cells = cells;
	}

	public Map getDataMap()
	{
		return dataMap;
	}

	public void setDataMap(Map dataMap)
	{
		this.dataMap = dataMap;
	}

	public boolean isFinishInitData()
	{
		return finishInitData;
	}

	public void setFinishInitData(boolean finishInitData)
	{
		this.finishInitData = finishInitData;
	}

	public int getColSum()
	{
		return colSum;
	}

	public void setColSum(int colSum)
	{
		this.colSum = colSum;
	}

	public int getRowSum()
	{
		return rowSum;
	}

	public void setRowSum(int rowSum)
	{
		this.rowSum = rowSum;
	}
	
}

/*
 * A single template cell that always occupies one slot and carries its display text, its data key,
 * a list source and merge spans. Several getters substitute defaults instead of returning null:
 * "key", "value", and the cell's own id when no dataId is set. getRealParams splits the
 * comma-separated list parameter and resolves each part as a variable through ExcelUtil.
 */
package com.garrano.excel.bean;

import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cell extends VisibleCells
{
	/**
	 * Values for the cell type; Cross gives its generated sum formula cells CELL_TYPE_EXPRESSION.
	 */
	public static final int CELL_TYPE_STRING = 0;
	public static final int CELL_TYPE_INTEGER = 1;
	public static final int CELL_TYPE_MAPPING = 2;
	public static final int CELL_TYPE_EXPRESSION = 3;	// 表达式，如公式等
	public static final int CELL_TYPE_VARIABLE = 4;		// 才用变量了，将作为变量使用

	String dataId; 				// 对应的dataMap的KEY。如果没有就对应自己的id
	
	String key;  				// 如果是对应数组，key有意义 
	String value;  				// 如果是对应数组，value有意义 

	int xSpan; 	// 横向合并个数
	int ySpan;  // 纵向合并个数
	
	String listFunc;
	String listParam;
	
	String foreText;			// 前面的文字列，构成一句话的文字列
	
	Map dataMap; 				// 临时对应的key-value对
	String text;				// 初始化完成后在此显示的文本
	
	String dataSet;				// "mark:<array>" or "parent_<array>": the array whose row fills this cell
	
	int rownum;					// 在自适应行高时用这个标记来指定每个obj占用的行数，如果是-1应当由其它行高来定
	
	//-------------------------- 属性区 getter/setter  --------------------------
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getKey()
	{
		// An unset key reads as the literal "key", so callers get a string instead of null.
		return key == null ? "key":key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		// An unset value reads as the literal "value".
		return value == null ? "value" : value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getXSpan()
	{
		return xSpan;
	}

	public void setXSpan(int span)
	{
		this.xSpan = span;
	}

	public int getYSpan()
	{
		return ySpan;
	}

	public void setYSpan(int span)
	{
		this.ySpan = span;
	}
	
	/**
	 * A plain cell always counts as one column and one row, whatever xSpan and ySpan hold.
	 */
	@Override
	public int xSize() { return 1; };
	
	@Override
	public int ySize() { return 1; }

	public Map getDataMap()
	{
		return dataMap;
	}

	public void setDataMap(Map dataMap)
	{
		this.dataMap = dataMap;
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
		// Wraps this cell in a new single-element list, so containers such as CellSquare can
		// flatten cells and arrays the same way.
		List list = new ArrayList();
		list.add(this);
		return list;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getRownum()
	{
		return rownum;
	}

	public void setRownum(int rownum)
	{
		this.rownum = rownum;
	}

	public String getDataSet()
	{
		return dataSet;
	}

	public void setDataSet(String dataSet)
	{
		this.dataSet = dataSet;
	}

	public String getForeText()
	{
		return foreText;
	}

	public void setForeText(String foreText)
	{
		this.foreText = foreText;
	}
	
	public String getDataId()
	{
		// Falls back to the id, so a cell with no dataId looks up its data under its own id.
		return dataId == null ? getId() : dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public String[] getRealParams() {
		String[] params = null;
	
		// A null or empty listParam returns null, not an empty array.
		if( StringUtil.isStrGood( listParam )) {
			// 分解为多个列参，一般一个参也可以形成这样一个列表, 支持逗号
			params = listParam.split(",");
		} else {
			return params;
		}
		
		// Example: listParam "a,b" yields two entries, each replaced in place by its variable
		// value; unlike CellArray, no array lookup follows.
		for( int i = 0; i < params.length; i++) {
			String realParam = params[i];
	
			// 变量替换
			realParam = ExcelUtil.findRealParamValueOfVariable(this, realParam);
			
			params[i] = realParam;
		}
		
		return params;
	}

}

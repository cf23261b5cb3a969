/*
 * A repeating run of FamilyAbleCell instances grown from a sample cell, kept in a LinkedList whose
 * members are also linked to each other as previous and next siblings. Subclasses decide where
 * each cell goes through genCurrentCellPosition and genNextCellPosition, driven by the step and
 * next counters. fixArrayNextPositionNewNext then pushes the same advance onto every array chained
 * after this one through arrayNextPosition. Arrays can also be joined in a master/sub extend
 * relation, in which the master keeps its subs by id. getRealParams resolves comma-separated
 * parameters first as variables, then against arrays.
 */
package com.garrano.excel.bean;

import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class CellArray extends VisibleCells implements ParentAble
{
	FamilyAbleCell cellSample;			// 数组单元的样本单元，将用来产生所有的其它的数组单元
	
	LinkedList cells; 					// 对应的单元们
	
	Integer assignedX;					// 指定的X坐标，将指定每个子单元的X
	Integer assignedY;					// 指定的Y坐标，将指定每个子单元的Y
	
	String key; 
	String value; 
	
	String listFunc; // 内容来源服务
	String listParam; // 参数，一般一个列表供映射就是一个参数
	
	String joinExtend; // 自己在哪个扩展对象链表上
	String joinKey; 	// 在链表上的自己的键

	CellArray masterExtend; // 主扩展数组，如果自己是主扩展，这个时候是空的
	Map subExtendMap; // 子扩展是数组，在主数组需要管理子数组以便让子是动起来
	
	int next;							// 当位置扭转的时候，需要前位多扭转一到一位，在下次放置的时候再调用
	int step;							// 当前TIER占用行，将决定下一个Tier放置的位置，该tier如果是多行，将从当前tier的step位置开始按两轴再走一次
	
	boolean finishInitData;

	/**
	 * Zero before the first cell is added, since the list is created lazily.
	 */
	public int size()
	{
		int size = 0;
		
		if( cells != null ) size = cells.size();
		
		return size;
	}

	/**
	 * Linear scan by id that returns the first match, or null when the array has no cells.
	 */
	public ChildAble getOneChild(String id)
	{
		if( cells == null || cells.size() <= 0) return null;
		
		for( int i = 0; i<cells.size() ; i++) {
			FamilyAbleCell cell = (FamilyAbleCell)cells.get(i);
			
			if (cell.getId().equals(id)) {
				return cell;
			}
		}
		
		return null;
	}

	public abstract Position genCurrentCellPosition();
	
	/**
	 * Each shorter overload fills its missing arguments from the current next and step fields.
	 */
	public Position genNextCellPosition() {
		return genNextCellPosition( getNext() );
	}
	
	public Position genNextCellPosition( int goNext )
	{
		return genNextCellPosition( getStep(), goNext);
	}
	
	/**
	 * 下一个兄弟单元的位置产生
	 * goStep说明下一个兄弟单元不是紧接本单元的下一个（或右一个） 
	 * goNext是下下个兄弟单元的不同位 
	 */
	public abstract Position genNextCellPosition( int goStep, int goNext );
	
	/**
	 * 走一步之后，也就是放下一个之后，来看看，如果下下一个单元跑到了别人的区域，就会影响别人
	 * 需要把别人也改变一下，不是下一步，步数一样
	 */
	public void fixArrayNextPositionNewNext( )
	{
		// next is cleared after the push, so the extra offset is applied only in this round.
		fixArrayNextPositionNewNext(getStep(), getNext());
		setNext(0);
	}
	
	public void fixArrayNextPositionNewNext( int goStep, int goNext)
	{
		// A step of 0 is raised to 1, so the following arrays still move forward.
		if( goStep == 0 ) goStep = 1;
		
		CellArray lastArray = this.arrayNextPosition; 
		// Each array in the arrayNextPosition chain computes its own next position with the same
		// step and next values.
		while( lastArray != null) {
			lastArray.genNextCellPosition( goStep, goNext);
			lastArray = lastArray.arrayNextPosition;
		}
	}
	
	public void addSubExtend( CellArray subExtend )
	{
		if( subExtendMap == null ) {
			subExtendMap = new HashMap();
		}
		
		// A sub with an id already registered is ignored, and the first registration stays.
		if( subExtendMap.containsKey( subExtend.getId() )) {
			return;
		}
		
		subExtendMap.put(subExtend.getId(), subExtend);
		
		// The master link is left alone when the sub already names a master with this array's id.
		if( subExtend.getMasterExtend() != null 
			&& subExtend.getMasterExtend().getId().equals(this.getId())) {
			return;
		}
		
		subExtend.setMasterExtend(this);
	}

	public CellArray getSubExtend( String subId )
	{
		if( subExtendMap == null ) return null;
		
		return (CellArray)subExtendMap.get(subId);
	}
	
	public void setMasterExtend( CellArray masterExtend )
	{
		this.masterExtend = masterExtend;
	}
	
	/**
	 * An array becomes a master only once it holds at least one sub; isSubExtend only checks that
	 * a master is set, so one array can be both.
	 */
	public boolean isMasterExtend() 
	{ 
		if (subExtendMap != null && !subExtendMap.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isSubExtend() 
	{ 
		if (masterExtend != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public CellArray[] getAllSubExtend()
	{
		List subs = new ArrayList();
		
		if( isMasterExtend() ) {
			Iterator iter = subExtendMap.entrySet().iterator();
			while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry) iter.next();
				subs.add(entry.getValue());
			}
		}
		
		// Empty when this array has no subs; the order follows HashMap iteration, not the order
		// the subs were added.
		return (CellArray[]) subs.toArray(new CellArray[0]);
	}
	
	public List addFamilyAbleCell( FamilyAbleCell cell )
	{
		// Creates the list on first add; later adds link the new cell after the current last one
		// in both directions.
		if( cells == null ) {
			cells = new LinkedList();
		} else {
			FamilyAbleCell lastCell = (FamilyAbleCell)cells.getLast();
			lastCell.setNextCell(cell);	// 链接兄弟链接表
			cell.setPrevCell(lastCell);
		}

		cells.addLast(cell);
		// The cell gets this array as its base array but this array's parent as its parent.
		cell.setBaseArray(this);
		cell.setParent( this.getParent());
		return cells;
	}
	
	public FamilyAbleCell getLastCell()
	{
		if( cells == null ) return null;
		
		return (FamilyAbleCell)cells.getLast();
	}
	
	public FamilyAbleCell getFirstCell()
	{
		if( cells == null ) return null;
		
		return (FamilyAbleCell)cells.getFirst();
	}
	
	public FamilyAbleCell findFamilyAbleCellOfIndex(int arrayIdx)
	{
		if( cells == null ) return null;
		
		// A negative index or one at or past the size yields null instead of an exception.
		if( cells.size() > arrayIdx && arrayIdx >= 0) {
			return (FamilyAbleCell) cells.get( arrayIdx );
		}
		
		return null;
	}
	
	public FamilyAbleCell[] getAllFamilyAbleCells()
	{
		if( cells == null ) return new FamilyAbleCell[0];
		
		FamilyAbleCell[] ret = new FamilyAbleCell[cells.size()];
		for(int i = 0; i<cells.size() ; i++ ) {
			ret[i] = (FamilyAbleCell)cells.get(i);
		}
		return ret;
	}
	
	public String[] getRealParams() {
		String[] params = null;
	
		if( StringUtil.isStrGood( listParam )) {
			// 分解为多个列参，一般一个参也可以形成这样一个列表
			params = listParam.split(",");
		} else {
			return params;
		}
		
		for( int i = 0; i < params.length; i++) {
			String realParam = params[i];
	
			// 变量替换
			realParam = ExcelUtil.findRealParamValueOfVariable(this, realParam);
			
			// 数组替换
			realParam = ExcelUtil.findRealParamValueOfArray(this, realParam);
			
			params[i] = realParam;
		}
		
		return params;
	}

	//-------------------------- 属性区 getter/setter  --------------------------
	public CellArray getMasterExtend()
	{
		// A master returns itself; any other array returns the master it was given, or null.
		if( isMasterExtend() )
			return this;
		
		return masterExtend;
	}
	
	public LinkedList getCells()
	{
		return cells;
	}

	public String getJoinKey()
	{
		return joinKey==null?"key":joinKey;
	}

	public void setJoinKey(String joinKey)
	{
		this.joinKey = joinKey;
	}

	public String getJoinExtend()
	{
		return joinExtend;
	}

	public void setJoinExtend(String joinExtend)
	{
		this.joinExtend = joinExtend;
	}

	public String getKey()
	{
		return key==null?"key":key;
	}

	public void setKey(String key)
	{
		this.key = key;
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

	public String getValue()
	{
		return value == null ? "value" : value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public FamilyAbleCell getCellSample()
	{
		return cellSample;
	}

	public void setCellSample(FamilyAbleCell cellSample)
	{
		this.cellSample = cellSample;
	}

	public Integer getAssignedX()
	{
		// On first read this defaults to the start position's X and is cached, so later changes to
		// the start position do not change it.
		if( assignedX == null) {
			assignedX = new Integer(this.getStartPosition().getX());
		}
		return assignedX;	
	}

	public void setAssignedX(Integer assignedX)
	{
		this.assignedX = assignedX;
	}

	public Integer getAssignedY()
	{
		// Same lazy default and caching as getAssignedX, taken from the start position's Y.
		if( assignedY == null ) {
			assignedY = new Integer(this.getStartPosition().getY());
		}
		return assignedY;
	}

	public void setAssignedY(Integer assignedY)
	{
		this.assignedY = assignedY;
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int step)
	{
		this.step = step;
	}

	public boolean isFinishInitData()
	{
		return finishInitData;
	}

	public void setFinishInitData(boolean finishInitData)
	{
		this.finishInitData = finishInitData;
	}

	public int getNext()
	{
		return next;
	}

	public void setNext(int next)
	{
		this.next = next;
	}

}

/*
 * Computes and holds an area's absolute start position by adding a relative "x,y" offset string to
 * the parent area's start position, and climbs the parent chain to reach the enclosing Sheet.
 * initPositionByStart does the work and stores the start string, so makeAbsolutePosition can later
 * repeat it against the current parent. Subclasses supply getAllCells.
 */
package com.garrano.excel.bean;

import com.garrano.excel.util.StringUtil;

import java.util.List;

/**
 * 区域单元，在模板上指定了位置，是位置上可扩展Top-level模板
 * 
 *
 */
public abstract class AreaCells extends ChildAble
{
	String id;
	
	AreaExtendAble parent;
	Position startPosition;
	
	String start;

	public AreaCells()
	{
	}

	@Override
	public ParentAble getOnlyParent()
	{
		return getParent();
	}
	
	/**
	 * Climbs two levels per step, from a cell's parent to that parent's parent, until the node is
	 * a Sheet; each node passed on the way is treated as a FamilyAbleCell.
	 */
	public Sheet findTopSheet()
	{
		AreaExtendAble node = parent;
		
		while( !(node instanceof Sheet)) {
			node = ((FamilyAbleCell)node).getParent().getParent();
		}

		return (Sheet)node;
	}
	
	/**
	 * Repeats the position calculation with the stored parent and start string, so setParent must
	 * have been called for an offset to be applied.
	 */
	public void makeAbsolutePosition()
	{
		initPositionByStart(parent, start);
	}
	
	/**
	 * 在Sheet创建前，计算模板设置的位置，并根据所在的区域决定最终的绝对位置
	 */
	public Position initPositionByStart(AreaExtendAble parent, String start)
	{
		// A null or empty start becomes "0,0"; it is stored in this.start so makeAbsolutePosition
		// reuses the same offset.
		if( !StringUtil.isStrGood(start )) {
			start = "0,0";
		}
		this.start = start;
		
		startPosition = new Position();
		
		// Without a parent, or a parent with no position yet, the result keeps Position's default
		// coordinates and no offset is added.
		if( parent == null) return startPosition;
		
		Position parentPosition = parent.getStartPosition();
		if( parentPosition == null ) return startPosition;
		
		
		int parentX = parentPosition.getX();
		int parentY = parentPosition.getY();
		
		int x = 0, y = 0;
		int idx = -1;
		// Example: parent at (2,5) with start "3,1" gives (5,6); start "4" gives x=4, y=0, so
		// (6,5); a non-numeric part counts as 0.
		if( (idx = start.indexOf(",")) != -1 ) {
			/**
			 * 如果有逗号分隔，就是相对于父区域的x,y两位坐标
			 * 以逗号分隔
			 */
			x = StringUtil.fixStrToInt(start.substring(0, idx), 0);
			y = StringUtil.fixStrToInt(start.substring(idx + 1), 0);
		} else {
			// 如果没有指定y，就是以0位Y
			x = StringUtil.fixStrToInt(start, 0);
		}
		
		startPosition.setX( parentX + x );
		startPosition.setY( parentY + y );
			
		return startPosition;
	}
	
	abstract public List getAllCells();
	
	public void joinCells(AreaCells cells)
	{
		
	}
	
	//-------------------------- 属性区 getter/setter  --------------------------
	
	@Override
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public Position getStartPosition()
	{
		return startPosition;
	}

	public void setStartPosition(Position startPosition)
	{
		this.startPosition = startPosition;
	}

	public AreaExtendAble getParent()
	{
		return parent;
	}

	public void setParent(AreaExtendAble parent)
	{
		this.parent = parent;
	}
	
	
}

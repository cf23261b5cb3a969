/*
 * Parent areas that hold CellSquare children by id and expose a start position.
 */
package com.garrano.excel.bean;

public interface AreaExtendAble extends ParentAble
{
	public CellSquare getChild(String childId);

	public void addSquareChild(CellSquare square);

	/**
	 * 获取当前纯模板单元的位置
	 */
	public Position getStartPosition();
}

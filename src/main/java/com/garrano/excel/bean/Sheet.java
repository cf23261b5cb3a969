/*
 * A sheet holds one root CellSquare and a map from id to the visible cells registered with it; its
 * start position is always the origin.
 */
package com.garrano.excel.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Sheet implements  AreaExtendAble{
	String id;
	String title;
	ExcelFile parent;
	CellSquare allCells;
	Map  markMap;
	public Sheet(){
		markMap=new HashMap();
	}
	/**
	 * An entry with the same id replaces the earlier one.
	 */
	public void addMarkAbleMap(MarkAble mark){
		markMap.put(mark.getId(),mark);
	}
	public MarkAble findMarkAble(String id){
		return (MarkAble)markMap.get(id);
	}
	public void setBaseAreaCells(CellSquare baseArea){
		this.allCells=baseArea;
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public ExcelFile getParent() {
		return parent;
	}

	public void setParent(ExcelFile parent) {
		this.parent = parent;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The id is ignored; the single root square is returned.
	 */
	public CellSquare getChild(String id){
		return allCells;
	}
	/**
	 * Registers only the visible cells that the square itself returns, then links the square back
	 * to this sheet.
	 */
	public void addSquareChild(CellSquare child){
		allCells=child;
		List vcList = child.getVisibleCells();
		Iterator it=vcList.iterator();
		while (it.hasNext()){
			VisibleCells vc = (VisibleCells)it.next();
			addMarkAbleMap(vc);
		}
		child.setParent(this);
	}
	public Position getStartPosition(){
		return new Position();
	}
	public ChildAble getOneChild(String id){
		return getChild(id);
	}
}

/*
 * A cell that may own one CellSquare child, links to neighbour cells through prev and next, and
 * records its index in a base CellArray. Children live in a map under the single key "onlyChild",
 * so each add replaces the previous child. getAllCells flattens this cell followed by its child's
 * cells, and child positions are shifted by the base array's assigned cursor.
 */
package com.garrano.excel.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FamilyAbleCell extends Cell implements AreaExtendAble{
	String joinId;
	int arrayIdx;
	FamilyAbleCell prevCell;
	FamilyAbleCell nextCell;
	Map childMap;
	CellArray baseArray;

	public FamilyAbleCell getNextCell() {
		return nextCell;
	}

	public void setNextCell(FamilyAbleCell nextCell) {
		this.nextCell = nextCell;
	}

	public FamilyAbleCell getPrevCell() {
		return prevCell;
	}

	public void setPrevCell(FamilyAbleCell prevCell) {
		this.prevCell = prevCell;
	}
	/**
	 * Afterwards hasSubSquare is false and getChild returns null.
	 */
	public void clearChildren(){
		if (childMap!=null){			
			childMap=null;			
		}
	}
	/**
	 * The id is ignored; the one stored child, or null, is returned.
	 */
	public CellSquare getChild(String  id){
		if (childMap==null){
			return null;
		}
		return (CellSquare)childMap.get("onlyChild");
	}
	
	/**
	 * Throws NullPointerException when no child square has been added.
	 */
	public VisibleCells getCellChild(String childName){
		return getChild(null).getChild(childName);
	}

	public void addSquareChild(CellSquare child){		
		if (childMap==null){
			childMap = new HashMap();
		}
		childMap.remove("onlyChild");
		childMap.put("onlyChild",child);
		child.setParent(this);
	}
	public boolean hasSubSquare(){
		if (childMap==null||childMap.isEmpty()){
			return false;			
		}
		return true;
	}
	public List getAllSquareChild(){
		List list = new ArrayList();
		if (childMap==null||childMap.isEmpty()){
			return list;			
		}
		Iterator it=childMap.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry entry=(Map.Entry)it.next();
			list.add(entry.getValue());
		}
		return list;
	}
	public List getAllCells() {
		List list = new ArrayList();
		list.add(this);
		if (childMap==null||childMap.isEmpty()){
			return list;			
		}
		Iterator it=childMap.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry entry=(Map.Entry)it.next();
			CellSquare sq = (CellSquare)entry.getValue();
			list.addAll(sq.getAllCells());
		}
		return list;
	}
	
	public CellArray getBaseArray() {
		return baseArray;
	}

	public void setBaseArray(CellArray baseArray) {
		this.baseArray = baseArray;
	}
	public ChildAble getOneChild(String id){
		return getChild(id);
	}
	public int getArrayIdx() {
		return arrayIdx;
	}
	public void setArrayIdx(int arrayIdx) {
		this.arrayIdx = arrayIdx;
	}
	/**
	 * One-based: arrayIdx 0 is row 1.
	 */
	public int getRowNum(){
		return getArrayIdx()+1;
	}
	/**
	 * Falls back to getDataId when no join id was set.
	 */
	public String getJoinId() {
		return joinId==null?getDataId():joinId;
	}
	public void setJoinId(String joinId) {
		this.joinId = joinId;
	}


	public Position genChildCellNextPosition(Cell childCell) {
		return genChildCellNextPosition(childCell, 1);
	}
	/**
	 * The offset is the gap from this cell's start to the base array's assigned cursor, zero on an
	 * axis whose cursor is unset, times next, added to the child's start. Example: start x 2,
	 * assigned x 5, next 2 gives offset 6, so a child at x 3 lands at 9.
	 */
	public Position genChildCellNextPosition(Cell childCell, int next) {
		Position position = new Position();
		
		int nextX=getBaseArray().getAssignedX()==null?getStartPosition().getX():getBaseArray().getAssignedX().intValue();
		int nextY=getBaseArray().getAssignedY()==null?getStartPosition().getY():getBaseArray().getAssignedY().intValue();
		int xOffset = nextX-getStartPosition().getX();
		xOffset*=next;
		int yOffset = nextY-getStartPosition().getY();
		yOffset*=next;
		position.setX(childCell.getStartPosition().getX()+xOffset);
		position.setY(childCell.getStartPosition().getY()+yOffset);
		return position;
	}
}

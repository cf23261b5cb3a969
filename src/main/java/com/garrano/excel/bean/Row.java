/*
 * Horizontal CellArray one cell high, mirroring Line along x: its width is the cell count, and
 * each next-position request advances the assigned x cursor.
 */
package com.garrano.excel.bean;

import java.util.ArrayList;
import java.util.List;

public class Row extends CellArray implements DataLoadAble{
	public int xSize(){
		return cells==null?0:cells.size();
	}
	public int ySize(){
		return 1;
	}
	public void makeAbsolutePosition() throws Exception {
		initPositionByStart(parent,start,false);
	}
	public List getAllCells(){
		List list = new ArrayList();
		
		FamilyAbleCell rowCells[] = getAllFamilyAbleCells();
		for (int i=0;i<rowCells.length;i++){
			FamilyAbleCell fc = rowCells[i];
			list.addAll(fc.getAllCells());
		}		
		return list;
	}
	public Position genCurrentCellPosition(){
		Position p= new Position();
		int x = getAssignedX();
		int y = getAssignedY();
		p.setX(x);
		p.setY(y);
		return p;
	} 
	/**
	 * Same step rules as Line, applied on x. Example: x 2, goNext 1, goStep 2 returns x 2 and
	 * moves the cursor to 4; a goStep of 0 counts as 1.
	 */
	public Position genNextCellPosition(int goStep,int goNext){
		Position p= new Position();
		p.setType(Position.POSITION_TYPE_ABSOLUTE);
		int x = getAssignedX();
		int y = getAssignedY();
		if (goStep==0){
			goStep=1;
		}		
		if (goNext>0){
			goNext--;
		}
		p.setX(x+goNext);
		p.setY(y);		
		x=x+goNext+goStep;
		setAssignedX(new Integer(x));
		return p;
	}
}

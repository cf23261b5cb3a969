/*
 * Shared base for positioned cell blocks: it holds id, parent square, start spec, resolved start
 * position, cell type, style position and hidden flag. It reaches the register, variable data and
 * sheet title by climbing to the top sheet and its ExcelFile. Its core is initPositionByStart,
 * which turns the start string into a position. Plain "x,y" offsets add to the parent's start,
 * "parent..." references take a slot from an enclosing CellArray, and "brother..." references
 * shift a child of a sibling array's last cell. When the sibling array has not finished loading
 * data, the cell is queued in the register instead.
 */
package com.garrano.excel.bean;

import com.garrano.excel.service.CellRegister;
import com.garrano.excel.service.KeyWords;
import com.garrano.excel.util.StringUtil;

import java.util.List;
import java.util.Map;

//单元格
/**
 * 该类目前主要有三个类型
 *        1，Cell 单个单元格
 *        2,CellArray 单元格数组，包含橫列数据，纵列数据和多维数据
 *        3,CellSquare 用户标识可视区域，可以在面包含其他可视区域或是单格或是单元格数组
 *        
 * 
 * 该抽象类为以上三个类型提供一些共同的操作及属性
 *        1，getParent()   获取此对象的直接父对象
 *        2，findTopSheet()   向上逐层查询直到查到父sheet
 *        3，当前对象的位置信息个位置的确定方式，此为抽象方法，需要各个对象根据自己的信息结构自己实现
 * */
public abstract class VisibleCells extends ChildAble implements DataLoadAble,Cloneable,KeyWords{
	String id;
	CellSquare parent;
	Position startPosition;
	String start;
	int cellType;
	String stylePosi;
	CellArray arrayNextPosition;
	boolean hiddenCell;
	//下面的方法为默认实现
	public void initDataIfPossible(){
		
	}
	public void registSelfCellStyle(){
		getCellRegister().addCellStyle(this);
	}
	/**
	 * Needs the cell to hang, through its parents, under a sheet already added to an ExcelFile;
	 * otherwise the climb fails.
	 */
	public CellRegister getCellRegister(){
		return findTopSheet().getParent().getRegister();
	}
	/**
	 * Gives "" when the register holds no map for varCellId, but null when the map lacks attrId.
	 */
	public String getVariableDataFromMap(String varCellId,String attrId){
		Map dataMap=getCellRegister().getVariableDataMap(varCellId);
		String ret="";
		if (dataMap!=null){
			ret=(String)dataMap.get(attrId);
		}
		return ret;
	}
	public String getSheetName(){
		Sheet sheet = findTopSheet();
		if (sheet!=null){
			return sheet.getTitle();
		}
		return "";
	}

	public void makeAbsolutePosition() throws Exception {
		initPositionByStart(parent,start);
	}
	//为了描述方便 长度表示所占用的Y方向  高度表示所占用的X坐标方向 如：表格为 例1 例2 例3 其长度为3 
	//                                                                   5 6 7 8 9 
	//                                                                 高度为2
	public abstract int xSize(); //宽度
	public abstract int ySize(); //长度
	public abstract List getAllCells();
	
	public ParentAble getOnlyParent() { //在多层父子关系中 ，只向上查一层
		return getParent();
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public CellSquare getParent() {
		return parent;
	}
	public void setParent(CellSquare parent) {
		this.parent = parent;
	}
	public Position getStartPosition() {
		return startPosition;
	}
	/**
	 * Resolves against the enclosing array's current slot, never its next one.
	 */
	public Position initPositionByStart(CellSquare parent, String start) throws Exception {
		
		return initPositionByStart(parent,start,false);
	}
	/**
	 * A start that StringUtil.isStrGood rejects becomes "0,0" and is stored back into start.
	 */
	Position initPositionByStart(CellSquare parent, String start,boolean genNextPosition) throws Exception {
		if (!StringUtil.isStrGood(start)){
			start="0,0";
		}
		this.start=start;
		startPosition=new Position();
		int x=0;
		int y=0;
		String tempStart=start;
		// Form parent.<mark>[.next.<n>]: each keyword is cut off together with its following
		// separator. Example: "parent.arr.next.2" yields mark "arr" and next 2, which is also
		// pushed into this object when it is a CellArray. genNextPosition chooses the array's next
		// slot over its current one; a mark that does not resolve to a CellArray leaves the
		// position at (0,0).
		if (tempStart.startsWith("parent")){
			int next=1;
			String markId=null;
			tempStart=tempStart.substring("parent".length()+1);
			int dotIdx=tempStart.indexOf(".");
			if (dotIdx==-1){
				markId=tempStart;
			}else{
				markId=tempStart.substring(0,dotIdx);
				tempStart=tempStart.substring(dotIdx+1);				
			}
			ParentAble parentObj=findAnyParent(markId);
			if (parentObj instanceof CellArray){
		    	CellArray array=(CellArray)parentObj; 
		    	setArrayNextPosition(array);
		    	if (array!=null&&tempStart.startsWith("next")){		    		
		    		tempStart=tempStart.substring("next".length()+1);
					dotIdx=tempStart.indexOf(".");
					if (dotIdx!=-1){
						tempStart=tempStart.substring(0,dotIdx);
					}
					next=StringUtil.fixStrToInt(tempStart,1);
					if (this instanceof CellArray){
						((CellArray)this).setNext(next);
					}
				}
		    	if (genNextPosition){
		    		startPosition=array.genNextCellPosition(next);
		    	}else{
		    		startPosition=array.genCurrentCellPosition();
		    	}		    	
			}			
		}else if (tempStart.startsWith("brother")){
			String brotherId=null;
			tempStart=tempStart.substring("brother".length()+1);
			int dotIdx=tempStart.indexOf(".");
			if (dotIdx==-1){
				brotherId=tempStart;
			}else{
				brotherId=tempStart.substring(0,dotIdx);				
				tempStart=tempStart.substring(dotIdx+1);
			}
			VisibleCells brother = findBrother(brotherId);			
			if (brother instanceof CellArray){
				CellArray array =(CellArray)brother; 
				
				// A sibling array still loading data cannot report its last cell, so this cell is
				// queued as unpositioned and returned without being marked finished.
				if (!array.isFinishInitData()){
					findTopSheet().getParent().getRegister().addUnPositionCell(this);
					return startPosition;
				}
				// Example: "brother.list.last.total.next.2" gives sibling "list", child "total"
				// and next 2; next defaults to 1.
				if (tempStart.startsWith("last")){
					tempStart=tempStart.substring("last".length()+1);
					dotIdx=tempStart.indexOf(".");
					String cellNameOfLast = null;
					if (dotIdx!=-1){
						cellNameOfLast=tempStart.substring(0,dotIdx);
						tempStart=tempStart.substring(dotIdx+1);
					}else{
						cellNameOfLast=tempStart;
					}
					FamilyAbleCell lastCell = array.getLastCell();
					// An empty sibling array hides this cell and leaves its position unfinished.
					if (lastCell==null){
						setHiddenCell(true);
						setFinishInitPosi(false);
						return startPosition;
					}					
					VisibleCells cell = lastCell.getCellChild(cellNameOfLast);
					int next=1;
					if (tempStart.startsWith("next")){
						tempStart=tempStart.substring("next".length()+1);
						dotIdx=tempStart.indexOf(".");
						String nextStr =null;
						if (dotIdx!=-1){
							nextStr=tempStart.substring(0,dotIdx);
						}else{
							nextStr=tempStart;
						}
						next=StringUtil.fixStrToInt(nextStr, 1);
					}
					if (cell instanceof Cell){
						startPosition=lastCell.genChildCellNextPosition((Cell)cell,next);						
					}
				}				
			}
		}else{
			// Offset form: a parent at (3,1) with "2,5" gives (5,6), while "4" alone sets only x
			// and gives (7,1); each part parses with 0 as its default.
			Position parentPosition = parent.getStartPosition();		
			int pX = parentPosition.getX();
			int pY = parentPosition.getY();
			int idx=-1;		
			if ((idx=tempStart.indexOf(","))!=-1){
				x=StringUtil.fixStrToInt(tempStart.substring(0,idx),0);
				y=StringUtil.fixStrToInt(tempStart.substring(idx+1),0);
			}else{
				x=StringUtil.fixStrToInt(tempStart,0);				
			}
			startPosition.setX(pX+x);
			startPosition.setY(pY+y);
		}
		// Reached by the offset and parent forms, and by brother forms that were neither deferred
		// nor hidden.
		setFinishInitPosi(true);
		return startPosition;
	}
	public void setStartPosition(Position startPosition) {
		this.startPosition = startPosition;
	}

	public VisibleCells findBrother(String brotherId) {		
		return getParent().getChild(brotherId);
	}
	/**
	 * A failed clone prints its stack trace and returns null.
	 */
	public Object clone(){
		Object obj=null;
		try{
			obj=super.clone();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}
	public int getCellType() {
		return cellType;
	}
	public void setCellType(int cellType) {
		this.cellType = cellType;
	}
	/**
	 * Matching ignores case; unknown names and null map to text.
	 */
	public void setCellType(String type) {
		if ("exps".equalsIgnoreCase(type)){
			cellType=Cell.CELL_TYPE_EXPRESSION;
		}else if ("mapping".equalsIgnoreCase(type)){
			cellType=Cell.CELL_TYPE_MAPPING;
		}else if ("number".equalsIgnoreCase(type)){
			cellType=Cell.CELL_TYPE_INTEGER;
		}else if ("var".equalsIgnoreCase(type)){
			cellType=Cell.CELL_TYPE_VARIABLE;
		}else{
			cellType=Cell.CELL_TYPE_STRING;
		}
	}

	/**
	 * Needs a parent square; the climb continues there.
	 */
	public Sheet findTopSheet(){
		return parent.findTopSheet();
	}
	public CellArray getArrayNextPosition() {
		return arrayNextPosition;
	}
	public void setArrayNextPosition(CellArray arrayNextPosition) {
		this.arrayNextPosition = arrayNextPosition;
	}
	public String getStylePosi() {
		return stylePosi;
	}
	public void setStylePosi(String stylePosi) {
		this.stylePosi = stylePosi;
	}
	public boolean isHiddenCell() {
		return hiddenCell;
	}
	public void setHiddenCell(boolean hiddenCell) {
		this.hiddenCell = hiddenCell;
	}
}

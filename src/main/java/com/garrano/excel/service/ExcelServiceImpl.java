/*
 * Turns an XML layout template plus a POI .xls style workbook into a filled workbook written to a
 * stream. exportExcel opens the style workbook, then loadExcelTemplate parses the XML into an
 * ExcelFile tree of sheets, squares, lines, rows, crosses and cells, and fills each sheet through
 * the DataService. writeExcelFile then copies every non-hidden cell into the style workbook. Text
 * and number cells get their values at once, while mapping and expression cells are turned into
 * sheet references or formula text by genMappingCellValue and genExpressionValue and passed to the
 * cell register. The style workbook is both the style source and the output, so its own sheets and
 * styles end up in the result.
 */
package com.garrano.excel.service;

import com.garrano.excel.bean.AreaExtendAble;
import com.garrano.excel.bean.Cell;
import com.garrano.excel.bean.CellArray;
import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.ChildAble;
import com.garrano.excel.bean.Cross;
import com.garrano.excel.bean.ExcelFile;
import com.garrano.excel.bean.FamilyAbleCell;
import com.garrano.excel.bean.Line;
import com.garrano.excel.bean.MarkAble;
import com.garrano.excel.bean.ParentAble;
import com.garrano.excel.bean.Row;
import com.garrano.excel.bean.Sheet;
import com.garrano.excel.bean.VisibleCells;
import com.garrano.excel.loader.LoadManager;
import com.garrano.excel.util.ExcelUtil;
import com.garrano.excel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExcelServiceImpl implements ExcelService{
	
	/**
	 * Loads the data of each visible entry in loadVisibleData. The no-argument constructor builds
	 * a DataServiceImpl without a LoadManager, the other constructor passes the given manager
	 * through, and setDataService can replace it.
	 */
	DataService dataService;
	
	public ExcelServiceImpl() {
		dataService = new DataServiceImpl();
	}
	
	public ExcelServiceImpl(LoadManager manager) {
		dataService = new DataServiceImpl(manager);
	}

	/**
	 * The same workbook object is handed to the loader, where the ExcelFile keeps it, and is then
	 * written, so it must be opened before the template is loaded.
	 */
	@Override
	public void exportExcel(File excelTemplate, File styleTemplate, OutputStream outputStream) throws Exception {
		try {
			
			HSSFWorkbook styleWorkBook = getExcelWorkbook(styleTemplate);
			
			ExcelFile excel = loadExcelTemplate(excelTemplate, styleWorkBook);
			
			writeExcelFile( excel, styleWorkBook, outputStream) ;
			
		} catch (Exception e) {
			// Failures are printed and rethrown, so the caller knows that the output may be partly
			// written.
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Reads the file as an OLE2 container, so only the binary .xls format is accepted here.
	 */
	HSSFWorkbook getExcelWorkbook(File excel)  throws Exception{
		POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(excel)); 
		return new HSSFWorkbook(fs);
	}

	/**
	 * The two register calls must run before getAllCells is read, because cell positions and the
	 * data cells generated from loaded data only exist afterwards. Sheets are matched to the style
	 * workbook by title, and a failure on one cell is printed while the loop goes on to the next
	 * cell.
	 */
	void writeExcelFile(ExcelFile excel, HSSFWorkbook styleWorkBook, OutputStream fileOut)  throws Exception{
		
        //position all cells
        excel.getRegister().rePositionCells();
        //generate all data cells
        excel.getRegister().initAnyUnInitDataCell();
        
        
        // A .xls workbook holds about 4000 styles, so the cells share them: one blank style, and
        // the style workbook's own styles, which are this workbook's.
        HSSFCellStyle blankStyle = styleWorkBook.createCellStyle();
        
        LinkedList<Sheet> sheetDataList = excel.getSheets();
        Iterator<Sheet> sIt = sheetDataList.iterator();
        while(sIt.hasNext()) {
        	Sheet sheetData = sIt.next();
        	
        	// A template sheet with the same title is reused, so whatever it already holds outside
        	// the written cells stays in the output.
        	HSSFSheet sheet = styleWorkBook.getSheet(sheetData.getTitle());
        	
        	if( null == sheet ) {
        		// String.valueOf turns a null title into the sheet name "null".
        		sheet = styleWorkBook.createSheet( String.valueOf(sheetData.getTitle()) );
        	}
        	
        	// Walks every cell under the square that the sheet returns for getChild(null).
        	List<Cell> cellList = sheetData.getChild(null).getAllCells();
        	
        	Iterator<Cell> cIt = cellList.iterator();
        	while(cIt.hasNext()) {
        		Cell cellData = cIt.next();
        		
        		// Hidden cells, which loadCells marks for the variable type, never get a workbook
        		// cell.
        		if( cellData.isHiddenCell() ) {
        			continue;
        		}
        		
        		HSSFCell cell = ExcelUtil.getExcelCell(sheet, cellData);
        		try {
        			// The blank style is set before the text so that a reused template cell loses
        			// its old style. The cell keeps the blank style unless the register below
        			// supplies a non-null one.
        			cell.setCellStyle( blankStyle );
        			
            		setCellText(cell, cellData);

            		
        			if( cellData.getCellRegister().hasStyle(cellData) ) { 
        				
        				HSSFCellStyle style = cellData.getCellRegister().getCellStyle(cellData);
        				
        				if( style != null ) {
        					cell.setCellStyle(style);
        				}
        			} 
            		
            	} catch (Exception  e) {
            		e.printStackTrace();
            	}
        		
        		
        	}
        }
        
        //fill all mapped cell's value after write all cells
        excel.getRegister().fillAllMappedCellValue();
        
        styleWorkBook.write(fileOut);
        
	}
	
	
	
	/**
	 * Chooses the write path from the template cell type. A type other than the four handled here
	 * leaves the workbook cell empty, with only its style.
	 */
	void setCellText(HSSFCell cell, Cell cellData) throws Exception {
		if( cellData.getCellType() == Cell.CELL_TYPE_STRING) { //text
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell.setCellValue(cellData.getText());
			
		} else if(cellData.getCellType() == Cell.CELL_TYPE_INTEGER) { //number
			String value = cellData.getText();
			// An empty number becomes 0. Non-numeric text throws, and the caller prints the error
			// and skips this cell's style.
			if( !StringUtil.isStrGood(value) ) {
				value = "0";
			}
			cell.setCellValue( Double.parseDouble(value) );
			cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			
		} else if(cellData.getCellType() == Cell.CELL_TYPE_MAPPING) { //mapping
			
			// The reference is built before registering, so it uses positions already fixed by
			// rePositionCells.
			String value = genMappingCellValue(cell, cellData);
			
			// Mapping and expression cells get their value later, in fillAllMappedCellValue, after
			// every cell has been written.
			cellData.getCellRegister().addMappingCell(cell, value);
			
			
		} else  if(cellData.getCellType() == Cell.CELL_TYPE_EXPRESSION) { //expression
			
			//exps type : %{parent.xxx} + %{attr.xxx} - %{brother.xxxxx} + ...
			
			String exps = cellData.getValue();
			
			//find out all expression parts
			
			int idx = -1;
			int idx2 = -1;
			// Each pass finds the first remaining "%{", cuts out the text up to the next "}", and
			// splices genExpressionValue's result in its place. Because exps is rebuilt, the
			// search starts again from the front: for "%{a}+%{b}" the first pass gives "X+%{b}"
			// and the second gives "X+Y". An unclosed "%{" ends the loop and leaves the rest as
			// written.
			while( (idx = exps.indexOf("%{")) != -1) {
				
				idx2 = exps.indexOf("}", idx);
				if( idx2 == -1) {
					break;
				}
				
				//map the element
				String element = exps.substring(idx + 2, idx2);
				
				String expsValue = genExpressionValue(cellData, element);
				
				exps = exps.substring(0,idx) +  expsValue + exps.substring(idx2+1);
				
			}

			// If every part resolved to nothing and no other text remains, no expression is
			// registered and the cell gets no value.
			if( !StringUtil.isStrGood(exps)) {
				return ;
			}
			
			try {
				
				cellData.getCellRegister().addExpsCell(cell, exps);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	
	
	/**
	 * Resolves one dot-separated path into either a data value or cell references. Each part
	 * starts with a keyword, and its name is whatever follows the keyword and one more character.
	 * Parts are read left to right and update shared state: parent, single child, list of array
	 * children, brother and attribute value; a var part ends the walk. The result is chosen in
	 * this order: a non-empty attribute value, the single child's position, the joined child list,
	 * the parent's position, the brother's position. The var result, or "", is kept only when none
	 * of these apply.
	 */
	String genExpressionValue(Cell cellData, String element) {
		
		String ret = "";
		
		String[] elements = element.split("\\.");
		
		ParentAble parent = null;
		ChildAble child = null;
		Cell dataSetCell = null;
		String attrValue = null;
		VisibleCells brother = null;
		
		List<VisibleCells> childArray = new ArrayList<VisibleCells>();
		
		
		for(int i=0; i< elements.length; i ++) {
			
			if(elements[i].startsWith(KeyWords.kw_parent)) {  //parent
				
				String parentName = elements[i].substring(KeyWords.kw_parent.length()+1);
				
				parent = cellData.findAnyParent(parentName);
				
				// The same name also locates the cell whose data map supplies later attr parts.
				dataSetCell = ExcelUtil.findDataSetCell(cellData, parentName);
				
			} else if(elements[i].startsWith(KeyWords.kw_brother)) {  //brother
				
				String brotherName = elements[i].substring(KeyWords.kw_brother.length()+1);
				
				brother = cellData.findBrother(brotherName);
				// When no parent part came first, a brother that is an array stands in as parent,
				// so a following child part searches inside it.
				if( parent == null ) {
					if( brother instanceof CellArray) {
						parent = (CellArray) brother;
					}
				}
				
				
			} else if(elements[i].startsWith(KeyWords.kw_child)) {  //child
				
				String childName = elements[i].substring(KeyWords.kw_child.length()+1);
				
				// Once a list exists, each further child part descends one level into every array
				// in the list. Entries that are not a CellArray are dropped.
				if( childArray.size() != 0) {
					
					List<VisibleCells> newChildArray = new ArrayList<VisibleCells>();
					
					Iterator<VisibleCells>  cells = childArray.iterator();
					
					while(cells.hasNext()) {
						
						VisibleCells newParent = cells.next();
						
						if( newParent instanceof CellArray) {
							newChildArray.addAll( ExcelUtil.pickArrayChildCellOfName((CellArray)newParent, childName) );
						} 
						
					}
					
					childArray = newChildArray;
					
					continue;
				}
				
				// A child part has no effect when no parent has been resolved.
				if( parent != null ) {
					
					if( parent instanceof CellArray) {
						childArray.addAll( ExcelUtil.pickArrayChildCellOfName((CellArray)parent, childName) );
					} else if( parent instanceof Sheet) {
						child = ((Sheet) parent).getChild(null).getChild(childName);
					} else if( parent instanceof CellSquare) {
						child = ((CellSquare) parent).getChild(childName);
					}
					
					// A child that is itself an array becomes the new parent. The next child part
					// then looks inside it instead of returning its position.
					if( child != null && child instanceof CellArray ) {
						parent = (CellArray)child;
						child = null;
					}
					
				}
				

				
			} else if(elements[i].startsWith(KeyWords.kw_attr)) {  //attr
				
				String attrName = elements[i].substring(KeyWords.kw_attr.length()+1);
				
				if( dataSetCell != null) {
					// Without an earlier parent part, dataSetCell is null and the attribute stays
					// unset.
					attrValue = (String) dataSetCell.getDataMap().get(attrName);
				}
				
			} else if(elements[i].startsWith(KeyWords.kw_var)) {  //variable
				
				// A var part uses the next part only when that part is an attr part. Otherwise ret
				// stays "", and the walk still ends here.
				int attrIdx = i+1;
				if( attrIdx < elements.length ) {
					
					String varCellId = elements[i].substring(KeyWords.kw_var.length()+1);
					
					if( elements[attrIdx].startsWith(KeyWords.kw_attr) ) {
						
						String attrId = elements[attrIdx].substring(KeyWords.kw_attr.length()+1);
						
						ret = cellData.getVariableDataFromMap(varCellId, attrId);
						if( ret == null) {
							ret = "";
						}
					}
					
				}
				
				break; // var is the last key word
			}
			
		}
		
		if(StringUtil.isStrGood(attrValue) ) { //using data attribute
			
			ret = attrValue;
			
		} else if(child != null){
			
			ret = ExcelUtil.makeExcelPosition(child.getStartPosition());
			
		} else if( childArray.size() > 0 ) {
			
			//every 15th cell opens a new sum( group
			
			StringBuffer sb = new StringBuffer();

			boolean addSum = false;
			
			for(int i=0; i<childArray.size(); i++) {
				
				VisibleCells vCell = childArray.get(i);
				
				// Tracing 30 children v0..v29: v0 to v13 are joined with commas, and v14 opens
				// ",sum(". v15 to v28 follow inside that group, v29 closes it and opens "),sum(",
				// and the final ")" closes the last group. The result is
				// v0,…,v13,sum(v14,…,v28),sum(v29). With 14 or fewer children no sum( appears.
				if(  i%15 == 14 ) {  
					
					if( addSum ) {
						sb.append("),sum(");
						sb.append( ExcelUtil.makeExpressionValueOfVisibleCells(vCell) );
					} else {
						addSum = true;
						sb.append(",sum(");
						sb.append( ExcelUtil.makeExpressionValueOfVisibleCells(vCell) );
					}
					
				} else {
					if( i > 0 ) {
						sb.append( "," );
					}
					
					sb.append(  ExcelUtil.makeExpressionValueOfVisibleCells(vCell) );
				}
				
			}
			
			if( addSum ) {
				sb.append(")");
			}
			
			ret = sb.toString();
			
		} else if( parent != null) {
			
			ret = ExcelUtil.makeExcelPosition(parent.getStartPosition());
			
		} else if( brother != null) {
			
			
			ret = ExcelUtil.makeExcelPosition(brother.getStartPosition());
			
		}
		
		return ret;
	}
	
	
	
	
	
	
	
	
	/**
	 * Builds a sheet-qualified reference, the quoted sheet title, then "!" and makeExcelPosition's
	 * position, from the mapping path in the cell's value. It returns "" when the path is empty or
	 * nothing matches. master and sub paths look for the entry with the same join id as this cell,
	 * in an extend array linked to this cell's base array. sheet paths look up a marked cell
	 * across the whole ExcelFile.
	 */
	String genMappingCellValue(HSSFCell cell, Cell cellData) throws Exception {
		String mapping = cellData.getValue();
		String value = "";
		
		if( StringUtil.isStrGood(mapping)) {
			
			//master.xxx OR sub.xxx 
			
			if(mapping.startsWith(KeyWords.kw_master) || mapping.startsWith(KeyWords.kw_sub)) {
				
				CellArray extendArray = null;
				FamilyAbleCell extendCell = null;
				FamilyAbleCell arrayCell = null;
				String mappingId = null;
				
				// A plain cell is taken to sit in a square whose parent is the family cell, so the
				// grandparent supplies the base array and the join id.
				if(cellData instanceof FamilyAbleCell) {
					arrayCell = (FamilyAbleCell)cellData;
				} else {
					arrayCell = (FamilyAbleCell)cellData.getParent().getParent();
				}
				
				String[] elements = mapping.split("\\.");
				for(int i=0; i< elements.length; i ++) {
					
					if(elements[i].startsWith(KeyWords.kw_master)) {  //master
						
						mappingId = elements[i].substring(KeyWords.kw_master.length()+1);
						
						// Later parts override earlier ones, so when a path has both master and
						// sub parts, the last one decides the array.
						extendArray = arrayCell.getBaseArray().getMasterExtend();
						
					} else if(elements[i].startsWith(KeyWords.kw_sub)) {  //sub
						
						String subId = elements[i].substring(KeyWords.kw_sub.length()+1);
						
						CellArray baseLine = arrayCell.getBaseArray();
						
						CellArray masterArray =   baseLine.getMasterExtend();
						
						extendArray = masterArray.getSubExtend(subId);
						
					} else if(elements[i].startsWith(KeyWords.kw_child)) {  //child
						
						mappingId = elements[i].substring(KeyWords.kw_child.length()+1);
						
					} 
					
				}

				
				if( extendArray != null ) {
					
					FamilyAbleCell[] extendCellArray = extendArray.getAllFamilyAbleCells();
					
					if( extendCellArray !=null && extendCellArray.length > 0) {
						
						String keyId = arrayCell.getJoinId();
						
						for(int i=0; i< extendCellArray.length; i++) {
							
							// The first entry with an equal join id wins. No match leaves value
							// empty.
							if( keyId.equals( extendCellArray[i].getJoinId()) ) {
								extendCell = extendCellArray[i];
								break;
							}
						}

						if( extendCell != null ) {
							
							String sheetName = extendCell.getBaseArray().findTopSheet().getTitle();
							
							if( StringUtil.isStrGood(mappingId) ) {
							
								// With a mapping id, the target is looked up inside the entry's
								// square stored under the id "onlyChild". Without one, the entry
								// itself is referenced.
								CellSquare onlySquare = extendCell.getChild( "onlyChild" );
								
								VisibleCells mappingCell =  onlySquare.getChild(mappingId);
								
								if( mappingCell != null ) {
									value = "'" + sheetName +"'!" + ExcelUtil.makeExcelPosition(mappingCell.getStartPosition());
								}
								
							} else {
							
								value = "'" + sheetName +"'!"+ ExcelUtil.makeExcelPosition(extendCell.getStartPosition());
								
							}
						}
						
					}
					
				}

			} else if(mapping.startsWith(KeyWords.kw_sheet)) {  //sheet
				
				
				ExcelFile topExcel = cellData.findTopSheet().getParent();
				
				// The whole mapping string, keyword included, is passed as the lookup key. Only
				// results that are a Cell produce a reference.
				MarkAble markAble = ExcelUtil.findMarkAbleOfSheet(topExcel, mapping);
				
				if( markAble != null && markAble instanceof Cell) {
					
					Cell markCell = (Cell) markAble;
					
					String sheetName = markCell.findTopSheet().getTitle();
					
					
					value =  "'" + sheetName +"'!" + ExcelUtil.makeExcelPosition(markCell.getStartPosition()) ;
					
				}
				
			}
			
			
		}
		
		return value;
		
		
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Each sheet element is built, given the first square element under it as its base square, and
	 * has its data loaded before the next sheet is parsed. During one sheet's data load, only
	 * earlier sheets exist in the ExcelFile.
	 */
	public ExcelFile loadExcelTemplate(File excelTemplate, HSSFWorkbook styleWorkBook) throws Exception  {
		
		ExcelFile excel = new ExcelFile();
		excel.setStyleWorkBook(styleWorkBook);
		
		SAXReader saxReader = new SAXReader();
		//do not resolve external entities or DTDs
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = saxReader.read( excelTemplate );
		
		Element root = document.getRootElement();
		
		List sheetEleList = root.elements("sheet");
		
		Iterator shIt = sheetEleList.iterator();
		while( shIt.hasNext() ) {
			Element sheetEle = (Element) shIt.next();
			
			Sheet sheet = loadSheet( excel, sheetEle );
			
			Element baseSquareEle = sheetEle.element("square");
			
			CellSquare baseSquare = loadSquare( sheet, baseSquareEle );
			
			loadVisibleData(baseSquare);
		}
		
		
		return excel;
	}
	
	
	//load hidden cells first, then the rest
	void loadVisibleData(CellSquare baseSquare)  throws Exception {
		
		// Hidden cells in the square's visible list are loaded before any other entry. The
		// remaining entries keep their relative order in secondList.
		List list = baseSquare.getVisibleCells();
		
		List secondList = new ArrayList();
		
		for( int i=0; i<list.size(); i++) {
			
			VisibleCells vc = (VisibleCells)list.get(i);
			
			if( vc instanceof Cell && vc.isHiddenCell()) {
				
				getDataService().loadData(vc);
				
			} else {
				secondList.add(vc);
			}
			
		}
		
		for( int i=0; i<secondList.size(); i++) {
			
			VisibleCells vc = (VisibleCells)secondList.get(i);
			
			getDataService().loadData(vc);
			
		}
		
		
	}

	
	/**
	 * The "value" attribute becomes the title that writeExcelFile matches against the style
	 * workbook's sheet names.
	 */
	Sheet loadSheet(ExcelFile excel, Element sheetEle) {
		
		Sheet sheet = new Sheet();
		sheet.setId( sheetEle.attributeValue("id") );
		sheet.setTitle( sheetEle.attributeValue("value") );
		
		excel.addSheet(sheet);
		
		return sheet;
	}
	
	/**
	 * The square joins its parent before initPositionByStart, which receives that parent along
	 * with the "start" attribute. The square's own children are loaded only after it is
	 * positioned.
	 */
	CellSquare loadSquare(AreaExtendAble parent, Element ele) throws Exception {
		
		CellSquare square = new CellSquare();
		square.setId( ele.attributeValue("id") );
		if( parent != null ) {
			parent.addSquareChild(square);
		}
		
		square.initPositionByStart(parent, ele.attributeValue("start") );
		
		loadSquareCells(square, ele);
		
		return square;
	}
	

	/**
	 * Children are added by element kind, cells first, then col, row and cross, not in document
	 * order, so the square's visible cells are added in that grouping.
	 */
	void loadSquareCells(CellSquare square, Element squareEle) throws Exception {
		
		List cellEleList = squareEle.elements("cell");
		loadCells( square, cellEleList);
		
		List lineEleList = squareEle.elements("col");
		loadLineCells( square, lineEleList);
		
		List rowEleList = squareEle.elements("row");
		loadRowCells( square, rowEleList);
		
		List crossEleList = squareEle.elements("cross");
		loadCrossesCells(square, crossEleList);
		
	}
	
	/**
	 * Each "col" element becomes a Line with a FamilyAbleCell sample that copies its type, style
	 * position, key and value and links back to it as base array. Nested square elements are
	 * loaded under the sample, not under the line. The step falls back to 1 through fixStrToInt.
	 */
	void loadLineCells(CellSquare square, List lineEleList) throws Exception {
		
		Iterator it = lineEleList.iterator();
		while( it.hasNext() ) {
			
			Element lineEle = (Element) it.next();
			
			Line line = new Line();
			line.setId( lineEle.attributeValue("id") );
			square.addVisibleCell(line);
			
			line.initPositionByStart(square, lineEle.attributeValue("start"));
			
			line.setKey( lineEle.attributeValue("key") );
			line.setValue( lineEle.attributeValue("value") );
			line.setListFunc( lineEle.attributeValue("listFunc") );
			line.setListParam( lineEle.attributeValue("listParam") );
			line.setJoinExtend( lineEle.attributeValue("joinExtend") );
			line.setJoinKey( lineEle.attributeValue("joinKey") );
			line.setCellType( lineEle.attributeValue("cellType") );
			line.setStylePosi( lineEle.attributeValue("stylePosi") );
			
			line.setStep( StringUtil.fixStrToInt(lineEle.attributeValue("step"),1) );
			
			List subSquareEleList = lineEle.elements("square");
			FamilyAbleCell cellSample = new FamilyAbleCell();
			cellSample.setCellType(line.getCellType());
			cellSample.setStylePosi(line.getStylePosi());
			cellSample.setKey(line.getKey());
			cellSample.setValue(line.getValue());
			
			cellSample.setBaseArray(line);
			line.setCellSample( cellSample );
			
			
			if( subSquareEleList != null && subSquareEleList.size()>0) {
				
				Iterator ssIt = subSquareEleList.iterator();
				while( ssIt.hasNext() ) {
					
					Element subSquareEle = (Element) ssIt.next();
					
					loadSquare( cellSample, subSquareEle );
					
				} 
				
			}
			
			
		}
		
	}
	
	
	/**
	 * Handles "row" elements the same way loadLineCells handles "col", building a Row and its
	 * FamilyAbleCell sample.
	 */
	void loadRowCells(CellSquare square, List rowEleList) throws Exception {
		
		Iterator it = rowEleList.iterator();
		while( it.hasNext() ) {
			
			Element rowEle = (Element) it.next();
			
			Row row = new Row();
			row.setId( rowEle.attributeValue("id") );
			square.addVisibleCell(row);
			
			row.initPositionByStart(square, rowEle.attributeValue("start"));
			
			row.setKey( rowEle.attributeValue("key") );
			row.setValue( rowEle.attributeValue("value") );
			row.setListFunc( rowEle.attributeValue("listFunc") );
			row.setListParam( rowEle.attributeValue("listParam") );
			row.setJoinExtend( rowEle.attributeValue("joinExtend") );
			row.setJoinKey( rowEle.attributeValue("joinKey") );
			row.setCellType( rowEle.attributeValue("cellType") );
			row.setStylePosi( rowEle.attributeValue("stylePosi") );
			
			row.setStep( StringUtil.fixStrToInt(rowEle.attributeValue("step"),1) );
			
			List subSquareEleList = rowEle.elements("square");
			FamilyAbleCell cellSample = new FamilyAbleCell();
			cellSample.setCellType(row.getCellType());
			cellSample.setStylePosi(row.getStylePosi());
			cellSample.setKey(row.getKey());
			cellSample.setValue(row.getValue());
			
			cellSample.setBaseArray(row);
			row.setCellSample(cellSample);
			
			
			if( subSquareEleList != null && subSquareEleList.size()>0) {
				
				Iterator ssIt = subSquareEleList.iterator();
				while( ssIt.hasNext() ) {
					
					Element subSquareEle = (Element) ssIt.next();
					
					loadSquare( cellSample, subSquareEle );
					
				} 
				
			}
			
			
		}
		
	}
	
	/**
	 * Unlike lines and rows, a cross reads its cell type from the "type" attribute, and colSum and
	 * rowSum fall back to 0. The extend ids are set before initPositionByStart.
	 */
	void loadCrossesCells(CellSquare square, List crossEleList) throws Exception {
		
		Iterator it = crossEleList.iterator();
		while( it.hasNext() ) {
			
			Element crossEle = (Element) it.next();
			
			Cross cross = new Cross();
			cross.setId( crossEle.attributeValue("id") );
			square.addVisibleCell(cross);
			
			cross.setListFunc( crossEle.attributeValue("listFunc") );
			cross.setListParam( crossEle.attributeValue("listParam") );
			cross.setColExtend( crossEle.attributeValue("colExtend") );
			cross.setRowExtend( crossEle.attributeValue("rowExtend") );
			
			cross.initPositionByStart(square, crossEle.attributeValue("start"));
			
			cross.setColSum( StringUtil.fixStrToInt(crossEle.attributeValue("colSum"),0) );
			cross.setRowSum( StringUtil.fixStrToInt(crossEle.attributeValue("rowSum"),0) );
			
			cross.setCellType( crossEle.attributeValue("type") );
			
		}
		
	}
	
	
	/**
	 * The "type" attribute decides the cell type. The variable type also marks the cell hidden, so
	 * writeExcelFile skips it and loadVisibleData loads it first.
	 */
	void loadCells(CellSquare square, List cellEleList) throws Exception {
		
		Iterator it = cellEleList.iterator();
		while( it.hasNext() ) {
			
			Element cellEle = (Element) it.next();
			
			Cell cell = new Cell();
			cell.setId( cellEle.attributeValue("id") );
			square.addVisibleCell(cell);
			
			cell.initPositionByStart(square, cellEle.attributeValue("start"));
			
			cell.setText( cellEle.attributeValue("text") );
			cell.setKey( cellEle.attributeValue("key") );
			cell.setValue( cellEle.attributeValue("value") );
			cell.setListFunc( cellEle.attributeValue("listFunc") );
			cell.setListParam( cellEle.attributeValue("listParam") );
			cell.setCellType( cellEle.attributeValue("type") );
			if( cell.getCellType() == Cell.CELL_TYPE_VARIABLE ) { //hidden cell type
				cell.setHiddenCell(true);
			}
			cell.setStylePosi( cellEle.attributeValue("stylePosi") );
			
			cell.setDataSet( cellEle.attributeValue("dataset") );
			cell.setForeText( cellEle.attributeValue("foreText") );
			
		}
		
	}

	public DataService getDataService() {
		return dataService;
	}

	public void setDataService(DataService dataService) {
		this.dataService = dataService;
	}

	
	
	
	

}

/*
 * Keeps a workbook's sheets both in order and by id, lazily creates one shared CellRegister, and
 * holds a workbook used for styles; addSheet keeps the list and the map in step.
 */
package com.garrano.excel.bean;

import com.garrano.excel.service.CellRegister;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelFile{
	CellRegister register;
	HSSFWorkbook styleWorkBook;
	LinkedList sheets;
	Map  sheetMap;
	public void init(){
		
	}
	public void loadSheets(){
		
	}
	/**
	 * Created on first use, so every cell that reaches it via findTopSheet shares the one
	 * instance.
	 */
	public CellRegister getRegister(){
		if (register==null){
			register=new CellRegister();
		}
		return register;
	}
	public Sheet getSheet(String sheetId){
		Sheet sheet = null;
		if (sheetMap!=null&&!sheetMap.isEmpty()){
			sheet = (Sheet)sheetMap.get(sheetId);
		}
		return sheet;
	}
	public LinkedList addSheet(Sheet sheet){
		return addSheet(sheet,-1);
	}

	/**
	 * An idx of -1 appends; any other idx inserts at that position and must lie between 0 and the
	 * list size. A repeated id replaces the map entry, while both sheets stay in the list.
	 */
	public LinkedList addSheet(Sheet sheet,int idx){		
		if (sheets==null){
			sheets = new LinkedList();
		}
		if (idx!=-1){
			sheets.add(idx,sheet);
		}else{
			sheets.add(sheet);
		}
		sheet.setParent(this);
		if (sheetMap==null){
			sheetMap = new HashMap();
		}
		sheetMap.put(sheet.getId(),sheet);
		return sheets;
	}
	public LinkedList getSheets() {
		return sheets;
	}

	public void setSheets(LinkedList sheets) {
		this.sheets = sheets;
	}
	
	public HSSFWorkbook getStyleWorkBook() {
		return styleWorkBook;
	}
	public void setStyleWorkBook(HSSFWorkbook styleWorkBook) {
		this.styleWorkBook = styleWorkBook;
	}
}

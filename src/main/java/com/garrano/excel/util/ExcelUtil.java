/*
 * Resolves template expressions and positions against a tree of cells, squares, arrays and sheets,
 * and bridges those beans to Apache POI HSSF workbooks. Expressions are dot-separated segments
 * whose prefix (parent, attr, var, brother, sheet, mark) picks how the rest is looked up, and each
 * prefix is cut off together with the one character after it. Navigation climbs from a cell to its
 * square and then to the family cell owning that square, whose base array carries the id being
 * matched. Positions convert to A1-style references, and style lookup reads cells from a separate
 * style workbook by sheet title.
 */
package com.garrano.excel.util;

import com.garrano.excel.bean.AreaExtendAble;
import com.garrano.excel.bean.Cell;
import com.garrano.excel.bean.CellArray;
import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.ChildAble;
import com.garrano.excel.bean.ExcelFile;
import com.garrano.excel.bean.FamilyAbleCell;
import com.garrano.excel.bean.MarkAble;
import com.garrano.excel.bean.Position;
import com.garrano.excel.bean.Sheet;
import com.garrano.excel.bean.VisibleCells;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelUtil {

	/**
	 * Column letters indexed by zero-based column number; makeXPos combines two of them for
	 * columns beyond Z.
	 */
	static final String[] xPos = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	/**
	 * Three forms are resolved: a parent segment plus an attr segment reads the key from the
	 * enclosing family cell of the named array, a lone attr segment reads the cell's own data map,
	 * and a var segment plus an attr segment defers to the cell's variable lookup. Any other form,
	 * a missing map, or a parent or var form with only one segment yields an empty string, while a
	 * missing key yields null.
	 */
	public static String findValueOfTextVar(Cell cell, String var) {
		String ret = "";
		String[] elements = var.split("\\.");
		if (elements == null || elements.length == 0) {
			return ret;
		}
		Map dataMap = null;
		if (elements[0].startsWith("parent")) {
			if (elements.length < 2) {
				return ret;
			}
			// Both substrings skip the prefix plus one separator character, so "parent_order"
			// matches array "order" and "attr_qty" reads key "qty".
			String matchName = elements[0].substring("parent".length() + 1);
			String attrId = elements[1].substring("attr".length() + 1);
			Cell dataSetCell = findDataSetCell(cell, matchName);
			if (dataSetCell != null) {
				dataMap = dataSetCell.getDataMap();
			}
			if (dataMap != null) {
				ret = (String) dataMap.get(attrId);
			}
		} else if (elements[0].startsWith("attr")) {
			String attrId = elements[0].substring("attr".length() + 1);
			dataMap = cell.getDataMap();
			if (dataMap != null) {
				ret = (String) dataMap.get(attrId);
			}
		} else if (elements[0].startsWith("var")) {
			if (elements.length < 2) {
				return ret;
			}
			String varCellId = elements[0].substring("var".length() + 1);
			String attrId = elements[1].substring("attr".length() + 1);
			ret = cell.getVariableDataFromMap(varCellId, attrId);
		}

		return ret;
	}

	/**
	 * Climbs family cells through each base array's grandparent to the first one whose own array
	 * has the id, matched exactly; null comes back once the chain leaves family cells.
	 */
	public static FamilyAbleCell findArrayCellParentByName(CellArray baseArray,
			String id) {

		FamilyAbleCell fac = null;
		AreaExtendAble extend = baseArray.getParent().getParent();
		while (extend instanceof FamilyAbleCell) {
			FamilyAbleCell familyCell = (FamilyAbleCell) extend;
			if (id.equals(familyCell.getBaseArray().getId())) {
				fac = familyCell;
				break;
			}
			extend = familyCell.getBaseArray().getParent().getParent();
		}
		return fac;
	}

	/**
	 * Only the brother prefix is understood: for "brother_total.sum" the mark id is "total", and
	 * the lookup is delegated to findBrother. Any other description returns null.
	 */
	public static VisibleCells tryFindOneVisible(VisibleCells fromCell,
			String arrayDescribe) {

		VisibleCells visible = null;
		if (arrayDescribe.startsWith("brother")) {
			String markId = arrayDescribe.substring("brother".length() + 1);
			if (markId.indexOf(".") != -1) {
				markId = markId.substring(0, markId.indexOf("."));
			}
			visible = fromCell.findBrother(markId);
		}
		return visible;
	}

	/**
	 * Every segment is scanned, so the last sheet or mark segment wins; "sheet_s1.mark_head" looks
	 * up mark "head" on sheet "s1". Null comes back when the sheet is not found.
	 */
	public static MarkAble findMarkAbleOfSheet(ExcelFile topExcel,
			String cellDefine) {
		MarkAble markAble = null;
		String[] elements = cellDefine.split("\\.");
		String sheetId = null;
		String markAbleName = null;
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].startsWith("sheet")) {
				sheetId = elements[i].substring("sheet".length() + 1);
			} else if (elements[i].startsWith("mark")) {
				markAbleName = elements[i].substring("mark".length() + 1);
			}
		}
		Sheet topSheet = topExcel.getSheet(sheetId);
		if (topSheet != null) {
			markAble = topSheet.findMarkAble(markAbleName);
		}
		return markAble;
	}

	/**
	 * A variable cell whose value names a key in its data map yields the mapped value, which is null
	 * when the key is absent. Every other cell falls back to its cell reference.
	 */
	public static String makeExpressionValueOfVisibleCells(VisibleCells cell) {
		if (cell instanceof Cell) {
			Cell realCell = (Cell) cell;
			if (realCell.getCellType() == Cell.CELL_TYPE_VARIABLE) {
				Map dataMap = realCell.getDataMap();
				if (dataMap != null) {
					if (StringUtil.isStrGood(realCell.getValue())) {
						return (String) dataMap.get(realCell.getValue());
					}
				}
			}
		}
		return makeExcelPosition(cell.getStartPosition());
	}

	/**
	 * Rows are zero-based, hence y + 1, so x = 2, y = 4 gives "C5". Positions of any type other
	 * than absolute give an empty string.
	 */
	public static String makeExcelPosition(Position p) {
		String ret = "";
		if (p.getType() == Position.POSITION_TYPE_ABSOLUTE) {
			int x = p.getX();
			int y = p.getY();
			ret = makeXPos(x) + String.valueOf(y + 1);
		}
		return ret;
	}

	/**
	 * Two-letter names use x / 26 as a one-based first letter and x % 26 as the second letter, so
	 * 26 gives "AA", 27 gives "AB" and 701 gives "ZZ". From 702 upward the quotient passes 26 and
	 * the result is empty.
	 */
	public static String makeXPos(int x) {
		String ret = "";
		if (x < 26) {
			ret = xPos[x];
		} else {
			int c = x / 26;
			int i = x % 26;
			if (c <= 26) {
				ret = xPos[c - 1] + xPos[i];
			}
		}
		return ret;
	}

	/**
	 * Collects the child named childName from the object each family cell returns for
	 * getChild(null), in the array's family-cell order. Family cells without such a child are
	 * skipped, so the list can be shorter than the array.
	 */
	public static List pickArrayChildCellOfName(CellArray parent,
			String childName) {
		List childArray = new ArrayList();
		FamilyAbleCell[] extendCells = parent.getAllFamilyAbleCells();
		for (int t = 0; t < extendCells.length; t++) {
			VisibleCells childCell = extendCells[t].getChild(null).getChild(
					childName);
			if (childCell != null) {
				childArray.add(childCell);
			}
		}
		return childArray;
	}

	/**
	 * Reaches the data cell's own family cell through its square and takes that family cell's
	 * index in its array. It then picks childId from the family cell at the same index in parent,
	 * pairing rows across two arrays. An index outside parent's range gives null.
	 */
	public static ChildAble findChildOfExtend(CellArray parent,
			Cell cellData, String childId) {
		FamilyAbleCell[] parentCells = parent.getAllFamilyAbleCells();
		FamilyAbleCell curCell = (FamilyAbleCell) cellData.getParent()
				.getParent();
		int idx = curCell.getArrayIdx();
		if (idx >= 0 && idx < parentCells.length) {
			return parentCells[idx].getChild(null).getChild(childId);
		}
		return null;
	}

	/**
	 * Style is looked up first at the explicit stylePosi "x,y" position and otherwise at the
	 * cell's own start position. For "3,7" that is column 3 of row 7 in the style-workbook sheet
	 * sharing the top sheet's title. Null results when there is no style workbook or when neither
	 * cell exists.
	 */
	public static HSSFCellStyle loadCellDataStyle(VisibleCells cellData) {
		Sheet sheet = cellData.findTopSheet();
		ExcelFile excel = sheet.getParent();
		HSSFWorkbook styleWb = excel.getStyleWorkBook();
		if (styleWb != null) {
			HSSFCell cell = null;
			String stylePosi = cellData.getStylePosi();
			if (StringUtil.isStrGood(stylePosi)) {
				String[] p = stylePosi.split(",");
				if (p != null && p.length >= 2) {
					int x = StringUtil.fixStrToInt(p[0], -1);
					int y = StringUtil.fixStrToInt(p[1], -1);
					// A value of -1 in either coordinate skips the explicit lookup and falls
					// through to the start position.
					if (x != -1 && y != -1) {
						HSSFSheet hssfSheet = loadHSSFSheet(styleWb, cellData);
						if (hssfSheet != null) {
							cell = loadExcelCell(hssfSheet, x, y);
						}
					}
				}
			}
			if (cell == null) {
				cell = loadExcelCell(styleWb, cellData);
			}
			if (cell != null) {
				return cell.getCellStyle();
			}
		}
		return null;
	}

	/**
	 * Unlike loadExcelCell, this creates the row and the cell when they are absent, so it returns
	 * a cell that can be written to. Negative coordinates are clamped to the first row or column.
	 */
	public static HSSFCell getExcelCell(HSSFSheet sheet, Cell cellData) {
		Position p = cellData.getStartPosition();
		int x = p.getX();
		int y = p.getY();
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		HSSFRow row = sheet.getRow(y);
		if (row == null) {
			row = sheet.createRow(y);
		}
		HSSFCell cell = row.getCell(x);
		if (cell == null) {
			cell = row.createCell(x);
		}
		return cell;
	}

	/**
	 * Reads without creating anything: it returns null when the sheet titled like the top sheet or
	 * the row is missing, and POI's getCell gives null for an absent cell.
	 */
	public static HSSFCell loadExcelCell(HSSFWorkbook wb, VisibleCells cellData) {
		HSSFSheet sheet = loadHSSFSheet(wb, cellData);
		if (sheet == null) {
			return null;
		}
		Position p = cellData.getStartPosition();
		int x = p.getX();
		int y = p.getY();
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		return loadExcelCell(sheet, x, y);
	}

	public static HSSFSheet loadHSSFSheet(HSSFWorkbook wb, VisibleCells cellData) {
		Sheet sheetData = cellData.findTopSheet();
		if (sheetData == null) {
			return null;
		}
		// String.valueOf turns a null title into the literal "null", which then only matches a
		// sheet of that name.
		return wb.getSheet(String.valueOf(sheetData.getTitle()));
	}

	public static HSSFCell loadExcelCell(HSSFSheet sheet, int x, int y) {
		HSSFRow row = sheet.getRow(y);
		if (row == null) {
			return null;
		}
		return row.getCell(x);
	}

	/**
	 * The loop runs at least once because parentName starts null, so baseCell itself is never
	 * returned, even when it belongs to matchName's array. Names compare case-insensitively,
	 * unlike in findArrayCellParentByName. A grandparent that is not a family cell fails the cast,
	 * which the catch turns into null.
	 */
	public static Cell findDataSetCell(Cell baseCell, String matchName) {
		Cell dataSetCell = baseCell;
		String parentName = null;
		try {
			// walk up the family cells until one belongs to the array named matchName
			while (!matchName.equalsIgnoreCase(parentName)) {
				CellSquare pSquare = dataSetCell.getParent();
				if (pSquare == null) {
					return null;
				}
				dataSetCell = (FamilyAbleCell) pSquare.getParent();
				if (dataSetCell == null) {
					return null;
				}
				CellArray array = ((FamilyAbleCell) dataSetCell).getBaseArray();
				if (array == null) {
					return null;
				}
				parentName = array.getId();
			}
			return dataSetCell;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only var-prefixed params are resolved, through the cell's variable lookup; for
	 * "var_row.attr_id" that is variable row and attribute id. A var param without an attr second
	 * segment yields an empty string, and any other param is returned unchanged.
	 */
	public static String findRealParamValueOfVariable(VisibleCells cell,
			String param) {
		if (param.startsWith("var")) {
			String realParam = "";
			String[] elements = param.split("\\.");
			if (elements != null) {
				if (elements.length >= 2 && elements[1].startsWith("attr")) {
					String varCellId = elements[0].substring("var".length() + 1);
					String attrId = elements[1]
							.substring("attr".length() + 1);
					realParam = cell.getVariableDataFromMap(varCellId, attrId);
				}
			}
			return realParam;
		}
		return param;
	}

	/**
	 * Parent-prefixed params resolve against the data map of the enclosing family cell whose array
	 * id matches exactly, and a missing cell, map or key gives an empty string. A value that is
	 * present becomes text through String.valueOf, so a null value becomes "null". Other params
	 * pass through unchanged.
	 */
	public static String findRealParamValueOfArray(CellArray array, String param) {
		if (param.startsWith("parent")) {
			String realParam = "";
			String[] elements = param.split("\\.");
			if (elements != null) {
				if (elements.length >= 2 && elements[1].startsWith("attr")) {
					String parentName = elements[0].substring("parent".length()
							+ 1);
					String attrName = elements[1]
							.substring("attr".length() + 1);
					FamilyAbleCell familyCell = ExcelUtil
							.findArrayCellParentByName(array, parentName);
					if (familyCell != null) {
						Map dataMap = familyCell.getDataMap();
						if (dataMap != null) {
							if (dataMap.containsKey(attrName)) {
								realParam = String.valueOf(dataMap
										.get(attrName));
							}
						}
					}
				}
			}
			return realParam;
		}
		return param;
	}

}

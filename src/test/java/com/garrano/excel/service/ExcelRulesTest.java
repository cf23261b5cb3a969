/*
 * Checks the rules beneath the export in isolation: how a start string becomes a position relative
 * to its parent, how ElementLoader reads start and offset attributes, how ExcelUtil turns
 * positions into A1 references, how DataServiceImpl fills cell text, and how the register moves
 * cells whose start depends on a list once the data is laid out.
 */
package com.garrano.excel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrano.excel.ExcelTestSupport;
import com.garrano.excel.ExcelTestSupport.MapLoadManager;
import com.garrano.excel.bean.Cell;
import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.ExcelFile;
import com.garrano.excel.bean.FamilyAbleCell;
import com.garrano.excel.bean.Position;
import com.garrano.excel.util.ElementLoader;
import com.garrano.excel.util.ExcelUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The rules the jobs rest on: start parsing, cell references, text substitution and late placing.
 */
public class ExcelRulesTest {

	static String at(Position p) {
		return p.getX() + "," + p.getY();
	}

	@Test
	public void startParsingAndItsFallbacks() throws Exception {
		CellSquare parent = new CellSquare();
		Position origin = new Position();
		origin.setX(3);
		origin.setY(2);
		parent.setStartPosition(origin);
		FamilyAbleCell item = new FamilyAbleCell();
		item.setStartPosition(origin);
		Cell cell = new Cell();

		// From the parent origin 3,2, a blank start keeps the origin, "1" adds one column and
		// "1,4" gives 4,6; an unreadable part counts as 0, so "a,4" gives 3,6 and "2,b" gives 5,2.
		assertEquals("3,2", at(cell.initPositionByStart(parent, " ")));
		assertEquals("4,2", at(cell.initPositionByStart(parent, "1")));
		assertEquals("4,6", at(cell.initPositionByStart(parent, "1,4")));
		assertEquals("3,6", at(cell.initPositionByStart(parent, "a,4")));
		assertEquals("5,2", at(new CellSquare().initPositionByStart(item, "2,b")));
		assertEquals("3,2", at(new CellSquare().initPositionByStart(item, null)));

		// x_7 is expected as 1,7, a lone 5 with no separator as 0,0, and a non-numeric offset as
		// 0.
		assertEquals("1,7", at(ElementLoader.initPosition(DocumentHelper.parseText("<c start=\"x_7\"/>").getRootElement())));
		assertEquals("0,0", at(ElementLoader.initPosition(DocumentHelper.parseText("<c start=\"5\"/>").getRootElement())));
		assertEquals(0, ElementLoader.initPosition(DocumentHelper.parseText("<c position=\"up\" offset=\"z\"/>").getRootElement()).getOffset());
	}

	@Test
	public void columnLettersAndCellReferences() {
		assertEquals("A", ExcelUtil.makeXPos(0));
		assertEquals("Z", ExcelUtil.makeXPos(25));
		// Columns count in letters: 25 is Z, 26 is AA and 701 is ZZ.
		assertEquals("AA", ExcelUtil.makeXPos(26));
		assertEquals("ZZ", ExcelUtil.makeXPos(701));
		Position p = new Position();
		p.setX(2);
		p.setY(4);
		assertEquals("C5", ExcelUtil.makeExcelPosition(p));
		p.setSide("down");
		// A position with a side is relative and gives no A1 reference.
		assertEquals("", ExcelUtil.makeExcelPosition(p));
	}

	@Test
	public void fillCellTextSubstitutesOnceAndFallsBack() {
		Map data = new HashMap();
		data.put("a", "%{attr_b}");
		data.put("b", "2");
		DataServiceImpl service = new DataServiceImpl();
		Cell cell = new Cell();
		cell.setDataMap(data);

		cell.setText("%{attr_a}-%{attr_b}");
		service.fillCellText(cell, data);
		// Substitution runs once: attr_a inserts the literal %{attr_b}, which is not expanded
		// again.
		assertEquals("%{attr_b}-2", cell.getText());

		cell.setText("x %{attr_b} %{attr_a");
		service.fillCellText(cell, data);
		// An unclosed placeholder is left as written.
		assertEquals("x 2 %{attr_a", cell.getText());

		cell.setText(null);
		cell.setValue("b");
		cell.setForeText("n=");
		service.fillCellText(cell, data);
		// With no text, the field named by value is used after foreText, so b gives n=2; a missing
		// field gives empty text.
		assertEquals("n=2", cell.getText());

		cell.setText(null);
		cell.setValue("missing");
		service.fillCellText(cell, data);
		assertEquals("", cell.getText());
	}

	@Test
	public void brotherPlacedCellWaitsForRePositionCells() throws Exception {
		String template = "<excel><sheet id=\"s\" value=\"R\"><square id=\"sq\" start=\"0,0\">"
			+ "<cell id=\"sum\" start=\"brother.list.last.v.next.2\" text=\"t\"/>"
			+ "<col id=\"list\" start=\"0,1\" listFunc=\"%s\"><square id=\"lsq\" start=\"1,0\"><cell id=\"v\"/></square></col>"
			+ "</square></sheet></excel>";
		MapLoadManager m = new MapLoadManager().add("items", "key=1").add("items", "key=2");

		ExcelFile excel = new ExcelServiceImpl(m).loadExcelTemplate(
			ExcelTestSupport.templateFile(String.format(template, "items")), new HSSFWorkbook());
		Cell sum = (Cell) excel.getSheet("s").findMarkAble("sum");
		// The start refers to the last v cell plus two rows: at load sum sits at 0,0, and after
		// re-placing, v is in column B with the items on rows 2 and 3, so 1,2 plus two rows gives
		// 1,4.
		assertEquals("0,0", at(sum.getStartPosition()));
		assertTrue(excel.getRegister().rePositionCells());
		assertEquals("1,4", at(sum.getStartPosition()));

		excel = new ExcelServiceImpl(m).loadExcelTemplate(
			ExcelTestSupport.templateFile(String.format(template, "none")), new HSSFWorkbook());
		sum = (Cell) excel.getSheet("s").findMarkAble("sum");
		assertFalse(excel.getRegister().rePositionCells());
		// With an empty list re-placing reports false on each call, and the sum cell is hidden.
		assertFalse(excel.getRegister().rePositionCells());
		assertTrue(sum.isHiddenCell());
	}
}

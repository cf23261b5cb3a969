/*
 * Exercises the export end to end: each test builds an XML template with the sheet and excel
 * helpers, serves rows from a MapLoadManager keyed by "func" or "func:params", runs
 * ExcelServiceImpl.exportExcel through ExcelTestSupport.export, and reads the re-read workbook by
 * A1 reference. A start of "x,y" is column then row, so start="1,1" inside a square at 0,0 lands
 * at B2. MapLoadManager records every loadData key in calls, which lets tests assert the order of
 * loads. The last test drives ElementLoader directly on parsed dom4j elements instead.
 */
package com.garrano.excel;

import static com.garrano.excel.ExcelTestSupport.export;
import static com.garrano.excel.ExcelTestSupport.styleFile;
import static com.garrano.excel.ExcelTestSupport.templateFile;
import static com.garrano.excel.ExcelTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrano.excel.ExcelTestSupport.MapLoadManager;
import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.Line;
import com.garrano.excel.bean.Position;
import com.garrano.excel.bean.Sheet;
import com.garrano.excel.loader.ExcelDataLoader;
import com.garrano.excel.loader.LoadManager;
import com.garrano.excel.service.ExcelServiceImpl;
import com.garrano.excel.util.ElementLoader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * One test a job of the library, each through ExcelServiceImpl.exportExcel.
 */
public class ExcelServiceJobsTest {

	/**
	 * The value attribute becomes the sheet title that tests look sheets up by, and the body sits
	 * in a square sq at 0,0, so body starts count from A1.
	 */
	static String sheet(String id, String title, String body) {
		return "<sheet id=\"" + id + "\" value=\"" + title + "\"><square id=\"sq\" start=\"0,0\">" + body + "</square></sheet>";
	}

	static String excel(String sheets) {
		return "<excel>" + sheets + "</excel>";
	}

	/**
	 * Two unparameterised rows under depts, D1 Sales size 3 and D2 Tech size 5; tests chain
	 * further add calls onto the returned manager.
	 */
	static MapLoadManager depts() {
		return new MapLoadManager()
			.add("depts", "key=D1", "name=Sales", "size=3")
			.add("depts", "key=D2", "name=Tech", "size=5");
	}

	@Test
	public void exportReusesStyleSheetsByTitleAndCreatesOthers() throws Exception {
		HSSFWorkbook style = new HSSFWorkbook();
		// Row 9, column 9 is J10, a marker that shows existing content of a reused style sheet
		// survives the export.
		style.createSheet("Report").createRow(9).createCell(9).setCellValue("kept");
		String template = excel(sheet("s1", "Report", "<cell id=\"a\" start=\"1,1\" text=\"Hello\"/>")
			+ sheet("s2", "Other", "<cell id=\"b\" text=\"World\"/>"));

		HSSFWorkbook wb = export(new MapLoadManager(), template, style);

		// Two sheets, not three: s1 takes over the style sheet titled Report, and only Other is
		// created.
		assertEquals(2, wb.getNumberOfSheets());
		assertEquals("Hello", value(wb.getSheet("Report"), "B2"));
		assertEquals("kept", value(wb.getSheet("Report"), "J10"));
		// Cell b has no start, so it lands at its square's origin, A1.
		assertEquals("World", value(wb.getSheet("Other"), "A1"));

		try {
			// The unclosed root makes parsing fail, and the DocumentException reaches the caller.
			new ExcelServiceImpl(new MapLoadManager()).exportExcel(templateFile("<excel>"), styleFile(style), new ByteArrayOutputStream());
			fail("a malformed template must fail the export");
		} catch (DocumentException expected) {
		}
	}

	@Test
	public void cellsFillTextsAndNumbersFromData() throws Exception {
		// MapLoadManager joins func and params with a colon, so listFunc dept with listParam D1 is
		// served by the dept:D1 rows.
		MapLoadManager m = depts().add("dept:D1", "key=D1", "name=Sales", "size=3");
		// %{attr_name} takes a field of the cell's own row, type number writes a numeric cell read
		// back as 3.0, and foreText is put before the value; head cells read their item's row via
		// dataset parent_depts, while first uses dataset mark:depts.
		HSSFWorkbook wb = export(m, excel(sheet("s", "R",
			"<cell id=\"title\" start=\"0,0\" text=\"Dept %{attr_name}!\" listFunc=\"dept\" listParam=\"D1\"/>"
			+ "<cell id=\"size\" start=\"1,0\" type=\"number\" value=\"size\" listFunc=\"dept\" listParam=\"D1\"/>"
			+ "<cell id=\"lbl\" start=\"2,0\" value=\"name\" foreText=\"Name: \" listFunc=\"dept\" listParam=\"D1\"/>"
			+ "<col id=\"depts\" start=\"0,2\" listFunc=\"depts\" value=\"name\"><square id=\"dsq\" start=\"1,0\">"
			+ "<cell id=\"head\" dataset=\"parent_depts\" text=\"%{parent_depts.attr_key}/%{attr_size}\"/></square></col>"
			+ "<col id=\"other\" start=\"3,2\" listFunc=\"depts\"><square id=\"osq\" start=\"1,0\">"
			+ "<cell id=\"first\" dataset=\"mark:depts\" value=\"name\"/></square></col>")));
		HSSFSheet s = wb.getSheet("R");

		assertEquals("Dept Sales!", value(s, "A1"));
		assertEquals("3.0", value(s, "B1"));
		assertEquals("Name: Sales", value(s, "C1"));
		// The col starts at A3 with one item a row, and its square sits one column right, so head
		// lands in B3 and B4.
		assertEquals("Sales", value(s, "A3"));
		assertEquals("D1/3", value(s, "B3"));
		assertEquals("Tech", value(s, "A4"));
		assertEquals("D2/5", value(s, "B4"));
		// The other col starts at D3 and its square one column further, so first goes to column E;
		// with mark:depts both items show Sales.
		assertEquals("Sales", value(s, "E3"));
		assertEquals("Sales", value(s, "E4"));
	}

	@Test
	public void variableIsHiddenLoadedFirstAndFeedsParamsTextsAndExpressions() throws Exception {
		// The year row carries the dept key D2 that the name cell later needs as its parameter.
		MapLoadManager m = new MapLoadManager()
			.add("year", "year=2026", "dept=D2")
			.add("dept:D2", "name=Tech");
		HSSFWorkbook wb = export(m, excel(sheet("s", "R",
			"<cell id=\"name\" start=\"0,1\" text=\"%{attr_name} %{var_v.attr_year}\" listFunc=\"dept\" listParam=\"var_v.attr_dept\"/>"
			+ "<cell id=\"exp\" start=\"1,1\" type=\"exps\" value=\"%{var_v.attr_year}+1\"/>"
			+ "<cell id=\"v\" start=\"0,0\" type=\"var\" listFunc=\"year\"/>")));
		HSSFSheet s = wb.getSheet("R");

		// The var cell is declared last yet its list is loaded first.
		assertEquals("year", m.calls.get(0));
		// listParam var_v.attr_dept resolves to D2, so the name cell reads dept:D2, and the text
		// also pulls the year from the variable.
		assertEquals("Tech 2026", value(s, "A2"));
		// An exps cell becomes a formula of the substituted text, not a computed number.
		assertEquals("=2026+1", value(s, "B2"));
		// A var cell writes nothing at its own place.
		assertNull(value(s, "A1"));
	}

	@Test
	public void columnListPutsOneItemPerRowGoingDown() throws Exception {
		HSSFWorkbook wb = export(depts(), excel(sheet("s", "R",
			"<col id=\"depts\" start=\"1,1\" key=\"key\" value=\"name\" listFunc=\"depts\" step=\"2\">"
			+ "<square id=\"dsq\" start=\"0,1\"><cell id=\"size\" type=\"number\" dataset=\"parent_depts\" value=\"size\"/></square></col>")));
		HSSFSheet s = wb.getSheet("R");

		// Items sit two rows apart with step 2, and the square at 0,1 puts each size right under
		// its name.
		assertEquals("Sales", value(s, "B2"));
		assertEquals("3.0", value(s, "B3"));
		assertEquals("Tech", value(s, "B4"));
		assertEquals("5.0", value(s, "B5"));
	}

	@Test
	public void nestedListIsLoadedWithItsOwnParentRow() throws Exception {
		// D2 has no staff:D2 rows, and with no plain staff key either, loadData returns an empty
		// list for it.
		MapLoadManager m = new MapLoadManager()
			.add("depts", "key=D1", "name=Sales").add("depts", "key=D2", "name=Tech").add("depts", "key=D3", "name=Legal")
			.add("staff:D1", "key=S1", "name=Ann").add("staff:D1", "key=S2", "name=Bob")
			.add("staff:D3", "key=S3", "name=Cid");
		// start parent.depts.next.1 puts each staff list one row after its dept item, and
		// listParam passes that item's key.
		HSSFSheet s = export(m, excel(sheet("s", "R",
			"<col id=\"depts\" start=\"0,1\" key=\"key\" value=\"name\" listFunc=\"depts\"><square id=\"dsq\" start=\"0,0\">"
			+ "<col id=\"staff\" start=\"parent.depts.next.1\" key=\"key\" value=\"name\" listFunc=\"staff\" listParam=\"parent_depts.attr_key\"/>"
			+ "</square></col>"))).getSheet("R");

		// One staff load per dept in list order, the empty D2 one included.
		assertEquals("[depts, staff:D1, staff:D2, staff:D3]", m.calls.toString());
		assertEquals("Sales", value(s, "A2"));
		assertEquals("Ann", value(s, "A3"));
		assertEquals("Bob", value(s, "A4"));
		// Two staff rows push Tech to A5; the empty D2 list takes no rows, so Legal follows at A6
		// and Cid at A7.
		assertEquals("Tech", value(s, "A5"));
		assertEquals("Legal", value(s, "A6"));
		assertEquals("Cid", value(s, "A7"));
	}

	@Test
	public void rowListPutsItemsGoingRight() throws Exception {
		HSSFWorkbook wb = export(depts(), excel(sheet("s", "R",
			"<row id=\"depts\" start=\"1,1\" listFunc=\"depts\" value=\"name\">"
			+ "<square id=\"dsq\" start=\"0,1\"><cell id=\"key\" dataset=\"parent_depts\" value=\"key\"/></square></row>")));
		HSSFSheet s = wb.getSheet("R");

		// A row list goes right from B2, one column an item, and each key sits below its name
		// through the square at 0,1.
		assertEquals("Sales", value(s, "B2"));
		assertEquals("D1", value(s, "B3"));
		assertEquals("Tech", value(s, "C2"));
		assertEquals("D2", value(s, "C3"));
	}

	@Test
	public void crossFillsGridWithSums() throws Exception {
		// Grid fields are keyed "<dept key>,<year key>", e.g. D2,Y1=3.
		MapLoadManager m = depts()
			.add("years", "key=Y1", "name=2025")
			.add("years", "key=Y2", "name=2026")
			.add("grid", "D1,Y1=1", "D1,Y2=2", "D2,Y1=3", "D2,Y2=4");
		// colExtend and rowExtend tie the cross to the depts col and the years row, so each value
		// sits on its dept's row and year's column from B2; colSum and rowSum add a total row and
		// a total column.
		HSSFWorkbook wb = export(m, excel(sheet("s", "R",
			"<col id=\"depts\" start=\"0,1\" listFunc=\"depts\" value=\"name\"/>"
			+ "<row id=\"years\" start=\"1,0\" listFunc=\"years\" value=\"name\"/>"
			+ "<cross id=\"grid\" start=\"1,1\" colExtend=\"brother_depts\" rowExtend=\"brother_years\" listFunc=\"grid\" colSum=\"1\" rowSum=\"1\" type=\"number\"/>")));
		HSSFSheet s = wb.getSheet("R");

		assertEquals("1.0", value(s, "B2"));
		assertEquals("2.0", value(s, "C2"));
		assertEquals("3.0", value(s, "B3"));
		assertEquals("4.0", value(s, "C3"));
		// B4 sums column B over both depts, D2 sums row 2 over both years, and D4 sums the total
		// row.
		assertEquals("=SUM(B2,B3)", value(s, "B4"));
		assertEquals("=SUM(B2,C2)", value(s, "D2"));
		assertEquals("=SUM(B4,C4)", value(s, "D4"));
	}

	@Test
	public void expressionSumsChildCellsOfAList() throws Exception {
		MapLoadManager m = new MapLoadManager();
		// Amounts 1 to 16 fill B2 to B17, one item a row from A2.
		for (int i = 1; i <= 16; i++) {
			m.add("items", "key=K" + i, "amount=" + i);
		}
		HSSFWorkbook wb = export(m, excel(sheet("s", "R",
			"<cell id=\"total\" start=\"0,0\" type=\"exps\" value=\"sum(%{parent_sq.child_items.child_amount})\"/>"
			+ "<cell id=\"first\" start=\"1,0\" type=\"exps\" value=\"%{brother_items}*2\"/>"
			+ "<col id=\"items\" start=\"0,1\" listFunc=\"items\"><square id=\"isq\" start=\"1,0\">"
			+ "<cell id=\"amount\" type=\"number\" dataset=\"parent_items\" value=\"amount\"/></square></col>")));
		HSSFSheet s = wb.getSheet("R");

		assertEquals("16.0", value(s, "B17"));
		// The expected formula lists B2 to B15 and nests the last two cells in an inner SUM.
		assertEquals("=SUM(B2,B3,B4,B5,B6,B7,B8,B9,B10,B11,B12,B13,B14,B15,SUM(B16,B17))", value(s, "A1"));
		// %{brother_items} resolves to the list's own start, A2.
		assertEquals("=A2*2", value(s, "B1"));
	}

	@Test
	public void mappingsReferToOtherSheetsAndJoinedLists() throws Exception {
		// Budgets come in the reverse order to depts, so the join has to match by key, not by
		// position.
		MapLoadManager m = depts()
			.add("budgets", "key=D2", "amount=50")
			.add("budgets", "key=D1", "amount=30");
		HSSFWorkbook wb = export(m, excel(sheet("s1", "Main",
			"<cell id=\"ref\" start=\"0,0\" type=\"mapping\" value=\"sheet_s2.mark_total\"/>"
			+ "<col id=\"depts\" start=\"0,1\" listFunc=\"depts\" value=\"name\"><square id=\"dsq\" start=\"1,0\">"
			+ "<cell id=\"budget\" type=\"mapping\" value=\"sub_budgets.child_amount\"/></square></col>")
			+ sheet("s2", "Data",
			"<cell id=\"total\" start=\"2,3\" text=\"t\"/>"
			+ "<col id=\"budgets\" start=\"0,1\" listFunc=\"budgets\" joinExtend=\"sheet_s1.mark_depts\" joinKey=\"key\">"
			+ "<square id=\"bsq\" start=\"1,0\"><cell id=\"amount\" type=\"number\" dataset=\"parent_budgets\" value=\"amount\"/>"
			+ "<cell id=\"back\" start=\"1,0\" type=\"mapping\" value=\"master_budget\"/></square></col>")));
		HSSFSheet s = wb.getSheet("Main");

		// total sits at 2,3 on Data, so the mapping on Main becomes Data!C4.
		assertEquals("=Data!C4", value(s, "A1"));
		// D1 on Main row 2 maps to the second budgets row, Data!B3, and D2 to Data!B2.
		assertEquals("=Data!B3", value(s, "B2"));
		assertEquals("=Data!B2", value(s, "B3"));
		// master_budget points each budget back at its dept's budget cell: Data row 2 (D2) to
		// Main!B3, row 3 (D1) to Main!B2.
		assertEquals("=Main!B3", value(wb.getSheet("Data"), "C2"));
		assertEquals("=Main!B2", value(wb.getSheet("Data"), "C3"));
	}

	@Test
	public void brotherPlacedCellGoesBelowTheListOrHidesWhenEmpty() throws Exception {
		// The sum cell goes one row after the last size cell of depts; %s picks the list function
		// per run.
		String body = "<cell id=\"sum\" start=\"brother.depts.last.size.next.1\" text=\"total\"/>"
			+ "<col id=\"depts\" start=\"0,1\" listFunc=\"%s\" value=\"name\"><square id=\"dsq\" start=\"1,0\">"
			+ "<cell id=\"size\" dataset=\"parent_depts\" value=\"size\"/></square></col>";
		HSSFSheet s = export(depts(), excel(sheet("s", "R", String.format(body, "depts")))).getSheet("R");

		// With two depts the size cells are B2 and B3, so total goes to B4.
		assertEquals("5", value(s, "B3"));
		assertEquals("total", value(s, "B4"));

		// none has no rows, so the list is empty and the cell placed after it is hidden: rows 1
		// and 2 are never created.
		s = export(depts(), excel(sheet("s", "R", String.format(body, "none")))).getSheet("R");
		assertNull(s.getRow(0));
		assertNull(s.getRow(1));
	}

	@Test
	public void dynamicSubListFollowsItsItemInColsAndRows() throws Exception {
		// Four runs: a col and a row list, each first without and then with a square that shows
		// the item key.
		String[] kinds = { "col", "col", "row", "row" };
		String[] squares = { "", "<square id=\"tsq\" start=\"1,0\"><cell id=\"k\" dataset=\"parent_tree\" value=\"key\"/></square>",
			"", "<square id=\"tsq\" start=\"0,1\"><cell id=\"k\" dataset=\"parent_tree\" value=\"key\"/></square>" };
		String[][] places = { { "A2", "A3", "A4", "A5" }, { "A2", "A3", "A4", "A5", "B2", "B3", "B4", "B5" },
			{ "A2", "B2", "C2", "D2" }, { "A2", "B2", "C2", "D2", "A3", "B3", "C3", "D3" } };
		String[] expected = { "Node T1", "Staff 1", "Staff 2", "Node T2", "T1", "S1", "S2", "T2" };
		for (int t = 0; t < kinds.length; t++) {
			Map sub = new HashMap();
			sub.put(LoadManager.list_func, "staff");
			sub.put(LoadManager.list_param, "T1");
			Map first = new HashMap();
			first.put("key", "T1");
			first.put("name", "Node T1");
			// dynamic_sub_array on T1 names the staff list and its parameter, so T1's staff rows
			// are loaded and laid out right after T1, before T2.
			first.put(LoadManager.dynamic_sub_array, sub);
			MapLoadManager m = new MapLoadManager().add("tree", first).add("tree", "key=T2", "name=Node T2")
				.add("staff:T1", "key=S1", "name=Staff 1").add("staff:T1", "key=S2", "name=Staff 2");
			HSSFSheet s = export(m, excel(sheet("s", "R", "<" + kinds[t] + " id=\"tree\" start=\"0,1\" key=\"key\" value=\"name\" listFunc=\"tree\">"
				+ squares[t] + "</" + kinds[t] + ">"))).getSheet("R");

			assertTrue(m.calls.contains("staff:T1"));
			for (int i = 0; i < places[t].length; i++) {
				// In col runs the names go down A2 to A5 and keys fill column B; in row runs they
				// go right along row 2 and keys fill row 3.
				assertEquals(kinds[t] + squares[t] + " " + places[t][i], expected[i], value(s, places[t][i]));
			}
		}
	}

	@Test
	public void stylesComeFromStylePosiOrTheCellsOwnPlace() throws Exception {
		HSSFWorkbook style = new HSSFWorkbook();
		HSSFSheet styleSheet = style.createSheet("R");
		HSSFFont bold = style.createFont();
		bold.setBold(true);
		HSSFCellStyle boldStyle = style.createCellStyle();
		boldStyle.setFont(bold);
		// Bold at F6, i.e. position 5,5, is the source that stylePosi="5,5" points to.
		styleSheet.createRow(5).createCell(5).setCellStyle(boldStyle);
		HSSFCellStyle wrapStyle = style.createCellStyle();
		wrapStyle.setWrapText(true);
		// Wrap at B1 sits at the place of cell b, which has no stylePosi.
		styleSheet.createRow(0).createCell(1).setCellStyle(wrapStyle);

		HSSFWorkbook wb = export(depts(), excel(sheet("s", "R",
			"<cell id=\"a\" start=\"0,0\" text=\"x\" stylePosi=\"5,5\"/>"
			+ "<col id=\"depts\" start=\"0,2\" listFunc=\"depts\" value=\"name\" stylePosi=\"5,5\"/>"
			+ "<cell id=\"b\" start=\"1,0\" text=\"y\"/>"
			+ "<cell id=\"c\" start=\"2,0\" text=\"z\"/>")
			+ sheet("s2", "Plain", "<cell id=\"d\" text=\"w\" stylePosi=\"5,5\"/>")), style);
		HSSFSheet s = wb.getSheet("R");

		assertTrue(ExcelTestSupport.cell(s, "A1").getCellStyle().getFont(wb).getBold());
		assertTrue(ExcelTestSupport.cell(s, "B1").getCellStyle().getWrapText());
		// C1 has neither a stylePosi nor a style at its own place, so it is not bold.
		assertTrue(!ExcelTestSupport.cell(s, "C1").getCellStyle().getFont(wb).getBold());
		// The depts list starts at A3; A4 is its second item and is bold too.
		assertTrue(ExcelTestSupport.cell(s, "A4").getCellStyle().getFont(wb).getBold());
		// The Plain sheet has no matching style sheet, yet its text is still written.
		assertEquals("w", value(wb.getSheet("Plain"), "A1"));

		// More cells than a .xls workbook has styles for: the last one still gets its text and style.
		MapLoadManager m = new MapLoadManager();
		for (int i = 1; i <= 4100; i++) {
			m.add("many", "name=Item " + i);
		}
		wb = export(m, excel(sheet("s", "R", "<col id=\"many\" start=\"0,0\" listFunc=\"many\" value=\"name\" stylePosi=\"5,5\"/>")), style);
		assertEquals("Item 4100", value(wb.getSheet("R"), "A4100"));
		// The last item is checked because it lies furthest past the style limit.
		assertTrue(ExcelTestSupport.cell(wb.getSheet("R"), "A4100").getCellStyle().getFont(wb).getBold());
	}

	@Test
	public void sharedManagerGivesTheSameOutput() throws Exception {
		String template = excel(sheet("s", "R", "<col id=\"depts\" start=\"0,0\" listFunc=\"depts\" value=\"name\"/>"));
		// The no-argument ExcelServiceImpl takes this static manager; the finally resets it so
		// later tests do not share it.
		ExcelDataLoader.setManager(depts());
		try {
			HSSFSheet s = export(new ExcelServiceImpl(), template, new HSSFWorkbook()).getSheet("R");
			// The same template with the manager passed in serves as the reference output.
			HSSFSheet passed = export(depts(), template).getSheet("R");

			assertNotNull(s);
			assertEquals(value(passed, "A1"), value(s, "A1"));
			assertEquals("Tech", value(s, "A2"));
		} finally {
			ExcelDataLoader.setManager(null);
		}
	}

	@Test
	public void elementLoaderSetsIdsTitlesAndPositions() throws Exception {
		// The square's start uses an underscore separator, and the col has no start, only position
		// and offset.
		Element root = DocumentHelper.parseText("<sheet id=\"s\" value=\"Title\">"
			+ "<square id=\"sq\" start=\"2_3\"/><col id=\"c\" position=\"down\" offset=\"2\"/></sheet>").getRootElement();
		Sheet sheet = new Sheet();
		CellSquare square = new CellSquare();
		Line line = new Line();

		ElementLoader.loadSheet(sheet, root);
		ElementLoader.loadCellSquare(square, root.element("square"));
		ElementLoader.loadLine(line, root.element("col"));

		assertEquals("s", sheet.getId());
		assertEquals("Title", sheet.getTitle());
		assertEquals("sq", square.getId());
		assertEquals(2, square.getStartPosition().getX());
		assertEquals(3, square.getStartPosition().getY());
		assertEquals("c", line.getId());
		assertEquals(Position.SIDE_TYPE_DOWN, line.getStartPosition().getSide());
		assertEquals(2, line.getStartPosition().getOffset());
		// position and offset give a relative start with side down and offset 2.
		assertEquals(Position.POSITION_TYPE_RELATIVE, line.getStartPosition().getType());
	}
}

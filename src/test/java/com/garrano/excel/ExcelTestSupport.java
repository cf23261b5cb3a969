package com.garrano.excel;

import com.garrano.excel.loader.LoadManager;
import com.garrano.excel.service.ExcelServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellReference;

/**
 * Shared by the tests: a LoadManager over in-memory rows, and an export whose output is read back.
 */
public class ExcelTestSupport {

	/**
	 * Rows are kept under "func" or "func:p1,p2"; every call is recorded, and each answer is a
	 * fresh copy, since the library writes into the maps it gets.
	 */
	public static class MapLoadManager implements LoadManager {
		Map data = new HashMap();
		public List calls = new ArrayList();

		public MapLoadManager add(String func, String... pairs) {
			Map row = new LinkedHashMap();
			for (int i = 0; i < pairs.length; i++) {
				int idx = pairs[i].indexOf('=');
				row.put(pairs[i].substring(0, idx), pairs[i].substring(idx + 1));
			}
			return add(func, row);
		}

		public MapLoadManager add(String func, Map row) {
			if (!data.containsKey(func)) {
				data.put(func, new ArrayList());
			}
			((List) data.get(func)).add(row);
			return this;
		}

		public List loadData(String listFunc, String[] listParam) {
			String key = listParam == null ? listFunc : listFunc + ":" + String.join(",", listParam);
			calls.add(key);
			List rows = (List) (data.containsKey(key) ? data.get(key) : data.get(listFunc));
			List ret = new ArrayList();
			for (int i = 0; rows != null && i < rows.size(); i++) {
				ret.add(new LinkedHashMap((Map) rows.get(i)));
			}
			return ret;
		}
	}

	public static HSSFWorkbook export(LoadManager manager, String template) throws Exception {
		return export(manager, template, new HSSFWorkbook());
	}

	/**
	 * Writes the template and the style workbook to files, exports them, and reads the result back.
	 */
	public static HSSFWorkbook export(LoadManager manager, String template, HSSFWorkbook style) throws Exception {
		return export(new ExcelServiceImpl(manager), template, style);
	}

	public static HSSFWorkbook export(ExcelServiceImpl service, String template, HSSFWorkbook style) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.exportExcel(templateFile(template), styleFile(style), out);
		return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
	}

	public static File templateFile(String template) throws Exception {
		File file = File.createTempFile("template", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), template.getBytes("UTF-8"));
		return file;
	}

	public static File styleFile(HSSFWorkbook style) throws Exception {
		File file = File.createTempFile("style", ".xls");
		file.deleteOnExit();
		FileOutputStream os = new FileOutputStream(file);
		style.write(os);
		os.close();
		return file;
	}

	public static HSSFCell cell(HSSFSheet sheet, String ref) {
		CellReference cr = new CellReference(ref);
		HSSFRow row = sheet.getRow(cr.getRow());
		return row == null ? null : row.getCell(cr.getCol());
	}

	/**
	 * The cell's text, number, or formula as text; null for a cell never written.
	 */
	public static String value(HSSFSheet sheet, String ref) {
		HSSFCell cell = cell(sheet, ref);
		if (cell == null) {
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case FORMULA:
			return "=" + cell.getCellFormula();
		case NUMERIC:
			return String.valueOf(cell.getNumericCellValue());
		default:
			return cell.getStringCellValue();
		}
	}
}

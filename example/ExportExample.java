/*
 * Example: writes a report from a template, a style workbook and a data file.
 * java -cp <classes and libraries> example/ExportExample.java report.xml style.xls data.txt report.xls
 *
 * The data file holds one row a line, fields separated by tabs: first "<listFunc>" or
 * "<listFunc>:<p1>,<p2>…", then "key=value" fields. Lines starting with "#" are comments.
 */
import com.garrano.excel.loader.LoadManager;
import com.garrano.excel.service.ExcelServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportExample {

	public static void main(String[] args) throws Exception {
		final List lines = Files.readAllLines(new File(args[2]).toPath(), StandardCharsets.UTF_8);

		LoadManager manager = new LoadManager() {
			public List loadData(String listFunc, String[] listParam) {
				String name = listFunc;
				if (listParam != null && listParam.length > 0) {
					name = listFunc + ":" + String.join(",", listParam);
				}
				List rows = new ArrayList();
				for (int i = 0; i < lines.size(); i++) {
					String[] fields = ((String) lines.get(i)).split("\t");
					if (fields[0].startsWith("#") || !fields[0].equals(name)) {
						continue;
					}
					Map row = new HashMap();
					for (int f = 1; f < fields.length; f++) {
						int idx = fields[f].indexOf("=");
						row.put(fields[f].substring(0, idx), fields[f].substring(idx + 1));
					}
					rows.add(row);
				}
				return rows;
			}
		};

		OutputStream out = new FileOutputStream(args[3]);
		try {
			new ExcelServiceImpl(manager).exportExcel(new File(args[0]), new File(args[1]), out);
		} finally {
			out.close();
		}
	}
}

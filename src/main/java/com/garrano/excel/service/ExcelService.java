/*
 * Declares an export taking a template file, a destination file and an output stream.
 */
package com.garrano.excel.service;

import java.io.File;
import java.io.OutputStream;

/*
 * excel文件操作的接口
 */
public interface ExcelService  extends KeyWords
{
	public void exportExcel(File template,File dest,OutputStream os) throws Exception;
}

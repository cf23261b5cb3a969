/*
 * Copies attributes of dom4j XML elements onto sheet, cell square and line beans, and the square
 * and line share one position parser. A position comes either from a side name plus an offset or
 * from an "x_y" start pair, and the side form takes precedence when both are present.
 */
package com.garrano.excel.util;

import com.garrano.excel.bean.CellSquare;
import com.garrano.excel.bean.Line;
import com.garrano.excel.bean.Position;
import com.garrano.excel.bean.Sheet;

import org.dom4j.Element;

public class ElementLoader {

	/**
	 * The sheet title is read from the value attribute, not from a title attribute.
	 */
	public static void loadSheet(Sheet sheet, Element element) {
		sheet.setId(element.attributeValue("id"));
		sheet.setTitle(element.attributeValue("value"));
	}

	public static void loadCellSquare(CellSquare square, Element element) {
		square.setId(element.attributeValue("id"));
		square.setStartPosition(initPosition(element));
	}

	public static void loadLine(Line line, Element element) {
		line.setId(element.attributeValue("id"));
		line.setStartPosition(initPosition(element));
	}

	/**
	 * With neither a usable position nor a start attribute, the Position is returned as
	 * constructed. A start such as "3_5" sets x = 3 and y = 5, while a start without an underscore
	 * leaves x and y unset.
	 */
	public static Position initPosition(Element element) {
		Position position = new Position();
		String side = element.attributeValue("position");
		if (StringUtil.isStrGood(side)) {
			String os = element.attributeValue("offset");
			int offset = StringUtil.fixStrToInt(os, 0);
			position.setSide(side);
			position.setOffset(offset);
		} else {
			String start = element.attributeValue("start");
			if (StringUtil.isStrGood(start)) {
				int idx = start.indexOf("_");
				if (idx != -1) {
					int x = StringUtil.fixStrToInt(start.substring(0, idx), 1);
					int y = StringUtil.fixStrToInt(start.substring(idx + 1), 1);
					position.setX(x);
					position.setY(y);
				}
			}
		}
		return position;
	}
}

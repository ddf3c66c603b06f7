/*
 * Checks the exact SpreadsheetML that SheetUtil sends through SheetWriter for a header row and a
 * styled data row.
 */
package renlanor.excel.core.largeexporter.poi.util;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

import renlanor.excel.core.largeexporter.dto.StyleData;

public class SheetUtilTest {

	@Test
	public void writesHeaderAndStyledRowsAsSheetXml() throws Exception {
		StringWriter xml = new StringWriter();
		SheetUtil sheetUtil = new SheetUtil(new SheetWriter(xml));
		StyleData number = new StyleData();
		number.setCellType("Number");

		// The null header still gets an empty cell, B1, and "a<b" is escaped.
		sheetUtil.WriteHeader(new String[] {"a<b", null});
		// Row index 1 writes r="2". "12.5" under Number becomes a value with style 3, "NaN" under
		// Number stays inline text, and -1 writes no s attribute.
		sheetUtil.WriteRow(1, new String[] {"12.5", "x&y", "NaN"}, new int[] {3, -1, -1},
				new StyleData[] {number, new StyleData(), number});

		assertEquals("<row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>a&lt;b</t></is></c><c r=\"B1\"/></row>\n"
				+ "<row r=\"2\"><c r=\"A2\" s=\"3\"><v>12.5</v></c><c r=\"B2\" t=\"inlineStr\"><is><t>x&amp;y</t></is></c>"
				+ "<c r=\"C2\" t=\"inlineStr\"><is><t>NaN</t></is></c></row>\n",
				xml.toString());
	}
}

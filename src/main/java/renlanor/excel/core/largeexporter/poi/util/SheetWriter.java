package renlanor.excel.core.largeexporter.poi.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.poi.ss.util.CellReference;

import renlanor.excel.core.largeexporter.poi.model.ExportCell;
import renlanor.excel.core.largeexporter.poi.model.ExportRow;

/**
 * Writes rows as SpreadsheetML into the sheetData of a worksheet XML.
 */
public class SheetWriter {

	private Writer writer;

	public SheetWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * Writes one row element. Texts are inline strings, numbers are values, and a cell style index
	 * below 0 writes no style.
	 *
	 * @param rowIndex 0-based sheet row
	 * @param row      the row's cells
	 * @throws IOException
	 */
	public void writeRow(int rowIndex, ExportRow row) throws IOException {
		writer.write("<row r=\"" + (rowIndex + 1) + "\">");
		ExportCell[] cells = row.getCells();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == null) {
				continue;
			}
			writer.write("<c r=\"" + CellReference.convertNumToColString(i) + (rowIndex + 1) + "\"");
			if (cells[i].getCellStyleIndex() >= 0) {
				writer.write(" s=\"" + cells[i].getCellStyleIndex() + "\"");
			}
			Object value = cells[i].getCellValue();
			if (value instanceof Double && !((Double) value).isNaN() && !((Double) value).isInfinite()) {
				writer.write("><v>" + value + "</v></c>");
			} else if (value != null) {
				writer.write(" t=\"inlineStr\"><is><t>" + escape(value.toString()) + "</t></is></c>");
			} else {
				writer.write("/>");
			}
		}
		writer.write("</row>\n");
	}

	/**
	 * Escapes a text for an XML element's content.
	 *
	 * @param text the text
	 * @return the text with &amp;, &lt; and &gt; escaped
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

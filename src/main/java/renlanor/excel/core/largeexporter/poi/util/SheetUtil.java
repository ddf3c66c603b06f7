package renlanor.excel.core.largeexporter.poi.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import renlanor.excel.core.largeexporter.dto.StyleData;
import renlanor.excel.core.largeexporter.poi.model.ExportCell;
import renlanor.excel.core.largeexporter.poi.model.ExportRow;

public class SheetUtil {

	private SheetWriter writer;

	public SheetUtil(SheetWriter writer) {
		this.writer = writer;
	}

	/**
	 * Writes the header row
	 *
	 * @param rowValues
	 */
	public void WriteHeader(String[] rowValues) {
		WriteRow(0, rowValues);
	}

	/**
	 * Writes a row
	 *
	 * @param rowIndex
	 * @param rowValues
	 */
	public void WriteRow(int rowIndex, String[] rowValues) {
		ExportRow row = new ExportRow(rowValues.length);
		for (int i = 0; i < rowValues.length; i++) {
			row.createCell(i).setCellValue(rowValues[i]);
		}

		try {
			writer.writeRow(rowIndex, row);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes a row with cell styles
	 *
	 * @param rowIndex
	 * @param rowValues
	 * @param styleIndexes
	 * @throws IOException
	 */
	public void WriteRow(int rowIndex, String[] rowValues, int[] styleIndexes) throws IOException {

		ExportRow row = new ExportRow(rowValues.length);
		for (int i = 0; i < rowValues.length; i++) {
			ExportCell cell = row.createCell(i);
			cell.setCellValue(rowValues[i]);
			cell.setCellStyleIndex(styleIndexes[i]);
		}

		writer.writeRow(rowIndex, row);
	}

	/**
	 * Writes a row with cell styles; "Number" cells are written as numbers when parsable
	 *
	 * @param rowIndex
	 * @param rowValues
	 * @param styleIndexes
	 * @param styleDatas
	 * @throws IOException
	 */
	public void WriteRow(int rowIndex, String[] rowValues, int[] styleIndexes, StyleData[] styleDatas)
			throws IOException {

		ExportRow row = new ExportRow(rowValues.length);
		for (int i = 0; i < rowValues.length; i++) {
			StyleData styleData = styleDatas[i];
			ExportCell cell = row.createCell(i);
			cell.setCellStyleIndex(styleIndexes[i]);

			if (styleData.getCellType().compareTo("Number") == 0) {
				try {
					cell.setCellValue(Double.parseDouble(rowValues[i]));
				} catch (Exception e) {
					cell.setCellValue(rowValues[i]);
				}
			} else {
				cell.setCellValue(rowValues[i]);
			}
		}

		writer.writeRow(rowIndex, row);
	}
}

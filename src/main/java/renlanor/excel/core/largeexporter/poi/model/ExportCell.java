package renlanor.excel.core.largeexporter.poi.model;

/**
 * One cell of an {@link ExportRow}: a text or a number, and the index of its cell style.
 */
public class ExportCell {
    private Object cellValue;
    private int cellStyleIndex = -1;

    /**
     * @return the cell's String or Double value, or null
     */
    public Object getCellValue() {
        return cellValue;
    }

    /**
     * Sets a text value.
     *
     * @param cellValue the text
     */
    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * Sets a numeric value.
     *
     * @param cellValue the number
     */
    public void setCellValue(double cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * @return the workbook's cell style index, -1 for none
     */
    public int getCellStyleIndex() {
        return cellStyleIndex;
    }

    public void setCellStyleIndex(int cellStyleIndex) {
        this.cellStyleIndex = cellStyleIndex;
    }
}

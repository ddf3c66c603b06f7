package renlanor.excel.core.largeexporter.poi.model;

/**
 * One sheet row of a fixed number of cells, written by SheetWriter.
 */
public class ExportRow {
    private ExportCell[] cells;

    /**
     * @param size number of cells
     */
    public ExportRow(int size) {
        cells = new ExportCell[size];
    }

    /**
     * Creates the cell at a column.
     *
     * @param index column index
     * @return the new cell
     */
    public ExportCell createCell(int index) {
        cells[index] = new ExportCell();
        return cells[index];
    }

    /**
     * @return the cells by column index; a cell not created is null
     */
    public ExportCell[] getCells() {
        return cells;
    }
}

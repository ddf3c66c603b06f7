package renlanor.excel.core.largeexporter.dto;

/**
 * Style of a data column, parsed from the header's fieldStyle JSON. A new instance stands for a
 * column without fieldStyle; fontSize and bgColorIndex are -1 when not set.
 */
public class StyleData {
    private String cellType = "";
    private short fontSize = -1;
    private String fontName;
    private short bgColorIndex = -1;
    private String textAlign;
    private String cellFormat;
    private boolean boldText = false;

    /**
     * @return the cell type, "Number" for numeric cells; never null
     */
    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public short getFontSize() {
        return fontSize;
    }

    public void setFontSize(short fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public short getBgColorIndex() {
        return bgColorIndex;
    }

    public void setBgColorIndex(short bgColorIndex) {
        this.bgColorIndex = bgColorIndex;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * @return the number format, such as #,##0
     */
    public String getCellFormat() {
        return cellFormat;
    }

    public void setCellFormat(String cellFormat) {
        this.cellFormat = cellFormat;
    }

    public boolean isBoldText() {
        return boldText;
    }

    public void setBoldText(boolean boldText) {
        this.boldText = boldText;
    }
}

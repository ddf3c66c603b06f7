package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

/**
 * A sheet cell that gets a picture, with the path of the picture's file.
 */
public class ImageCellData {
    private int col;
    private int row;
    private String imgPath;

    /**
     * @param col     column index of the cell
     * @param row     sheet row index of the cell
     * @param imgPath path of the picture file
     */
    public ImageCellData(int col, int row, String imgPath) {
        this.col = col;
        this.row = row;
        this.imgPath = imgPath;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public String getImgPath() {
        return imgPath;
    }

    @Override
    public String toString() {
        return "ImageCellData [col=" + col + ", row=" + row + ", imgPath=" + imgPath + "]";
    }
}

package renlanor.excel.core.largeexporter.mybatis.rowhandler;

/**
 * Changes each result row before its values are written.
 */
public interface RowHandler {

    /**
     * @param row the result row, a Map or a bean
     * @return the row to write
     */
    Object handleRow(Object row);
}

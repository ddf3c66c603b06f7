package renlanor.excel.core.largeexporter.mybatis.typehandlers;

/**
 * Turns a result value of one type into the text of its cell.
 */
public interface TypeHandler {

    /**
     * @param key   the column's dataIndex
     * @param value the result value
     * @return the cell text; null falls back to the value's toString()
     */
    String getData(String key, Object value);
}

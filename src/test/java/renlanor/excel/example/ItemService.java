package renlanor.excel.example;

import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportResultHandler;

/**
 * The example's service bean: its export method runs a MyBatis select that feeds each row to the
 * result handler LargeExportUtil put on the thread.
 */
public class ItemService {

    /**
     * MyBatis mapper of the example's item table.
     */
    public interface ItemMapper {
        @Update("CREATE TABLE item (item_cd VARCHAR(20), item_nm VARCHAR(100), price INT, reg_date DATE, img_path VARCHAR(1000))")
        void createTable();

        @Insert("INSERT INTO item VALUES (#{itemCd}, #{itemNm}, #{price}, #{regDate}, #{imgPath})")
        void insert(Map<String, Object> item);

        @Select("SELECT item_cd, item_nm, price, reg_date, img_path FROM item WHERE price >= #{minPrice} ORDER BY item_cd")
        @ResultType(Map.class)
        void select(Map<String, Object> params, ResultHandler<?> handler);
    }

    private final SqlSessionFactory sessionFactory;

    public ItemService(SqlSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Exports the items whose price is at least params.minPrice.
     *
     * @param params the jsonData's params
     */
    public void exportItems(Map params) {
        try (SqlSession session = sessionFactory.openSession()) {
            session.getMapper(ItemMapper.class).select(params, LargeExportResultHandler.getResultHandler());
        }
    }
}

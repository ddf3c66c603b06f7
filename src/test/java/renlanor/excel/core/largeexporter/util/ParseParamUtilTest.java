/*
 * Checks that getParameter turns a parameter map into an ExportCondition through the mapper set
 * beforehand.
 */
package renlanor.excel.core.largeexporter.util;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import renlanor.excel.core.largeexporter.dto.ExportCondition;

public class ParseParamUtilTest {

    @Test
    public void getParameterMapsParamsToTheType() throws Exception {
        ParseParamUtil util = new ParseParamUtil();
        util.setMapper(new ObjectMapper());
        Map<String, Object> params = new HashMap<>();
        params.put("serviceFn", "a.Service.list");
        params.put("isDisplayImage", true);

        ExportCondition condition = util.getParameter(params, ExportCondition.class);

        assertEquals("a.Service.list", condition.getServiceFn());
        // isDisplayImage defaults to false, so true here proves the Boolean reached
        // setIsDisplayImage under the key "isDisplayImage".
        assertEquals(true, condition.getIsDisplayImage());
    }
}

package renlanor.excel.core.largeexporter.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class ParseParamUtil {

    private ObjectMapper mapper;

    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * map to class
     *
     * @param params
     * @param type   return type
     * @param <T>
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws JsonProcessingException
     * @throws IOException
     */
    public <T> T getParameter(Map<String, Object> params, Class<T> type)
        throws JsonParseException, JsonMappingException, JsonProcessingException, IOException {
        return mapper.readValue(mapper.writeValueAsBytes(params), type);
    }
}

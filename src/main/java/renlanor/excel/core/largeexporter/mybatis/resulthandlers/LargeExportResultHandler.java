package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;

/**
 * Excel 대용량 다운로드용 핸들러 클래스입니다. 이미지 컬럼이 없는 {@link LargeExportImageResultHandler}입니다.
 */
public class LargeExportResultHandler extends LargeExportImageResultHandler {

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     * @param resultTypeHandlers  resultset에 등장한 데이터타입별 handler를 담은 맵
     * @param objmapper  json/map 변환이 필요한 경우 사용되는 objectmapper
     */
    public LargeExportResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                    Map<Class, TypeHandler> resultTypeHandlers, ObjectMapper objmapper) {
        super(outputStream, headers, resultTypeHandlers, objmapper);
    }
}

/*
 * Streams the rows of a MyBatis query into an .xlsx package written straight to a ZipOutputStream,
 * and can place a picture, read from a local file path held in the row, over chosen cells. The
 * constructor turns the multi-row header grid into one key header per column and wraps the output
 * stream in the zip. The first handleResult call runs handleStart, which builds cell styles in a
 * throwaway POI workbook, copies that workbook's parts into the zip, opens a temporary sheet XML
 * file and writes the header rows. Each row is then read from a Map or, by reflection, from a
 * bean; image column values are saved as ImageCellData and blanked, and the row is appended
 * through SheetUtil. handleEnd, called directly or through removeResultHandler, closes the sheet
 * XML, copies it into the zip, adds the drawing, media and relationship parts, and closes the zip.
 */
package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import renlanor.excel.core.largeexporter.dto.StyleData;
import renlanor.excel.core.largeexporter.mybatis.rowhandler.RowHandler;
import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;
import renlanor.excel.core.largeexporter.poi.util.SheetUtil;
import renlanor.excel.core.largeexporter.poi.util.SheetWriter;

/**
 * 이미지타입의 컬럼을 포함하도록 수정한 Excel 대용량 다운로드용 핸들러 클래스입니다
 */
public class LargeExportImageResultHandler implements ResultHandler {
    /**
     * One handler slot per thread: set, get and remove touch only the calling thread's value.
     * getResultHandler returns null on a thread where nothing was set, or after
     * removeResultHandler.
     */
    private static final ThreadLocal<LargeExportImageResultHandler> resultHandlerHolder =
                    new ThreadLocal<LargeExportImageResultHandler>();

    public static void setResultHandler (LargeExportImageResultHandler resultHandler) {
        resultHandlerHolder.set(resultHandler);
    }

    public static LargeExportImageResultHandler getResultHandler() {
        return resultHandlerHolder.get();
    }
    /**
     * Finishes the export through handleEnd before dropping the reference, so calling this writes
     * and closes the output. The reference is dropped also when finishing fails.
     */
    public static void removeResultHandler() {
        try {
            if ( resultHandlerHolder.get() != null ) {
                resultHandlerHolder.get().handleEnd();
            }
        } finally {
            resultHandlerHolder.remove();
        }
    }

    /**
     * Header grid as given: one list per header row and one map per cell. The keys read here are
     * headerText, dataIndex, width, textAlign, dropDown, fieldStyle, rows and cols.
     * indexingHeaderStyle adds headerStyleIndex to each cell map, so the caller's maps are changed
     * in place.
     */
    private List<List<Map<String, String>>> headerInfoList;

    public List<List<Map<String, String>>> getHeaderInfoList() {
        return headerInfoList;
    }

    public void setHeaderInfoList(List<List<Map<String, String>>> headerInfoList) {
        this.headerInfoList = headerInfoList;
    }

    /**
     * One map per sheet column, built by initializeKeyHeaders. Later steps add fieldIndex for bean
     * rows and fieldStyleIndex, and replace fieldStyle with a parsed StyleData, so these maps
     * carry state through the whole export.
     */
    private List<Map<String, Object>> keyHeaders;

    public List<Map<String, Object>> getKeyHeaders() {
        return keyHeaders;
    }

    public void setKeyHeaders(List<Map<String, Object>> keyHeaders) {
        this.keyHeaders = keyHeaders;
    }

    /**
     * The zip is wrapped around this stream in the constructor, so setting a new stream afterwards
     * does not change where the file goes. zos.close() in handleEnd closes this stream as well.
     */
    private OutputStream outputStream;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ObjectMapper getObjmapper() {
        return objmapper;
    }

    public void setObjmapper(ObjectMapper objmapper) {
        this.objmapper = objmapper;
    }

    public Map<Class, TypeHandler> getResultTypeHandlers() {
        return resultTypeHandlers;
    }

    public void setResultTypeHandlers(Map<Class, TypeHandler> resultTypeHandlers) {
        this.resultTypeHandlers = resultTypeHandlers;
    }

    public RowHandler getRowHandler() {
        return rowHandler;
    }

    public void setRowHandler(RowHandler rowHandler) {
        this.rowHandler = rowHandler;
    }

    /**
     * Used here only to parse the fieldStyle JSON of each column in indexingFieldStyle.
     */
    private ObjectMapper objmapper = new ObjectMapper();
    /**
     * Looked up by the exact runtime class of a value, and only for Map rows in getCellValue; bean
     * rows use toString directly. A handler registered for java.sql.Timestamp is not used for a
     * plain java.util.Date value.
     */
    private Map<Class, TypeHandler> resultTypeHandlers = new HashMap<Class, TypeHandler>();
    /**
     * When set, each result object is passed through it before its values are read, and the
     * returned object replaces the original.
     */
    private RowHandler rowHandler;

    /**
     * A second handler for the same class replaces the first.
     */
    public void addResultTypeHandler(Class typeClass, TypeHandler handler) {
        resultTypeHandlers.put(typeClass, handler);
    }

    /**
     * result type handler를 등록합니다.
     * @param typeName 등록할 타입 명 (예, java.sql.Timestamp)
     * @param handler 등록할 타입핸들러
     */
    public void addResultTypeHandler(String typeName, TypeHandler handler) {
        // Class.forName throws for an unknown name. The exception is printed and nothing is
        // registered, so values of that type fall back to toString.
        try {
            Class typeClass = Class.forName(typeName);
            if ( typeClass != null ) {
                addResultTypeHandler(typeClass, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getHeaderFontName() {
        return headerFontName;
    }

    public void setHeaderFontName(String headerFontName) {
        this.headerFontName = headerFontName;
    }

    public short getHeaderFontSize() {
        return headerFontSize;
    }

    public void setHeaderFontSize(short headerFontSize) {
        this.headerFontSize = headerFontSize;
    }

    public short getHeaderBackGroundColorIndex() {
        return headerBackGroundColorIndex;
    }

    public void setHeaderBackGroundColorIndex(short headerBackGroundColorIndex) {
        this.headerBackGroundColorIndex = headerBackGroundColorIndex;
    }

    public String getFieldFontName() {
        return fieldFontName;
    }

    public void setFieldFontName(String fieldFontName) {
        this.fieldFontName = fieldFontName;
    }

    public short getFieldFontSize() {
        return fieldFontSize;
    }

    public void setFieldFontSize(short fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    /**
     * Font names, sizes and the header fill are read only when handleStart builds the styles.
     * Their setters take effect only if called before the first handleResult or handleEnd.
     */
    private String headerFontName = "굴림";
    private short headerFontSize = 9;
    private short headerBackGroundColorIndex = IndexedColors.GREY_25_PERCENT.index;
    private String fieldFontName = "굴림";
    private short fieldFontSize = 9;
    /**
     * Set by initializeField after the first bean row. It stays false for Map rows, so
     * handleResult enters its Map branch again on every row and refreshes valueMap each time.
     */
    private boolean isFieldIdxInitialized = false;
    /**
     * Guards handleStart, so the template, temp file and header rows are created once: either at
     * the first row, or in handleEnd when no row came.
     */
    private boolean isTemplateCreated = false;
    /**
     * Zero-based sheet row for the next data row. It starts at the number of header rows. After
     * the last row, getDropDownDatas reads it as one past the last written row.
     */
    private int currentRowIdx;
    /**
     * Writes the sheet XML to sheetTempFile as UTF-8. It is created in handleStart and closed and
     * cleared in handleEnd.
     */
    private OutputStreamWriter writer;

    /**
     * True while rows arrive as Maps. Once a bean row has run initializeField, the branch that
     * sets it is no longer entered, so later rows are read as beans.
     */
    private boolean isMapResult = false;
    /**
     * Appends rows to the sheet XML through the same writer. It exists only after handleStart.
     */
    private SheetUtil contentWriter;
    /**
     * Receives every part of the package in order: the template parts in handleStart, then the
     * sheet and image parts in handleEnd.
     */
    private ZipOutputStream zos;

    /**
     * Used only to register styles and to produce the template parts. It is closed inside
     * createExcelTemplate, so no style can be added after handleStart.
     */
    private XSSFWorkbook workbook;

    /**
     * Fixed by the constructor. When true, the text of image columns is replaced by pictures. The
     * package also gets drawing, media and rels parts and a rewritten [Content_Types].xml.
     */
    private boolean isDisplayImage = false;
    /**
     * Holds the sheet XML while rows arrive. handleEnd copies it into the zip as
     * xl/worksheets/sheet1.xml and then deletes it.
     */
    private File sheetTempFile = null;

    /**
     * Key header positions of the image columns, in column order, filled by the image constructor.
     */
    private List<Integer> imageColumnIndexList = new ArrayList<>();
    /**
     * One entry per image column per data row, held in memory until handleEnd. addImagesV2 relies
     * on its order for shape ids and relationship ids.
     */
    private List<ImageCellData> imageCellList = new ArrayList<>();

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     * @param resultTypeHandlers  resultset에 등장한 데이터타입별 handler를 담은 맵
     * @param objmapper  json/map 변환이 필요한 경우 사용되는 objectmapper
     */
    public LargeExportImageResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                         Map<Class, TypeHandler> resultTypeHandlers, ObjectMapper objmapper, boolean isDisplayImage, String [] imageColumnList) {
        // Delegates first, so headers, image columns and the zip are set up before the mapper and
        // handlers are replaced.
        this(outputStream, headers, isDisplayImage, imageColumnList);
        this.setObjmapper(objmapper);
        this.setResultTypeHandlers(resultTypeHandlers);
    }

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     * @param resultTypeHandlers  resultset에 등장한 데이터타입별 handler를 담은 맵
     * @param objmapper  json/map 변환이 필요한 경우 사용되는 objectmapper
     */
    public LargeExportImageResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                         Map<Class, TypeHandler> resultTypeHandlers, ObjectMapper objmapper) {
        // The chain ends at the two-argument constructor, so images are off for this form.
        this(outputStream, headers, resultTypeHandlers);
        this.setObjmapper(objmapper);
    }

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     * @param resultTypeHandlers  resultset에 등장한 데이터타입별 handler를 담은 맵
     */
    public LargeExportImageResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                         Map<Class, TypeHandler> resultTypeHandlers) {
        this(outputStream, headers);
        this.setResultTypeHandlers(resultTypeHandlers);
    }

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     */
    public LargeExportImageResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers) {
        // The header grid must be non-empty, because initializeKeyHeaders reads its first row. No
        // zip data is written until handleStart.
        this.setOutputStream(outputStream);
        this.setHeaderInfoList(headers);
        this.initializeKeyHeaders(headers);
        // Data rows start right under the header rows; for example, with two header rows the first
        // data row is sheet row index 2.
        currentRowIdx = headers.size();
        zos = new ZipOutputStream(this.getOutputStream());
    }

    /**
     * 생성자입니다.
     * @param outputStream 생성된 엑셀 파일을 받을 출력 스트림
     * @param headers 엑셀 다운로드에 필요한 헤더 정보입니다.(멀티로우 헤더 지원)
     * @param isDisplayImage 이미지컬럼 표시여부
     * @param imageColumnList 이미지컬럼 리스트
     */
    public LargeExportImageResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers, boolean isDisplayImage, String [] imageColumnList) {
        this.setOutputStream(outputStream);
        this.setHeaderInfoList(headers);
        this.initializeKeyHeaders(headers);

        this.isDisplayImage = isDisplayImage;
        // imageColumnList must be non-null when isDisplayImage is true; it is not read otherwise.
        if (this.isDisplayImage ) {
            List<Map<String, Object>> keyHeaders = getKeyHeaders();

            // 이미지를 표시할 컬럼의 번호 정보 저장
            for( int i=0; i<keyHeaders.size(); i++ ) {

                for( int j=0; j<imageColumnList.length; j++ ) {

                    // Matching is by exact dataIndex. With key headers img_id, oper_org_nm,
                    // item_cd, img_id2 and the names {img_id, img_id2}, the list becomes [0, 3]. A
                    // name given twice adds its column twice, and a name with no column adds
                    // nothing.
                    if( imageColumnList[j].equals(keyHeaders.get(i).get("dataIndex")) ) {
                        // 해당 컬럼번호 정보 저장
                        imageColumnIndexList.add(i);
                    }
                }
            }
        }

        currentRowIdx = headers.size();
        zos = new ZipOutputStream(this.getOutputStream());
    }

    /**
     * 헤더정보를 분석해 엑셀열에 해당하는 키헤더정보를 구성합니다.(빈악셀을 채워넣는 기능)
     * @param headers
     */
    private void initializeKeyHeaders(List<List<Map<String, String>>> headers) {
        List<Map<String, Object>> keyHeaders = new ArrayList<>();
        int headerRowSize = headers.size();
        int headerColSize = headers.get(0).size();
        // The column count comes from the first header row, so every lower header row must have at
        // least as many cell maps.
        for (int i = 0; i < headerColSize; i++) {
            Map<String, Object> headerInfo = new HashMap<String, Object>();
            // Walks from the bottom header row up, so the lowest cell with a dataIndex supplies
            // the column's text, width and alignment. For a group cell on row 0 above a cell with
            // a dataIndex on row 1, row 1 wins.
            for (int j = headerRowSize - 1; j >= 0; j--) {
                if (headers.get(j).get(i).get("dataIndex") != null) {
                    headerInfo.put("headerText", headers.get(j).get(i).get("headerText"));
                    headerInfo.put("dataIndex", headers.get(j).get(i).get("dataIndex"));
                    headerInfo.put("width", headers.get(j).get(i).get("width"));
                    headerInfo.put("textAlign", headers.get(j).get(i).get("textAlign"));
                    if (headers.get(j).get(i).get("dropDown") != null) {
                        headerInfo.put("dropDown", headers.get(j).get(i).get("dropDown"));
                    }
                    if (headers.get(j).get(i).get("fieldStyle") != null) {
                        headerInfo.put("fieldStyle", headers.get(j).get(i).get("fieldStyle"));
                    }
                    break;
                }
            }
            // A column with no dataIndex on any row still gets an empty map. This keeps key header
            // positions aligned with sheet columns, and such a column writes blank cells.
            keyHeaders.add(headerInfo);
        }
        this.setKeyHeaders(keyHeaders);
    }

    /**
     * 필드정보를 초기화 합니다.
     * @param obj
     */
    private void initializeField(Object obj) {
        // Maps each key header to the position of a declared field of the row's class, compared
        // case-insensitively on the full name. For example, dataIndex item_cd matches a field
        // named item_CD but not itemCd. Only fields declared by the runtime class itself are
        // searched, not inherited ones.
        List<Map<String, Object>> headerlist = this.getKeyHeaders();
        for (Map<String, Object> map : headerlist) {
            String dataIdx = (map.get("dataIndex") + "").toUpperCase();
            int findIdx = -1;
            for (int i = 0; i < obj.getClass().getDeclaredFields().length; i++) {
                Field field = obj.getClass().getDeclaredFields()[i];
                field.setAccessible(true);
                if (field.getName().toUpperCase().compareTo(dataIdx) == 0) {
                    findIdx = i;
                    break;
                }
            }
            // Stored as a string, with -1 when no field matched. getRowValues(Object) parses it
            // back and writes a blank cell for -1.
            map.put("fieldIndex", findIdx + "");
        }
        isFieldIdxInitialized = true;
    }

    @Override
    public void handleResult(ResultContext context) {
        // The template and header rows are created at the first row, so every style and writer
        // exists before any data row is written.
        if (!isTemplateCreated) {
            this.handleStart();
            isTemplateCreated = true;
        }

        Object obj = context.getResultObject();
        Map valueMap = null;

        // The row handler runs first, so that the values are read from the row it returns.
        if (this.rowHandler != null) {
            obj = this.rowHandler.handleRow(obj);
        }

        if (isFieldIdxInitialized == false) {
            // For a Map row the flag is left false, so this branch runs again on the next row.
            // valueMap stays null for bean rows.
            if (obj instanceof Map) {
                valueMap = (Map) obj;
                isMapResult = true;
            } else {
                // Runs once, on the first bean row, and sets isFieldIdxInitialized. Later rows
                // reuse the field positions found on that first object's class.
                this.initializeField(obj);
                isMapResult = false;
            }
        }

        String[] rowValues;
        if (isMapResult) {
            rowValues = getRowValues(valueMap);
        } else {
            rowValues = getRowValues(obj);
        }

        List<Map<String, Object>> headerList = this.getKeyHeaders();
        int[] styleIndexes = new int[headerList.size()];
        StyleData[] styleDatas = new StyleData[headerList.size()];
        for (int i = 0; i < headerList.size(); i++) {
            // indexingFieldStyle sets fieldStyleIndex for every column, so -1 is only a fallback.
            styleIndexes[i] = headerList.get(i).get("fieldStyleIndex") != null ? Integer.parseInt(headerList.get(i).get("fieldStyleIndex") + "") : -1;
            // By now indexingFieldStyle has replaced fieldStyle with a StyleData or null, so the
            // cast holds. A null value becomes a default StyleData.
            styleDatas[i] = headerList.get(i).get("fieldStyle") != null ? (StyleData) headerList.get(i).get("fieldStyle") : new StyleData();
        }
        try {


            // 이미지 표시일 경우, 내용생성에서 이미지 관련 컬럼은 모두 제외시키고,
            // 나중에 그 cell을 그리면서 적용시킨다.
            if( isDisplayImage ) {

                // Each image column of this row yields one ImageCellData at (column, current row)
                // that holds the cell text as the image path. The cell itself is written blank, so
                // the path text does not show under the picture.
                for( int j=0; j<imageColumnIndexList.size(); j++ ) {
                    int col = imageColumnIndexList.get(j);

                    imageCellList.add(new ImageCellData(col, currentRowIdx, rowValues[col]));
                    rowValues[col] = "";

                }
            }

            // currentRowIdx advances after the row is written, so the next row lands one row
            // lower.
            contentWriter.WriteRow(currentRowIdx++, rowValues, styleIndexes, styleDatas);
        } catch (IOException e) {
            // stop() tells MyBatis to fetch no further rows after a write failure, and the
            // exception tells the caller that the file misses rows.
            context.stop();
            throw new UncheckedIOException(e);
        }


    }

    /**
     * 뷰에 매칭되는 필드의 값을 추출합니다.
     * @param obj 단일객체
     * @return 필드값의 List
     */
    private String[] getRowValues(Object obj) {
        List<Map<String, Object>> headerList = this.getKeyHeaders();
        String[] rowValues = new String[headerList.size()];

        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < headerList.size(); i++) {
            // fieldIndex comes from initializeField on the first bean row. Every row is read from
            // its own class's declared fields at those positions.
            int fieldIdx = Integer.parseInt(headerList.get(i).get("fieldIndex") + "");
            if (fieldIdx < 0) {
                rowValues[i] = "";
            } else {
                Field field = fields[fieldIdx];
                field.setAccessible(true);
                try {
                    Object value = field.get(obj); // 여기서 리플렉션
                    rowValues[i] = (value != null) ? value.toString() : "";
                } catch (Throwable e) {
                    rowValues[i] = "";
                }
            }
        }
        return rowValues;
    }

    /**
     * A null value throws here, and getRowValues(Map) turns that into a blank cell. When a handler
     * exists for the value's class but returns null, toString is used.
     */
    private String getCellValue(String key, Object value) {
        if (resultTypeHandlers.size() > 0) {
            TypeHandler handler = resultTypeHandlers.get(value.getClass());
            if (handler != null) {
                String cellValue = handler.getData(key, value);
                return (cellValue != null) ? cellValue : value.toString();
            } else {
                return value.toString();
            }
        }
        return value.toString();
    }

    /**
     * 뷰에 매칭되는 필드의 값을 Map으로부터 추출합니다.
     * @param map 데이터가 담긴 Map
     * @return 필드값의 List
     */
    private String[] getRowValues(Map map) {
        List<Map<String, Object>> headerList = this.getKeyHeaders();
        String[] rowValues = new String[headerList.size()];
        // Copying into a case-insensitive TreeMap lets dataIndex item_cd find a row key ITEM_CD or
        // Item_Cd.
        Map<String, Object> resultMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        resultMap.putAll(map);

        for (int i = 0; i < headerList.size(); i++) {
            Map<String, Object> header = headerList.get(i);
            try {
                String key = header.get("dataIndex") + "";
                // A missing key gives null, which makes getCellValue throw; the catch below then
                // writes a blank cell.
                rowValues[i] = getCellValue(key, resultMap.get(key));
            } catch (Exception e) {
                rowValues[i] = "";
            }
        }
        return rowValues;
    }

    private void indexingHeaderStyle(XSSFWorkbook workbook) {
        // One bold font is shared by every header style.
        Font font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints(headerFontSize);
        font.setFontName(headerFontName);
        List<List<Map<String, String>>> headerInfoList = this.getHeaderInfoList();
        for (int i = 0; i < headerInfoList.size(); i++) {
            for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                // A new style is created for each header cell. Its index is stored as a string in
                // the cell map and parsed back by writeHeader.
                XSSFCellStyle style = workbook.createCellStyle();
                style.setFont(font);
                style.setFillForegroundColor(headerBackGroundColorIndex);
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setAlignment(HorizontalAlignment.CENTER);
                style.setBorderBottom(BorderStyle.THIN);
                style.setBorderLeft(BorderStyle.THIN);
                style.setBorderRight(BorderStyle.THIN);
                style.setBorderTop(BorderStyle.THIN);
                headerInfoList.get(i).get(j).put("headerStyleIndex", style.getIndex() + "");
            }
        }
    }

    /**
     * Builds one font and one style per key header from the field defaults. It then applies
     * textAlign and, when present, the JSON fieldStyle on top. It must run only once, because it
     * replaces the fieldStyle string with the parsed object, and a second pass would parse that
     * object's toString.
     */
    private void indexingFieldStyle(XSSFWorkbook workbook) {
        List<Map<String, Object>> headerList = this.getKeyHeaders();
        for (int i = 0; i < headerList.size(); i++) {
            StyleData fieldStyle = null;
            Font font = workbook.createFont();
            font.setFontHeightInPoints(fieldFontSize);
            font.setFontName(fieldFontName);
            XSSFCellStyle style = workbook.createCellStyle();
            Map<String, Object> header = headerList.get(i);
            // Only center, right and left change the alignment; any other text keeps the style's
            // default.
            if (header.get("textAlign") != null) {
                String textAlign = header.get("textAlign") + "";
                if (textAlign.compareTo("center") == 0) {
                    style.setAlignment(HorizontalAlignment.CENTER);
                } else if (textAlign.compareTo("right") == 0) {
                    style.setAlignment(HorizontalAlignment.RIGHT);
                } else if (textAlign.compareTo("left") == 0) {
                    style.setAlignment(HorizontalAlignment.LEFT);
                }
            }
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);

            if (header.get("fieldStyle") != null) {
                // 사용자가 정의한 스타일데이터를 json문자열로서 읽어들입니다.
                try {
                    // If the JSON does not parse, fieldStyle stays null and the error is printed.
                    // The column then keeps the default font and borders.
                    fieldStyle = objmapper.readValue(header.get("fieldStyle") + "", StyleData.class);
                    // Negative values count as unset: only a size or colour index of zero or more
                    // overrides the default.
                    if (fieldStyle.getFontSize() >= 0) {
                        font.setFontHeightInPoints(fieldStyle.getFontSize());
                    }
                    if (fieldStyle.getFontName() != null) {
                        font.setFontName(fieldStyle.getFontName());
                    }
                    if (fieldStyle.getBgColorIndex() >= 0) {
                        style.setFillForegroundColor(fieldStyle.getBgColorIndex());
                        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    }
                    if (fieldStyle.getTextAlign() != null) {
                        String customTextAlign = fieldStyle.getTextAlign();
                        if (customTextAlign.compareTo("center") == 0) {
                            style.setAlignment(HorizontalAlignment.CENTER);
                        } else if (customTextAlign.compareTo("right") == 0) {
                            style.setAlignment(HorizontalAlignment.RIGHT);
                        } else if (customTextAlign.compareTo("left") == 0) {
                            style.setAlignment(HorizontalAlignment.LEFT);
                        }
                    }
                    // The format string is registered in the workbook's format table, and the
                    // style refers to it by the returned index.
                    if (fieldStyle.getCellFormat() != null) {
                        XSSFDataFormat format = workbook.createDataFormat();
                        style.setDataFormat(format.getFormat(fieldStyle.getCellFormat()));
                    }
                    if (fieldStyle.isBoldText() == true) {
                        font.setBold(fieldStyle.isBoldText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            style.setFont(font);
            // Both values are read back by handleResult for every row: the index as the cell's
            // style, and the StyleData or null as its extra style data.
            header.put("fieldStyleIndex", style.getIndex() + "");
            header.put("fieldStyle", fieldStyle);
        }
    }

    /**
     * Writes an empty one-sheet workbook to memory and copies its zip entries into zos. It leaves
     * out sheet1.xml and, in image mode, [Content_Types].xml, because handleEnd and addImagesV2
     * write those parts. The styles created earlier travel in the copied styles part, so the
     * indexes stored in the header maps refer to them.
     */
    private void createExcelTemplate(ZipOutputStream zos) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Creating one sheet makes the written workbook refer to a sheet part. The loop below
        // leaves that part out, so that handleEnd can supply xl/worksheets/sheet1.xml in its
        // place.
        workbook.createSheet("sheet1");
        workbook.write(baos);
        // Closed here, after the styles were added, so the workbook takes no further styles.
        workbook.close();
        byte[] byteWorkBook = baos.toByteArray();
        baos.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteWorkBook);
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if ((isDisplayImage && ze.getName().equals("[Content_Types].xml")) || ze.getName().equals("xl/worksheets/sheet1.xml")) {
                // sheet1.xml과 (이미지 표시일 경우) [Content_Types].xml은 나중에 따로 작성하므로 제외
                continue;
            }
            // The entry object read from the template is passed on as the new entry, so its name
            // is kept.
            zos.putNextEntry(ze);
            byte[] buffer = new byte[2048];
            int size;
            while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                zos.write(buffer, 0, size);
            }
        }
        zis.close();
        bais.close();
    }

    /**
     * Emits a cols block for the columns that have a width. Widths are divided by 8 to get Excel
     * character units, written with a decimal point in every locale; for example, 120 becomes 15.00
     * and 30 becomes 3.75. min and max are 1-based, so key header 0 is column 1. It returns an empty
     * string when no column has a width, because a cols element must hold at least one col.
     */
    private String getColWidthInfo() {
        StringBuffer widthInfoStr = new StringBuffer("");
        List<Map<String, Object>> headerInfoList = this.getKeyHeaders();
        for (int i = 0; i < headerInfoList.size(); i++) {
            if (headerInfoList.get(i).get("width") != null) {
                widthInfoStr.append(String.format(Locale.ROOT, "<col min=\"%d\" max=\"%d\" width=\"%.2f\" />\n", (i + 1), (i + 1), Float.parseFloat(headerInfoList.get(i).get("width") + "") / 8f));
            }
        }
        if (widthInfoStr.length() > 0) {
            return "<cols>\n" + widthInfoStr.toString() + "</cols>\n";
        }
        return "";
    }

    /**
     * Builds one mergeCell for each header cell whose rows or cols span is above 1. A cell at row
     * 0, column 1 with cols 3 and rows 1 gives B1:D1. A cell at row 0, column 0 with rows 2 and
     * cols 1 gives A1:A2.
     */
    private String getMergeDatas() {
        StringBuffer mergeData = new StringBuffer("");
        String result = "";
        try {
            int mergeCount = 0;
            List<List<Map<String, String>>> headerInfoList = this.getHeaderInfoList();
            for (int i = 0; i < headerInfoList.size(); i++) {
                for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                    Map h = headerInfoList.get(i).get(j);
                    // Every header cell map must carry rows and cols. If one is missing, the
                    // exception is printed and an empty string is returned, so no merges are
                    // written.
                    int rowSpan = Integer.parseInt(h.get("rows").toString());
                    int colSpan = Integer.parseInt(h.get("cols").toString());
                    if (rowSpan <= 1 && colSpan <= 1) {
                        continue;
                    }
                    mergeCount++;
                    // Cell j of header row i is placed at sheet column j. Spanned positions
                    // therefore still need cell maps in each row to keep the later cells in their
                    // columns.
                    String refBegin = new CellReference(i, j).formatAsString();
                    String refEnd = new CellReference(i + rowSpan - 1, j + colSpan - 1).formatAsString();
                    mergeData.append("<mergeCell ref=\"" + refBegin + ":" + refEnd + "\"");
                    mergeData.append("/>\n");
                }
            }
            // The count attribute is the number of mergeCell elements built above.
            result = "<mergeCells count=\"" + mergeCount + "\">\n" + mergeData.toString() + "</mergeCells>";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a list validation over the data rows of each column that has a dropDown value. The
     * range runs from the first row after the headers to the last written row. For example, one
     * header row and three data rows give startIndex 1, endIndex 3 and C2:C4 for column 2. It
     * reads currentRowIdx, so it must run after the last row. With no data rows nothing is
     * written, and the dropDown text is placed inside the quoted formula XML-escaped.
     */
    private String getDropDownDatas() {
        StringBuffer dropDownData = new StringBuffer("");
        String result="";
        int startIndex = this.getHeaderInfoList().size();
        int endIndex = currentRowIdx - 1;
        int dropdownCount=0;
        List<Map<String, Object>> keyHeaders = this.getKeyHeaders();
        if(startIndex>endIndex){
            return result;
        }
        for (int i = 0; i < keyHeaders.size(); i++) {
            // The dropDown text is placed between the quotes of formula1 as an inline list; for
            // example, the value A,B,C offers the choices A, B and C.
            String dropDown = keyHeaders.get(i).get("dropDown") == null ? null : keyHeaders.get(i).get("dropDown") + "";
            if (dropDown == null) continue;
            // sqref covers one column over the data rows only, so header rows get no validation.
            dropDownData.append("<dataValidation type=\"list\" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\" sqref=\"" + new CellRangeAddress(startIndex, endIndex, i, i).formatAsString() + "\">");
            dropDownData.append("<formula1>\"" + SheetWriter.escape(dropDown) + "\"</formula1>");
            dropDownData.append("</dataValidation>");
            dropdownCount++;
        }
        if(dropdownCount>0) {
            result = "<dataValidations count=\"" + dropdownCount + "\">" + dropDownData.toString() + "</dataValidations>";
        }
        return result;
    }


    /**
     * Builds the styles, writes the template parts into the zip, opens the temporary sheet file,
     * and writes its opening XML and the header rows. An IOException here is printed and not
     * rethrown.
     */
    protected void handleStart() {

        try {

            // 새 통으로 엑셀 작성
            this.workbook = new XSSFWorkbook();

            indexingHeaderStyle(workbook);
            indexingFieldStyle(workbook);

            this.createExcelTemplate(zos);

            // The temp file is created in the platform's temp folder with prefix sheet and suffix
            // .xml; handleEnd deletes it after copying.
            sheetTempFile = File.createTempFile("sheet", ".xml");

            writer = new OutputStreamWriter(new FileOutputStream(sheetTempFile), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The r namespace is declared only in image mode, because only then does handleEnd
            // write the r:id attribute on the drawing element.
            if( isDisplayImage ) {
                writer.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">\n");
            } else {
                writer.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">\n");
            }

            // A worksheet's cols element must come before sheetData, so the widths are written
            // before any row.
            writer.write(getColWidthInfo());
            writer.write("<sheetData>\n");

            // Rows go through SheetUtil and SheetWriter into the same writer, so they land between
            // the sheetData tags written here and in handleEnd.
            contentWriter = new SheetUtil(new SheetWriter(writer));
            // The header rows take sheet rows 0 to headers.size()-1, which matches the start value
            // of currentRowIdx.
            this.writeHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes header row i at sheet row i. rowValues and styleIndexes are reused across rows and
     * sized by the key header count, so no header row may have more cells than the first row.
     */
    private void writeHeader() {
        List<Map<String, Object>> headerList = this.getKeyHeaders();
        String[] rowValues = new String[headerList.size()];
        int[] styleIndexes = new int[headerList.size()];
        List<List<Map<String, String>>> headerInfoList = this.getHeaderInfoList();
        for (int i = 0; i < headerInfoList.size(); i++) {
            for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                // headerStyleIndex was put into the cell map by indexingHeaderStyle, which runs
                // earlier in handleStart.
                rowValues[j] = headerInfoList.get(i).get(j).get("headerText");
                styleIndexes[j] = Integer.parseInt(headerInfoList.get(i).get(j).get("headerStyleIndex"));
            }
            try {
                // Header rows use the WriteRow form without StyleData.
                contentWriter.WriteRow(i, rowValues, styleIndexes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Finishes the file. It closes the sheet XML, copies it into the zip, adds the image parts and
     * closes the zip. If no row was received, it still builds the template, so the file holds only
     * the header rows. A failed write is thrown as an UncheckedIOException.
     */
    protected void handleEnd() {

        try {
            // When no row was received, the template and headers are created here, so the finished
            // file holds at least the header rows.
            if (!isTemplateCreated) {
                this.handleStart();
                isTemplateCreated = true;
            }

            // The worksheet children follow the order SpreadsheetML requires: sheetData,
            // mergeCells, dataValidations, then drawing.
            writer.write("</sheetData>");
            // Merges are written only for two or more header rows. A single header row gets none,
            // even when one of its cells has cols above 1.
            writer.write((this.getHeaderInfoList().size() > 1) ? this.getMergeDatas() : "");
            // Written after the last row, because getDropDownDatas reads currentRowIdx to find the
            // last data row.
            writer.write(this.getDropDownDatas());

            if( isDisplayImage ) {
                // rId1 is the id that addImagesV2 gives the drawing relationship in
                // sheet1.xml.rels.
                writer.write("<drawing r:id=\"rId1\" />");
            }

            writer.write("</worksheet>");
            // Closing flushes the writer, so the temp file holds the complete XML before it is
            // copied.
            writer.close();

            // The sheet entry follows the template entries already in the zip and takes the place
            // of the template sheet left out in createExcelTemplate.
            zos.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            InputStream is = new FileInputStream(sheetTempFile);
            try {
                copyStream(is, zos);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }

                // 임시 시트 파일 삭제
                try {
                    if (sheetTempFile != null) {
                        // The temp file is deleted even when copying fails, and a failed delete is
                        // ignored.
                        sheetTempFile.delete();
                    }
                } catch (Exception ex) {
                    //Ignore
                }
            }

            // 이미지를 넣고, 다운로드를 수행합니다.
            if ( isDisplayImage ) {
                // Image parts are written after the sheet, because imageCellList is complete only
                // once the last row has been handled.
                addImagesV2(zos);
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            try {
                // The zip is closed whether or not the steps above failed. This ends the archive
                // and closes the caller's output stream; a close failure is rethrown unchecked.
                zos.close();
            } catch (IOException e1) {
                throw new UncheckedIOException(e1);
            }
            writer = null;
        }
    }

    /**
     * 이미지가 없는 엑셀 파일을 만들고 그곳에 이미지를 추가한 뒤, 이 속성을 엑셀 헤더에 맞게 수정하는 방식
     */
    /**
     * 이미지를 삽입합니다.<br />
     * 해당 엑셀 파일의 구성요소에 drawings 관련 파일을 추가합니다.<br />
     * 추가등록이 필요한 이미지 등록은 개별적으로 처리(for문 돌면서)<br />
     * 각 해당 엑셀 파일의 구성요소 업데이트한 최종 데이터를 처리<br />
     *
     * @param zos 파일 저장 스트림
     */
    protected void addImagesV2(ZipOutputStream zos) {

        // Writes the drawing part, the picture files, a new [Content_Types].xml and the two
        // relationship parts into zos. drawing1.xml and drawing1.xml.rels skip the same unreadable
        // cells, and media names follow first-seen order in uniqueImageStore, so anchors, rIds and
        // media targets stay paired.
        ArrayList<String> uniqueImageStore = new ArrayList<>();

        InputStream is = null;

        // zip xl/drawings/drawing1.xml 파일 등록
        // 이미지 삽입을 위해, 삽입이미지 정보를 가진 xml을 만들고 붙인다.
        StringBuilder drawing1Xml = new StringBuilder();
        drawing1Xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        drawing1Xml.append("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
        for( int i=0; i<imageCellList.size(); i++ ) {

            // 삽입할 이미지 cell을 읽어옵니다.
            ImageCellData imageCell = imageCellList.get(i);

            // A cell whose file cannot be read gets no media part, so it gets no anchor either.
            if( !canReadImage(imageCell.getImgPath()) ) {
                continue;
            }

            // 이미지가 그려진 col번호
            int col = imageCell.getCol();

            // 이미지가 그려진 row번호
            int row = imageCell.getRow();

            // The anchor runs from the top-left corner of cell (col, row) to the top-left corner
            // of (col+1, row+1), so the picture is stretched over exactly one cell. Both indexes
            // are zero-based: with one header row, the first data row is row 1, the second row of
            // the sheet.
            drawing1Xml.append("<xdr:twoCellAnchor editAs=\"twoCell\">");
            drawing1Xml.append("  <xdr:from>");
            drawing1Xml.append("    <xdr:col>"+col+"</xdr:col>");
            drawing1Xml.append("    <xdr:colOff>0</xdr:colOff>");
            drawing1Xml.append("    <xdr:row>"+row+"</xdr:row>");
            drawing1Xml.append("    <xdr:rowOff>0</xdr:rowOff>");
            drawing1Xml.append("  </xdr:from>");
            drawing1Xml.append("  <xdr:to>");
            drawing1Xml.append("    <xdr:col>"+(col+1)+"</xdr:col>");
            drawing1Xml.append("    <xdr:colOff>0</xdr:colOff>");
            drawing1Xml.append("    <xdr:row>"+(row+1)+"</xdr:row>");
            drawing1Xml.append("    <xdr:rowOff>0</xdr:rowOff>");
            drawing1Xml.append("  </xdr:to>");

            drawing1Xml.append("  <xdr:pic>");
            drawing1Xml.append("    <xdr:nvPicPr>");
            // The shape id and the rId are both i+1, so entry i of imageCellList pairs with
            // Relationship rId(i+1) in drawing1.xml.rels. Both loops must walk the list in the
            // same order and skip the same cells.
            drawing1Xml.append("      <xdr:cNvPr id=\""+(i+1)+"\" name=\"Picture 1\" descr=\"Picture\" />");
            drawing1Xml.append("      <xdr:cNvPicPr>");
            drawing1Xml.append("        <a:picLocks noChangeAspect=\"true\" />");
            drawing1Xml.append("      </xdr:cNvPicPr>");
            drawing1Xml.append("    </xdr:nvPicPr>");
            drawing1Xml.append("    <xdr:blipFill>");
            drawing1Xml.append("      <a:blip r:embed=\"rId"+(i+1)+"\" />");
            drawing1Xml.append("      <a:stretch>");
            drawing1Xml.append("        <a:fillRect />");
            drawing1Xml.append("      </a:stretch>");
            drawing1Xml.append("    </xdr:blipFill>");
            drawing1Xml.append("    <xdr:spPr>");
            drawing1Xml.append("      <a:xfrm>");
            drawing1Xml.append("        <a:off x=\"0\" y=\"0\" />");
            drawing1Xml.append("        <a:ext cx=\"0\" cy=\"0\" />");
            drawing1Xml.append("      </a:xfrm>");
            drawing1Xml.append("      <a:prstGeom prst=\"rect\">");
            drawing1Xml.append("        <a:avLst />");
            drawing1Xml.append("      </a:prstGeom>");
            drawing1Xml.append("    </xdr:spPr>");
            drawing1Xml.append("  </xdr:pic>");

            drawing1Xml.append("  <xdr:clientData />");
            drawing1Xml.append("</xdr:twoCellAnchor>");
        }
        drawing1Xml.append("</xdr:wsDr>");

        try {
            is = new ByteArrayInputStream(drawing1Xml.toString().getBytes());
            // The drawing part holds the anchors of all readable pictures and is written even when
            // there are none.
            zos.putNextEntry(new ZipEntry("xl/drawings/drawing1.xml"));

            copyStream(is, zos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }

        // xl/media 폴더, 이미지파일들 추가
        for( int i=0; i<imageCellList.size(); i++ ) {

            // 삽입할 이미지 cell을 읽어옵니다.
            ImageCellData imageCell = imageCellList.get(i);

            // 이미지 로컬 절대경로
            String imgPath = imageCell.getImgPath();

            // A null or empty path gets no media part and is only reported on standard error.
            if( imgPath != null && !"".equals(imgPath) ) {

                try {

                    // 동일 이미지에 대한 중복 추가 방지..
                    if( uniqueImageStore.contains(imgPath) ) {
                        // A path seen before keeps its first media part, so two cells that show
                        // the same file share one image.
                        continue;
                    }

                    // The path takes its slot before the file is opened, so a path that fails to
                    // open still uses up a number. With paths X, which is unreadable, and then Y,
                    // Y becomes image2.png, and indexOf in the rels loop gives the same 2.
                    uniqueImageStore.add(imgPath);

                    is = new FileInputStream(imgPath);
                    
                    // ZIP 이미지 삽입하기 (named by the path's place in uniqueImageStore, so that files of the
                    // same name in other folders get their own entries)
                    zos.putNextEntry(new ZipEntry("xl/media/image"+uniqueImageStore.size()+".png"));

                    // The picture bytes are copied unchanged; every media part gets a .png name
                    // whatever the file holds.
                    copyStream(is, zos);

                } catch (Exception e) {
                    // A failure to open or copy is printed, and the loop goes on with the next
                    // cell.
                    e.printStackTrace();
                } finally {
                    if (is != null) try {
                        is.close();
                    } catch (IOException e) {
                    }
                }



            } else {
                System.err.println("LargeExportImageResultHandler: imgPath is empty. " + imageCell);
            }
        }



        // zip [Content_Types].xml 수정
        StringBuilder contentTypesXml = new StringBuilder();
        // Replaces the template copy left out in createExcelTemplate, so this is the package's
        // only content types part. It declares png pictures by extension and adds an override for
        // the drawing part next to fixed overrides for the workbook parts.
        contentTypesXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        contentTypesXml.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
        contentTypesXml.append("<Default ContentType=\"image/png\" Extension=\"png\"/>");
        contentTypesXml.append("<Default ContentType=\"application/vnd.openxmlformats-package.relationships+xml\" Extension=\"rels\"/>");
        contentTypesXml.append("<Default ContentType=\"application/xml\" Extension=\"xml\"/>");
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.extended-properties+xml\" PartName=\"/docProps/app.xml\"/>");
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-package.core-properties+xml\" PartName=\"/docProps/core.xml\"/>");

        // 엑셀옵션입니다.. (추가)
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.drawing+xml\" PartName=\"/xl/drawings/drawing1.xml\"/>");

        // These overrides name parts by fixed paths, so they must match the part names written by
        // the template workbook.
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml\" PartName=\"/xl/sharedStrings.xml\"/>");
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\" PartName=\"/xl/styles.xml\"/>");
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\" PartName=\"/xl/workbook.xml\"/>");
        contentTypesXml.append("<Override ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\" PartName=\"/xl/worksheets/sheet1.xml\"/>");

        contentTypesXml.append("</Types>");

        try {
            is = new ByteArrayInputStream(contentTypesXml.toString().getBytes());
            zos.putNextEntry(new ZipEntry("[Content_Types].xml"));

            copyStream(is, zos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }

        // zip xl/worksheets/_rels/sheet1.xml.rels 수정
        StringBuilder sheet1XmlRels = new StringBuilder();
        // Links the sheet to the drawing under rId1, the id used by the drawing element that
        // handleEnd writes.
        sheet1XmlRels.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        sheet1XmlRels.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

        // 엑셀옵션입니다.. (추가)
        sheet1XmlRels.append("<Relationship Id=\"rId1\" Target=\"../drawings/drawing1.xml\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing\"/>");

        sheet1XmlRels.append("</Relationships>");

        try {
            is = new ByteArrayInputStream(sheet1XmlRels.toString().getBytes());
            zos.putNextEntry(new ZipEntry("xl/worksheets/_rels/sheet1.xml.rels"));

            copyStream(is, zos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }

        // zip xl/drawings/_rels/drawing1.xml.rels 수정
        StringBuilder drawing1XmlRels = new StringBuilder();
        // One relationship per readable image cell, with the same rId(i+1) as its anchor in
        // drawing1.xml.
        drawing1XmlRels.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        drawing1XmlRels.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

        // 엑셀옵션입니다.. (추가)

        for( int i=0; i<imageCellList.size(); i++ ) {

            // 삽입할 이미지 cell을 읽어옵니다.
            ImageCellData imageCell = imageCellList.get(i);

            // 이미지 로컬 절대경로
            String imgPath = imageCell.getImgPath();
            // A null path becomes empty text, which canReadImage treats as unreadable.
            imgPath = (imgPath != null) ? imgPath : "";

            // Cells skipped in drawing1.xml get no relationship.
            if( !canReadImage(imgPath) ) {
                continue;
            }

            // The target number is the path's first-seen position plus one, the same number used
            // when its media part was named. For cells with paths A, B, A, the third cell's rId3
            // points at image1.png.
            drawing1XmlRels.append("<Relationship Id=\"rId"+(i+1)+"\" Target=\"../media/image"+ (uniqueImageStore.indexOf(imgPath) + 1) +".png\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"/>");
        }

        drawing1XmlRels.append("</Relationships>");
        
        try {
            is = new ByteArrayInputStream(drawing1XmlRels.toString().getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("xl/drawings/_rels/drawing1.xml.rels"));

            copyStream(is, zos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }


    }

    /**
     * 이미지가 포함된 엑셀 파일을 만들고 그곳에 나머지 데이터를 추가하는 방식
     */
    /**
     * 이미지를 삽입합니다.<br />
     * 1. 이미지 데이터를 담은 엑셀을 생성합니다.<br />
     * 2. 엑셀 파일을 압축 해제(zip 처럼) 합니다.<br />
     * 3. 해당 엑셀 파일 구성요소에 sheet1.xml, drawing1.xml 등 필요한 것들은 나머지 데이터를 기반으로 읽어온 데이터(이미지제외)를 붙입니다.<br />
     * 4. 각 해당 엑셀 파일의 구성요소 업데이트한 최종 데이터를 처리<br />
     *
     * @param zos 파일 저장 스트림
     */
    protected void addImages(ZipOutputStream zos) {

        // Builds a separate workbook that holds only the pictures, using makeExcelWithImage. It
        // then copies into zos only the entries whose names start with the listed drawing, media,
        // relationship and content types paths. Any failure is printed, and the zip keeps what was
        // written up to that point.
        try {

            // 이미지를 먼저 붙인 새 엑셀을 하나 생성합니다.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            makeExcelWithImage(imageCellList, baos);

            byte[] byteWorkBook = baos.toByteArray();
            baos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(byteWorkBook);
            ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // 엑셀 파일의 구성파일 중 이미지를 넣기 위해 내용을 주입해야 하는 파일만 허용합니다.
                // 나머지 파일은 모두 생성되어 있으므로, 다시 붙여넣을 필요없음
                if( !ze.getName().startsWith("xl/drawings/_rels/drawing1.xml.rels")
                    && !ze.getName().startsWith("xl/worksheets/_rels/sheet1.xml.rels")
                    && !ze.getName().startsWith("xl/drawings/drawing1.xml")
                    && !ze.getName().startsWith("xl/media")
                    && !ze.getName().startsWith("[Content_Types].xml") ) {
                    continue;
                }
                zos.putNextEntry(ze);
                byte[] buffer = new byte[2048];
                int size;
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, size);
                }
            }
            zis.close();
            bais.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates a one-sheet POI workbook, adds each distinct path once as a PNG picture, anchors a
     * picture over each image cell, and writes the workbook to baos. A path that cannot be opened
     * is reported and skipped; a read error after opening is thrown to the caller.
     */
    public void makeExcelWithImage(List<ImageCellData> imgCellList, ByteArrayOutputStream baos) throws Exception {


        // Maps an image path to the picture index returned by addPicture, so a repeated path
        // reuses the stored picture and only adds a new anchor.
        Map<String, Integer> uniqueImageStore = new HashMap<>();

        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        // Create the drawing patriarch.  This is the top level container for all shapes. This will clear out any existing shapes for that sheet.
        Drawing drawing = sheet.createDrawingPatriarch();


        for( int i=0; i<imgCellList.size(); i++ ) {

            // 삽입할 이미지 cell을 읽어옵니다.
            ImageCellData imageCell = imgCellList.get(i);

            // 이미지가 그려진 col번호
            int col = imageCell.getCol();

            // 이미지가 그려진 row번호
            int row = imageCell.getRow();

            // 이미지 로컬 절대경로
            String imgPath = imageCell.getImgPath();

            if( imgPath == null || "".equals(imgPath) ) {
                System.err.println("LargeExportImageResultHandler: imgPath is empty. " + imageCell);
                continue;
            }

            int pictureIdx;

            if( uniqueImageStore.containsKey(imgPath) ) {
                // 이미 들어온 이미지 경로에 대해서는 재등록을 막음
                pictureIdx = uniqueImageStore.get(imgPath);

            } else {

                InputStream is = null;
                try {
                    is = new FileInputStream(imgPath);

                } catch( Exception e ) {
                    // 열 수 없는 이미지 경로는 건너뜁니다.
                    System.err.println("LargeExportImageResultHandler: imgPath is invalid. " + imageCell);
                    continue;
                }

                byte[] bytes = IOUtils.toByteArray(is);
                // The picture is registered as PNG whatever the file holds.
                pictureIdx = wb.addPicture(bytes, Workbook.PICTURE_TYPE_PNG); // 이미지포맷(pictype) 설정히기
                try{
                    if( is != null ) is.close();
                } catch( Exception e ) {
                    // 닫기 실패..
                }
                uniqueImageStore.put(imgPath, pictureIdx);
            }

            // 이미지 생성
            ClientAnchor anchor = helper.createClientAnchor();


            // 셀 크기에 맞출지 여부
            boolean isFitSize = true;
            // isFitSize is fixed to true, so the anchor spans exactly one cell.
            if( isFitSize ) {

                // 셀 크기에 딱 맞게 넣습니다.
                anchor.setCol1(col);
                anchor.setRow1(row);
                anchor.setCol2(col + 1);
                anchor.setRow2(row + 1);

            } else {


                // 이미지 위치를 지정합니다.
                anchor.setCol1(col);
                anchor.setRow1(row);
                // dx1, dy1 --> cell의 dx, dy 지점부터 사진을 추가하겠다
                // 1포인트 = 12700
                anchor.setDx1(0);
                anchor.setDy1(0);
                // In this form both corners sit in the same cell, and the size comes from the
                // offsets: 152400 / 12700 gives 12 points of width and height from the cell's
                // top-left corner.
                anchor.setCol2(col);
                anchor.setRow2(row);
                // dx2, dy2 --> cell의 dx, dy 지점까지 사진을 추가하겠다
                // 그레서 dx1<dx2, dy1<dy2 여야 함
                // 1포인트 = 12700
                anchor.setDx2(152400);
                anchor.setDy2(152400);

            }


            // Creates a picture
            drawing.createPicture(anchor, pictureIdx);
        }


        // Writes the whole package to baos and closes the workbook; baos is left open for the
        // caller.
        wb.write(baos);
        wb.close();
    }



    /**
     * Tells whether the picture file can be read, and so whether addImagesV2 writes its media part.
     * @param imgPath 이미지 로컬 절대경로
     * @return true for a readable file
     */
    private static boolean canReadImage(String imgPath) {
        return imgPath != null && new File(imgPath).isFile() && new File(imgPath).canRead();
    }

    /**
     * 입력 스트림을 출력스트림에 씁니다.
     * @param in 입력 스트림
     * @param out 출력 스트림
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1. out is neither flushed nor closed, so zos stays open for
        // the entries that follow.
        byte[] chunk = new byte[1024];
        int count;
        while ((count = in.read(chunk)) >= 0) {
            out.write(chunk,0,count);
        }
    }


    /**
     * Builds a single header row with four columns, two of them image columns. It feeds four Map
     * rows through handleResult and finishes with handleEnd, which writes main-run-result.xlsx in
     * the working directory.
     */
    public static void main(String[] args) throws FileNotFoundException {


        System.out.println("main");

        List<List<Map<String,String>>> headers = new ArrayList<>();

        List list = new ArrayList();
        Map map1 = new HashMap<>();
        map1.put("dataIndex", "img_id");
        map1.put("headerText", "IMG");
        map1.put("textAlign", "center");
        // Only cols is given and rows is absent. This does not matter here, because merges are
        // built only when there are two or more header rows.
        map1.put("cols", 1);
        map1.put("width", 30);
        list.add(map1);

        Map map2 = new HashMap<>();
        map2.put("dataIndex", "oper_org_nm");
        map2.put("headerText", "품목운영조직");
        map2.put("textAlign", "center");
        map2.put("cols", 1);
        map2.put("width", 120);
        list.add(map2);

        Map map3 = new HashMap<>();
        map3.put("dataIndex", "item_cd");
        map3.put("headerText", "품목코드");
        map3.put("textAlign", "center");
        map3.put("cols", 1);
        // 130 / 8 gives this column a width of 16.25.
        map3.put("width", 130);
        list.add(map3);

        Map map4 = new HashMap<>();
        map4.put("dataIndex", "img_id2");
        map4.put("headerText", "이미지2");
        map4.put("textAlign", "center");
        map4.put("cols", 1);
        map4.put("width", 130);
        list.add(map4);

        headers.add(list);


        // The handler map is empty, so getCellValue falls back to toString for every value.
        LargeExportImageResultHandler largeExportImageResultHandler = new LargeExportImageResultHandler(
                new FileOutputStream(new File("main-run-result.xlsx"))
                , headers
                , new HashMap<Class, TypeHandler>()
                , new ObjectMapper()
                , true
                , new String[] {"img_id", "img_id2"}
        );

        Map row1 = new HashMap<>();
        // Image cells hold local file paths. A path that is not a readable file on the running
        // machine gets no picture, and its cell is left blank.
        row1.put("img_id", "C:\\upload\\2021\\10\\28\\400acb4b-79d6-4ec3-a272-19c6210fc96b-file");
        row1.put("oper_org_nm", "(주)예시상사");
        row1.put("item_cd", "C010002699");
        row1.put("img_id2", "C:\\upload\\2021\\10\\28\\aaaa");
        MockResultContextImpl result1 = new MockResultContextImpl(row1);
        largeExportImageResultHandler.handleResult(result1);

        Map row2 = new HashMap<>();
        row2.put("img_id", "C:\\upload\\2021\\10\\28\\c68cc04c-421a-4a74-a72d-5da8cf5ddeaa-file");
        row2.put("oper_org_nm", "(주)예시상사2");
        row2.put("item_cd", "C2222");
        // Both image columns of this row hold the same path. If the file is readable, addImagesV2
        // writes one media part for it and points two relationships at that part.
        row2.put("img_id2", "C:\\upload\\2021\\10\\28\\c68cc04c-421a-4a74-a72d-5da8cf5ddeaa-file");
        MockResultContextImpl result2 = new MockResultContextImpl(row2);
        largeExportImageResultHandler.handleResult(result2);

        Map row3 = new HashMap<>();
        row3.put("img_id", "C:\\upload\\2021\\10\\28\\png1");
        row3.put("oper_org_nm", "(주)예시상사2");
        row3.put("item_cd", "C2222");
        row3.put("img_id2", "C:\\upload\\2021\\10\\28\\gif1");
        MockResultContextImpl result3 = new MockResultContextImpl(row3);
        largeExportImageResultHandler.handleResult(result3);

        Map row4 = new HashMap<>();
        row4.put("img_id", "C:\\upload\\2021\\10\\28\\jpg1");
        row4.put("oper_org_nm", "(주)예시상사2");
        row4.put("item_cd", "C2222");
        row4.put("img_id2", "C:\\upload\\2021\\10\\28\\bmp1");
        MockResultContextImpl result4 = new MockResultContextImpl(row4);
        largeExportImageResultHandler.handleResult(result4);

        // Without this call the zip is never closed and the output file is left incomplete.
        largeExportImageResultHandler.handleEnd();
    }

}

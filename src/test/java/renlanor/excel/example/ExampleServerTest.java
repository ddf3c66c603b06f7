/*
 * Starts the example server on a free port once for the whole class and checks the export end to
 * end. Two tests post jsonData over HTTP and parse the .xlsx response. The others call their own
 * LargeExportUtil with Spring mock requests built on the running context's ServletContext, where
 * the server's ItemService bean can be found. jsonData is written with single quotes and turned
 * into JSON by replacing them.
 */
package renlanor.excel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import renlanor.excel.spring.largeexporter.LargeExportUtil;

public class ExampleServerTest {

    /**
     * A shared header grid and params. The tests expect two data rows, which fits minPrice 1000
     * leaving out the 800 item.
     */
    static final String HEADERS = "'headers':[[{'headerText':'Code','dataIndex':'item_cd'},{'headerText':'Name','dataIndex':'item_nm'},"
            + "{'headerText':'Registered','dataIndex':'reg_date'},{'headerText':'Image','dataIndex':'img_path'}]],'params':{'minPrice':1000}";

    static Tomcat tomcat;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes a free port, which later calls read back from the connector.
        tomcat = ExampleServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // stop and then destroy, which releases the connector and its port.
        tomcat.stop();
        tomcat.destroy();
    }

    static String jsonData(String serviceFn, String more) {
        // Every single quote becomes a double quote, so the values can't contain apostrophes.
        return ("{'serviceFn':'" + serviceFn + "'," + more + "}").replace('\'', '"');
    }

    static XSSFSheet export(String jsonData) throws Exception {
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/export");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // setDoOutput makes the request a POST with a URL-encoded form body.
        connection.getOutputStream().write(("jsonData=" + URLEncoder.encode(jsonData, "UTF-8")).getBytes("UTF-8"));
        // The file name comes from the servlet's doExport call.
        assertEquals("attachment; filename=\"items.xlsx\";", connection.getHeaderField("content-disposition"));
        try (InputStream in = connection.getInputStream()) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    static MockHttpServletRequest request(String jsonData) {
        // The child with the empty name is the root context, whose ServletContext holds the Spring
        // web application context.
        ServletContext servletContext = ((Context) tomcat.getHost().findChild("")).getServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        // Gives the request a session, matching the servlet, which creates one before each export.
        request.setSession(new MockHttpSession(servletContext));
        request.setParameter("jsonData", jsonData);
        return request;
    }

    @Test
    public void plainExportHoldsTheH2Rows() throws Exception {
        XSSFSheet sheet = export(jsonData("renlanor.excel.example.ItemService.exportItems", HEADERS));

        assertEquals("Registered", sheet.getRow(0).getCell(2).getStringCellValue());
        assertEquals("A-100", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("연필", sheet.getRow(1).getCell(1).getStringCellValue());
        // The H2 DATE went through DateTypeHandler, so the cell reads "2024.01.15" rather than
        // "2024-01-15".
        assertEquals("2024.01.15", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("Notebook", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals(2, sheet.getLastRowNum());
    }

    @Test
    public void imageExportPutsThePictureOnTheBlankCell() throws Exception {
        XSSFSheet sheet = export(jsonData("renlanor.excel.example.ItemService.exportItems",
                "'isDisplayImage':true,'imageColumnList':['img_path']," + HEADERS));

        // With img_path as an image column, the cell text is blank and the picture anchors at
        // column 3, row 1.
        assertEquals("", sheet.getRow(1).getCell(3).getStringCellValue());
        XSSFPicture picture = (XSSFPicture) sheet.getDrawingPatriarch().getShapes().get(0);
        assertEquals(3, picture.getClientAnchor().getCol1());
        assertEquals(1, picture.getClientAnchor().getRow1());
        assertEquals("png", picture.getPictureData().suggestFileExtension());
    }

    @Test
    public void unknownOrNotAllowedServiceIsRefused() {
        // Each case pairs a serviceFn with its expected cause message. The first two are allowed,
        // so their failures come from looking up the class or method. The third is a real method
        // that is missing from the allowed set.
        String[][] cases = {
                {"no.such.Service.list", "There's no class no.such.Service"},
                {"renlanor.excel.example.ItemService.nope", "There's no method in renlanor.excel.example.ItemService class methodName : nope"},
                {"renlanor.excel.example.ItemService.exportItems", "serviceFn is not allowed : renlanor.excel.example.ItemService.exportItems"}};
        LargeExportUtil exportUtil = new LargeExportUtil();
        exportUtil.setAllowedServiceFns(new HashSet<>(Arrays.asList(cases[0][0], cases[1][0])));
        for (String[] c : cases) {
            try {
                exportUtil.doExport(request(jsonData(c[0], HEADERS)), new MockHttpServletResponse(), "x.xlsx");
                fail(c[0]);
            } catch (RuntimeException e) {
                // The message is on the cause, so doExport wraps the failure in a
                // RuntimeException.
                assertEquals(c[1], e.getCause().getMessage());
            }
        }
    }

    @Test
    public void styleRowHandlerAndLoadableTypeHandlersReachTheHandler() throws Exception {
        LargeExportUtil exportUtil = new LargeExportUtil();
        exportUtil.setAllowedServiceFns(Collections.singleton("renlanor.excel.example.ItemService.exportItems"));
        exportUtil.setHeaderFontName("Arial");
        // Changes the map in place under the uppercase key ITEM_NM, since H2 returns column names
        // in upper case.
        exportUtil.setRowHandler(row -> {
            ((Map) row).put("ITEM_NM", "changed");
            return row;
        });
        Map<String, Class> typeHandlers = new HashMap<>();
        // No class has this name, so it is skipped without failing the export. reg_date then has
        // no handler and is written as the date's own text, 2024-01-15.
        typeHandlers.put("no.such.Type", ExampleServer.DateTypeHandler.class);
        exportUtil.setResultTypeHandlers(typeHandlers);
        MockHttpServletResponse response = new MockHttpServletResponse();

        exportUtil.doExport(request(jsonData("renlanor.excel.example.ItemService.exportItems", HEADERS)), response, "x.xlsx");

        XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        // The header font name set on the util reaches the header cell's style.
        assertEquals("Arial", sheet.getRow(0).getCell(0).getCellStyle().getFont().getFontName());
        assertEquals("changed", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("2024-01-15", sheet.getRow(1).getCell(2).getStringCellValue());
    }
}

/*
 * Drives the large export handler with mock result contexts, then reads the written bytes back
 * with POI and checks cells, merges, column widths, number formats, drop-down validations and
 * pictures. Headers are built as a list of header rows, each a list of cell maps made by the cell
 * helper. Rows go in through handleResult, and output is read after handleEnd, or after the static
 * removeResultHandler call in the first test. Header rows take the top sheet rows, so one header
 * row puts the first data row at index 1, and two put it at index 2.
 */
package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;

public class LargeExportImageResultHandlerTest {

    /**
     * Resolved against the working directory, so these tests expect to run from the project root.
     */
    static final String PNG = new File("src/test/resources/example/item.png").getAbsolutePath();

    /**
     * Pairs alternating key and value arguments into one header cell; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> cell(String... keyValues) {
        Map<String, String> cell = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            cell.put(keyValues[i], keyValues[i + 1]);
        }
        return cell;
    }

    /**
     * Same pairing as cell, for a result row; each key is cast to String, so a non-String key
     * throws ClassCastException.
     */
    static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Parses the written .xlsx bytes and returns the first sheet, the one the handler writes into.
     */
    static XSSFSheet read(byte[] xlsx) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
    }

    /**
     * Throws NullPointerException when the row or cell was never written, so a missing cell fails
     * the test instead of reading as empty.
     */
    static String text(Sheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    /**
     * No type handlers at first; tests add them afterwards through addResultTypeHandler.
     */
    static LargeExportResultHandler handler(ByteArrayOutputStream out, List<List<Map<String, String>>> headers) {
        return new LargeExportResultHandler(out, headers, new HashMap<Class, TypeHandler>(), new ObjectMapper());
    }

    @Test
    public void mapRowsWithMergedHeaderStylesAndHandlers() throws Exception {
        // Two header rows over three columns. Name spans two rows and Detail spans two columns,
        // and the cells with no headerText fill the grid spots those spans cover. The merges are
        // therefore A1:A2 and B1:C1. The data columns are name, qty and day.
        List<List<Map<String, String>>> headers = Arrays.asList(
                Arrays.asList(cell("headerText", "Name", "dataIndex", "name", "rows", "2", "cols", "1", "width", "120", "dropDown", "R&D,B"),
                        cell("headerText", "Detail", "rows", "1", "cols", "2"),
                        cell("rows", "1", "cols", "1")),
                Arrays.asList(cell("rows", "1", "cols", "1"),
                        cell("headerText", "Qty", "dataIndex", "qty", "rows", "1", "cols", "1",
                                "fieldStyle", "{\"cellType\":\"Number\",\"cellFormat\":\"#,##0\"}"),
                        cell("headerText", "Day", "dataIndex", "day", "rows", "1", "cols", "1")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LargeExportResultHandler handler = handler(out, headers);
        // The key handed to the type handler is the lowercase dataIndex "day", while the row key
        // is "DAY". Together with NAME matching "name", this shows row keys are matched to
        // dataIndex without regard to case.
        handler.addResultTypeHandler("java.sql.Date", (key, value) -> key + ":" + value);
        // Copies the row before changing it; the written text "row-Kim" shows the returned map,
        // not the input, is what gets written.
        handler.setRowHandler(row -> {
            Map<String, Object> copy = new HashMap<>((Map<String, Object>) row);
            copy.put("NAME", "row-" + copy.get("NAME"));
            return copy;
        });
        // No handleEnd is called before the output is read, so removeResultHandler is expected to
        // finish the file.
        LargeExportResultHandler.setResultHandler(handler);
        handler.handleResult(new MockResultContextImpl(row("NAME", "Kim", "QTY", 1234, "DAY", java.sql.Date.valueOf("2024-05-01"))));
        // Lee has no DAY value, and the blank text expected at row 3 column 2 shows a missing key
        // still writes an empty text cell.
        handler.handleResult(new MockResultContextImpl(row("NAME", "Lee", "QTY", 5)));
        LargeExportResultHandler.removeResultHandler();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("Qty", text(sheet, 1, 1));
        // Compared as sets, since the order of the merged regions is not part of the contract.
        assertEquals(new HashSet<>(Arrays.asList("A1:A2", "B1:C1")), new HashSet<>(Arrays.asList(
                sheet.getMergedRegion(0).formatAsString(), sheet.getMergedRegion(1).formatAsString())));
        // A width of 120 becomes 120 / 8 = 15 characters, times 256 units each, which is 3840.
        assertEquals(15 * 256, sheet.getColumnWidth(0));
        assertEquals("row-Kim", text(sheet, 2, 0));
        // The Number fieldStyle makes 1234 a numeric cell that carries the #,##0 format; the other
        // columns stay text.
        assertEquals(1234.0, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
        assertEquals("#,##0", sheet.getRow(2).getCell(1).getCellStyle().getDataFormatString());
        assertEquals("day:2024-05-01", text(sheet, 2, 2));
        assertEquals("row-Lee", text(sheet, 3, 0));
        assertEquals("", text(sheet, 3, 2));
        // Rows 0 and 1 are the header and rows 2 and 3 hold the two data rows.
        assertEquals(3, sheet.getLastRowNum());
        // The Name column's dropDown becomes a list validation over the data rows only, A3:A4. Its
        // text is split on the comma, and the ampersand in "R&D" is kept as is.
        DataValidation validation = sheet.getDataValidations().get(0);
        assertEquals("A3:A4", validation.getRegions().getCellRangeAddresses()[0].formatAsString());
        assertArrayEquals(new String[] {"R&D", "B"}, validation.getValidationConstraint().getExplicitListValues());
    }

    @Test
    public void widthKeepsItsDecimalPointInACommaLocale() throws Exception {
        // Locale.GERMANY writes 12.5 as "12,5". The finally block restores the old default so that
        // later tests are unaffected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            handler(out, Arrays.asList(Arrays.asList(cell("dataIndex", "a", "width", "100")))).handleEnd();
            // 100 / 8 = 12.5 characters, and 12.5 × 256 = 3200, so the half character must survive
            // under the comma locale.
            assertEquals(3200, read(out.toByteArray()).getColumnWidth(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * A bean with private fields and no getters. The handler reads the fields directly, matching
     * "code" exactly and "COUNT" regardless of case.
     */
    static class Item {
        private String code;
        private int count;

        Item(String code, int count) {
            this.code = code;
            this.count = count;
        }
    }

    @Test
    public void beanRowsMatchFieldsByName() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LargeExportResultHandler handler = handler(out, Arrays.asList(Arrays.asList(
                cell("headerText", "Code", "dataIndex", "code"), cell("headerText", "Count", "dataIndex", "COUNT"),
                cell("headerText", "None", "dataIndex", "none"))));
        // The override hands the handler an Item bean instead of a map.
        handler.handleResult(new MockResultContextImpl(null) {
            @Override
            public Object getResultObject() {
                return new Item("c1", 3);
            }
        });
        handler.handleEnd();

        Row row = read(out.toByteArray()).getRow(1);
        assertEquals("c1", row.getCell(0).getStringCellValue());
        // The int count becomes the text "3" because the column has no Number fieldStyle. The
        // "none" column matches no field and gets an empty string.
        assertEquals("3", row.getCell(1).getStringCellValue());
        assertEquals("", row.getCell(2).getStringCellValue());
    }

    @Test
    public void withoutRowsTheFileHoldsTheHeader() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no rows, only the header row is written, so the last row number is 0.
        handler(out, Arrays.asList(Arrays.asList(cell("headerText", "Code", "dataIndex", "code")))).handleEnd();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("Code", text(sheet, 0, 0));
        assertEquals(0, sheet.getLastRowNum());
    }

    @Test
    public void imageColumnGetsThePictureOnABlankCell() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // isDisplayImage is true and only "img" is an image column, so the name column stays text.
        LargeExportImageResultHandler handler = new LargeExportImageResultHandler(out, Arrays.asList(Arrays.asList(
                cell("headerText", "Name", "dataIndex", "name"), cell("headerText", "Image", "dataIndex", "img"))),
                new HashMap<Class, TypeHandler>(), new ObjectMapper(), true, new String[] {"img"});
        // The rows give a real PNG, an empty path and a missing file. Only the first yields a
        // picture; the other two are skipped without failing the export.
        handler.handleResult(new MockResultContextImpl(row("name", "a", "img", PNG)));
        handler.handleResult(new MockResultContextImpl(row("name", "b", "img", "")));
        handler.handleResult(new MockResultContextImpl(row("name", "c", "img", "/no/such/image.png")));
        handler.handleEnd();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("a", text(sheet, 1, 0));
        // The image cell's text is blanked so the path doesn't show under the picture.
        assertEquals("", text(sheet, 1, 1));
        List<XSSFShape> shapes = sheet.getDrawingPatriarch().getShapes();
        assertEquals(1, shapes.size());
        XSSFPicture picture = (XSSFPicture) shapes.get(0);
        // Column 1 is the img column, and row 1 is the first data row under the single header row.
        assertEquals(1, picture.getClientAnchor().getCol1());
        assertEquals(1, picture.getClientAnchor().getRow1());
        assertArrayEquals(Files.readAllBytes(new File(PNG).toPath()), picture.getPictureData().getData());
    }

    @Test
    public void makeExcelWithImageSkipsEmptyAndUnopenablePaths() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The handler's own stream is thrown away; the pictured workbook goes to out.
        handler(new ByteArrayOutputStream(), Arrays.asList(Arrays.asList(cell("dataIndex", "img")))).makeExcelWithImage(Arrays.asList(
                new ImageCellData(0, 1, PNG), new ImageCellData(0, 2, PNG), new ImageCellData(0, 3, ""),
                new ImageCellData(0, 4, "/no/such/image.png")), out);

        XSSFSheet sheet = read(out.toByteArray());
        List<XSSFShape> shapes = sheet.getDrawingPatriarch().getShapes();
        // The same PNG at rows 1 and 2 gives two shapes but only one stored picture, so a repeated
        // path shares its data. The empty path and the missing file at rows 3 and 4 add nothing.
        assertEquals(2, shapes.size());
        assertEquals(2, ((XSSFPicture) shapes.get(1)).getClientAnchor().getRow1());
        assertEquals(1, sheet.getWorkbook().getAllPictures().size());
    }

    @Test
    public void invalidFieldStyleAndNonNumericNumberCellStayText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Column a's fieldStyle is cut-off JSON, so "12" stays text. Column b is Number, but "abc"
        // doesn't parse as a number, so it too stays text instead of failing the export.
        LargeExportResultHandler handler = handler(out, Arrays.asList(Arrays.asList(
                cell("dataIndex", "a", "fieldStyle", "{\"cellType\":\"Number\""),
                cell("dataIndex", "b", "fieldStyle", "{\"cellType\":\"Number\"}"))));
        handler.handleResult(new MockResultContextImpl(row("a", "12", "b", "abc")));
        handler.handleEnd();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("12", text(sheet, 1, 0));
        assertEquals("abc", text(sheet, 1, 1));
    }

    @Test
    public void mainWritesTheTryRunFile() throws Exception {
        // main writes this file into the working directory, and the finally block deletes it even
        // when an assertion fails.
        File file = new File("main-run-result.xlsx");
        try {
            LargeExportImageResultHandler.main(new String[0]);
            XSSFSheet sheet = read(Files.readAllBytes(file.toPath()));
            assertEquals("품목코드", text(sheet, 0, 2));
            assertEquals("C010002699", text(sheet, 1, 2));
            assertEquals(4, sheet.getLastRowNum());
        } finally {
            file.delete();
        }
    }
}

/*
 * Exports the result of a listed service method as an Excel download. doExport reads the
 * "jsonData" request parameter into an ExportCondition, finds the named bean in the web
 * application context and its one-Map-argument method, and sets the download headers. It then
 * builds a result handler, image-capable or plain, from the style fields, type handlers and
 * optional row handler, and registers it through a static setter. Only then does it invoke the
 * method with the condition's params, and its finally block removes the registration. Setters must
 * run before doExport for their values to take effect.
 */
package renlanor.excel.spring.largeexporter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.web.context.support.WebApplicationContextUtils;

import renlanor.excel.core.largeexporter.dto.ExportCondition;
import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportImageResultHandler;
import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportResultHandler;
import renlanor.excel.core.largeexporter.mybatis.rowhandler.RowHandler;
import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;

public class LargeExportUtil {
    public void setObjmapper(ObjectMapper objmapper) {
        this.objmapper = objmapper;
    }

    /**
     * Used both to parse the request and to convert it into ExportCondition, and handed to every
     * handler built in doExport.
     */
    private ObjectMapper objmapper = new ObjectMapper();
    /**
     * Filled only by setResultTypeHandlers; the same map instance is passed to each handler
     * doExport creates.
     */
    private Map<Class, TypeHandler> typeHandlers = new HashMap<Class, TypeHandler>();


    public void setHeaderFontName(String headerFontName) {
        this.headerFontName = headerFontName;
    }

    public void setHeaderFontSize(short headerFontSize) {
        this.headerFontSize = headerFontSize;
    }

    public void setHeaderBackGroundColorIndex(short headerBackGroundColorIndex) {
        this.headerBackGroundColorIndex = headerBackGroundColorIndex;
    }

    public void setFieldFontName(String fieldFontName) {
        this.fieldFontName = fieldFontName;
    }

    public void setFieldFontSize(short fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setRowHandler(RowHandler rowHandler) {
        this.rowHandler = rowHandler;
    }

    /**
     * set the service functions that a request may name
     *
     * @param allowedServiceFns serviceFn values (fully.qualified.ServiceClass.method); a request
     *                          naming any other is refused, and none is allowed until this is set
     */
    public void setAllowedServiceFns(Set<String> allowedServiceFns) {
        this.allowedServiceFns = allowedServiceFns;
    }


    // style settings
    private String headerFontName = "굴림";
    private short headerFontSize = 9;
    private short headerBackGroundColorIndex = IndexedColors.GREY_25_PERCENT.index;

    private String fieldFontName = "굴림";
    private short fieldFontSize = 9;


    private RowHandler rowHandler;

    /**
     * Starts empty, so every serviceFn is refused until setAllowedServiceFns supplies names.
     */
    private Set<String> allowedServiceFns = new HashSet<String>();


    /**
     * set resultType Handlers
     *
     * @param resultTypeHandlers map of type class name to TypeHandler implementation class;
     *                           entries whose class cannot be loaded or instantiated are skipped
     */
    public void setResultTypeHandlers(Map<String, Class> resultTypeHandlers) {
        // Each key is loaded as a class name and its value instantiated through a no-argument
        // constructor, e.g. key "java.sql.Timestamp" maps Timestamp.class to a new handler
        // instance; a failed load or instantiation prints the stack trace and skips that entry.
        for (String key : resultTypeHandlers.keySet()) {
            Class cls = resultTypeHandlers.get(key);
            Class typeClass = null;

            try {
                typeClass = Class.forName(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Values that do not implement TypeHandler are skipped without any message.
            if (TypeHandler.class.isAssignableFrom(cls) && typeClass != null) {
                TypeHandler handler = null;
                try {
                    handler = TypeHandler.class.cast(cls.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (handler != null) typeHandlers.put(typeClass, handler);
            }
        }
    }


    /**
     * execute query and export to excel
     *
     * @param request  request
     * @param response response object
     * @param fileName download file name
     */
    public void doExport(HttpServletRequest request, HttpServletResponse response, String fileName) {
        boolean isDisplayImage = false;

        // A missing parameter makes readValue fail, and that failure is wrapped by the outer
        // catch.
        String requestBody = request.getParameter("jsonData");

        try {
            Map<String, Object> jsonMap = objmapper.readValue(requestBody, new TypeReference<HashMap<String, Object>>() {
            });
            // Round-tripping the generic map through bytes turns it into the typed
            // ExportCondition.
            ExportCondition condition = objmapper.readValue(objmapper.writeValueAsBytes(jsonMap), ExportCondition.class);

            String serviceFn = condition.getServiceFn();
            // The check comes before any reflection, so only configured names ever reach
            // Class.forName and method lookup.
            if (!allowedServiceFns.contains(serviceFn)) {
                throw new RuntimeException("serviceFn is not allowed : " + serviceFn);
            }
            // Splits at the last dot, e.g. "pkg.OrderService.list" gives class "pkg.OrderService"
            // and method "list"; a name without a dot makes substring throw, and that is wrapped
            // below.
            int splitPoint = serviceFn.lastIndexOf(".");

            String serviceClassName = serviceFn.substring(0, splitPoint);
            String serviceMethodName = serviceFn.substring(splitPoint + 1, serviceFn.length());

            Object beanInstance = null;
            Exception beanError = null;
            try {
                // The bean is looked up by type; with no existing session getSession(false) yields
                // null, and the resulting exception is kept as the cause below.
                beanInstance = WebApplicationContextUtils
                        .getWebApplicationContext(request.getSession(false).getServletContext()).getBean(Class.forName(serviceClassName));
            } catch (Exception e) {
                beanError = e;
            }

            if (beanInstance == null) {
                throw new RuntimeException("There's no class " + serviceClassName, beanError);
            }

            Class beanClass = beanInstance.getClass();
            Method method = null;

            try {
                // getDeclaredMethod finds only a method declared on the bean's runtime class
                // itself, taking exactly one Map parameter.
                method = beanClass.getDeclaredMethod(serviceMethodName, Map.class);
            } catch (Exception e) {
            }

            if (method == null) {
                throw new RuntimeException("There's no method in " + serviceClassName + " class " +
                        "methodName : " + serviceMethodName);
            }

            // Headers are set before the output stream is handed to a handler; fileName is
            // inserted as given.
            response.setHeader("content-disposition", "attachment; filename=\"" + fileName + "\";");
            response.setContentType("application/excel");

            isDisplayImage = condition.getIsDisplayImage();

            if (isDisplayImage) {
                // The image handler also receives the display flag and the image column list.
                LargeExportImageResultHandler handler = new LargeExportImageResultHandler(response.getOutputStream(), condition.getHeaders(), typeHandlers, objmapper, condition.getIsDisplayImage(), condition.getImageColumnList());
                handler.setHeaderFontName(headerFontName);
                handler.setHeaderFontSize(headerFontSize);
                handler.setHeaderBackGroundColorIndex(headerBackGroundColorIndex);
                handler.setFieldFontName(fieldFontName);
                handler.setFieldFontSize(fieldFontSize);
                if (rowHandler != null) handler.setRowHandler(rowHandler);

                // Only the handler type matching isDisplayImage is registered, and the finally
                // block removes that same type.
                LargeExportImageResultHandler.setResultHandler(handler);
            } else {
                LargeExportResultHandler handler = new LargeExportResultHandler(response.getOutputStream(), condition.getHeaders(), typeHandlers, objmapper);
                handler.setHeaderFontName(headerFontName);
                handler.setHeaderFontSize(headerFontSize);
                handler.setHeaderBackGroundColorIndex(headerBackGroundColorIndex);
                handler.setFieldFontName(fieldFontName);
                handler.setFieldFontSize(fieldFontSize);
                if (rowHandler != null) handler.setRowHandler(rowHandler);

                LargeExportResultHandler.setResultHandler(handler);
            }

            // The params map is the sole argument and the return value is ignored; an exception
            // thrown by the method arrives as an InvocationTargetException.
            method.invoke(beanInstance, condition.getParams());
        } catch (Exception e) {
            // Every failure, checked or not, leaves as a RuntimeException, after the finally block
            // has run.
            throw new RuntimeException(e);
        } finally {
            // If the failure happens before isDisplayImage is read from the condition, it is still
            // false, so the plain handler's removal runs.
            if (isDisplayImage)
                LargeExportImageResultHandler.removeResultHandler();
            else
                LargeExportResultHandler.removeResultHandler();
        }
    }

}

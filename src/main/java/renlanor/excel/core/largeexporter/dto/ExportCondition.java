package renlanor.excel.core.largeexporter.dto;

import java.util.List;
import java.util.Map;

/**
 * Export request read from the jsonData parameter: which service method runs the query, the
 * header grid, the image columns and the parameters handed to the service method.
 */
public class ExportCondition {
    private String serviceFn;
    private boolean isDisplayImage = false;
    private List<List<Map<String, String>>> headers;
    private String[] imageColumnList;
    private Map<String, Object> params;

    /**
     * @return the service method as "fully.qualified.Class.method"
     */
    public String getServiceFn() {
        return serviceFn;
    }

    public void setServiceFn(String serviceFn) {
        this.serviceFn = serviceFn;
    }

    /**
     * @return whether the image columns are drawn as pictures; false when absent
     */
    public boolean getIsDisplayImage() {
        return isDisplayImage;
    }

    public void setIsDisplayImage(boolean isDisplayImage) {
        this.isDisplayImage = isDisplayImage;
    }

    /**
     * @return the header rows, each a full grid of cells
     */
    public List<List<Map<String, String>>> getHeaders() {
        return headers;
    }

    public void setHeaders(List<List<Map<String, String>>> headers) {
        this.headers = headers;
    }

    /**
     * @return the dataIndex names of the image columns
     */
    public String[] getImageColumnList() {
        return imageColumnList;
    }

    public void setImageColumnList(String[] imageColumnList) {
        this.imageColumnList = imageColumnList;
    }

    /**
     * @return the parameters handed to the service method
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

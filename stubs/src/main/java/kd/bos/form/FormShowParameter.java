/* Stand-in for the absent platform: what a form view is asked to show (form id, open style, custom parameters). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public Map<String, Object> getCustomParams() { return customParams; }

    @Override
    public String toString() {
        return "{formId=" + formId + ", showType=" + openStyle.getShowType() + ", customParams=" + customParams + "}";
    }
}

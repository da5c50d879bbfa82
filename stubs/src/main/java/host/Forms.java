/* Stand-in for the platform's form layer as the host runner needs it: a view that records the forms it is asked
   to show, and a data model holding given values. */
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class Forms {
    /** Every form any View was asked to show, in order. */
    public static final List<FormShowParameter> SHOWN = Collections.synchronizedList(new ArrayList<>());

    /**
     * Records each form it is asked to show and displays nothing, unlike the platform's view,
     * which opens the form.
     */
    public static class View implements IFormView {
        @Override
        public void showForm(FormShowParameter parameter) { SHOWN.add(parameter); }
    }

    public static class Model implements IDataModel {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Model(Map<String, Object> values) {
            if (values != null) this.values.putAll(values);
        }

        public void setValue(String property, Object value) { values.put(property, value); }

        @Override
        public Object getValue(String property) { return values.get(property); }
    }
}

/* Stand-in for the platform host: starts the database, loads data, sets the request context, runs one entry of the
   module and prints what it returns and the rows asked for.
   Usage: [--data file.json]... [--user id] [--org id] [--tenant id]
          (task FQCN param | job FQCN jsonMap | event FQCN source | call FQCN method jsonArgs
           | service cloud app service method jsonArgs | map FQCN rows.json [argsJson]) [--then entry...] [--print entity-or-table...] */
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HostRunner {
    private static final ObjectMapper JSON = SerializationUtils.mapper();

    public static void main(String[] argv) throws Exception {
        int code = 0;
        try {
            run(new ArrayList<>(Arrays.asList(argv)));
        } catch (Throwable t) {
            t.printStackTrace();
            code = 1;
        }
        System.out.flush();
        System.exit(code);
    }

    public static void run(List<String> a) throws Exception {
        RequestContext rc = RequestContext.getOrCreate();
        rc.setUserId("1");
        rc.setTenantId("local");
        DataFiles.init();
        List<String> print = new ArrayList<>();
        List<String> entry = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String s = a.get(i);
            if ("--data".equals(s)) DataFiles.load(a.get(++i));
            else if ("--user".equals(s)) rc.setUserId(a.get(++i));
            else if ("--org".equals(s)) rc.setOrgId(Long.parseLong(a.get(++i)));
            else if ("--tenant".equals(s)) rc.setTenantId(a.get(++i));
            else if ("--print".equals(s)) print.addAll(a.subList(i + 1, a.size()));
            else { entry.add(s); continue; }
            if ("--print".equals(s)) break;
        }
        // entries joined by "--then" run one after the other on the same data (e.g. an event, then the job consuming its rows)
        for (int from = 0, to; from < entry.size(); from = to + 1) {
            int next = entry.subList(from, entry.size()).indexOf("--then");
            to = next < 0 ? entry.size() : from + next;
            Object result = entry(entry.subList(from, to), rc);
            System.out.println(result instanceof String ? result : JSON.writerWithDefaultPrettyPrinter().writeValueAsString(result));
            if (!Forms.SHOWN.isEmpty()) System.out.println("shown forms: " + Forms.SHOWN);
        }
        for (String name : print) {
            System.out.println("== " + name);
            System.out.println(DataFiles.dump(name));
        }
    }

    private static Object entry(List<String> e, RequestContext rc) throws Exception {
        switch (e.get(0)) {
            case "task": {
                Class<?> c = Class.forName(e.get(1));
                String param = e.size() > 2 ? e.get(2) : null;
                Object task;
                try {
                    task = c.getConstructor(String.class).newInstance(param);
                } catch (NoSuchMethodException x) {
                    Constructor<?> k = c.getConstructor(RequestContext.class, Map.class);
                    task = k.newInstance(rc, param == null ? new LinkedHashMap<>() : JSON.readValue(param, Map.class));
                }
                c.getMethod("setRC", RequestContext.class).invoke(task, rc);
                ((Runnable) task).run();
                return hasMethod(c, "getResult") ? c.getMethod("getResult").invoke(task) : "done";
            }
            case "job": {
                AbstractTask task = (AbstractTask) Class.forName(e.get(1)).getDeclaredConstructor().newInstance();
                @SuppressWarnings("unchecked")
                Map<String, Object> params = e.size() > 2 ? JSON.readValue(e.get(2), Map.class) : new LinkedHashMap<>();
                task.execute(rc, params);
                return "done";
            }
            case "event": {
                IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(e.get(1)).getDeclaredConstructor().newInstance();
                return plugin.handleEvent(new KDBizEvent(ID.genLongId(), e.size() > 2 ? e.get(2) : null));
            }
            case "call": {
                Class<?> c = Class.forName(e.get(1));
                Object[] args = args(e, 3);
                Method m = find(c, e.get(2), args.length);
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = m.getParameterTypes()[i];
                    if (p == IFormView.class) args[i] = new Forms.View();
                    else if (p == IDataModel.class) args[i] = model(args[i]);
                }
                return ServiceFactory.invoke(Modifier.isStatic(m.getModifiers()) ? c : c.getDeclaredConstructor().newInstance(), e.get(2), args);
            }
            case "service":
                return DispatchServiceHelper.invokeBizService(e.get(1), e.get(2), e.get(3), e.get(4), args(e, 5));
            case "map":
                return mapRows(e);
            default:
                throw new IllegalArgumentException("unknown entry " + e.get(0) + " (task, job, event, call, service or map)");
        }
    }

    /** A report's AlgoX step: the rows of a JSON file (a list of objects) through a MapFunction made on their RowMeta (and args). */
    private static Object mapRows(List<String> e) throws Exception {
        DataSet rows = DataFiles.dataSet(e.get(2));
        RowMeta meta = rows.getRowMeta();
        Class<?> c = Class.forName(e.get(1));
        Constructor<?> k = Arrays.stream(c.getConstructors()).filter(x -> x.getParameterCount() == (e.size() > 3 ? 2 : 1)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(c.getName() + " has no constructor (RowMeta" + (e.size() > 3 ? ", args)" : ")")));
        MapFunction fn = (MapFunction) (e.size() > 3
                ? k.newInstance(meta, JSON.readValue(e.get(3), k.getParameterTypes()[1])) : k.newInstance(meta));
        JobSession session = AlgoX.createSession("host.map");
        DataSetX x = session.fromInput(new DataSetInput(rows)).map(fn);
        DataSetOutput out = new DataSetOutput(fn.getResultRowMeta() == null ? meta : fn.getResultRowMeta());
        x.output(out);
        session.commit(1, TimeUnit.MINUTES);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : session.readDataSet(out.getId())) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < out.getRowMeta().getFieldCount(); i++) m.put(out.getRowMeta().getFieldAlias(i), row.get(i));
            result.add(m);
        }
        return result;
    }

    private static Object[] args(List<String> e, int at) throws Exception {
        return e.size() > at ? JSON.readValue(e.get(at), Object[].class) : new Object[0];
    }

    private static boolean hasMethod(Class<?> c, String name) {
        return Arrays.stream(c.getMethods()).anyMatch(m -> m.getName().equals(name) && m.getParameterCount() == 0);
    }

    private static Method find(Class<?> c, String name, int count) {
        // Among overloads of one arity, the one taking a data model is the form's entry (the host passes models).
        return Arrays.stream(c.getMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == count)
                .min(java.util.Comparator.comparing(m -> !Arrays.asList(m.getParameterTypes()).contains(IDataModel.class)))
                .orElseThrow(() -> new IllegalArgumentException("no public method " + c.getName() + "." + name + " with " + count + " arguments"));
    }

    /** A data model from a JSON object; values written {"entity": .., "id": ..} become loaded DynamicObjects. */
    private static Forms.Model model(Object json) {
        Forms.Model model = new Forms.Model(null);
        if (json instanceof Map) {
            for (Map.Entry<?, ?> v : ((Map<?, ?>) json).entrySet()) {
                Object value = v.getValue();
                if (value instanceof Map && ((Map<?, ?>) value).containsKey("entity")) value = JSON.convertValue(value, DynamicObject.class);
                model.setValue(String.valueOf(v.getKey()), value);
            }
        }
        return model;
    }
}

// The start: does the host's part for one scenario file (context, store rows, the form to open, the actions) and prints what the view keeps.
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class Example {
    public static void main(String[] args) throws Exception {
        // Parsed with OrderedField so store entities and their rows are walked in file order; an
        // "@entity:id" value is resolved while its row is built, so the row it names must appear
        // earlier in the file.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        // Host.reset takes the signed-in user id and the current org id from the scenario.
        Host.reset(scenario.getLongValue("user"), scenario.getLongValue("org"));
        for (Map.Entry<String, Object> entity : scenario.getJSONObject("store").entrySet()) {
            for (Object row : (JSONArray) entity.getValue()) {
                Store.rows(entity.getKey()).add(row(entity.getKey(), (JSONObject) row));
            }
        }
        JSONArray open = scenario.getJSONArray("open");
        // The first element of "open" names a Host method and the rest are its arguments; the host
        // passed is null, so only a static method can run here.
        Host host = (Host) call(null, open.getString(0), open.subList(1, open.size()));
        System.out.println("== " + open + "\n" + host.view().describe());
        // Hosts left by "shown" steps; "back" returns to the latest one, and a "back" with none
        // pending throws NoSuchElementException.
        Deque<Host> before = new ArrayDeque<>();
        for (Object action : scenario.getJSONArray("actions")) {
            JSONArray step = (JSONArray) action;
            String name = step.getString(0);
            Object result = null;
            if ("shown".equals(name)) {
                before.push(host);
                // Opens the form the current view last showed as a new host; the result printed
                // for this step stays null.
                host = Host.open(host.view().lastShown());
            } else if ("back".equals(name)) {
                host = before.pop();
            } else {
                // Any other name is a Host instance method run on the current host, and its return
                // value is printed.
                result = call(host, name, step.subList(1, step.size()));
            }
            System.out.println("== " + step + " -> " + result + "\n" + host.view().describe());
        }
    }

    /** A store row: whole numbers as Long, "@entity:id" as that stored row, arrays of objects as entry rows. */
    private static DynamicObject row(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        json.forEach((k, v) -> row.set(k, value(k, v)));
        return row;
    }

    private static Object value(String key, Object v) {
        // The parser yields Integer for whole numbers that fit an int; they are widened so a value
        // written as 10 is stored as 10L.
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        // For "@bos_org:100" the parts are "bos_org" and "100", and the value is a copy of stored
        // row 100 of bos_org; a reference without a colon fails with
        // ArrayIndexOutOfBoundsException.
        if (v instanceof String && ((String) v).startsWith("@")) {
            String[] ref = ((String) v).substring(1).split(":");
            return Store.get(ref[0], Long.valueOf(ref[1])).copy();
        }
        // An array becomes a collection named by the key, each object turned into a row of that
        // name, so entries can nest.
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            ((JSONArray) v).forEach(r -> rows.add(row(key, (JSONObject) r)));
            return rows;
        }
        return v;
    }

    /** Calls the host's method of that name with these arguments (whole numbers as Long), the last ones packed for a varargs method. */
    private static Object call(Host host, String name, List<Object> given) throws Exception {
        // Integers are widened here as in value, before parameter types are matched.
        List<Object> args = given.stream().map(a -> a instanceof Integer ? ((Integer) a).longValue() : a).collect(Collectors.toList());
        for (Method m : Host.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // A varargs method fits when every fixed parameter has an argument, the rest, possibly
            // none, filling the array. Methods whose first parameter is a FormShowParameter are
            // skipped, as scenario arguments are plain JSON values.
            boolean fits = m.isVarArgs() ? args.size() >= types.length - 1 : args.size() == types.length;
            if (!m.getName().equals(name) || !fits || types.length > 0 && types[0] == kd.bos.form.FormShowParameter.class) {
                continue;
            }
            Object[] values = new Object[types.length];
            // Against a signature (String, Object...), arguments "am_accountbank", 10 give
            // values[0] = "am_accountbank" and values[1] cast from the sublist [10L].
            for (int i = 0; i < types.length; i++) {
                boolean rest = m.isVarArgs() && i == types.length - 1;
                Object arg = rest ? args.subList(i, args.size()) : args.get(i);
                values[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
            // The first fitting method in getMethods order runs; the reflection API does not
            // specify that order when overloads share a name and fit.
            return m.invoke(host, values);
        }
        // Reached when no public Host method has that name and fits the argument count.
        throw new IllegalArgumentException("no host action " + name + Arrays.toString(args.toArray()));
    }
}

/* Stand-in for the absent platform: the ordered properties of a type, found by name (exact, else ignoring case). */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private final Map<String, IDataEntityProperty> byLower = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName(), p);
        byLower.putIfAbsent(p.getName().toLowerCase(), p);
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        IDataEntityProperty p = byName.get(name);
        return p != null || name == null ? p : byLower.get(name.toLowerCase());
    }
}

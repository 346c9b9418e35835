// Stand-in for the platform's user field property.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONArray;

public class UserProp extends FieldProp {
    UserProp(String name, JSONArray spec, String entry) {
        super(name, spec, entry);
    }
}

package app.map.model;

import java.io.Serializable;

/**
 * A city: its id (sent to the service), plate code and name. Serializable, as it travels in page
 * events.
 */
public class CircleItem implements Serializable {
    private final String id, code, name;

    public CircleItem(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

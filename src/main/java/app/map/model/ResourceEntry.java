/*
 * Pairs a resource name with its EResourceType. Both are set only through the constructor, and the
 * no-argument form leaves them null.
 */
package app.map.model;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;

public class ResourceEntry {
    private String name;
    private EResourceType type;

    public ResourceEntry(){}

    public ResourceEntry(String name, EResourceType type){
        this.name = name;
        this.type = type;
    }


    public String getName() {
        return name;
    }

    public EResourceType getType() {
        return type;
    }
}

/* Stand-in for the platform's entity field: its name and the column (alias) that holds it. */
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {

    private final String name;
    private final String alias;

    public IDataEntityProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getTableGroup() {
        return null;
    }
}

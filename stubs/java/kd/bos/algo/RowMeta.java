/*
 * Holds column names; lookup ignores case and gives -1 when a name is absent.
 */
package kd.bos.algo;

/**
 * Stand-in for the platform: the columns of a data set.
 */
public class RowMeta {
    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public Field[] getFields() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
        return fields;
    }

    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}

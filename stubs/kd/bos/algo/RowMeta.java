/*
 * Stand-in for the platform's dataset row layout: the columns in order.
 */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(String... names) {
        fields = Arrays.stream(names).map(Field::new).toArray(Field[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /**
     * The names of the columns, in order.
     */
    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /**
     * The position of the named column; an unknown name throws.
     */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(getFieldNames()));
    }
}

/* Stand-in for the platform's data set: the rows are read at once; iterable, and an iterator itself. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private final Iterator<Row> cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        return cursor.next();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }
}

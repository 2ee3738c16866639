// Stand-in for a table of Nokia's CommDB; this phone's tables are empty.
package com.nokia.mid.commdb;

public class CommsTable {
    public void open() throws CommDBException {
    }

    /** Returns -3: no record has that name. */
    public int findByName(String name) throws CommDBException {
        return -3;
    }

    public void close() throws CommDBException {
    }
}

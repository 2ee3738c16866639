/**
 * Holds a rows-by-cols grid of objects filled from commands read through an AttributeReader.
 * handle reads the two dimensions, clamping negatives to zero, and allocates an empty grid; until
 * it runs, rows and cols are zero, so set commands store nothing. In handleKeyed each set command
 * reads a start row, start column, row count and column count, then fills that rectangle cell by
 * cell, dropping cells outside the grid; itemAt reads a row and column and returns getCell's
 * value. createNext hands out a fresh table with no grid.
 */
public final class DataTable implements ResponseProcessor {
    public int rows;
    public int cols;
    private Object[][] cells;

    /**
     * Returns null instead of throwing when the grid is unallocated, an index is negative, or an
     * index lies past the array.
     */
    public final Object getCell(final int row, final int col) {
        if (this.cells == null) {
            return null;
        }
        if (row < 0 || col < 0) {
            return null;
        }
        if (this.cells.length <= row) {
            return null;
        }
        final Object[] rowArray = this.cells[row];
        if (rowArray.length <= col) {
            return null;
        }
        return rowArray[col];
    }

    public final ResponseProcessor createNext() {
        return new DataTable();
    }

    public final void handle(final AttributeReader r) {
        this.rows = Math.max(0, r.readInt());
        this.cols = Math.max(0, r.readInt());
        // A zero in either dimension gives an empty grid, and getCell then returns null for every
        // position.
        this.cells = new Object[this.rows][this.cols];
    }

    public final Object handleKeyed(final String command, final AttributeReader r) {
        // Any command starting with "set" consumes four ints first; an unknown set command stops
        // there and stores nothing.
        if (command.startsWith("set")) {
            final int startRow = r.readInt();
            final int startCol = r.readInt();
            final int rowCount = r.readInt();
            final int colCount = r.readInt();
            if (!command.equals("setStrings") && !command.equals("setItems")) {
                if (command.equals("setObjects")) {
                    for (int rr = 0; rr < rowCount; ++rr) {
                        // lastValue carries forward: a null element reuses the last non-null
                        // element of the same row, and it resets to null at the start of each row.
                        ResponseProcessor lastValue = null;
                        for (int cc = 0; cc < colCount; ++cc) {
                            final ResponseProcessor element = r.readElement();
                            if (element != null) {
                                lastValue = element;
                            }
                            // Each element is read even when its cell is outside the grid, so the
                            // reader stays in step; only the store is skipped. With startCol 2,
                            // colCount 3 and cols 4, the third element (column 4) is read but not
                            // stored.
                            if (startCol + cc >= 0 && startCol + cc < this.cols) {
                                if (startRow + rr >= 0 && startRow + rr < this.rows) {
                                    this.cells[startRow + rr][startCol + cc] = lastValue;
                                }
                            }
                        }
                    }
                }
                else if (command.equals("setImages")) {
                    for (int rr = 0; rr < rowCount; ++rr) {
                        CachedImage lastValue = null;
                        for (int cc = 0; cc < colCount; ++cc) {
                            final CachedImage tile = r.readTile();
                            if (tile != null) {
                                lastValue = tile;
                            }
                            if (startCol + cc >= 0 && startCol + cc < this.cols) {
                                if (startRow + rr >= 0 && startRow + rr < this.rows) {
                                    this.cells[startRow + rr][startCol + cc] = lastValue;
                                }
                            }
                        }
                    }
                }
                else if (command.equals("setInts")) {
                    for (int rr = 0; rr < rowCount; ++rr) {
                        // A null or unparsable token keeps the previous value, starting from 0 in
                        // each row: tokens "5", "x", "7" store 5, 5, 7.
                        Integer lastValue = new Integer(0);
                        for (int cc = 0; cc < colCount; ++cc) {
                            final String token = r.readToken();
                            if (token != null) {
                                try {
                                    lastValue = Integer.valueOf(token);
                                }
                                catch (Exception ex) {}
                            }
                            if (startCol + cc >= 0 && startCol + cc < this.cols) {
                                if (startRow + rr >= 0 && startRow + rr < this.rows) {
                                    this.cells[startRow + rr][startCol + cc] = lastValue;
                                }
                            }
                        }
                    }
                }
                else if (command.equals("setEvents")) {
                    // The rest of the input is read once and the same string goes into every
                    // in-range cell of the rectangle.
                    final String value = r.remainder();
                    for (int rr = 0; rr < rowCount; ++rr) {
                        for (int cc = 0; cc < colCount; ++cc) {
                            if (startCol + cc >= 0 && startCol + cc < this.cols) {
                                if (startRow + rr >= 0 && startRow + rr < this.rows) {
                                    this.cells[startRow + rr][startCol + cc] = value;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // For setStrings and setItems a null or empty token repeats the last non-empty
                // token of the row, starting from "" in each row.
                for (int rr = 0; rr < rowCount; ++rr) {
                    String lastValue = "";
                    for (int cc = 0; cc < colCount; ++cc) {
                        final String token = r.readToken();
                        if (token != null) {
                            if (token.length() > 0) {
                                lastValue = token;
                            }
                        }
                        if (startCol + cc >= 0 && startCol + cc < this.cols) {
                            if (startRow + rr >= 0 && startRow + rr < this.rows) {
                                this.cells[startRow + rr][startCol + cc] = lastValue;
                            }
                        }
                    }
                }
            }
        }
        else if (command.equals("itemAt")) {
            // Java evaluates arguments left to right, so the first int read is the row and the
            // second the column.
            return this.getCell(r.readInt(), r.readInt());
        }
        // Every set command and any unrecognized command return the empty string.
        return "";
    }
}

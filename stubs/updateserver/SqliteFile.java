/*
 * Part of the update server stand-in: writes an SQLite 3 database file (the file format, for the master data
 * the server holds as rows) with one table of text columns, its rows in a single leaf page of 4096 bytes.
 */
package updateserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class SqliteFile {
    private static final int PAGE = 4096;

    private SqliteFile() {
    }

    /** a database with table(columns...) holding rows, all values text */
    static byte[] table(String table, String[] columns, List<String[]> rows) {
        ByteBuffer file = ByteBuffer.allocate(2 * PAGE);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        file.putShort((short) PAGE).put((byte) 1).put((byte) 1).put((byte) 0);
        file.put((byte) 64).put((byte) 32).put((byte) 32);
        file.putInt(1).putInt(2).putInt(0).putInt(0);   // change counter, pages, no free pages
        file.putInt(1).putInt(4).putInt(0).putInt(0);   // schema cookie, schema format 4
        file.putInt(1);                                 // UTF-8
        file.putInt(92, 1).putInt(96, 3031001);         // version-valid-for, writer's version
        String sql = "CREATE TABLE " + table + "(" + String.join(" TEXT, ", columns) + " TEXT)";
        List<byte[]> schema = new ArrayList<>();
        schema.add(record(new Object[] {"table", table, table, 2, sql}));
        leafPage(file, 0, 100, schema);
        List<byte[]> cells = new ArrayList<>();
        for (String[] row : rows) {
            cells.add(record((Object[]) row));
        }
        leafPage(file, PAGE, 0, cells);
        return file.array();
    }

    /** a table b-tree leaf page at start whose header begins at start + offset; cell i gets rowid i + 1 */
    private static void leafPage(ByteBuffer file, int start, int offset, List<byte[]> records) {
        int end = start + PAGE;
        int pointer = start + offset + 8;
        for (int i = 0; i < records.size(); i++) {
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, records.get(i).length);
            varint(cell, i + 1);
            cell.write(records.get(i), 0, records.get(i).length);
            end -= cell.size();
            if (end < pointer + 2 || records.get(i).length > PAGE - 35) {
                throw new IllegalArgumentException("more rows than one page holds");
            }
            file.position(end);
            file.put(cell.toByteArray());
            file.putShort(pointer, (short) (end - start));
            pointer += 2;
        }
        file.put(start + offset, (byte) 0x0D).putShort(start + offset + 3, (short) records.size());
        file.putShort(start + offset + 5, (short) (end - start));
    }

    /** a record of text and small integer values */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value instanceof Integer) {
                types.write(1);
                body.write((Integer) value);
            } else {
                byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * text.length + 13);
                body.write(text, 0, text.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127) {
            headerSize++;
        }
        varint(out, headerSize);
        out.write(types.toByteArray(), 0, types.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 8 && value >>> (7 * groups) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) (value >>> (7 * i)) & 0x7f | (i > 0 ? 0x80 : 0));
        }
    }
}

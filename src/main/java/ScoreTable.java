/*
 * Keeps a grid of named scores in a record store, where each row is a ranked list of columnCount
 * entries, best first, in ascending or descending order as configured. The constructor loads
 * record 1. It rebuilds the store with default entries when the store cannot be opened or read, or
 * when its stored shape differs from the requested one. insertEntry and isBetter change or query
 * the grid in memory only, and save writes the whole grid back as the single record in the layout
 * that serialize produces.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class ScoreTable
{
    private int rowCount;
    private int columnCount;
    private boolean descending;
    private String names[][];
    private int values[][];
    private String storeName;

    public ScoreTable(String storeName, String defaultName, int defaultValue, int rows, int columns, boolean descending)
        throws Exception
    {
        this.storeName = storeName;
        // Set first, so the header serialize() writes for the defaults below has this shape.
        rowCount = rows;
        columnCount = columns;
        this.descending = descending;
        RecordStore store = null;
        boolean empty = false;
        // Each recovery below follows one pattern: close the store if it is open, delete it,
        // reopen it empty and set empty, so the default grid is written at the end.
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (Exception ex)
        {
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            empty = true;
        }
        try
        {
            // getRecord(1) also throws on a store with no records, so a newly created store takes
            // the same recreate path.
            store.getRecord(1);
        }
        catch(InvalidRecordIDException ex2)
        {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            empty = true;
        }
        if (store.getNumRecords() > 0 && !empty)
        {
            byte[] buffer = store.getRecord(1);
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(new ByteArrayInputStream(buffer));
                // The header is a rows byte, a columns byte and the order flag; readByte is
                // signed, so only counts up to 127 read back equal to what serialize wrote.
                int storedRows = in.readByte();
                int storedColumns = in.readByte();
                boolean storedDescending = in.readBoolean();
                // A table saved with another shape or order is discarded rather than converted.
                if (storedRows != rows || storedColumns != columns || descending != storedDescending)
                {
                    in.close();
                    in = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    store = RecordStore.openRecordStore(storeName, true);
                    empty = true;
                }
                else
                {
                    names = new String[rows][];
                    values = new int[rows][];
                    for (int i = 0; i < rows; i++)
                    {
                        names[i] = new String[columns];
                        values[i] = new int[columns];
                        for (int j = 0; j < columns; j++)
                        {
                            names[i][j] = in.readUTF();
                            values[i][j] = in.readInt();
                        }
                    }
                    in.close();
                    in = null;
                }
            }
            catch (Exception ex)
            {
                // Truncated or malformed data also resets the store to the defaults.
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                empty = true;
            }
            finally
            {
                if (in != null)
                    in.close();
                in = null;
                buffer = null;
            }
        }
        // In a fresh store the added record gets id 1, the id that later loads and saves use.
        if (store.getNumRecords() == 0 || empty)
        {
            names = new String[rows][];
            values = new int[rows][];
            for (int i = 0; i < rows; i++)
            {
                names[i] = new String[columns];
                values[i] = new int[columns];
                for (int j = 0; j < columns; j++)
                {
                    names[i][j] = defaultName;
                    values[i][j] = defaultValue;
                }
            }
            byte[] buffer = serialize();
            store.addRecord(buffer, 0, buffer.length);
        }
        store.closeRecordStore();
    }

    public void save()
        throws Exception
    {
        // The store is deleted and recreated, so record 1 does not exist yet; setRecord then
        // throws and the fallback adds the record, which takes id 1.
        RecordStore.deleteRecordStore(storeName);
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] buffer = serialize();
        try
        {
            store.setRecord(1, buffer, 0, buffer.length);
        }
        catch (InvalidRecordIDException ex)
        {
            store.addRecord(buffer, 0, buffer.length);
        }
        store.closeRecordStore();
    }

    private byte[] serialize()
        throws Exception
    {
        DataOutputStream out = null;
        ByteArrayOutputStream stream = null;
        try
        {
            stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            // Layout: rows, columns and the order flag, then each row's entries in column order as
            // a UTF name followed by a 4-byte int; the constructor reads exactly this order.
            out.writeByte(rowCount);
            out.writeByte(columnCount);
            out.writeBoolean(descending);
            for (int i = 0; i < rowCount; i++)
                for (int j = 0; j < columnCount; j++)
                {
                    out.writeUTF(names[i][j]);
                    out.writeInt(values[i][j]);
                }

            return stream.toByteArray();
        }
        finally
        {
            if (stream != null)
                stream.close();
            stream = null;
            out = null;
        }
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public boolean isBetter(int row, int value)
    {
        // The last column holds the weakest kept score, so a value qualifies only if it is
        // strictly better: the descending row [50,30,10] accepts 11 but not 10.
        int worst = values[row][columnCount - 1];
        if (descending)
            return value > worst;
        else
            return value < worst;
    }

    public String getName(int row, int column)
    {
        return names[row][column];
    }

    public int getValue(int row, int column)
    {
        return values[row][column];
    }

    public void insertEntry(int row, String name, int value)
    {
        // Only memory changes, so save must follow to keep the entry; a null or empty name is
        // stored as a single space.
        if (name == null || name.equals(""))
            name = " ";
        int position;
        // Scans up from the weakest end to the last entry at least as good as the new value, so
        // ties go after equal scores. For descending [50,30,10]: 30 stops at index 1 and lands at
        // 2, giving [50,30,30]; 60 runs past the top and lands at 0, giving [60,50,30]; 5 stops at
        // 2, and position 3 drops it.
        for (position = columnCount - 1; position >= 0; position--)
            if (descending)
            {
                if (value <= values[row][position])
                    break;
            }
            else
            {
                if (value >= values[row][position])
                    break;
            }

        position++;
        // Shifting from the bottom up drops the last entry and opens the slot at position.
        for (int i = columnCount - 2; i >= position; i--)
        {
            names[row][i + 1] = names[row][i];
            values[row][i + 1] = values[row][i];
        }

        if (position < columnCount)
        {
            names[row][position] = name;
            values[row][position] = value;
        }
    }
}

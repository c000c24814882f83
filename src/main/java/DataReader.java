/*
 * Keeps one growable byte array for both writing and reading. Writes append big-endian bytes at
 * the single cursor `position`, while reads take bytes from that same cursor up to `length`.
 * `toByteArray` copies out the first `position` bytes.
 */
import java.io.EOFException;

/**
 * A big-endian byte buffer: records and data files are written into it and read back from it.
 * Reads past the end throw EOFException.
 */
public final class DataReader {
    private byte[] data;
    private int length;
    private int position;

    public DataReader(byte[] bytes) {
        data = bytes;
        length = bytes.length;
    }

    public static DataReader create() {
        return new DataReader(new byte[32]);
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[position];
        System.arraycopy(data, 0, bytes, 0, position);
        return bytes;
    }

    public void writeByte(int b) {
        if (position == data.length) {
            // Capacity doubles when full: from `create`'s 32 bytes, the 33rd write grows the array
            // to 64 and keeps the first 32.
            byte[] grown = new byte[data.length << 1];
            System.arraycopy(data, 0, grown, 0, position);
            data = grown;
        }
        data[position++] = (byte) b;
        // After a write, `length` equals `position`, so a read at this point throws rather than
        // returning unwritten bytes.
        length = position;
    }

    public void writeInt(int i) {
        writeByte(i >> 24);
        writeByte(i >> 16);
        writeByte(i >> 8);
        writeByte(i);
    }

    public void writeBoolean(boolean b) {
        writeByte(b ? 1 : 0);
    }

    public byte readByte() throws EOFException {
        if (position >= length) {
            throw new EOFException();
        }
        return data[position++];
    }

    public int readUnsignedByte() throws EOFException {
        return readByte() & 0xff;
    }

    public short readShort() throws EOFException {
        // The high byte stays signed so the sign carries through: bytes 0xFF 0xFE give -2.
        return (short) ((readByte() << 8) | readUnsignedByte());
    }

    public int readInt() throws EOFException {
        // The low half is masked so its sign bits cannot overwrite the high half: bytes 00 01 FF
        // FF give 0x0001FFFF, which is 131071.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public boolean readBoolean() throws EOFException {
        return readByte() != 0;
    }
}

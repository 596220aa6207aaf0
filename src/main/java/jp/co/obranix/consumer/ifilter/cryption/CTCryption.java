/*
 * Wraps native routines: each set method has native code fill six slots and keeps three byte
 * arrays plus three numbers parsed from strings, and decodeBlock hands the block, table, rounds,
 * variant and mode back to native code. A set method must run before decodeBlock so it receives
 * the loaded values and not the initial table and zeros.
 */
package jp.co.obranix.consumer.ifilter.cryption;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class CTCryption {
    private byte[] keyA = new byte[22];
    private byte[] keyB = new byte[28];
    public int mode;
    public byte[] table = new byte[256];
    public int variant;
    public int rounds;

    public CTCryption() {
        keyA[0] = 0;
        keyB[0] = 0;
    }

    private native byte[] DecodeBlockJNI(int key, byte[] input, int level, int wordLength, byte[] byteTable, int byteTableLen, int rounds, int variant, int mode);

    private native void SetDecodeJNI(String info, Object[] outArr);

    private native void SetEncodeJNI(String info, Object[] outArr);

    public final byte[] decodeBlock(int key, Object input, int wordLength, int startIndex) {
        return DecodeBlockJNI(key, (byte[])input, wordLength, startIndex, table, table.length, rounds, variant, mode);
    }

    public final void setDecodeParams(String info) {
        // Slot order is fixed: slots 0 to 2 hold byte arrays and 3 to 5 hold strings; any other
        // type in a slot makes the cast throw ClassCastException.
        Object[] slots = new Object[6];
        SetDecodeJNI(info, slots);
        keyA = (byte[])slots[0];
        keyB = (byte[])slots[1];
        table = (byte[])slots[2];
        mode = AppUtil.parseInt((String)slots[3]);
        variant = AppUtil.parseInt((String)slots[4]);
        rounds = AppUtil.parseInt((String)slots[5]);
    }

    public final void setEncodeParams(String info) {
        Object[] slots = new Object[6];
        SetEncodeJNI(info, slots);
        keyA = (byte[])slots[0];
        keyB = (byte[])slots[1];
        table = (byte[])slots[2];
        mode = AppUtil.parseInt((String)slots[3]);
        variant = AppUtil.parseInt((String)slots[4]);
        rounds = AppUtil.parseInt((String)slots[5]);
    }
}

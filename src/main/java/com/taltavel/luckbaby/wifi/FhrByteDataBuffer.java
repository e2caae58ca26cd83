/*
 * Keeps received bytes in a 4096-byte ring and cuts sound packets out of it. Writers append with
 * addData or addDatas; a reader checks canRead, then calls getBag, which consumes a whole packet,
 * three bytes or one stray byte per call. Every method that touches the indices is synchronized,
 * so a writer thread and a reader thread can share one instance.
 */
package com.taltavel.luckbaby.wifi;

/**
 * 
 *	DataType 0x01 声音数据 DataType 0x02 fhr数据
 */

public class FhrByteDataBuffer {
    private static final int BUFFER_LENGTH = 4096;
    private byte[] buffer = new byte[BUFFER_LENGTH];
    private int inIndex = 0;
    private int outIndex = 0;
    private int count = 0;
    
    /**
     * 获取一数据包
     * 
     * @return
     */
    public synchronized WifiData getBag() {
        WifiData data = null;
        // Needs at least 114 buffered bytes, the same threshold canRead reports, so a 113-byte
        // packet can be copied whole.
        if (count > 113) {
            if (ConstantWifi.HEADER1 == testBuffer(outIndex) && ConstantWifi.HEADER2 == testBuffer(outIndex + 1)) {
                data = new WifiData();
                int offlen = BUFFER_LENGTH - outIndex;
                // 区分声音和FHR
                if (ConstantWifi.SOUND == testBuffer(outIndex + 5) || ConstantWifi.SOUND1 == testBuffer(outIndex + 5)) {
                    data.dataType = WifiData.DataType.TYPE_SOUND;
                    if (offlen >= ConstantWifi.SOUND_LENGTH) {
                        System.arraycopy(buffer, outIndex, data.mValue, 0, ConstantWifi.SOUND_LENGTH);
                        outIndex += ConstantWifi.SOUND_LENGTH;
                        outIndex %= BUFFER_LENGTH;
                    } else {
                        System.arraycopy(buffer, outIndex, data.mValue, 0, offlen);
                        outIndex += offlen;
                        outIndex %= BUFFER_LENGTH;
                        System.arraycopy(buffer, outIndex, data.mValue, offlen, ConstantWifi.SOUND_LENGTH
                                - offlen);
                        outIndex += ConstantWifi.SOUND_LENGTH - offlen;
                        outIndex %= BUFFER_LENGTH;
                    }
                    count -= ConstantWifi.SOUND_LENGTH;
                } else {
                    // A header with another type byte skips three bytes and returns the WifiData
                    // still marked TYPE_NONE with a zeroed value.
                    outIndex += 3;
                    outIndex %= BUFFER_LENGTH;
                    count -= 3;
                }
            } else {
                // No header at the read position: drop one byte and return null, so the next call
                // tries the following position.
                count--;
                outIndex++;
                if (outIndex >= BUFFER_LENGTH) {
                    outIndex %= BUFFER_LENGTH;
                }
            }
        }
        return data;
    }

    /**
     * 获取buffer指定位置的数据
     * 
     * @param index
     * @return
     */
    private byte testBuffer(int index) {
        int i = index % BUFFER_LENGTH;
        return buffer[i];
    }

    /**
     * 添加数据
     * 
     * @param data
     */

    public synchronized void addData(byte data) {
        buffer[inIndex] = data;
        inIndex++;
        if (inIndex >= BUFFER_LENGTH) {
            inIndex = 0;
        }
        if (count < BUFFER_LENGTH) {
            count++;
        } else {
            // When the ring is full the oldest byte is dropped by moving outIndex, so count stays
            // at 4096.
            outIndex++;
            if (outIndex >= BUFFER_LENGTH) {
                outIndex = 0;
            }
        }
    }

    /**
     * 批量添加数据
     * 
     * @param data
     * @param startIndex
     * @param endIndex
     */
    public synchronized void addDatas(byte[] data, int startIndex, int endIndex) {
        // An endIndex not above startIndex adds nothing, which covers a length of -1 from a read
        // at end of stream.
        int len = endIndex - startIndex;
        for (int i = 0; i < len; i++) {
            buffer[inIndex] = data[startIndex + i];
            inIndex++;
            if (inIndex >= BUFFER_LENGTH) {
                inIndex = 0;
            }
            if (count < BUFFER_LENGTH) {
                count++;
            } else {
                outIndex++;
                if (outIndex >= BUFFER_LENGTH) {
                    outIndex = 0;
                }
            }
        }
    }

    /** 
     * 清除数据
     * 
     */
    public synchronized void clean() {
        inIndex = 0;
        outIndex = 0;
        count = 0;
    }

    public synchronized boolean canRead() {
        return count > 113 ? true : false;
    }

}

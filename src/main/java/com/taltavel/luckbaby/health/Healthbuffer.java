/*
 * Reassembles a byte stream into HealthData frames. addData and addDatas append to a 4096-byte
 * ring buffer that overwrites its oldest bytes when full. getBag drains bytes one at a time into
 * rsp_buf, looking for a 0x55 0xAA start, a length in frame bytes 3 and 4 (counting the 0x55 as
 * byte 0) and a trailing checksum, and returns the first valid frame or null. Partial-frame state
 * lives in fields between calls, so a frame may span several addDatas calls.
 */
package com.taltavel.luckbaby.health;

import android.util.Log;

public class Healthbuffer {
    private static final int BUFFER_LENGTH = 4 * 1024;
    private static final int RSP_BUF_LEN = 200;
    private final static byte head[] = {0x5a, 0x5a, 0x01};

    /**
     * inIndex is the next write slot, outIndex the next unread slot, and count the number of
     * unread bytes, from 0 to 4096.
     */
    private byte buffer[] = new byte[BUFFER_LENGTH]; // 模拟FIFO队列
    private int inIndex = 0;
    private int outIndex = 0;
    private int count = 0;
    /**
     * previousByte, rsp_buf, rsp_index and checkSum carry a partly read frame from one getBag call
     * to the next.
     */
    byte currentByte = 0;
    byte previousByte = 0;

    byte rsp_buf[] = new byte[RSP_BUF_LEN];
    /**
     * A byte index, so it can reach at most 127; getBag rejects lengths that would need more.
     */
    byte rsp_index = 0;
    int len = 0;
    byte checkSum = 0;
    byte i=0;


    public synchronized HealthData getBag(){
        HealthData mData = null;
        // Stops as soon as one frame is parsed and leaves later bytes queued, so callers loop
        // until null.
        while (count > 0 && mData == null) {

            currentByte = testBuffer(outIndex);

            outIndex++;
            if (outIndex >= BUFFER_LENGTH) {
                outIndex = 0;
            }
            count--;


            // Outside a frame, bytes are skipped until a 0xAA follows a 0x55. The 0x55 itself is
            // never stored, so rsp_buf[0] holds the 0xAA and frame byte n lands in rsp_buf[n-1].
            if (rsp_index == 0 && (currentByte != (byte) 0xAA || previousByte != (byte) 0x55)) {
                rsp_index = 0;
                checkSum = 0;
                previousByte = currentByte;
                continue;
            } else if (currentByte == (byte) 0xAA && previousByte == (byte) 0x55) {
                rsp_index = 0;
                checkSum = 0;
            }

            previousByte = currentByte;

            rsp_buf[rsp_index] = currentByte;
            if (rsp_index == RSP_BUF_LEN - 1) {
                rsp_index = 0;
            } else {
                rsp_index++;
            }

            // The length is read once six bytes are stored. It counts the whole frame including
            // the 0x55, so the frame is complete when len-1 bytes are stored. Lengths below 2 or
            // above 128 are dropped because the byte index could not reach them.
            if (rsp_index >= 6) {
                len = (rsp_buf[2] << 8) | (rsp_buf[3]);
                if (len < 2 || len - 1 > Byte.MAX_VALUE) {
                    rsp_index = 0;
                    checkSum = 0;
                    continue;
                }
                if (rsp_index >= len - 1) {
                    // The checksum is 0x55 plus every stored byte except the last, compared with
                    // the last byte, rsp_buf[len-2]. For 55 AA 01 00 07 E3 EA: len is 7, six bytes
                    // are stored, 0x55+0xAA+0x01+0x00+0x07+0xE3 = 0x1EA, the low byte 0xEA
                    // matches, and rsp_buf[4] = 0xE3 yields HealthData(3).
                    checkSum = (byte) ((byte) 0x55 + checkSum);
                    for (i = 0; i < rsp_index - 1; i++) {
                        checkSum = (byte) (rsp_buf[i] + checkSum);
                    }
                    if (checkSum == rsp_buf[len - 2]) {
                        mData = new HealthData(0);
                        // An unlisted command byte still returns the HealthData(0) made above,
                        // which ends the call.
                        switch (rsp_buf[4]) {

                            case (byte) (0xE9): { //Device version response
                                rsp_index = 0;
                                mData = new HealthData(8);
                                Log.e("TAG", "version= 8");
                                mData.version = String.valueOf(rsp_buf[6]);
                                break;
                            }
                            case (byte) (0xE8): { //Charging response
                                rsp_index = 0;
                                mData = new HealthData(7);
                                Log.e("TAG", "CHARGING= 7");
                                mData.charging = 1;

                                break;
                            }
                            case (byte) (0xE1): {//Equipment work information
                                rsp_index = 0;
                                mData = new HealthData(1);
                                // Frame bytes 6 and 7, read big-endian as an unsigned 16-bit
                                // value.
                                mData.time = (short)(rsp_buf[5] & 0xFF) <<8 |(short)(rsp_buf[6] & 0xFF);
                                mData.time = mData.time&0xFFFF;
                                mData.strength = rsp_buf[7];
                                mData.curentStatus = rsp_buf[8];
                                // In the status byte, bit 0 is start/stop and bits 1-2 are the
                                // alarm status; 0x05 gives StartOrStop 1 and alarmStatus 2.
                                // single_double keeps only bit 4 of the next byte, so it is 0 or
                                // 0x10.
                                mData.alarmStatus = (rsp_buf[9] >> 1)&0x03;
                                if((rsp_buf[9]&0x01) == 1){

                                    mData.StartOrStop = 1;
                                }else {
                                    mData.StartOrStop = 0;
                                }
                                mData.battery = rsp_buf[10];
                                mData.single_double = (byte) (rsp_buf[11]&0x10);

                                break;
                            }

                            case (byte) (0xE2): {//Start response
                                rsp_index = 0;
                                mData = new HealthData(2);
                                mData.curentStatus = rsp_buf[5];
                                break;
                            }
                            case (byte) (0xE3): {//Stop response
                                rsp_index = 0;
                                mData = new HealthData(3);
                                break;
                            }
                            case (byte) (0xE4): {//Set time response
                                rsp_index = 0;
                                mData = new HealthData(4);
                                break;
                            }
                            case (byte) (0xE5): {//Strength response
                                rsp_index = 0;
                                mData = new HealthData(5);
                                break;
                            }
                            case (byte) (0xE6): {//Treatment item response
                                rsp_index = 0;
                                mData = new HealthData(6);
                                break;
                            }

                        }
                    } else {
                       // On a mismatch the frame is dropped and scanning resumes with the
                       // following bytes.
                       Log.i("RECEIVE", "echecksum error");
                    }
                    rsp_index = 0;
                }
            }
        }
        return mData;
    }

    private byte testBuffer(int index) {
        byte ret;
        int myIndex = index % BUFFER_LENGTH;
        ret = buffer[myIndex];
        return ret;
    }

    public synchronized void addData(byte b) {
        buffer[inIndex] = b;
        inIndex++;
        if (inIndex >= BUFFER_LENGTH) {
            inIndex = 0;
        }
        // When the buffer is full, the oldest unread byte is overwritten and outIndex moves past
        // it, so count stays at 4096.
        if (count < BUFFER_LENGTH) {
            count++;
        } else {
            outIndex++;
            if (outIndex >= BUFFER_LENGTH) {
                outIndex = 0;
            }
        }
    }

    /**
     * end is exclusive, so b[start..end-1] is copied; when end is at or below start, such as a
     * read result of -1 with start 0, nothing is added.
     */
    public synchronized void addDatas(byte[] b, int start, int end) {

        int len = end - start;
        for (int i = 0; i < len; i++) {
            buffer[inIndex] = b[start + i];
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
     * Empties the queue only: a partly read frame in rsp_buf, rsp_index and previousByte survives,
     * so the next bytes may complete it.
     */
    public synchronized void clean() {
        inIndex = 0;
        outIndex = 0;
        count = 0;
    }
}

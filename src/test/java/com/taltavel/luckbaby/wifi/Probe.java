package com.taltavel.luckbaby.wifi;

import static org.junit.Assert.assertEquals;

import com.taltavel.doppler.FhrPacketMaker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The WiFi probe's side (the device is not rebuilt): it joins the phone's server (WifiService, on
 * the port of the setting luckbaby.wifi.port) and sends its frames: 55 AA, a
 * length, two zero bytes, the command at [5], then its data. It waits for the phone's answer to each
 * frame that gets one, as the phone reads one frame per read.
 */
public class Probe implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;
    private final FhrPacketMaker sound = new FhrPacketMaker();
    private int number;

    /** Connects once the phone listens (at most 5 s). */
    public Probe() throws Exception {
        Socket s = null;
        for (long end = System.currentTimeMillis() + 5000; s == null; ) {
            try {
                s = new Socket(ConstantWifi.HOST, ConstantWifi.PORT);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
        socket = s;
        socket.setSoTimeout(5000);
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
    }

    private static byte[] frame(int cmd, int length) {
        byte[] p = new byte[length];
        p[0] = (byte) 0x55;
        p[1] = (byte) 0xAA;
        p[2] = (byte) length;
        p[5] = (byte) cmd;
        return p;
    }

    private void send(byte[] p) throws IOException {
        out.write(p);
        out.flush();
    }

    /** The next bytes the phone sent. */
    public byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** A1: the probe type (0 FHR1, 1 FHR2, 2 TOCO, 3 FHR3) in the top bits of [13]. */
    public void identify(int type) throws IOException {
        byte[] p = frame(0xA1, 16);
        p[13] = (byte) (type << 6);
        send(p);
    }

    /** 03 (FHR) or 0C (TOCO): the next packet number at [6..7], four values, the battery; returns the ack. */
    public byte[] values(int cmd, int battery, int... values) throws IOException {
        byte[] p = frame(cmd, 15);
        number++;
        p[6] = (byte) (number >> 8);
        p[7] = (byte) number;
        for (int i = 0; i < 4; i++) {
            p[8 + i] = (byte) values[i];
        }
        p[13] = (byte) battery;
        send(p);
        return read(9);
    }

    /** 09 (sound): 200 samples of pcm from off, ADPCM at [10..109] with its decoder state at [110..112]. */
    public void sound(short[] pcm, int off) throws IOException {
        byte[] adpcm = sound.sound(pcm, off);
        byte[] p = frame(0x09, 113);
        System.arraycopy(adpcm, 3, p, 10, 100);
        System.arraycopy(adpcm, 104, p, 110, 3);
        send(p);
    }

    /** The ack of a data frame: 55 AA 09 00 00 cmd n1 n2 14. */
    public static void assertAck(int cmd, byte[] ack) {
        assertEquals(0x55, ack[0] & 0xFF);
        assertEquals(0xAA, ack[1] & 0xFF);
        assertEquals(9, ack[2]);
        assertEquals(cmd, ack[5]);
        assertEquals(0x14, ack[8]);
    }

    public int number() {
        return number;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

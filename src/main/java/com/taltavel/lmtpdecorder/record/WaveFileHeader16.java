package com.taltavel.lmtpdecorder.record;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The 44-byte PCM WAV header of a recording: 4000 Hz, mono, 16 bit. writeFileHeader writes it over
 * the start of the file, so it can be written first with size 0 and again with the final size.
 */
public class WaveFileHeader16 {
	private static final int SAMPLE_RATE = 4000;
	private static final short CHANNELS = 1;
	private static final short BITS = 16;

	/** bytes of PCM data after the header */
	private int dataSize = 0;

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void writeFileHeader(File file) {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
			raf.seek(0);
			raf.writeBytes("RIFF");
			raf.writeInt(Integer.reverseBytes(dataSize + 36));
			raf.writeBytes("WAVE");
			raf.writeBytes("fmt ");
			raf.writeInt(Integer.reverseBytes(16));
			raf.writeShort(Short.reverseBytes((short) 1));
			raf.writeShort(Short.reverseBytes(CHANNELS));
			raf.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			raf.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS / 8));
			raf.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
			raf.writeShort(Short.reverseBytes(BITS));
			raf.writeBytes("data");
			raf.writeInt(Integer.reverseBytes(dataSize));
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.FhrData;

/**
 * LMTP解码器事件: decoded FHR packets out, and the commands the decoder wants sent to the device.
 */
public interface LMTPDecoderListener {

	void fhrDataChanged(FhrData fhrData);

	void sendCommand(byte[] cmd);
}

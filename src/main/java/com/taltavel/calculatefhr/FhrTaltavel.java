package com.taltavel.calculatefhr;

public class FhrTaltavel {
    
    /**
     * 音频数据的采样率
     */
    final static int HZ = 4000;
    
    /**
     * 音频数据缓存
     */
    short[] audioData1s = null;
    /**
     * 音频数据缓存，长度为两倍采样率
     */
    short[] audioData2s = null;
    
    /**
     * 构造函数,初始存储及数据的空间
     */
    public FhrTaltavel() {
        // One second of audio at HZ, 4000 samples.
        audioData1s = new short[HZ];
        // Two seconds of audio at HZ, 8000 samples.
        audioData2s = new short[HZ*2];
    }
    
    /**
     * 初始化脉率计算
     */
    public native short Init(short minSpeed, short maxSpeed);

    /**
     * 设置音频数据，获取脉率计算的音频数据
     * 
     * @param inData 存放音频数据
     * 
     * @param afmFlag 胎动标志
     * 
     * @return 音频数据
     */
    public native short[] GetAudioData(short[] inData, short afmFlag);

    /**
     * 获取脉率数据
     * 
     * @return 实时脉率
     */
    public native short GetFhr();

    /**
     * 获取脉率库版本号
     * 
     * @return 版本号
     */
    public native String getVersion();

    /**
     * load脉率库
     */
    static {
        // Runs once when the class loads, before any native method can be called; if the library
        // is absent, class initialisation fails.
        System.loadLibrary("calfhrTaltavel");
    }
}

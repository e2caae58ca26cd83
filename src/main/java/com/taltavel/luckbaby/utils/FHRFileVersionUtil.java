/*
 * Decodes a recorded fetal heart rate file into an array of Listener.TimeData entries, one per
 * kept sample. getDatas reads the FhrHeader and picks a decoder by its version. Each decoder walks
 * the data as six-byte records, keeps every second record and ORs the status bytes of the skipped
 * record into it. The caller's int array carries the counts back: slot 0 receives the number of
 * 24-byte blocks, and slots 1 and 2 are incremented for each kept sample that has the matching
 * beat flag set.
 */
package com.taltavel.luckbaby.utils;

import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FHRFileVersionUtil {
    /**
     * Versions other than 0 to 3 return null and leave the result array untouched. The array needs
     * at least three slots, and slots 1 and 2 are only ever incremented, so the caller must zero
     * them first.
     */
    public static Listener.TimeData[] getDatas(File path,int[] resutls){
        Listener.TimeData[] dataTimes = null;
        FhrHeader headers = new FhrHeader();
        // The header is read before dispatch because the decoders for versions 1 to 3 skip
        // headers.length bytes before the samples begin.
        headers.readFromFile(path);
        int version = headers.getVersion();
        if(version == 0){
            dataTimes = getDateV0(headers,path,resutls);
        }else if(version == 1){
            dataTimes = getDateV1(headers,path,resutls);
        }else if(version == 2){
            dataTimes = getDateV2(headers,path,resutls);
        }else if(version == 3){
            dataTimes = getDateV3(headers,path,resutls);
        }

        return dataTimes;
    }

    /**
     * 无文件头，6个字节为一组：FHR，TOCO，AFM，状态1，状态2，保留
     * 每两组只取一组数据，另一组的状态位合并进来
     */
    private static Listener.TimeData[] getDateV0(FhrHeader headers,File path,int[] per){
        Listener.TimeData[] dataTimes = null;
        // Each 24-byte block is four six-byte records, and two of them become samples. For
        // example, a 240-byte file gives per[0] 10, realSize 40 records and groups 20 entries.
        // Trailing bytes short of a full block are not counted.
        per[0] = (int)(path.length()/24);
        int realSize = per[0] * 4;

        // Files under 24 bytes return null without opening the stream.
        if(realSize == 0){
            return dataTimes;
        }

        int groups = realSize/(2);
        // Starts true so that the toggle at the top of the loop makes the first record status-only
        // and the second record the first kept sample.
        Boolean isSerialHR = true;
        int[] status = new int[]{0,0};
        int index = 0;
        try{
            FileInputStream fIn = new FileInputStream(path.getAbsolutePath());
            dataTimes = new Listener.TimeData[groups];

            // 1020 bytes hold exactly 170 six-byte records, so a full read ends on a record
            // boundary, and the toggle state carries over between reads.
            byte[] buffer = new byte[1020];
            int read = fIn.read(buffer);
            outer:
            while(read>0){
                int i = 0;
                // Scanning stops when fewer than six bytes remain in the current read, and those
                // bytes are not carried into the next read.
                while(i<=(read-6)){
                    if(!isSerialHR){
                        isSerialHR = true;
                    }else{
                        isSerialHR = false;
                    }
                    //暂存被跳过那一组的状态
                    if(!isSerialHR){
                        status[0] = buffer[i+3] & 0xff;
                        status[1] = buffer[i+4] & 0xff;
                    }
                    if(isSerialHR){
                        if(index<groups){
                            //获得该分钟的数据
                            dataTimes[index] = new Listener.TimeData();
                            dataTimes[index].heartRate = buffer[i] & 0xff;
                            dataTimes[index].tocoWave = buffer[i+1] & 0xff;
                            dataTimes[index].afmWave = buffer[i+2] & 0xff;
                            // The status bytes of the preceding skipped record are ORed in, so a
                            // flag raised in either record of the pair shows on the kept sample.
                            dataTimes[index].status1 = buffer[i+3]& 0xff | status[0];
                            dataTimes[index].status2 = buffer[i+4]& 0xff | status[1];

                            // Bit 3 of status1 sets beatZd and bit 2 sets beatBd. For example,
                            // status1 0x0C sets both, while 0x08 sets only beatZd.
                            if((dataTimes[index].status1 & (1<<3))!=0){
                                dataTimes[index].beatZd = 1;
                            }else{
                                dataTimes[index].beatZd = 0;
                            }

                            if((dataTimes[index].status1 & (1<<2))!=0){
                                dataTimes[index].beatBd = 1;
                            }else{
                                dataTimes[index].beatBd = 0;
                            }
                            // These counts accumulate in per[1] and per[2] across all kept
                            // samples.
                            if(dataTimes[index].beatZd == 1){
                                per[1]++;
                            }
                            if(dataTimes[index].beatBd == 1){
                                per[2]++;
                            }
                            index++;
                        }else{
                            // Once all groups entries are filled, any further file data is
                            // ignored.
                            break outer;
                        }
                    }
                    i+=6;
                }

                read = fIn.read(buffer);
            }
            fIn.close();

        }catch(IOException e){
            e.printStackTrace();
        }finally {
            // This runs after a normal end, after the early break and after an IOException, so any
            // slots not filled from the file become zero samples and the array has no null
            // entries. If opening the file failed, dataTimes is still null and null is returned.
            if(dataTimes!=null) {
                while (index<groups){
                    dataTimes[index++] = new Listener.TimeData(0, 0, 0);
                }
            }
        }

        return dataTimes;
    }

    /**
     * 跳过文件头，6个字节为一组：FHR1，TOCO，FHR2，状态1，状态2，保留
     * 每两组只取一组数据，另一组的状态位合并进来
     */
    private static Listener.TimeData[] getDateV1(FhrHeader headers, File path, int[] per){
        Listener.TimeData[] dataTimes = null;
        // Uses the same block count as version 0, but the header bytes are subtracted from the
        // length first.
        per[0] = (int)((path.length()-headers.length)/24);
        int realSize = per[0] * 4;
        if(realSize == 0){
            return dataTimes;
        }

        int groups = realSize/(2);
        Boolean isSerialHR = true;
        int[] status = {0,0};
        int index = 0;
        try{
            FileInputStream fIn = new FileInputStream(path.getAbsolutePath());
            // Positions the stream at the first sample record, since the header was already parsed
            // in getDatas.
            fIn.skip(headers.length);
            dataTimes = new Listener.TimeData[groups];

            byte[] buffer = new byte[1020];
            int read = fIn.read(buffer);
            outer:
            while(read>0){
                int i = 0;
                while(i<=(read-6)){
                    if(!isSerialHR){
                        isSerialHR = true;
                    }else{
                        isSerialHR = false;
                    }
                    //暂存被跳过那一组的状态
                    if(!isSerialHR){
                        status[0] = buffer[i+3] & 0xff;
                        status[1] = buffer[i+4] & 0xff;
                    }
                    if(isSerialHR){
                        if(index<groups){
                            //获得该分钟的数据
                            dataTimes[index] = new Listener.TimeData();
                            dataTimes[index].heartRate = buffer[i] & 0xff;
                            dataTimes[index].tocoWave = buffer[i+1] & 0xff;
                            // Versions 1 and 2 store a second heart rate in byte 2 where version 0
                            // has AFM, so afmWave is not set here.
                            dataTimes[index].heartRate2 = buffer[i+2] & 0xff;
                            dataTimes[index].status1 = buffer[i+3]& 0xff | status[0];
                            dataTimes[index].status2 = buffer[i+4]& 0xff | status[1];
                            if((dataTimes[index].status1 & (1<<3))!=0){
                                dataTimes[index].beatZd = 1;
                            }else{
                                dataTimes[index].beatZd = 0;
                            }
                            if((dataTimes[index].status1 & (1<<2))!=0){
                                dataTimes[index].beatBd = 1;
                            }else{
                                dataTimes[index].beatBd = 0;
                            }
                            if(dataTimes[index].beatZd == 1){
                                per[1]++;
                            }
                            if(dataTimes[index].beatBd == 1){
                                per[2]++;
                            }
                            index++;
                        }else{
                            break outer;
                        }
                    }
                    i+=6;
                }
                read = fIn.read(buffer);
            }
            fIn.close();

        }catch(IOException e){
            e.printStackTrace();
        }finally {
            if(dataTimes!=null) {
                while (index<groups){
                    dataTimes[index++] = new Listener.TimeData(0, 0, 0);
                }
            }
        }

        return dataTimes;
    }

    /**
     * Version 2 files use the same record layout as version 1.
     */
    private static Listener.TimeData[] getDateV2(FhrHeader headers,File path,int[] per){
        return getDateV1(headers,path,per);
    }

    /**
     * 跳过文件头，6个字节为一组：FHR1，FHR2，AFM，TOCO，状态1，状态2
     * 每两组只取一组数据，另一组的状态位合并进来
     */
    private static Listener.TimeData[] getDateV3(FhrHeader headers,File path,int[] per){
        Listener.TimeData[] dataTimes = null;
        per[0] = (int)((path.length()-headers.length)/24);
        int realSize = per[0] * 4;

        if(realSize == 0){
            return dataTimes;
        }

        int groups = realSize/(2);
        Boolean isSerialHR = true;
        int[] status = {0,0};
        int index = 0;
        try{
            FileInputStream fIn = new FileInputStream(path.getAbsolutePath());
            fIn.skip(headers.length);
            dataTimes = new Listener.TimeData[groups];

            byte[] buffer = new byte[1020];
            int read = fIn.read(buffer);
            outer:
            while(read>0){
                int i = 0;
                while(i<=(read-6)){
                    if(!isSerialHR){
                        isSerialHR = true;
                    }else{
                        isSerialHR = false;
                    }
                    //暂存被跳过那一组的状态
                    if(!isSerialHR){
                        // Version 3 keeps its status bytes at offsets 4 and 5, one position later
                        // than in versions 1 and 2, for both the stashed and the merged status.
                        status[0] = buffer[i+4] & 0xff;
                        status[1] = buffer[i+5] & 0xff;
                    }
                    if(isSerialHR){
                        if(index<groups){
                            //获得该分钟的数据
                            dataTimes[index] = new Listener.TimeData();
                            dataTimes[index].heartRate = buffer[i] & 0xff;
                            dataTimes[index].heartRate2 = buffer[i+1] & 0xff;
                            dataTimes[index].afmWave = buffer[i+2] & 0xff;
                            dataTimes[index].tocoWave = buffer[i+3] & 0xff;
                            dataTimes[index].status1 = buffer[i+4]& 0xff | status[0];
                            dataTimes[index].status2 = buffer[i+5]& 0xff | status[1];
                            if((dataTimes[index].status1 & (1<<3))!=0){
                                dataTimes[index].beatZd = 1;
                            }else{
                                dataTimes[index].beatZd = 0;
                            }
                            if((dataTimes[index].status1 & (1<<2))!=0){
                                dataTimes[index].beatBd = 1;
                            }else{
                                dataTimes[index].beatBd = 0;
                            }
                            if(dataTimes[index].beatZd == 1){
                                per[1]++;
                            }
                            if(dataTimes[index].beatBd == 1){
                                per[2]++;
                            }
                            index++;
                        }else{
                            break outer;
                        }
                    }
                    i+=6;
                }

                read = fIn.read(buffer);
            }
            fIn.close();

        }catch(IOException e){
            e.printStackTrace();
        }finally {
            if(dataTimes!=null) {
                while (index<groups){
                    dataTimes[index++] = new Listener.TimeData(0, 0, 0);
                }
            }
        }

        return dataTimes;
    }
}

/*
 * Drives a firmware upgrade over a single BLE characteristic: the firmware is read from a Uri,
 * checked for a marker, padded to 16-byte blocks, then sent as a start command, numbered 20-byte
 * packets and a final CRC command. init must be called before upgrade, which runs checkFile,
 * openNotify, startOTA and sendPackage in that order, each later step being started from a
 * notification or write callback of the step before. The action field tells the notify callback
 * which step a device reply belongs to, and a Timer reports a timeout if the start or CRC reply
 * does not arrive. Results reach the caller only through the UpgradeCallBack's testInfo,
 * upgradeProgress, Error and upgradeComplete methods.
 */
package com.lanmenex.unityotasdk;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.lanmenex.unityotasdk.callback.UpgradeCallBack;
import com.lanmenex.unityotasdk.utils.ByteUtils;
import com.lanmenex.unityotasdk.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PixartOTAController {
    private final String TAG = PixartOTAController.class.getSimpleName();
    /**
     * Shared instance handed out by getInstance; the constructor is public as well, and the UUID
     * fields are static, so they are shared by every instance.
     */
    private static PixartOTAController pixartOTAController;
    private Application application;
    private BleDevice bleDevice;
    // file path
    private String zipPath;
    // ota service UUID
    private static String pixartServiceUuid;
    // ota Characteristic UUID
    private static String pixartUuid;


    /**
     * Firmware bytes; after checkFile they are padded with 0xff to a multiple of 16, which
     * sendPackage relies on when it copies 16 bytes per packet.
     */
    private byte[] binData;
    private Handler handler;
    /**
     * Values for action; the notify callback reads action to decide how to parse a reply, so it is
     * set before the matching command is written.
     */
    private static final int START_OTA = 1;
    private static final int SEND_PACKAGE = 2;
    private static final int CRC = 3;
    private int action = START_OTA;
    /**
     * 1-based number of the packet last sent; it goes into bytes 1 and 2 of each packet, low byte
     * first.
     */
    private int index = 0;
    private int totalPackageNum = 0;
    private Uri zipUri;
    private JSONObject deviceInfo;
    /**
     * Timer and task for the 10 second reply timeout of the start and CRC steps; clearTimeout
     * cancels and nulls both.
     */
    private Timer timer;
    private TimerTask timerTask;
    private UpgradeCallBack upgradeCallBack;

    public PixartOTAController() {
        // Delayed steps, the packet chain and timeout errors are posted to the main looper, so
        // they run on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static PixartOTAController getInstance() {
        // Creates the shared instance lazily, checking again under a class lock so two threads do
        // not both create it.
        if (pixartOTAController == null) {
            synchronized (DfuOTAController.class) {
                if (pixartOTAController == null) {
                    pixartOTAController = new PixartOTAController();
                }
            }
        }
        return pixartOTAController;
    }

    /**
     * Stores what the later steps read; it must run before upgrade, since upgrade calls
     * upgradeCallBack at once and checkFile reads zipUri.
     */
    public void init(Application application, BleDevice bleDevice, String path, String serviceUuid, String characteristicUuid,
                     Uri zipUri, UpgradeCallBack callBack) {
        this.application = application;
        this.bleDevice = bleDevice;
        this.zipPath = path;
        // Static fields, so a later init on any instance replaces the UUIDs for all of them.
        pixartServiceUuid = serviceUuid;
        pixartUuid = characteristicUuid;
        this.zipUri = zipUri;
        upgradeCallBack = callBack;
    }

    /**
     * Entry point; the upgrade continues asynchronously from here, and success or failure is
     * reported only through the callback.
     */
    public void upgrade(JSONObject object){
        upgradeCallBack.testInfo("Start upgrade");
        deviceInfo = object;
        checkFile();
    }

    private void checkFile(){
        upgradeCallBack.testInfo("Start checkFile");
        File file;
        // On Android 10 and later the Uri is turned into a file, copying content Uris to a cache
        // file; below that the Uri path is opened directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = uriToFileApiQ(zipUri);
        } else {
            String filePath = zipUri.getPath();
            file = new File(filePath);
        }

        binData = readFileToByteArray(file);
        // readFileToByteArray returns null for a missing file, an empty file or a read error, all
        // reported with this one message.
        if (binData == null) {
            upgradeCallBack.Error("The file is missing or empty!");
            return;
        }
        // The firmware must contain this ASCII marker somewhere; includeByteArrayIndex returns -1
        // only when it is absent.
        byte[] markData = "ITCFDsc".getBytes();
        LogUtils.e(application, TAG,"markData length:" + markData.length);
        boolean islegal = includeByteArrayIndex(binData, markData) != -1;
        LogUtils.e(application, TAG,"islegal:" + islegal);
        if (!islegal) {
            upgradeCallBack.Error("The file is not a legal firmware file!");
            return;
        }

        List<Byte> byteList = new ArrayList<>();
        for (byte aByte : binData) {
            byteList.add(aByte);
        }

        // pad to a multiple of 16 bytes with 0xff
        int remainder = binData.length % 16;
        // Example: a 100-byte file has remainder 4, so 12 bytes of 0xff are added, giving 112
        // bytes or seven 16-byte blocks; a file already a multiple of 16 is left unchanged.
        if (remainder > 0) {
            for (int i = 0; i < 16 - remainder; i++) {
                byteList.add((byte) 0xff);
            }
        }

        binData = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            binData[i] = byteList.get(i);
        }

        LogUtils.e(application, TAG,"binData length:" + binData.length);

        // Padding is finished before notify is opened, since the packet and CRC steps read binData
        // as it stands here.
        openNotify();
    }

    private void openNotify(){
        upgradeCallBack.testInfo("Open notify");
        // Every device reply for the whole run arrives through this one callback; it stays
        // registered until a successful CRC reply removes it.
        BleManager.getInstance().notify(bleDevice, pixartServiceUuid, pixartUuid, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                LogUtils.e(application, TAG,"onNotifySuccess");
                // WRITE_TYPE_DEFAULT requests writes with a response, so onWriteSuccess in the
                // packet chain follows the write's acknowledgement.
                BleManager.getInstance().getBluetoothGatt(bleDevice).getService(UUID.fromString(pixartServiceUuid))
                        .getCharacteristic(UUID.fromString(pixartUuid)).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The start command goes out 500 ms after notifications are enabled.
                handler.postDelayed(() -> startOTA(), 500);

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LogUtils.e(application, TAG,"onNotifyFailure:" + exception.toString());
                upgradeCallBack.Error("openNotify:" + exception.toString());

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                boolean isError = false;
                String str = ByteUtils.toHexString(data);
                String itemStr = "start_ota";
                // Reply layout depends on the step: for start, byte 0 is 0x01 on success; during
                // packets, byte 3 equal to 0x02 marks an error; for CRC, byte 1 is 0x01 on success
                // and 0x02 on failure; other values are only logged.
                switch (action){
                    case START_OTA:
                        clearTimeout();
                        itemStr = "start_ota";
                        if (data.length > 0 && data[0] == 0x01) {
                            // A good start reply cancels the timeout and begins the packet chain.
                            sendPackage();
                        } else {
                            isError = true;
                            upgradeCallBack.Error("start_ota error code:" + str);
                        }
                        break;
                    case SEND_PACKAGE:
                        itemStr = "send_package";
                        // Packet replies do not advance the chain, which moves on from write
                        // success; a reply here can only stop it.
                        if (data.length > 3) {
                            if (data[3] == 0x02) {
                                upgradeCallBack.Error("send_package error code:" + str);
                                isError = true;
                            }
                        }
                        break;
                    case CRC:
                        clearTimeout();
                        itemStr = "crc";
                        if (data.length > 1) {
                            if (data[1] == 0x01) {
                                // Removing the notify callback on success ends the run.
                                BleManager.getInstance().removeNotifyCallback(bleDevice,pixartUuid);
                                upgradeCallBack.upgradeComplete(true, "upgradeComplete");
                            } else if (data[1] == 0x02){
                                upgradeCallBack.Error("crc error code:" + str);
                                isError = true;
                            }
                        }
                        break;
                }

                LogUtils.e(application, TAG, itemStr + " response:" + str);
                upgradeCallBack.testInfo(itemStr + " response:" + str);
                // Any error cancels the timeout and removes and drops the packet runnable, so no
                // further packet is posted from the handler queue.
                if (isError) {
                    clearTimeout();
                    handler.removeCallbacks(sendDataRunnable);
                    sendDataRunnable = null;
                }
            }
        });
    }

    /**
     * 开始OTA
     */
    private void startOTA(){
        upgradeCallBack.testInfo("Send startOTA command");
        // The task first fires after 10 s and then calls clearTimeout, so it reports at most one
        // timeout; a reply in time cancels it first.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> upgradeCallBack.Error("Update Timeout!"));
                clearTimeout();
            }
        };
        timer.schedule(timerTask, 10000, 10000);
        // action is set before the write so the reply is matched to the start step.
        action = START_OTA;
        final byte[] bytes = new byte[1];
        bytes[0] = 0x01;
        BleManager.getInstance().write(bleDevice, pixartServiceUuid, pixartUuid, bytes, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        String str = ByteUtils.toHexString(justWrite);
                        LogUtils.e(application, TAG,"startOTA WriteSuccess:" + str);
                        BleManager.getInstance().removeWriteCallback(bleDevice, pixartUuid);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed start write cancels the timeout so no second error is reported
                        // for it.
                        clearTimeout();
                        upgradeCallBack.Error("start_ota onWriteFailure:" + exception.toString());
                    }
                });
    }

    /**
     * synchronized because it is called from the Timer thread, the main thread and BLE callbacks;
     * repeated calls do nothing more once both fields are null.
     */
    private synchronized void clearTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void sendPackage() {
        upgradeCallBack.testInfo("Start sendPackage");
        action = SEND_PACKAGE;
        index = 0;
        // One more than the number of data blocks, because the extra run sends the CRC. Example:
        // 32 padded bytes give 2 data packets and totalPackageNum 3; the third run finds sumRemain
        // 0, starts the CRC step and reports 3*100/3 = 100 percent.
        totalPackageNum = (binData.length / 16) + 1;
        sendDataRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run sends one packet and the next run is posted only from that packet's
                // write success, so one packet write is in flight at a time.
                if (binData.length > 0) {
                    index = index + 1;
                    // Byte offset of this packet: packet 1 starts at 0, packet 2 at 16.
                    int curSumBufByteCnt = (index - 1)* 16;
                    int sumRemain = binData.length - curSumBufByteCnt;
                    if (sumRemain > 0) {
                        byte[] bytes = new byte[20];
                        bytes[0] = 0x02;
                        bytes[1] = (byte)(index);
                        // The index is stored in two bytes, low first, so values above 65535 wrap
                        // around.
                        bytes[2] = (byte)((index >> 8) & 0xff);

                        // Always copies 16 bytes; the padding in checkFile makes every remaining
                        // block exactly 16 bytes long.
                        System.arraycopy(binData, curSumBufByteCnt, bytes, 3, 16);
                        // The checksum is computed while bytes[19] is still zero, so it equals the
                        // sum of the 16 data bytes.
                        bytes[19] = checkSum(bytes);
                        String str = ByteUtils.toHexString(bytes);
                        LogUtils.e(application, TAG,"send_package:" + str);
                        BleManager.getInstance().write(bleDevice, pixartServiceUuid, pixartUuid, bytes, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                handler.post(sendDataRunnable);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                upgradeCallBack.Error("send_package error:" + exception.toString());
                                handler.removeCallbacks(sendDataRunnable);
                                sendDataRunnable = null;
                            }
                        });
                    } else {
                        // The CRC reply gets its own 10 s timeout, set before the command is sent.
                        action = CRC;
                        //开始计时
                        timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(() -> upgradeCallBack.Error("Update Timeout!"));
                                clearTimeout();
                            }
                        };
                        timer.schedule(timerTask, 10000, 10000);

                        // CRC command: 0x03, 0x01, then the low 32 bits of crc over the padded
                        // data, lowest byte first.
                        final byte[] crcData = new byte[6];
                        crcData[0] = 0x03;
                        crcData[1] = 0x01;
                        long crc = crc(binData);
                        crcData[2] = (byte) (crc & 0xff);
                        crcData[3] = (byte) (crc >> 8 & 0xff);
                        crcData[4] = (byte) (crc >> 16 & 0xff);
                        crcData[5] = (byte) (crc >> 24 & 0xff);

                        // The CRC command is written 500 ms after the last packet.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance().write(bleDevice, pixartServiceUuid, pixartUuid, crcData,
                                        new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                LogUtils.e(application, TAG,"CRC onWriteSuccess");
                                                BleManager.getInstance().removeWriteCallback(bleDevice, pixartUuid);
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                                clearTimeout();
                                                // A failure whose description contains this text is
                                                // not reported as an error; the timeout is still
                                                // cancelled and the chain stopped.
                                                if (!exception.getDescription().contains("Timeout Exception Occurred")) {
                                                    upgradeCallBack.Error("crc error:" + exception.toString());
                                                }
                                                handler.removeCallbacks(sendDataRunnable);
                                                sendDataRunnable = null;
                                            }
                                        });
                            }
                        }, 500);
                    }
                    // Progress is reported after each run, including the run that starts the CRC
                    // step.
                    int progress = index * 100 / totalPackageNum;
                    upgradeCallBack.upgradeProgress(progress, index, totalPackageNum);
                }
            }
        };
        // The first packet goes out 500 ms after the start reply.
        handler.postDelayed(sendDataRunnable, 500);
    }

    private Runnable sendDataRunnable;

    /**
     * Adds bytes from index 3 to the end in a byte, so the result is the sum modulo 256; the
     * command and index bytes are left out.
     */
    private byte checkSum(byte[] data) {
        byte sum = 0;
        for (int i = 3; i < data.length; i++) {
            sum += data[i];
        }
        return sum;
    }

    /**
     * @param data 校验的文件数据
     * @return CRC 校验值
     */
    public long crc(byte[] data) {
        // Computes the CRC bit by bit with the reflected polynomial 0xEDB88320, starting from all
        // ones; no final inversion is applied before returning.
        final int polynomial = 0xedb88320;
        long check = 0xffffffff;
        for (int index = 0; index < data.length; ++index) {
            // The mask keeps only the low 8 bits, cutting off the sign extension of a negative
            // byte.
            long temp = (check ^ data[index]) & 0xFF;
            for (int i = 0; i < 8; ++i) {
                if ((1 & temp) != 0) {
                    temp = ((temp >> 1) & 0x7FFFFFFF) ^ polynomial;
                } else {
                    temp = ((temp >> 1) & 0x7FFFFFFF);
                }
            }
            // Shifts the running value right by one byte, keeping 24 bits, and folds in the
            // processed byte.
            check = ((check >> 8) & 0xFFFFFF) ^ temp;
        }
        return check;
    }

    /**
     * Returns the position just after the first match of contain in source, the source length when
     * the match ends the array, or -1 when there is none. Example: "xxITCFDscyy" with the 7-byte
     * marker matches from index 2 and returns 9.
     */
    private int includeByteArrayIndex(byte[] source, byte[] contain) {
        int position = -1;
        int size = source.length;
        int index = 0;
        if (size < contain.length) {
            return position;
        } else {
            for (int i = 0; i < size; i++) {
                byte b = source[i];
                if (index == contain.length) {
                    Log.e(TAG, "i:" + i);
                    return i;
                }
                if (b != contain[index]) {
                    // The next try starts one byte after the start of this partial match.
                    i -= index;
                    // Stops early once fewer bytes remain after i than the pattern needs.
                    if ((size - i - 1) < contain.length) {
                        break;
                    } else {
                        index = 0;
                        continue;
                    }
                }
                index++;

            }
            // A mark that ends the file is found too.
            return index == contain.length ? size : position;
        }
    }

    /**
     * file Uris map to their path and content Uris are copied into the external cache dir; any
     * other scheme, an empty query or a failed copy returns null.
     */
    public File uriToFileApiQ(Uri uri) {
        File file = null;
        //android10以上转换
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = application.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    // Keeps only the last path part of the display name, so the copy is written
                    // directly inside the cache dir.
                    displayName = new File(displayName).getName();
                }
                // The prefix is a number from 1000 to 2000, so copies of files with the same
                // display name usually get different names.
                File cache = new File(application.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    FileUtils.copy(is, fos);
                    file = cache;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return file;
    }

    /**
     * 获取真实文件路径
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        //需要把查询出来的列定位到_data
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = application.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * 转byte数组
     */
    private byte[] readFileToByteArray(File file) {
        FileInputStream fis = null;
        if (file == null || !file.exists()) {
            LogUtils.e(application, TAG,"File doesn't exist!");
            return null;
        }

        try {
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();

            // An empty file returns null here; the finally block still closes the stream.
            if (fc.size() == 0) {
                LogUtils.e(application, TAG,"The FileInputStream has no content!");
                return null;
            }
            //创建的字节数组的长度就是文件的长度
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            try {
                // The stream is closed here and again in finally; closing a FileInputStream a
                // second time has no effect.
                fis.close();
            } catch (IOException e) {
                return null;
            }

            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }
        }
    }
}

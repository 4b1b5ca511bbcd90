/*
 * Runs a command/response session with a BLE device over GATT: connect, discover services, enable
 * notifications, then work through a queue of commands inside a login and logout exchange. Public
 * calls fill mCommands and call sendCommands, which writes only a login-key request. Each
 * notification then goes through receiveByte, whose answer decides the next write, so the queue
 * advances one entry per device reply through generateNextCommand. Long values are written, and
 * long answers read, in chunks tracked by the atomic counters and mPackageBuffer. Each write that
 * reaches the characteristic arms a 1500 ms timer that resends the last bytes, and results reach
 * the UI as numbered messages through BluetoothApiListener.
 */
package com.ub.gan.di.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothBLEApi {

    private static final String TAG = "BluetoothBLEApi";
    /**
     * Standard Client Characteristic Configuration descriptor; onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE to it so the device pushes changes of the TX characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up after discovery; when this service and TX_CHAR_UUID are present, notifications are
     * enabled on that characteristic as well as on the first characteristic of the last service.
     */
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Permission set for devices below Android 12; checkRequiredPermissionGranted tests only fine
     * location from it.
     */
    public static final String[] BLE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Permission set for Android 12 and later; checkRequiredPermissionGranted tests all three of
     * these.
     */
    public static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private Context mContext;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mBluetoothService;
    private BluetoothDevice mDevice;
    /**
     * Queue for the current session, replaced as a whole by getParamData and setParamData;
     * mIndexOfCommand points at the next entry to send.
     */
    private List<BluetoothCommandModel> mCommands = new ArrayList<>();
    private CustomBluetoothGattCallback mCallback;
    private int mIndexOfCommand = 0;
    /**
     * Command in flight: receiveByte reads answers against it, and its allData holds the last
     * bytes written so TimeOutTask can resend them. It is also replaced by built-in models for the
     * login-key request and the settings undo.
     */
    private BluetoothCommandModel mCommandModel;
    /**
     * Count of value bytes already packed into RS_DV_SET frames for the current long write;
     * formWritePackage advances it.
     */
    private AtomicInteger mWriteDataLength = new AtomicInteger(0);
    /**
     * 16-bit position taken from the device's last RS_DV_ACK and written big-endian into bytes 1
     * and 2 of the next write frame.
     */
    private AtomicInteger mWriteStartIndex = new AtomicInteger(0);
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    /**
     * Reassembly buffer for chunked RS_DV_SET answers, sized to the command's getDataLength();
     * mIndexPackageBuffer is the next free slot.
     */
    private byte[] mPackageBuffer;
    private Integer mIndexPackageBuffer = 0;
    private BluetoothApiListener mBluetoothApiListener;
    private Disposable mCalibrationSubscription;
    public boolean isTurbo;

    /**
     * Gate so sendCommands writes the login-key request once; it is set again when a reply cancels
     * a timer, when retries run out, or after service discovery.
     */
    private boolean mIsNoDoubleLogin = true;
    /**
     * Number of consecutive timeouts for the current write; any incoming notification resets it to
     * 0.
     */
    private AtomicInteger mCounterForResend = new AtomicInteger(0);

    /**
     * A new Timer is created and stored on every write, so this field always refers to the most
     * recent one.
     */
    private Timer mTimeOutTimer;

    public BluetoothBLEApi(Context mContext) {
        this.mContext = mContext;
        mCallback = new CustomBluetoothGattCallback();
    }

    /**
     * Each boolean is true when a permission is missing, so the result is true only when none is
     * missing: fine location, scan and connect on Android 12 and later, fine location alone below
     * that.
     */
    public static boolean checkRequiredPermissionGranted(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //if >= Android 12

            boolean location = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            boolean scan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
            boolean connect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;

            return !(location || scan || connect);

        } else {//if Android < 12

            boolean location = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            return !location;
        }
    }

    /**
     * Stores address and name of mDevice under keys read from string resources; mDevice must
     * already be set by connect.
     */
    public void saveDevice() {
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), mDevice.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), mDevice.getName())
                .apply();
    }

    /**
     * Cancels any discovery running so startDiscovery begins a fresh run, then stops it 2000 ms
     * later on the main looper; found devices are not handled here.
     */
    public void rescanDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();

        final Handler mHandler = new Handler(mContext.getMainLooper());
        mHandler.postDelayed(() -> mBluetoothAdapter.cancelDiscovery(), 2000);
    }

    /**
     * Closes a previous GATT client first so only one is held; autoConnect false asks for a direct
     * connection, and state changes arrive in mCallback.
     */
    public void connect(BluetoothDevice device) {
        this.mDevice = device;

        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.close();
        }

        this.mBluetoothGatt = mDevice.connectGatt(mContext, false, mCallback);
        this.mBluetoothGatt.connect();
    }

    /**
     * Acts only while connected; otherwise nothing is cleared, including mDevice. After a
     * disconnect here mDevice is null, so resend reports code 5 instead of reconnecting.
     */
    public void disconnect() {
        if (mIsConnected.get()) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
            }
            this.mBluetoothService = null;
            this.mBluetoothGatt = null;
            this.mDevice = null;
            mIsConnected.set(false);
        }
    }

    /**
     * Builds READ_PARAM entries with null values, so generateNextCommand sends the two-byte
     * RS_GET_PARAM_DATA request, or the RS_ID_KEY form.
     */
    public void getParamData(CommandEnum... commands) {
        mCommands.clear();
        for (CommandEnum command : commands) {
            mCommands.add(new BluetoothCommandModel(command, BluetoothCommandType.READ_PARAM, null));
        }
        sendCommands();
    }

    /**
     * Copies the caller's entries; the type of each one decides how generateNextCommand frames it.
     */
    public void setParamData(List<BluetoothCommandModel> commands) {
        mCommands.clear();
        mCommands.addAll(commands);
        sendCommands();
    }

    /**
     * When connected after calibration, resends only if the queue is non-empty and its first entry
     * is not WRITE_PARAM. When connected otherwise, reports 9 and restarts the session. When
     * disconnected with a known device, reports 9 and reconnects without sending the queue. With
     * no device, reports 5.
     */
    public void resend(boolean isAfterCalibration) {
        if (mIsConnected.get()) {
            if (isAfterCalibration) {
                if (!mCommands.isEmpty() && !BluetoothCommandType.WRITE_PARAM.equals(mCommands.get(0).getType())) {
                    mBluetoothApiListener.sendMessage(9, -1, null);
                    sendCommands();
                }
            } else {
                mBluetoothApiListener.sendMessage(9, -1, null);
                sendCommands();
            }
        } else if (mDevice != null) {
            mBluetoothApiListener.sendMessage(9, -1, null);
            connect(mDevice);
        } else {
            mBluetoothApiListener.sendMessage(5, 0, null);
        }
    }

    /**
     * Needs mDevice to be set, unlike getDeviceMacAddress, which has a fallback when no device is
     * stored.
     */
    public String getDeviceName() {
        return mDevice.getName();
    }

    /**
     * Also the preference key under which receiveByte looks up the device password.
     */
    public String getDeviceMacAddress() {
        if (mDevice != null) {
            return mDevice.getAddress();
        }
        return "";
    }

    public boolean isConnected() {
        return mIsConnected.get();
    }

    /**
     * Resets the queue index and makes a DEFAULT RS_LOGIN_KEY model current, so a timeout resend
     * or an error refers to the login. The queue itself starts only once the device accepts the
     * login with RS_ST_OK for RS_LOGIN_ENTER. When the gate is closed nothing is written, though
     * index and model are still reset.
     */
    private void sendCommands() {
        if (mIsConnected.get()) {
            mIndexOfCommand = 0;
            mCommandModel = new BluetoothCommandModel(CommandEnum.RS_LOGIN_KEY, BluetoothCommandType.DEFAULT, null);
            byte[] mData = new byte[]{
                    (byte) CommandEnum.RS_LOGIN_KEY.getCode(), 0
            };
            if (mIsNoDoubleLogin) {
                writeBytes(mData);
                mIsNoDoubleLogin = false;
            }
        } else {
            mBluetoothApiListener.sendMessage(5, 0, null);
        }
    }

    /**
     * Ack frame [RS_DV_ACK, low byte of pos, size]; only the low 8 bits of pos go out, so pos
     * 0x0123 with 16 bytes gives [ACK, 0x23, 16].
     */
    private byte[] formAnswerForPackageData(int pos, int size) {
        byte[] result = new byte[3];
        result[0] = (byte) (CommandEnum.RS_DV_ACK.getCode() & 0xff);
        result[1] = (byte) (pos & 0xFF);
        result[2] = (byte) size;
        return result;
    }

    /**
     * Two-byte frame with second byte 0; the device's RS_ST_OK for RS_LOGIN_EXIT then triggers the
     * completion messages in receiveByte.
     */
    private void logout() {
        byte[] mDataForSend = new byte[2];
        mDataForSend[0] = (byte) CommandEnum.RS_LOGIN_EXIT.getCode();
        writeBytes(mDataForSend);
    }

    /**
     * Sends the next queued entry; like generateNextCommand, it expects mIndexOfCommand to be
     * below mCommands.size().
     */
    public void continueQueueCommand() {
        this.generateNextCommand();
    }

    private void writeBytes(byte[] mDataForSend) {
        // Stored before anything else, so a timeout resend repeats exactly these bytes, even when
        // the service is missing and a reconnect is started instead.
        this.mCommandModel.setAllData(mDataForSend);

        if (mBluetoothService == null || mBluetoothService.getCharacteristics().isEmpty()) {
            connect(mDevice);
        } else {
            // Arms a 1500 ms timeout for this write; receiveByte cancels it when any notification
            // arrives.
            this.mTimeOutTimer = new Timer();
            this.mTimeOutTimer.schedule(new TimeOutTask(), 1500L);
            if (null == mDataForSend) {
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Log text lists the bytes as unsigned decimals separated by commas.
            for (int i = 0; i < mDataForSend.length; i++) {
                stringBuilder.append(mDataForSend[i] & 0xff);
                if ((i != (mDataForSend.length - 1)))
                    stringBuilder.append(", ");
            }
            Utils.appendLog("Send command " + CommandEnum.getCommandByCode(mDataForSend[0] & 0xff) + ": " + stringBuilder.toString());
            LogUtils.i(TAG, "Send command " + CommandEnum.getCommandByCode(mDataForSend[0] & 0xff) + ": " +  Arrays.toString(mDataForSend));

            // Writes to the first characteristic of the service picked in onServicesDiscovered.
            // onCharacteristicWrite ignores the result, so pacing rests on device replies and the
            // timeout.
            BluetoothGattCharacteristic mCharacteristic = this.mBluetoothService.getCharacteristics().get(0);
            mCharacteristic.setValue(mDataForSend);
            this.mBluetoothGatt.writeCharacteristic(mCharacteristic);
        }
    }

    /**
     * Next frame of a long write: [RS_DV_SET, index high, index low, payload], at most 19 bytes.
     * The first frame puts the command code at byte 3 followed by 15 value bytes, later frames
     * carry 16, and the last carries the rest. For a 40-byte value: 15 bytes, then 16 (31 done),
     * then 9 in a 12-byte frame, and the next call returns the 3-byte RS_DV_COMPLETE with the same
     * index.
     */
    private byte[] formWritePackage() {
        int left = mCommandModel.getValue().length - mWriteDataLength.get();
        if (mWriteDataLength.get() >= mCommandModel.getValue().length) {
            byte[] mResetArray = new byte[3];
            mResetArray[0] = (byte) (CommandEnum.RS_DV_COMPLETE.getCode() & 0xff);
            mResetArray[1] = (byte) ((mWriteStartIndex.get() >> 8) & 0xff);
            mResetArray[2] = (byte) (mWriteStartIndex.get() & 0xff);
            return mResetArray;
        }
        byte[] mHeader;
        // Since only values over 18 bytes are chunked, the first call always has more than 15
        // bytes left and takes this branch, which adds the command code.
        if (left > 15) {
            mHeader = new byte[19];
            mHeader[0] = (byte) (CommandEnum.RS_DV_SET.getCode() & 0xff);
            mHeader[1] = (byte) ((mWriteStartIndex.get() >> 8) & 0xff);
            mHeader[2] = (byte) (mWriteStartIndex.get() & 0xff);
            if (mWriteDataLength.get() == 0) {
                mHeader[3] = (byte) (mCommandModel.getCommand().getCode() & 0xff);
                for (int j = 0; j < 15; j++) {
                    mHeader[j + 4] = mCommandModel.getValue()[mWriteDataLength.getAndIncrement()];
                }
            } else {
                for (int j = 0; j < 16; j++) {
                    mHeader[j + 3] = mCommandModel.getValue()[mWriteDataLength.getAndIncrement()];
                }
            }
        } else {
            mHeader = new byte[3 + left];
            mHeader[0] = (byte) (CommandEnum.RS_DV_SET.getCode() & 0xff);
            mHeader[1] = (byte) ((mWriteStartIndex.get() >> 8) & 0xff);
            mHeader[2] = (byte) (mWriteStartIndex.get() & 0xff);

            for (int j = 0; j < left; j++) {
                mHeader[j + 3] = mCommandModel.getValue()[mWriteDataLength.getAndIncrement()];
            }
        }
        return mHeader;
    }

    /**
     * Takes the entry at mIndexOfCommand, post-increments the index, and frames it by type;
     * List.get throws when the index has reached the end of the queue.
     */
    private void generateNextCommand() {
        mCommandModel = mCommands.get(mIndexOfCommand++);
        // Serves as the copy offset 0 below and as the value index in the WRITE_PARAM loop.
        int i = 0;

        switch (mCommandModel.getType()) {
            case READ_PARAM:
                // Buffer for a chunked RS_DV_SET answer, reset for each read.
                mPackageBuffer = new byte[mCommandModel.getCommand().getDataLength()];
                mIndexPackageBuffer = 0;
                byte[] mDataForSend;
                // With a value the request is [RS_GET_PARAM_DATA, command code, value bytes].
                if (null != mCommandModel.getValue()) {
                    mDataForSend = new byte[2 + mCommandModel.getValue().length];
                    mDataForSend[0] = (byte) CommandEnum.RS_GET_PARAM_DATA.getCode();
                    mDataForSend[1] = (byte) (mCommandModel.getCommand().getCode());
                    System.arraycopy(mCommandModel.getValue(), i, mDataForSend, 2, mCommandModel.getValue().length);
                } else {

                    // The RS_ID_KEY read is sent as [command code, 4], not wrapped in
                    // RS_GET_PARAM_DATA.
                    if (CommandEnum.RS_ID_KEY.equals(mCommandModel.getCommand())) {
                        mDataForSend = new byte[]{(byte) (mCommandModel.getCommand().getCode()), 4};
                    } else {
                        mDataForSend = new byte[2];
                        mDataForSend[0] = (byte) CommandEnum.RS_GET_PARAM_DATA.getCode();
                        mDataForSend[1] = (byte) mCommandModel.getCommand().getCode();
                    }
                }
                writeBytes(mDataForSend);
                break;
            case WRITE_PARAM:
                mPackageBuffer = new byte[mCommandModel.getCommand().getDataLength()];
                mIndexPackageBuffer = 0;
                // A short write is [code, value], at most 19 bytes, the largest chunk frame size.
                // An 18-byte value fits one 19-byte frame; 19 bytes or more go through
                // formWritePackage with both counters reset.
                if (mCommandModel.getValue().length > 18) {

                    mWriteDataLength.set(0);
                    mWriteStartIndex.set(0);
                    mDataForSend = formWritePackage();
                } else {
                    mDataForSend = new byte[1 + mCommandModel.getValue().length];
                    mDataForSend[i] = (byte) mCommandModel.getCommand().getCode();
                    byte[] values = mCommandModel.getValue();
                    int maxI = values.length;
                    int dataIndex = 1;
                    while (i < maxI) {
                        mDataForSend[dataIndex] = values[i];
                        dataIndex++;
                        i++;
                    }
                }
                writeBytes(mDataForSend);
                break;
            // DEFAULT entries are sent as the bare command code.
            case DEFAULT:
                writeBytes(new byte[]{
                        (byte) mCommandModel.getCommand().getCode()
                });
                break;
        }
    }

    /**
     * Handles every notification: byte 0 is the answer code, which decides how the remaining bytes
     * are read and what is written next.
     */
    private void receiveByte(byte[] mDataFromDevice) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < mDataFromDevice.length; i++) {
            if (i == 0) {
                CommandEnum command = CommandEnum.getCommandByCode(mDataFromDevice[0] & 0xff);
                // In the log text, byte 0 shows as a command name when the code is known,
                // otherwise as a signed number.
                stringBuilder.append(command != null ? command.name() : (int) mDataFromDevice[i]);
            } else {
                stringBuilder.append(mDataFromDevice[i] & 0xff);
            }

            if ((i != (mDataFromDevice.length - 1)))
                stringBuilder.append(", ");
        }

        Utils.appendLog("Receive bytes: " + stringBuilder.toString());
        LogUtils.i(TAG,"Receive bytes: " + Arrays.toString(mDataFromDevice));

        // Any notification counts as a reply, so the pending timeout is cancelled, the retry count
        // cleared and the login gate reopened, even when the code turns out unknown below.
        if (null != this.mTimeOutTimer) {
            mCounterForResend.set(0);
            this.mTimeOutTimer.cancel();
            this.mTimeOutTimer.purge();
            mIsNoDoubleLogin = true;
        }

        CommandEnum answerFromDevice = CommandEnum.getCommandByCode(mDataFromDevice[0] & 0xff);
        if (answerFromDevice == null) {
            return;
        }

        switch (answerFromDevice) {
            // Challenge bytes after the code, followed by the password stored for this MAC, are
            // hashed by Utils.hashMd5 and sent back after RS_LOGIN_ENTER. The buffer has room for
            // six password bytes; a shorter password leaves zeros that are hashed too. A 9-byte
            // notification gives 8 challenge bytes and a 14-byte buffer.
            case RS_LOGIN_KEY:
                byte[] dataWithKey = new byte[mDataFromDevice.length + 5];
                String devicePassword = PreferenceUtils.getChipPreferences().getString(getDeviceMacAddress(), "");
                System.arraycopy(mDataFromDevice, 1, dataWithKey, 0, mDataFromDevice.length - 1);
                for (int i = 0; i < devicePassword.getBytes().length; i++) {
                    dataWithKey[mDataFromDevice.length - 1 + i] = devicePassword.getBytes()[i];
                }
                byte[] hashArray = Utils.hashMd5(dataWithKey);
                byte[] mDataForSend = new byte[hashArray.length + 1];
                mDataForSend[0] = (byte) CommandEnum.RS_LOGIN_ENTER.getCode();
                System.arraycopy(hashArray, 0, mDataForSend, 1, hashArray.length);
                writeBytes(mDataForSend);
                break;
            // In RS_ST_OK, byte 1 is the code of the command being acknowledged.
            case RS_ST_OK:
                // Login accepted: the queue starts from its first entry.
                if (CommandEnum.RS_LOGIN_ENTER.getCode() == (mDataFromDevice[1] & 0xff)) {
                    mIndexOfCommand = 0;
                    generateNextCommand();
                } else if (CommandEnum.RS_ID_WRITE_SETTING.getCode() == (mDataFromDevice[1] & 0xff)) {
                    // A turbo install writes the settings twice; the session ends after the last.
                    if (mIndexOfCommand < mCommands.size()) {
                        generateNextCommand();
                    } else {
                        logout();
                    }
                } else if (CommandEnum.RS_ID_UNDO_SETTING.getCode() == (mDataFromDevice[1] & 0xff)) {
                    // After the undo is acknowledged the session ends; the following RS_LOGIN_EXIT
                    // ack reports 4 with the undo code.
                    logout();
                } else if (CommandEnum.RS_ID_READY.getCode() == (mDataFromDevice[1] & 0xff)) {
                    // Byte 2 equal to 1 moves the queue on; any other value reports 10 with the
                    // current command code and leaves the session open.
                    if ((mDataFromDevice[2] & 0xff) == 1) {
                        generateNextCommand();
                    } else {
                        mBluetoothApiListener.sendMessage(10, mCommandModel.getCommand().getCode(), null);
                    }
                } else if (
                        CommandEnum.RS_LOGIN_EXIT.getCode() == (mDataFromDevice[1] & 0xff) || CommandEnum.RS_LINK.getCode() == (mDataFromDevice[1] & 0xff)) {
                    // Only RS_LOGIN_EXIT acks act here; RS_LINK acks are absorbed, so calibration
                    // polling waits for RS_ST_DATA.
                    if (CommandEnum.RS_LOGIN_EXIT.getCode() == (mDataFromDevice[1] & 0xff)) {
                        // After a settings write on a non-turbo chip, the logout ack starts
                        // calibration polling, and the success message 4 comes later from
                        // stopCalibrationListener.
                        if (CommandEnum.RS_ID_WRITE_SETTING.equals(mCommandModel.getCommand()) && !isTurbo) {
                            startCalibrationListener();
                        } else if (CommandEnum.RS_ID_UNDO_SETTING.equals(mCommandModel.getCommand())) {
                            mBluetoothApiListener.sendMessage(4, CommandEnum.RS_ID_UNDO_SETTING.getCode(), null);
                        } else {
                            mBluetoothApiListener.sendMessage(4, mCommandModel.getCommand().getCode(), null);
                        }
                    }
                } else {
                    // Any other ack ends a write: the chunk counters are cleared before the next
                    // entry or the logout.
                    mWriteDataLength.set(0);
                    mWriteStartIndex.set(0);
                    if (mIndexOfCommand < mCommands.size()) {
                        generateNextCommand();
                    } else {
                        logout();
                    }
                }
                break;
            case RS_DV_SET:
                // pos is the big-endian 16-bit position in bytes 1-2. Byte 3 of the first chunk is
                // not stored, the slot formWritePackage uses for the command code, and copying
                // stops once the buffer is full. The ack size counts every byte after the header,
                // so a 19-byte first chunk stores 15 bytes and acks 16.
                int pos = ((mDataFromDevice[1] & 0xff) << 8 | ((mDataFromDevice[2] & 0xff)));
                for (int j = 3; j < mDataFromDevice.length; j++) {
                    if (!(j == 3 && mIndexPackageBuffer.intValue() == 0)) {
                        if (mPackageBuffer == null || mIndexPackageBuffer >= mPackageBuffer.length) {
                            break;
                        }
                        mPackageBuffer[mIndexPackageBuffer++] = mDataFromDevice[j];
                    }
                }
                writeBytes(formAnswerForPackageData(pos, mDataFromDevice.length - 3));
                break;
            case RS_DV_ACK:
                // The device's position becomes the start index of the next frame, and
                // formWritePackage returns either the next chunk or RS_DV_COMPLETE.
                mWriteStartIndex.set(((mDataFromDevice[1] & 0xff) << 8) | (mDataFromDevice[2] & 0xff));
                writeBytes(formWritePackage());
                break;
            case RS_DV_COMPLETE:
                // The reassembled buffer is decoded with the platform default charset, unused
                // trailing zeros included; error and mode-setting results go out as raw bytes
                // instead.
                String result = new String(mPackageBuffer);
                if (CommandEnum.RS_ID_ERROR.equals(mCommandModel.getCommand())
                        || CommandEnum.RS_ID_MODE_SETTING.equals(mCommandModel.getCommand())) {
                    mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), mPackageBuffer);
                } else {
                    if (CommandEnum.RS_ID_KEY.equals(mCommandModel.getCommand())) {
                        // Trailing zero bytes are trimmed and byte 0 dropped: a buffer [4, 'a',
                        // 'b', 'c', 0, 0] stops at j = 3 and yields "abc".
                        int j = this.mPackageBuffer.length - 1;
                        while (j >= 0 && this.mPackageBuffer[j] == 0) {
                            j--;
                        }

                        byte[] mKeyForSaving = Arrays.copyOfRange(mPackageBuffer, 1, j + 1);
                        mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), new String(mKeyForSaving));
                    } else {
                        mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), result);
                    }
                }

                if (mIndexOfCommand < mCommands.size()) {
                    generateNextCommand();
                } else {
                    logout();
                }
                break;
            // In RS_ST_ERROR, byte 1 is the failed command; a rejected login reports 8 and stops
            // without a logout.
            case RS_ST_ERROR:
                int errorCode = mDataFromDevice[1] & 0xff;
                if (CommandEnum.RS_LOGIN_ENTER.getCode() == errorCode) {
                    mBluetoothApiListener.sendMessage(8, CommandEnum.RS_LOGIN_ENTER.getCode(), null);
                    return;
                }
                if (mCommandModel != null) {
                    Utils.appendLog("Error while send message:" + mCommandModel.getCommand().toString() + " - " + CommandEnum.getCommandByCode(errorCode));
                    LogUtils.e(TAG,"Error while send message:" + mCommandModel.getCommand().toString() + " - " + CommandEnum.getCommandByCode(errorCode));
                    // A 3-byte error whose byte 2 is RS_LOGIN_EXIT ends here with no message 3.
                    if (mDataFromDevice.length == 3 && CommandEnum.RS_LOGIN_EXIT.getCode() == (mDataFromDevice[2] & 0xff)) {
                        return;
                    }
                    // A failure during a write sends RS_ID_UNDO_SETTING as a DEFAULT model, whose
                    // ack leads to logout; message 3 with the raw frame is still sent.
                    if (BluetoothCommandType.WRITE_PARAM.equals(mCommandModel.getType())) {
                        mCommandModel = new BluetoothCommandModel(CommandEnum.RS_ID_UNDO_SETTING, BluetoothCommandType.DEFAULT, null);
                        writeBytes(new byte[]{
                                (byte) (CommandEnum.RS_ID_UNDO_SETTING.getCode() & 0xff)
                        });
                    }
                }
                mBluetoothApiListener.sendMessage(3, 0, mDataFromDevice);
                break;
            case RS_ST_DATA:
                // Bytes 2-3 and 4-5 are two big-endian 16-bit values combined as low + 1 - high:
                // bytes 0, 99, 0, 0 give 99 + 1 - 0 = 100.
                if (CommandEnum.RS_LINK.getCode() == (mDataFromDevice[1] & 0xff) && mDataFromDevice.length == 6) {
                    int low = (((mDataFromDevice[2] & 0xff) << 8) | ((mDataFromDevice[3] & 0xff)));
                    int high = ((mDataFromDevice[4] & 0xff) << 8) | (mDataFromDevice[5] & 0xff);
                    int mPercent = (low + 1) - high;
                    // Stopping the polling reports 4 with this value, then 6 carries it as well.
                    stopCalibrationListener(mPercent);
                    mBluetoothApiListener.sendMessage(6, 0, mPercent);
                }
                break;
            default:
                // Only answers that echo the current command code are handled; echoes of the undo
                // command are dropped.
                if (mCommandModel.getCommand().equals(answerFromDevice)) {
                    if (CommandEnum.RS_ID_UNDO_SETTING.equals(answerFromDevice)) {
                        return;
                    }
                    // A 2-byte answer delivers its single value byte as the result.
                    if (mDataFromDevice.length == 2) {
                        if (mIndexOfCommand < mCommands.size()) {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), mDataFromDevice[1]);
                            generateNextCommand();
                        } else {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), mDataFromDevice[1]);
                            logout();
                        }
                    } else if (CommandEnum.RS_ID_ERROR.equals(answerFromDevice) || CommandEnum.RS_ID_HW.equals(answerFromDevice)
                            || CommandEnum.RS_ID_FW.equals(answerFromDevice) || CommandEnum.RS_ID_TIMER.equals(answerFromDevice)
                            || CommandEnum.RS_ID_READY.equals(answerFromDevice) || CommandEnum.RS_ID_MS_INDICATION.equals(answerFromDevice)
                            || CommandEnum.RS_ID_MS_ALL_INTERFACES.equals(answerFromDevice) || CommandEnum.RS_ID_MS_ACTIVATION.equals(answerFromDevice)
                            || CommandEnum.RS_ID_KEY.equals(answerFromDevice) || CommandEnum.RS_ID_RPM.equals(answerFromDevice)
                            || CommandEnum.RS_ID_MODE_SETTING.equals(answerFromDevice)) {
                        // These commands are delivered as the whole frame, code byte included, for
                        // the listener to parse.
                        if (mIndexOfCommand < mCommands.size()) {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), mDataFromDevice);
                            generateNextCommand();
                        } else {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), mDataFromDevice);
                            logout();
                        }
                    } else {
                        String answerString;
                        // Text starts at byte 1 and is capped at the command's data length when
                        // the frame is long enough: length 8 with a 12-byte frame takes bytes 1-8,
                        // with a 6-byte frame bytes 1-5.
                        if (mCommandModel.getCommand().getDataLength() > 0 && mCommandModel.getCommand().getDataLength() <= (mDataFromDevice.length - 1)) {
                            answerString = new String(mDataFromDevice, 1, mCommandModel.getCommand().getDataLength());
                        } else {
                            answerString = new String(mDataFromDevice, 1, mDataFromDevice.length - 1);
                        }

                        if (mIndexOfCommand < mCommands.size()) {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), answerString);
                            generateNextCommand();
                        } else {
                            mBluetoothApiListener.sendMessage(2, mCommandModel.getCommand().getCode(), answerString);
                            logout();
                        }
                    }
                }
        }
    }

    public void setBluetoothApiListener(BluetoothApiListener mBluetoothApiListener) {
        this.mBluetoothApiListener = mBluetoothApiListener;
    }

    /**
     * Receives GATT events on the system's Bluetooth callback thread and drives the whole session
     * from there.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class CustomBluetoothGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    LogUtils.i(TAG, "Connect: status - " + status + "; newState - connected");
                    // Connected is set before discovery ends, so sendCommands can run while
                    // mBluetoothService is null; writeBytes then reconnects instead of writing.
                    mIsConnected.set(true);
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    LogUtils.i(TAG, "Connect: status - " + status + "; newState - connecting");
                    break;
                // Drops client and service but keeps mDevice, so resend can reconnect to the same
                // device.
                case BluetoothProfile.STATE_DISCONNECTED:
                    LogUtils.i(TAG, "Connect: status - " + status + "; newState - disconnected");
                    mIsConnected.set(false);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    if (mBluetoothService != null) {
                        mBluetoothService = null;
                    }
                    mBluetoothApiListener.sendMessage(5, 0, null);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    LogUtils.i(TAG, "Connect: status - " + status + "; newState - disconnecting");
                    break;
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from both enabled characteristics feed the same parser, without
            // checking which one changed.
            byte[] mDataFromDevice = characteristic.getValue();
            receiveByte(mDataFromDevice);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are only logged; the protocol relies on notifications.
            LogUtils.i(TAG,"Read characteristic: " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String mChip;
                // Name prefix "GT" sets isTurbo, while "GA", any other name or a null name clears
                // it; isTurbo decides whether a settings write ends with calibration polling.
                if(mDevice.getName() != null && mDevice.getName().startsWith("GT")){
                    isTurbo = true;
                    mChip = "Chip GT is detected";
                }else if(mDevice.getName() != null && mDevice.getName().startsWith("GA")){
                    isTurbo = false;
                    mChip = "Chip GA is detected";
                }else{
                    mChip = "Chip is undefined. Default is GA. Name is " + mDevice.getName();
                    isTurbo = false;
                }
                LogUtils.e(TAG, mChip);
                Utils.appendLog(mChip);

                // The last discovered service and its first characteristic become the write and
                // notify target, chosen once per connection because mBluetoothService is cleared
                // on disconnect.
                if (!gatt.getServices().isEmpty() && mBluetoothService == null) {
                    mBluetoothService = gatt.getServices().get(gatt.getServices().size() - 1);
                    // setCharacteristicNotification only enables local delivery; the device itself
                    // is told to notify through the CCCD write for the TX characteristic below.
                    gatt.setCharacteristicNotification(mBluetoothService.getCharacteristics().get(0), true);

                    BluetoothGattService rxService;

                    rxService = mBluetoothGatt.getService(RX_SERVICE_UUID);

                    if (rxService != null) {
                        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(TX_CHAR_UUID);
                        if (rxChar != null) {
                            mBluetoothGatt.setCharacteristicNotification(rxChar, true);
                            BluetoothGattDescriptor rxCharDescriptor = rxChar.getDescriptor(CCCD);
                            rxCharDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(rxCharDescriptor);
                        }
                    }
                }
                // Reopens the login gate so the first sendCommands after a (re)connect writes the
                // login request.
                if (mBluetoothGatt != null) {
                    mIsNoDoubleLogin = true;
                }
                // Reports 1 on every successful discovery, even when the service was already
                // chosen.
                mBluetoothApiListener.sendMessage(1, 0, null);
            }
            LogUtils.i(TAG, "Gatt status: " + status);
        }

        /**
         * Write completion is ignored; the next step waits for a notification or the timeout.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
    }

    /**
     * Reports 4 with the current command code and the value, or null when polling ran out. The
     * disposed subscription is kept, so the next start takes the dispose-and-replace branch.
     */
    private void stopCalibrationListener(Integer mPercent) {
        if (mCalibrationSubscription != null && !mCalibrationSubscription.isDisposed()) {
            Utils.appendLog("Stop calibration listener");
            LogUtils.i(TAG, "Stop calibration listener");
            this.mCalibrationSubscription.dispose();
        }
        mBluetoothApiListener.sendMessage(4, mCommandModel.getCommand().getCode(), mPercent);
    }

    /**
     * Polls the device with RS_LINK every 500 ms on the default interval scheduler. Ticks 0 to 6
     * each write once, seven writes in about 3.5 s, and tick 7 at 4000 ms stops with a null value;
     * a running subscription is disposed before a new one starts.
     */
    private void startCalibrationListener() {
        Utils.appendLog("Start calibration listener");
        LogUtils.i(TAG,"Start calibration listener");
        if (mCalibrationSubscription == null) {
            mCalibrationSubscription = Observable.interval(500, 500, TimeUnit.MILLISECONDS)
                    .subscribe(i -> {
                        if (i > 6) {
                            stopCalibrationListener(null);
                            return;
                        }
                        writeBytes(new byte[]{(byte) (CommandEnum.RS_LINK.getCode() & 0xff)});
                    }, error -> {
                        LogUtils.e(TAG, error.getMessage(), error);
                    });
        } else {
            mCalibrationSubscription.dispose();
            mCalibrationSubscription = Observable.interval(500, 500, TimeUnit.MILLISECONDS)
                    .subscribe(i -> {
                        if (i > 6) {
                            stopCalibrationListener(null);
                            return;
                        }
                        writeBytes(new byte[]{(byte) (CommandEnum.RS_LINK.getCode() & 0xff)});
                    }, error -> {
                        LogUtils.e(TAG, error.getMessage(), error);
                    });
        }
    }

    /**
     * Runs on the Timer thread 1500 ms after a write that got no reply. Count values 0 and 1
     * resend, so a write is retried at most twice; the third timeout reports 7 and resets the
     * count and the login gate.
     */
    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            if (mCounterForResend.getAndIncrement() < 2) {
                // Cancels this timer before writeBytes creates and arms a new one.
                mTimeOutTimer.cancel();
                mTimeOutTimer.purge();
                // Resends the exact bytes of the last write, whether a login frame, a queued
                // command or a chunk.
                writeBytes(BluetoothBLEApi.this.mCommandModel.getAllData());
            } else {
                mIsNoDoubleLogin = true;
                mCounterForResend.set(0);
                mBluetoothApiListener.sendMessage(7, 0, null);
            }
        }
    }

}

/*
 * Talks to a paired device over an RFCOMM socket through RxJava chains. connect opens the socket,
 * and each batch of commands runs through sendCommands: it gets a challenge, logs in with an MD5
 * token, writes each queued command and reads its reply, then logs out. Replies longer than one
 * frame arrive as numbered chunks that receivePackageData acknowledges and gathers into
 * mPackageBuffer, and long write payloads leave in chunks built by decodedPackage as the device
 * acknowledges each one. Results and failures reach the listener as sendMessage calls carrying a
 * numeric code, a command code and a payload. The socket, current command, chunk buffer and
 * counters are shared fields, so one batch at a time is assumed, and the listener must be set
 * before any call that reports.
 */
package com.ub.gan.di.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.Utils;
import com.ub.gan.utils.exceptions.NotBluetoothAnswerException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothApi {

    private static final String TAG = BluetoothApi.class.getSimpleName();

    private BluetoothApiListener mBluetoothApiListener;
    private BluetoothDevice mDevice;
    /**
     * The command whose reply is being awaited; receiveData, decodedPackage and the batch
     * completion handler all read it.
     */
    private BluetoothCommandModel mCurrentModel;
    /**
     * Holds chunked reply data. It is sized from the current command's data length before each
     * command is written.
     */
    private byte[] mPackageBuffer;
    /**
     * Disposed from inside its own chain to end a batch early, which also stops its completion
     * handler from running.
     */
    private Disposable mMainSubscription;
    private Disposable mCalibrationSubscription;
    /**
     * Read from preferences once at construction; connect later sets it to true and stores that.
     */
    public boolean isClassic = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), false);

    private AtomicBoolean isConnected = new AtomicBoolean(false);
    private AtomicBoolean mIsAuth = new AtomicBoolean(false);


    private BluetoothSocket socket = null;
    /**
     * Queue for the next batch. setParamData swaps in the caller's list object itself.
     */
    private List<BluetoothCommandModel> mCommands = new ArrayList<>();
    /**
     * Next write position in mPackageBuffer while chunks arrive.
     */
    private AtomicInteger mIndexBuffer = new AtomicInteger(0);
    /**
     * Chunk index from the device's last acknowledgement, echoed in the header of each outgoing
     * chunk.
     */
    private AtomicInteger mWriteStartIndex = new AtomicInteger(0);
    /**
     * Count of payload bytes already placed into outgoing chunks by decodedPackage.
     */
    private AtomicInteger mWriteDataLength = new AtomicInteger(0);

    /**
     * readInput wraps NotBluetoothAnswerException with Exceptions.propagate, so the check looks at
     * the cause. A missing reply is reported as 7 and any other error as 3.
     */
    private Consumer<Throwable> mErrorAction = throwable -> {
        LogUtils.e(TAG, throwable.getMessage(), throwable);
        if (throwable.getCause() instanceof NotBluetoothAnswerException) {
            mBluetoothApiListener.sendMessage(7, 0, null);
        } else {
            mBluetoothApiListener.sendMessage(3, 0, null);
        }
    };

    /**
     * Sends RS_LOGIN_KEY with no value (encodedBytes makes it [code, 0]), waits 250 ms and reads
     * the reply. A reply starting with RS_LOGIN_KEY yields an MD5 token. A 6-byte
     * RS_ST_DATA/RS_LINK frame is reported with code 6 and ends the batch. While readInput finds
     * nothing, the chain retries up to 3 times with a 1 s pause. It is built once as a field, so
     * its lambdas read the current field values on each subscription.
     */
    @SuppressWarnings("unchecked")
    private Observable<byte[]> mObservableGetToken = Observable.just(new BluetoothCommandModel(CommandEnum.RS_LOGIN_KEY, BluetoothCommandType.DEFAULT, null))
            .map(this::encodedBytes)
            .doOnNext(this::writeOutput)
            .delay(250L, TimeUnit.MILLISECONDS)
            .map(integer -> {
                byte[] receivedBytes = readInput();
                String token;

                if (CommandEnum.RS_LOGIN_KEY.equals(CommandEnum.getCommandByCode(receivedBytes[0] & 0xFF))) {
                    // Login token: MD5 of the device challenge followed by the stored chip key
                    token = PreferenceUtils.getChipPreferences().getString(getDeviceMacAddress(), "");
                    byte[] tokenParts = new byte[16];
                    int tokenIndex = 0;

                    // The challenge bytes follow the reply's code byte and are copied to the front
                    // of the 16-byte array.
                    for (int i = 1; i < receivedBytes.length; i++) {
                        tokenParts[tokenIndex] = receivedBytes[i];
                        tokenIndex++;
                    }
                    for (int i = 0; i < token.getBytes().length; i++) {
                        // The chip key stored under this device's MAC address goes right after the
                        // challenge. With a 9-byte reply (code plus 8 challenge bytes), the key
                        // starts at index 8.
                        tokenParts[receivedBytes.length - 1 + i] = token.getBytes()[i];
                    }
                    return Utils.hashMd5(tokenParts);
                } else if (CommandEnum.RS_ST_DATA.equals(CommandEnum.getCommandByCode(receivedBytes[0] & 0xFF))
                        && CommandEnum.RS_LINK.getCode() == (receivedBytes[1] & 0xFF)
                        && receivedBytes.length == 6) {
                    // Both values are big-endian 16-bit. Bytes 0x01,0x2C give 300 + 1 = 301, and
                    // bytes 0x00,0x64 give 100, so 201 is reported.
                    int first = ((receivedBytes[2] & 0xFF) << 8 | receivedBytes[3] & 0xFF) + 1;
                    int second = ((receivedBytes[4] & 0xFF) << 8 | receivedBytes[5] & 0xFF);

                    mBluetoothApiListener.sendMessage(6, 0, first - second);
                }
                // Ends the batch started by sendCommands rather than going on to log in.
                mMainSubscription.dispose();
                return new byte[0];
            })
            .retryWhen(attempts -> new RetryWithDelay(3).apply(attempts));


    /**
     * Needs connect to have set mDevice first.
     */
    public void saveDevice() {
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), mDevice.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), mDevice.getName())
                .apply();
    }

    /**
     * Replaces the queue with READ_PARAM models that have no value and runs a batch. Without a
     * socket it reports 3 and sends nothing.
     */
    public void getParamData(CommandEnum... commands) {
        if (socket == null) {
            mBluetoothApiListener.sendMessage(3, 0, null);
            return;
        }
        mCommands.clear();
        for (CommandEnum command : commands) {
            mCommands.add(new BluetoothCommandModel(command, BluetoothCommandType.READ_PARAM, null));
        }
        sendCommands();
    }

    /**
     * mCommands.clear() empties the previous list object before the caller's list takes its place.
     * Later changes the caller makes to that list affect the queued batch.
     */
    public void setParamData(List<BluetoothCommandModel> bluetoothCommandModels) {
        if (socket == null) {
            mBluetoothApiListener.sendMessage(3, 0, null);
            return;
        }
        mCommands.clear();
        mCommands = bluetoothCommandModels;
        sendCommands();
    }

    /**
     * When connected and isWrite is set, it reruns only a non-empty queue whose first command is
     * not WRITE_PARAM, after reporting 9 with -1. When not connected, it reconnects to the last
     * device instead of resending, and with no device it reports 5.
     */
    public void resend(boolean isWrite) {
        if (isConnected.get()) {
            if (isWrite) {
                if (!mCommands.isEmpty() && !BluetoothCommandType.WRITE_PARAM.equals(mCommands.get(0).getType())) {
                    mBluetoothApiListener.sendMessage(9, -1, null);
                    sendCommands();
                }
            } else {
                sendCommands();
            }
        } else if (mDevice != null) {
            connect(mDevice);
        } else {
            mBluetoothApiListener.sendMessage(5, 0, null);
        }
    }

    /**
     * count is null when polling ran out of ticks. mCurrentModel must still hold the last command
     * of the batch.
     */
    private void stopCalibrationListener(Integer count) {
        if (mCalibrationSubscription != null && !mCalibrationSubscription.isDisposed()) {
            LogUtils.i(TAG, "Stop calibration listener");
            mCalibrationSubscription.dispose();
        }
        mBluetoothApiListener.sendMessage(4, mCurrentModel.getCommand().getCode(), count);
    }

    public boolean isConnected() {
        return isConnected.get();
    }

    @SuppressWarnings("unchecked")
    private void sendCommands() {
        // connect's chain has no subscribeOn, so it creates and connects the socket on this thread
        // before returning. That makes the recheck below see the result, while isConnected itself
        // is set later on the main thread.
        if (socket == null || !socket.isConnected()) {
            if (mDevice != null) {
                connect(mDevice);
            } else {
                mBluetoothApiListener.sendMessage(5, 0, null);
                isConnected.set(false);
            }
            if (socket == null || !socket.isConnected()) {
                mBluetoothApiListener.sendMessage(5, 0, null);
                isConnected.set(false);
                return;
            }
        }

        // Cleared so the completion handler neither logs out nor reports for a batch that never
        // authenticated.
        mIsAuth.set(false);
        mCurrentModel = null;
        // concatMap keeps the order token, then login, then each command strictly one after
        // another. The whole chain runs on the io scheduler.
        mMainSubscription = Observable.just(new BluetoothCommandModel(CommandEnum.RS_LOGIN_KEY, BluetoothCommandType.DEFAULT, null))
                .concatMap(bluetoothCommandModel -> mObservableGetToken)
                .concatMap(this::getAuthObservable)
                .concatMapIterable(isSuccessAuth -> {
                    // An empty list lets the chain complete with mIsAuth false, so no logout is
                    // sent. After a successful login, the queued models are emitted in order.
                    if (!isSuccessAuth) {
                        mBluetoothApiListener.sendMessage(8, CommandEnum.RS_LOGIN_ENTER.getCode(), null);
                        return new ArrayList<>();
                    } else {
                        mIsAuth.set(true);
                        return mCommands;
                    }
                })
                .concatMap(model -> Observable.just(model)
                        .map(bluetoothCommandModel -> {
                            mCurrentModel = bluetoothCommandModel;
                            mPackageBuffer = new byte[bluetoothCommandModel.getCommand().getDataLength()];
                            mIndexBuffer.set(0);
                            writeOutput(encodedBytes(mCurrentModel));
                            return new byte[0];
                        })
                        .delay(250L, TimeUnit.MILLISECONDS)
                        .map(integer -> receivePackageData())
                        .retryWhen(new RetryWithDelay(3))
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(receivedBytes -> {
                            if (receiveData(receivedBytes)) {
                                return true;
                            } else {
                                // When a write fails, RS_ID_UNDO_SETTING is sent and its reply is
                                // read after 250 ms before the batch is disposed. Disposing also
                                // skips the logout in the completion handler.
                                if (BluetoothCommandType.WRITE_PARAM.equals(mCurrentModel.getType())) {
                                    mCurrentModel = new BluetoothCommandModel(CommandEnum.RS_ID_UNDO_SETTING, BluetoothCommandType.DEFAULT, null);
                                    writeOutput(encodedBytes(mCurrentModel));
                                    try {
                                        Thread.sleep(250L);
                                    } catch (InterruptedException e) {
                                        LogUtils.e(TAG, e.getMessage(), e);
                                    }
                                    receivePackageData();
                                }
                                mMainSubscription.dispose();
                                return false;
                            }
                        })
                )

                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                        },
                        mErrorAction,
                        () -> {
                            // Runs only after every queued command has succeeded. It sends
                            // RS_LOGIN_EXIT, reads a reply with up to 2 retries, then either
                            // starts calibration polling (when the last command was
                            // RS_ID_WRITE_SETTING) or reports 4 with that command's code.
                            if (mIsAuth.get()) {
                                Observable.just(encodedBytes(new BluetoothCommandModel(CommandEnum.RS_LOGIN_EXIT, BluetoothCommandType.DEFAULT, null)))
                                        .map(bytes -> {
                                            writeOutput(bytes);
                                            return 0;
                                        })
                                        .delay(250L, TimeUnit.MILLISECONDS)
                                        .map(o -> readInput().length > 0)
                                        .retryWhen(new RetryWithDelay(2))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aBoolean1 -> {
                                            mIsAuth.set(false);
                                            if (mCurrentModel != null) {
                                                if (CommandEnum.RS_ID_WRITE_SETTING.equals(mCurrentModel.getCommand())) {
                                                    startCalibrationListener();
                                                } else {
                                                    mBluetoothApiListener.sendMessage(4, mCurrentModel.getCommand().getCode(), null);
                                                }
                                            }
                                        }, mErrorAction);
                            }
                        });
    }

    /**
     * Sends RS_LOGIN_ENTER followed by the token bytes, waits 250 ms, and emits true only when the
     * reply starts with RS_ST_OK followed by RS_LOGIN_ENTER. An empty read is retried up to 2
     * times.
     */
    private Observable<Boolean> getAuthObservable(byte[] key) {
        return Observable.just(new BluetoothCommandModel(CommandEnum.RS_LOGIN_ENTER, BluetoothCommandType.DEFAULT, key))
                .map(this::encodedBytes)
                .doOnNext(this::writeOutput)
                .delay(250L, TimeUnit.MILLISECONDS)
                .map(integer -> {
                    byte[] receivedBytes = readInput();
                    int code1 = receivedBytes[0] & 0xFF;
                    int code2 = receivedBytes[1] & 0xFF;
                    LogUtils.i(TAG, "Success auth with device");
                    return CommandEnum.RS_ST_OK.equals(CommandEnum.getCommandByCode(code1))
                            && CommandEnum.RS_LOGIN_ENTER.equals(CommandEnum.getCommandByCode(code2));
                })
                .retryWhen(new RetryWithDelay(2));
    }

    /**
     * Returns false to stop the batch. A reply echoing the current command is passed on in one of
     * three forms: the single value byte for a 2-byte reply, the raw array for the listed ids, or
     * the remaining bytes as text. RS_ST_OK passes silently. RS_DV_COMPLETE delivers the gathered
     * chunk buffer. RS_ST_ERROR reports 3. A 6-byte link frame stops calibration and reports 6.
     * Every other reply code returns false.
     */
    private boolean receiveData(byte[] receivedBytes) {
        CommandEnum commandEnum = CommandEnum.getCommandByCode(receivedBytes[0] & 0xFF);
        if (mCurrentModel.getCommand().equals(commandEnum)) {
            if (receivedBytes.length == 2) {
                LogUtils.i(TAG, "Success run command. Get value: " + receivedBytes[1]);
                mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(), receivedBytes[1]);
            } else if (CommandEnum.RS_ID_ERROR.equals(commandEnum)
                    || CommandEnum.RS_ID_HW.equals(commandEnum)
                    || CommandEnum.RS_ID_FW.equals(commandEnum)
                    || CommandEnum.RS_ID_TIMER.equals(commandEnum)
                    || CommandEnum.RS_ID_MS_ACTIVATION.equals(commandEnum)
                    || CommandEnum.RS_ID_MS_ALL_INTERFACES.equals(commandEnum)
                    || CommandEnum.RS_ID_MS_INDICATION.equals(commandEnum)
                    || CommandEnum.RS_ID_KEY.equals(commandEnum)
                    || CommandEnum.RS_ID_READY.equals(commandEnum)
                    || CommandEnum.RS_ID_RPM.equals(commandEnum)
                    || CommandEnum.RS_ID_MODE_SETTING.equals(commandEnum)) {
                mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(), receivedBytes);
            } else {
                String lastData = new String(receivedBytes, 1, receivedBytes.length - 1);
                LogUtils.i(TAG, "Success run command. Get value: " + lastData);
                mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(), lastData);
            }
        } else if (!CommandEnum.RS_ST_OK.equals(commandEnum)) {
            if (CommandEnum.RS_DV_COMPLETE.equals(commandEnum)) {
                // The text form is used for every command except RS_ID_ERROR, RS_ID_MODE_SETTING
                // and RS_ID_KEY.
                String data = new String(mPackageBuffer);
                if (CommandEnum.RS_ID_ERROR.equals(mCurrentModel.getCommand()) || CommandEnum.RS_ID_MODE_SETTING.equals(mCurrentModel.getCommand())) {
                    mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(), mPackageBuffer);
                } else if (CommandEnum.RS_ID_KEY.equals(mCurrentModel.getCommand())) {
                    // Trim trailing zero padding from the key
                    int index = mPackageBuffer.length;
                    // For a buffer [c, 'A', 'B', 0, 0], index ends at 3, so bytes 1 to 2 give
                    // "AB". Byte 0 is always left out.
                    for (int i = mPackageBuffer.length - 1; i >= 0; i--) {
                        if (mPackageBuffer[i] != 0)
                            break;
                        else index = i;
                    }
                    mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(),
                            new String(Arrays.copyOfRange(mPackageBuffer, 1, index)));
                } else {
                    mBluetoothApiListener.sendMessage(2, mCurrentModel.getCommand().getCode(), data);
                }
            } else {
                if (CommandEnum.RS_ST_ERROR.equals(commandEnum)) {
                    LogUtils.e(TAG, "Error while data message:" + Arrays.toString(receivedBytes));
                    mBluetoothApiListener.sendMessage(3, 0, null);
                    return false;
                } else if (CommandEnum.RS_ST_DATA.equals(commandEnum)
                        && CommandEnum.RS_LINK.getCode() == (receivedBytes[1] & 0xFF)
                        && receivedBytes.length == 6) {
                    // Same big-endian counts as in the token step: for example, 301 - 100 = 201 is
                    // both passed to stopCalibrationListener and reported.
                    int first = ((receivedBytes[2] & 0xFF) << 8 | receivedBytes[3] & 0xFF) + 1;
                    int second = ((receivedBytes[4] & 0xFF) << 8 | receivedBytes[5] & 0xFF);
                    stopCalibrationListener((first - second));
                    mBluetoothApiListener.sendMessage(6, 0, (first - second));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one frame and keeps driving chunked transfers by calling itself until a frame of
     * another kind arrives, which it returns. Each step waits 250 ms between writing and reading,
     * and the recursion deepens by one level per chunk.
     */
    private byte[] receivePackageData() {
        byte[] receivedBytes = readInput();
        CommandEnum packageCommand = CommandEnum.getCommandByCode(receivedBytes[0] & 0xFF);
        if (CommandEnum.RS_DV_SET.equals(packageCommand)) {
            // Bytes 1 and 2 hold the chunk index. Data starts at byte 3.
            int first = ((receivedBytes[1] & 0xFF) << 8 | receivedBytes[2] & 0xFF);
            for (int i = 3; i < receivedBytes.length; i++) {
                // Byte 3 of the first chunk is skipped while nothing has been stored yet, matching
                // decodedPackage, which puts the command code there. Bytes beyond the buffer's
                // capacity are dropped.
                if ((i != 3 || mIndexBuffer.get() != 0) && mIndexBuffer.get() < mPackageBuffer.length) {
                    mPackageBuffer[mIndexBuffer.getAndIncrement()] = receivedBytes[i];
                }
            }
            // Acknowledges the chunk with the low byte of its index and its data count. A full
            // 19-byte frame gives [RS_DV_ACK, index, 16].
            writeOutput(encodedPackage(first, receivedBytes.length - 3));
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
            return receivePackageData();
        } else if (CommandEnum.RS_DV_ACK.equals(packageCommand)) {
            // The device acknowledged a chunk of an outgoing write, so the next chunk (or
            // RS_DV_COMPLETE) is built from its index.
            mWriteStartIndex.set((receivedBytes[1] & 0xFF) << 8 | receivedBytes[2] & 0xFF);
            writeOutput(decodedPackage());
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
            return receivePackageData();
        } else {
            return receivedBytes;
        }
    }

    /**
     * IOExceptions are handled here and not rethrown, so the calling chain goes on to its read,
     * and that read fails.
     */
    private void writeOutput(byte[] bytes) {
        try {
            LogUtils.i(TAG, "Send command " + CommandEnum.getCommandByCode(bytes[0] & 0xff) + ": " + Arrays.toString(bytes));
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LogUtils.e(TAG, e.getMessage(), e);
            // A "Broken pipe" message triggers a full disconnect. Any other write error reports 5
            // and clears the connected flag.
            if (e.getMessage().equals("Broken pipe")) {
                disconnect();
            } else {
                mBluetoothApiListener.sendMessage(5, 0, null);
                isConnected.set(false);
            }
        }
    }

    /**
     * Makes a single read of at most 19 bytes, and only when bytes are already available.
     * Otherwise it throws a wrapped NotBluetoothAnswerException, which is what the RetryWithDelay
     * chains react to.
     */
    private byte[] readInput() {
        try {
            byte[] buffer = new byte[19];
            if (socket.getInputStream().available() > 0) {
                byte[] bytes = Arrays.copyOf(buffer, socket.getInputStream().read(buffer));
                StringBuilder stringBuffer = new StringBuilder();
                for (int i = 0; i < bytes.length; i++) {
                    // In the log text the first byte is shown as a command name when it matches
                    // one, and the rest as unsigned numbers.
                    if (i == 0) {
                        CommandEnum command = CommandEnum.getCommandByCode(bytes[i] & 0xFF);
                        stringBuffer.append(command != null ? command.name() : bytes[i]);
                    } else {
                        stringBuffer.append(bytes[i] & 0xFF);
                    }
                    if (i != bytes.length - 1) {
                        stringBuffer.append(", ");
                    }
                }
                Utils.appendLog("Receive bytes (C): " + stringBuffer.toString());
                LogUtils.i(TAG, "Receive bytes: " + Arrays.toString(bytes));
                return bytes;
            } else {
                throw Exceptions.propagate(new NotBluetoothAnswerException());
            }
        } catch (IOException e) {
            LogUtils.e(TAG, e.getMessage(), e);
            throw Exceptions.propagate(new NotBluetoothAnswerException());
        }
    }

    /**
     * Builds the next outgoing chunk for the current command's value. For 40 bytes: 15 bytes after
     * the code byte (15 sent), then 16 bytes (31 sent), then a 12-byte frame with the last 9 (40
     * sent), then RS_DV_COMPLETE. Each header carries the last acknowledged index, which is 0 for
     * the first chunk.
     */
    private byte[] decodedPackage() {
        int remainingBytesCount = mCurrentModel.getValue().length - mWriteDataLength.get();
        // Once every payload byte has been sent, the reply is the completion frame rather than
        // another chunk.
        if (mWriteDataLength.get() >= mCurrentModel.getValue().length) {
            return new byte[]{(byte) (CommandEnum.RS_DV_COMPLETE.getCode() & 0xFF), (byte) (mWriteStartIndex.get() >> 8 & 0xFF), (byte) (mWriteStartIndex.get() & 0xFF)};
        } else if (remainingBytesCount > 15) {
            byte[] resultArray = new byte[19];
            resultArray[0] = (byte) (CommandEnum.RS_DV_SET.getCode() & 0xFF);
            resultArray[1] = (byte) (mWriteStartIndex.get() >> 8 & 0xFF);
            resultArray[2] = (byte) (mWriteStartIndex.get() & 0xFF);
            if (mWriteDataLength.get() == 0) {
                resultArray[3] = (byte) (mCurrentModel.getCommand().getCode() & 0xFF);
                for (int i = 0; i < 15; i++, mWriteDataLength.getAndIncrement()) {
                    resultArray[4 + i] = mCurrentModel.getValue()[mWriteDataLength.get()];
                }
            } else {
                for (int i = 0; i < 16; i++, mWriteDataLength.getAndIncrement()) {
                    resultArray[3 + i] = mCurrentModel.getValue()[mWriteDataLength.get()];
                }
            }
            return resultArray;
        } else {
            byte[] resultArray = new byte[3 + remainingBytesCount];
            resultArray[0] = (byte) (CommandEnum.RS_DV_SET.getCode() & 0xFF);
            resultArray[1] = (byte) (mWriteStartIndex.get() >> 8 & 0xFF);
            resultArray[2] = (byte) (mWriteStartIndex.get() & 0xFF);
            for (int i = 0; i < remainingBytesCount; i++, mWriteDataLength.getAndIncrement()) {
                resultArray[3 + i] = mCurrentModel.getValue()[mWriteDataLength.get()];
            }
            return resultArray;
        }
    }

    /**
     * Only the low byte of the chunk index is sent, and the data count is cast straight to a byte.
     */
    private byte[] encodedPackage(int first, int second) {
        return new byte[]{(byte) (CommandEnum.RS_DV_ACK.getCode() & 0xFF), (byte) (first & 0xFF), (byte) (second)};
    }

    /**
     * READ_PARAM gives [RS_GET_PARAM_DATA, code, value...]. WRITE_PARAM with at most 18 bytes
     * gives [code, value...]. Longer WRITE_PARAM values reset the chunk counters and return the
     * first chunk, which keeps every single frame within 19 bytes. Other types give [code, 0] for
     * a null value and [code, value...] otherwise.
     */
    private byte[] encodedBytes(BluetoothCommandModel command) {
        int counter;
        switch (command.getType()) {
            case READ_PARAM:
                if (command.getValue() != null) {
                    byte[] data = new byte[command.getValue().length + 2];
                    data[0] = (byte) CommandEnum.RS_GET_PARAM_DATA.getCode();
                    data[1] = (byte) command.getCommand().getCode();
                    System.arraycopy(command.getValue(), 0, data, 2, command.getValue().length);
                    return data;
                } else {
                    return new byte[]{(byte) CommandEnum.RS_GET_PARAM_DATA.getCode(), (byte) command.getCommand().getCode()};
                }
            case WRITE_PARAM:
                if (command.getValue().length > 18) {
                    mWriteDataLength.set(0);
                    mWriteStartIndex.set(0);
                    return decodedPackage();
                } else {
                    byte[] data = new byte[command.getValue().length + 1];
                    data[0] = (byte) command.getCommand().getCode();
                    counter = 0;
                    for (byte value : command.getValue()) {
                        data[counter + 1] = value;
                        counter++;
                    }
                    return data;
                }
            default:
                if (command.getValue() == null) {
                    return new byte[]{(byte) command.getCommand().getCode(), 0};
                } else {
                    byte[] data = new byte[command.getValue().length + 1];
                    data[0] = (byte) command.getCommand().getCode();
                    for (int i = 0; i < command.getValue().length; i++) {
                        data[i + 1] = command.getValue()[i];
                    }
                    return data;
                }
        }
    }

    /**
     * Does nothing when already connected to this same device. The socket is built and connected
     * synchronously on the calling thread, and only the outcome is delivered on the main thread.
     */
    public void connect(BluetoothDevice device) {
        if (!isConnected.get() || !device.equals(mDevice)) {
            isClassic = true;
            PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), true).apply();
            mDevice = device;
            Observable.just(device)
                    .map(device1 -> {
                        try {
                            // Uses the first service UUID the device reports.
                            socket = device1.createInsecureRfcommSocketToServiceRecord(device1.getUuids()[0].getUuid());
                            if (!socket.isConnected()) {
                                socket.connect();
                            }
                        } catch (IOException e) {
                            // After an IOException, one more socket is made from the same remote
                            // device. If that also fails, the socket is closed and the error is
                            // rethrown.
                            try {
                                BluetoothDevice bluetoothDevice = socket.getRemoteDevice();
                                socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(bluetoothDevice.getUuids()[0].getUuid());
                                socket.connect();
                            } catch (Exception innerEx) {
                                try {
                                    socket.close();
                                } catch (Exception closeException) {
                                    throw Exceptions.propagate(closeException);
                                }
                                throw Exceptions.propagate(innerEx);
                            }
                        } catch (Exception e) {
                            throw Exceptions.propagate(e);
                        }
                        return true;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                                if (aBoolean) {
                                    mBluetoothApiListener.sendMessage(1, 0, null);
                                    isConnected.set(true);
                                }
                            },
                            throwable -> {
                                LogUtils.e(TAG, throwable.getMessage(), throwable);
                                // Only an error whose message contains both "closed" and "timeout"
                                // clears the connected flag, reporting 5. Any other error reports
                                // 3.
                                if (throwable instanceof RuntimeException
                                        && throwable.getMessage().contains("closed")
                                        && throwable.getMessage().contains("timeout")) {
                                    mBluetoothApiListener.sendMessage(5, 0, null);
                                    isConnected.set(false);
                                } else {
                                    mBluetoothApiListener.sendMessage(3, 0, null);
                                }
                            });

        }
    }

    public void disconnect() {
        // Only acts while flagged connected. If closing throws, mDevice and the flag keep their
        // values.
        if (isConnected.get()) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
                mDevice = null;
                isConnected.set(false);
            } catch (IOException e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * When there is no socket yet, it calls connect, which sets the socket synchronously, and then
     * reads the name again. It returns "" if that still fails.
     */
    public String getDeviceName() {
        if (socket != null) {
            return socket.getRemoteDevice().getName();
        } else {
            connect(mDevice);
            return socket != null ? socket.getRemoteDevice().getName() : "";
        }
    }

    /**
     * Also serves as the preference key for the stored chip key used in the login token.
     */
    public String getDeviceMacAddress() {
        if (mDevice != null) {
            return mDevice.getAddress();
        }
        return "";
    }

    public void setBluetoothApiListener(BluetoothApiListener bluetoothApiListener) {
        mBluetoothApiListener = bluetoothApiListener;
    }

    /**
     * Any earlier polling is disposed, so at most one calibration subscription is live.
     */
    private void startCalibrationListener() {
        LogUtils.i(TAG, "Start calibration listener");
        if (mCalibrationSubscription == null) {
            mCalibrationSubscription = formCalibrationSubscription();
        } else {
            mCalibrationSubscription.dispose();
            mCalibrationSubscription = formCalibrationSubscription();
        }
    }

    /**
     * Ticks arrive every 500 ms starting at 500 ms. Ticks 0 to 6 each send RS_LINK (seven polls,
     * up to 3.5 s), and the reply is read 250 ms later. Tick 7, at 4.0 s, stops polling with a
     * null count. A link reply stops it early and reports the count with code 6. An empty read
     * goes to mErrorAction, which ends the subscription without reporting 4.
     */
    private Disposable formCalibrationSubscription() {
        return Observable.interval(500, 500, TimeUnit.MILLISECONDS)
                .map(aLong -> aLong <= 6)
                .map(aBoolean -> {
                    if (aBoolean) {
                        writeOutput(new byte[]{(byte) (CommandEnum.RS_LINK.getCode() & 0xFF)});
                    }
                    return aBoolean;
                })
                .delay(250L, TimeUnit.MILLISECONDS)
                .subscribe(aBoolean -> {
                            if (!aBoolean) {
                                stopCalibrationListener(null);
                                return;
                            }
                            byte[] receivedBytes = readInput();
                            CommandEnum commandEnum = CommandEnum.getCommandByCode(receivedBytes[0] & 0xFF);
                            if (CommandEnum.RS_ST_DATA.equals(commandEnum)
                                    && CommandEnum.RS_LINK.getCode() == (receivedBytes[1] & 0xFF)) {
                                int first = ((receivedBytes[2] & 0xFF) << 8 | receivedBytes[3] & 0xFF) + 1;
                                int second = ((receivedBytes[4] & 0xFF) << 8 | receivedBytes[5] & 0xFF);
                                stopCalibrationListener((first - second));
                                mBluetoothApiListener.sendMessage(6, 0, (first - second));
                            }
                        },
                        mErrorAction);
    }

    /**
     * A retry handler for retryWhen: each upstream error waits 1 s before resubscribing, until
     * MAX_RETRIES is reached, and then the error passes through. The counter is never reset, so
     * one instance allows that many retries in total.
     */
    private class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
        private final int MAX_RETRIES;

        private int mCurrentRetryCount;

        public RetryWithDelay(final int maxRetries) {
            MAX_RETRIES = maxRetries;
            mCurrentRetryCount = 0;
        }

        @Override
        public Observable<?> apply(Observable<? extends Throwable> attempts) {
            return attempts
                    .flatMap((Function<Throwable, Observable<?>>) throwable -> {
                        LogUtils.i(TAG, "RETRY");
                        // Postfix increment: with 3 allowed, the first three errors (counts 0, 1
                        // and 2) retry and the fourth fails.
                        if (mCurrentRetryCount++ < MAX_RETRIES) {
                            return Observable.timer(1L, TimeUnit.SECONDS);
                        }
                        return Observable.error(throwable);
                    });
        }
    }

}

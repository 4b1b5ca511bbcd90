// A stand-in for the tuning chip, written from the app's protocol code (ui/base/models/CommandEnum,
// di/services/BluetoothApi and BluetoothBLEApi), not from the chip's firmware or documents. It is
// a plain device for runs and tests under Robolectric: it answers the app's byte protocol and
// keeps the parameters written to it.
package com.ub.gan.stubs.chip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.ub.gan.ui.base.models.CommandEnum;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A tuning chip named GA… or GT… ("C" in the name: a classic chip, else BLE) with a MAC, a password
 * and parameters. Made with {@code new Chip(name, mac, password).set(...)}, it is at once known to
 * the phone's adapter and found by the app's discovery; the app reaches it over the classic
 * socket's streams or the GATT callbacks of service 6e400001 (notifications on 6e400003). The
 * shadows ShadowChipDevice and ShadowChipAdapter must be in the run's Robolectric config, since
 * Robolectric's own neither hand the app's RFCOMM socket over nor report bonding and discovery.
 *
 * <p>The protocol as the app speaks it, in frames of a code and at most 18 data bytes:
 * <ul>
 * <li>Login: LOGIN_KEY gets a 10-byte challenge; LOGIN_ENTER must carry the MD5 of a 16-byte
 * block, the challenge and then the password padded with zeros, and gets ST_OK or ST_ERROR with
 * LOGIN_ENTER; LOGIN_EXIT ends it. Everything but LINK needs a login: without one the chip
 * answers ST_ERROR, the code and LOGIN_EXIT, an error the app lets pass.</li>
 * <li>Read: GET_PARAM_DATA code (the BLE link asks for the key as KEY 4). A parameter whose data
 * fits a frame comes back as its code and data; longer data in DV_SET packets, the first with the
 * code and 15 bytes, the others with 16, each acknowledged with DV_ACK, then DV_COMPLETE. The key
 * is a field of the key's full length: a type byte, 4, which the app drops, the key and zeros,
 * which it trims. MODE_SETTING with a mode after the code reads that mode's settings.</li>
 * <li>Write: code and data in one frame, or DV_SET packets, each acknowledged with DV_ACK and the
 * bytes received, then DV_COMPLETE. Both get ST_OK with the code.</li>
 * <li>Commands get ST_OK with their code, READY gets ST_OK READY 1. WRITE_SETTING starts a
 * calibration of CALIBRATION_SECONDS, during which LINK gets ST_DATA LINK a b (the app counts down
 * a + 1 - b seconds); otherwise LINK gets ST_OK LINK.</li>
 * </ul>
 */
public class Chip {
    private static final String TAG = "Chip";

    static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * What Android says when a classic connect finds no device; the app tells a lost link from
     * other errors by "closed" and "timeout" in it.
     */
    private static final String NO_DEVICE = "read failed, socket might closed or timeout, read ret: -1";
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final int GATT_ERROR = 133;
    private static final int FRAME_DATA = 18;
    private static final int CHALLENGE_LENGTH = 10;
    private static final int KEY_TYPE = 4;
    private static final int CALIBRATION_SECONDS = 10;
    private static final long FOUND_AFTER_MS = 500;
    private static final long DISCOVERY_MS = 5000;

    /**
     * The chips switched on, by MAC; ShadowChipDevice and discovery look them up here.
     */
    private static final Map<String, Chip> sChips = new ConcurrentHashMap<>();
    private static Handler sDiscovery;

    private final String mName;
    private final BluetoothDevice mDevice;
    private final Map<CommandEnum, byte[]> mParams = new ConcurrentHashMap<>();
    /**
     * The mode settings written, by their mode (the first byte): a read names the mode it wants.
     */
    private final Map<Integer, byte[]> mModeSettings = new ConcurrentHashMap<>();
    /**
     * The chip's radio: BLE notifications and link events reach the app from here, as they do
     * from a binder thread on a phone.
     */
    private final ExecutorService mRadio = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, TAG + " radio");
                thread.setDaemon(true);
                return thread;
            });
    private final Random mRandom = new Random();
    private volatile String mPassword;
    private volatile boolean mInRange = true;
    private volatile boolean mAnswering = true;
    private volatile long mCalibrationEnd;
    private volatile long mLastHeard;
    /**
     * When the running warm-up was started (System.currentTimeMillis), 0 while none runs.
     */
    private volatile long mWarmUpStart;
    private Link mLink;
    /**
     * The parameters written and the commands carried out, in order; reads and the protocol's own
     * frames are left out.
     */
    private final List<CommandEnum> mDone = new CopyOnWriteArrayList<>();
    private final Set<CommandEnum> mRefused = ConcurrentHashMap.newKeySet();
    private static final Set<CommandEnum> PROTOCOL = EnumSet.of(CommandEnum.RS_LOGIN_EXIT, CommandEnum.RS_GET_PARAM_DATA,
            CommandEnum.RS_ID_KEY, CommandEnum.RS_DV_ACK, CommandEnum.RS_DV_SET, CommandEnum.RS_DV_COMPLETE);

    /**
     * Switches the chip on: the phone's adapter knows it by name, with the serial port service,
     * not bonded; discovery finds it from now on.
     */
    public Chip(String name, String mac, String password) {
        mName = name;
        mPassword = password;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(name);
        device.setType(name.contains("C") ? BluetoothDevice.DEVICE_TYPE_CLASSIC : BluetoothDevice.DEVICE_TYPE_LE);
        device.setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_UUID)});
        device.setBondState(BluetoothDevice.BOND_NONE);
        device.setGattConnectionInterceptor(this::onGattConnection);
        Chip old = sChips.put(mac, this);
        if (old != null) {
            old.switchOff();
        }
    }

    /**
     * Paired with the phone earlier.
     */
    public Chip bonded() {
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    public Chip set(CommandEnum param, String value) {
        mParams.put(param, value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * @param values the bytes, as unsigned ints
     */
    public Chip set(CommandEnum param, int... values) {
        keep(param, bytes(values));
        return this;
    }

    /**
     * Bytes from unsigned ints, as frames are written down.
     */
    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * The parameter as the chip keeps it, empty when it has none.
     */
    public byte[] get(CommandEnum param) {
        return mParams.getOrDefault(param, new byte[0]).clone();
    }

    /**
     * What the app has written to the chip and had it do, in order (see mDone).
     */
    public List<CommandEnum> getDone() {
        return new ArrayList<>(mDone);
    }

    /**
     * From now on the chip refuses the parameter or command: ST_ERROR with its code, as a chip
     * does with a write it cannot take.
     */
    public Chip refuse(CommandEnum command) {
        mRefused.add(command);
        return this;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Out of range the chip drops its link and refuses connections, as a switched-off or distant
     * chip does.
     */
    public synchronized void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange && mLink != null) {
            mLink.close(true);
            mLink = null;
        }
    }

    /**
     * A chip that stops answering keeps its link but ignores every frame.
     */
    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    /**
     * @return whether the app has sent the chip nothing for the given time, so a test can end
     * with no exchange under way
     */
    public boolean isQuietFor(long millis) {
        return System.currentTimeMillis() - mLastHeard >= millis;
    }

    /**
     * @return whether every chip has heard nothing from the app for the given time
     */
    public static boolean allQuietFor(long millis) {
        return sChips.values().stream().allMatch(chip -> chip.isQuietFor(millis));
    }

    /**
     * Switches every chip off and forgets it; for the end of a test.
     */
    public static void removeAll() {
        for (Chip chip : sChips.values()) {
            chip.switchOff();
        }
        sChips.clear();
        sDiscovery = null;
    }

    static Chip find(String mac) {
        return sChips.get(mac);
    }

    /**
     * Called as the app starts discovery: each chip in range is found shortly, and discovery ends
     * after DISCOVERY_MS (main looper time, as the app's own delays).
     */
    static void startDiscovery() {
        if (sDiscovery != null) {
            sDiscovery.removeCallbacksAndMessages(null);
        }
        sDiscovery = new Handler(Looper.getMainLooper());
        long now = SystemClock.uptimeMillis();
        for (Chip chip : sChips.values()) {
            if (chip.mInRange) {
                sDiscovery.postAtTime(() -> broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, chip.mDevice)
                        .putExtra(BluetoothDevice.EXTRA_NAME, chip.mName)), now + FOUND_AFTER_MS);
            }
        }
        sDiscovery.postAtTime(() -> BluetoothAdapter.getDefaultAdapter().cancelDiscovery(), now + DISCOVERY_MS);
    }

    /**
     * Called as discovery is cancelled or runs out.
     */
    static void endDiscovery() {
        if (sDiscovery != null) {
            sDiscovery.removeCallbacksAndMessages(null);
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /**
     * The app asked to pair: the system reports bonding, then bonded.
     */
    boolean bond() {
        if (!mInRange) {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        main.post(() -> bondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        return true;
    }

    /**
     * The app opened an RFCOMM socket to this chip (ShadowChipDevice): out of range its connect
     * fails, else the chip serves it from now on.
     */
    synchronized void attach(BluetoothSocket socket) throws IOException {
        if (!mInRange) {
            shadowOf(socket).setConnectException(new IOException(NO_DEVICE));
            socket.close();
            return;
        }
        if (mLink != null) {
            mLink.close(false);
        }
        mLink = new ClassicLink(socket);
    }

    private synchronized void onGattConnection(BluetoothGatt gatt) {
        if (mLink != null) {
            mLink.close(false);
        }
        mLink = new GattLink(gatt);
    }

    private synchronized void switchOff() {
        mInRange = false;
        if (mLink != null) {
            mLink.close(false);
            mLink = null;
        }
    }

    private void bondStateChanged(int state, int previous) {
        shadowOf(mDevice).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /**
     * The warm-up timer is written as its time in seconds (two bytes) and, from the warm-up
     * screen, a start flag; it is kept as read: the time, the flag, the state (2 while running)
     * and the seconds run (two bytes).
     */
    private void writeTimer(byte[] frame) {
        boolean start = frame.length > 3 && frame[3] == 1;
        mWarmUpStart = start ? System.currentTimeMillis() : 0;
        mParams.put(CommandEnum.RS_ID_TIMER, new byte[]{frame[1], frame[2], (byte) (start ? 1 : 0), (byte) (start ? 2 : 0), 0, 0});
    }

    /**
     * The timer with the seconds run of a warm-up started by a write; once they reach its time the
     * warm-up is over and the timer reads stopped.
     */
    private byte[] readTimer() {
        byte[] timer = get(CommandEnum.RS_ID_TIMER);
        if (mWarmUpStart == 0 || timer.length < 6) {
            return timer;
        }
        long run = (System.currentTimeMillis() - mWarmUpStart) / 1000;
        if (run >= ((timer[0] & 0xFF) << 8 | timer[1] & 0xFF)) {
            mWarmUpStart = 0;
            timer[2] = 0;
            timer[3] = 0;
            mParams.put(CommandEnum.RS_ID_TIMER, timer.clone());
            return timer;
        }
        timer[4] = (byte) (run >> 8);
        timer[5] = (byte) run;
        return timer;
    }

    /**
     * Keeps a parameter written; mode settings also by their mode.
     */
    private void keep(CommandEnum param, byte[] data) {
        mParams.put(param, data);
        if (param == CommandEnum.RS_ID_MODE_SETTING && data.length > 0) {
            mModeSettings.put(data[0] & 0xFF, data);
        }
    }

    /**
     * A mode's settings as the app reads them (TurboEngineeringMenuPresenter): the field's full
     * length, the sync flag, then the settings as written (the mode, the sync flag and three bytes
     * a channel), zeros after them and for a mode never written.
     */
    private byte[] modeSetting(int mode) {
        byte[] written = mModeSettings.getOrDefault(mode, new byte[0]);
        byte[] data = new byte[CommandEnum.RS_ID_MODE_SETTING.getDataLength()];
        if (written.length > 1) {
            data[0] = written[1];
        }
        System.arraycopy(written, 0, data, 1, Math.min(written.length, data.length - 1));
        return data;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static byte[] frame(int code, byte[] data) {
        byte[] frame = new byte[1 + data.length];
        frame[0] = (byte) code;
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }

    private static byte[] packetHeader(CommandEnum command, int index) {
        return new byte[]{(byte) command.getCode(), (byte) (index >> 8), (byte) index};
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * One connection of the app: its login and the packets of a read or write under way.
     */
    private abstract class Link {
        private byte[] mChallenge;
        private boolean mLoggedIn;
        private byte[] mReadData;
        private int mReadSent;
        private CommandEnum mWriting;
        private ByteArrayOutputStream mWriteData;

        abstract void send(byte[] frame);

        /**
         * @param dropped the chip went out of range, which the app is told of; else the link is
         *                just left
         */
        abstract void close(boolean dropped);

        void receive(byte[] frame) {
            mLastHeard = System.currentTimeMillis();
            if (!mAnswering || !mInRange || frame.length == 0) {
                return;
            }
            int code = frame[0] & 0xFF;
            CommandEnum command = CommandEnum.getCommandByCode(code);
            if (command == CommandEnum.RS_LOGIN_KEY) {
                mChallenge = new byte[CHALLENGE_LENGTH];
                mRandom.nextBytes(mChallenge);
                mLoggedIn = false;
                send(frame(code, mChallenge));
            } else if (command == CommandEnum.RS_LOGIN_ENTER) {
                mLoggedIn = mChallenge != null && Arrays.equals(loginHash(), Arrays.copyOfRange(frame, 1, frame.length));
                send(status(mLoggedIn, code));
            } else if (command == CommandEnum.RS_LINK) {
                send(linkStatus());
            } else if (!mLoggedIn) {
                send(new byte[]{(byte) CommandEnum.RS_ST_ERROR.getCode(), (byte) code, (byte) CommandEnum.RS_LOGIN_EXIT.getCode()});
            } else if (command == null) {
                send(new byte[]{(byte) CommandEnum.RS_ST_NOT_SUPPORT.getCode(), (byte) code});
            } else {
                answer(command, frame);
            }
        }

        private void answer(CommandEnum command, byte[] frame) {
            if (mRefused.contains(command)) {
                send(status(false, command.getCode()));
                return;
            }
            if (!PROTOCOL.contains(command)) {
                mDone.add(command);
            }
            switch (command) {
                case RS_LOGIN_EXIT:
                    mLoggedIn = false;
                    send(status(true, command.getCode()));
                    break;
                case RS_GET_PARAM_DATA:
                    CommandEnum param = CommandEnum.getCommandByCode(frame[1] & 0xFF);
                    if (param == null) {
                        send(new byte[]{(byte) CommandEnum.RS_ST_NOT_SUPPORT.getCode(), (byte) command.getCode()});
                    } else if (param == CommandEnum.RS_ID_MODE_SETTING && frame.length > 2) {
                        reply(param, modeSetting(frame[2] & 0xFF));
                    } else {
                        read(param);
                    }
                    break;
                case RS_ID_KEY:
                    read(command);
                    break;
                case RS_DV_ACK:
                    nextPacket();
                    break;
                case RS_DV_SET:
                    receivePacket(frame);
                    break;
                case RS_DV_COMPLETE:
                    if (mWriting != null) {
                        mDone.add(mWriting);
                        keep(mWriting, mWriteData.toByteArray());
                        send(status(true, mWriting.getCode()));
                        mWriting = null;
                    }
                    break;
                case RS_ID_WRITE_SETTING:
                    mCalibrationEnd = System.currentTimeMillis() + CALIBRATION_SECONDS * 1000L;
                    send(status(true, command.getCode()));
                    break;
                case RS_ID_READY:
                    send(new byte[]{(byte) CommandEnum.RS_ST_OK.getCode(), (byte) command.getCode(), 1});
                    break;
                case RS_ID_TIMER:
                    writeTimer(frame);
                    send(status(true, command.getCode()));
                    break;
                case RS_ID_ERROR:
                    // The app clears the error table by writing a zero to it.
                    mParams.put(command, new byte[command.getDataLength()]);
                    send(status(true, command.getCode()));
                    break;
                case RS_ID_CLEAR:
                    mParams.remove(CommandEnum.RS_ID_ERROR);
                    send(status(true, command.getCode()));
                    break;
                case RS_ID_SW_CHIP:
                case RS_ID_CHECK_SETTING:
                case RS_ID_CANCEL_SETTING:
                case RS_ID_UNDO_SETTING:
                case RS_ID_WRITE_SW_CAR:
                case RS_ID_WRITE_SW_CHIP:
                    send(status(true, command.getCode()));
                    break;
                default:
                    // A parameter's code with its data: a short write.
                    keep(command, Arrays.copyOfRange(frame, 1, frame.length));
                    send(status(true, command.getCode()));
                    break;
            }
        }

        private void read(CommandEnum param) {
            byte[] data = param == CommandEnum.RS_ID_TIMER ? readTimer() : mParams.getOrDefault(param, new byte[0]);
            if (param == CommandEnum.RS_ID_KEY) {
                data = Arrays.copyOf(frame(KEY_TYPE, data), param.getDataLength());
            }
            reply(param, data);
        }

        private void reply(CommandEnum param, byte[] data) {
            if (data.length <= FRAME_DATA) {
                send(frame(param.getCode(), data));
                return;
            }
            mReadData = data;
            mReadSent = Math.min(data.length, 15);
            send(concat(frame(CommandEnum.RS_DV_SET.getCode(), new byte[]{0, 0, (byte) param.getCode()}),
                    Arrays.copyOf(data, mReadSent)));
        }

        private void nextPacket() {
            if (mReadData == null) {
                return;
            }
            if (mReadSent < mReadData.length) {
                int end = Math.min(mReadSent + 16, mReadData.length);
                send(concat(packetHeader(CommandEnum.RS_DV_SET, mReadSent), Arrays.copyOfRange(mReadData, mReadSent, end)));
                mReadSent = end;
            } else {
                send(packetHeader(CommandEnum.RS_DV_COMPLETE, mReadSent));
                mReadData = null;
            }
        }

        private void receivePacket(byte[] frame) {
            int index = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
            if (index == 0) {
                // The first packet names the parameter before its data.
                mWriting = CommandEnum.getCommandByCode(frame[3] & 0xFF);
                mWriteData = new ByteArrayOutputStream();
                mWriteData.write(frame, 4, frame.length - 4);
            } else if (mWriteData != null) {
                mWriteData.write(frame, 3, frame.length - 3);
            }
            send(packetHeader(CommandEnum.RS_DV_ACK, mWriteData == null ? 0 : mWriteData.size()));
        }

        private byte[] loginHash() {
            byte[] block = new byte[16];
            System.arraycopy(mChallenge, 0, block, 0, mChallenge.length);
            byte[] password = mPassword.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(password, 0, block, mChallenge.length, Math.min(password.length, block.length - mChallenge.length));
            try {
                return MessageDigest.getInstance("MD5").digest(block);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] linkStatus() {
            long left = (mCalibrationEnd - System.currentTimeMillis() + 999) / 1000;
            if (left <= 0) {
                return status(true, CommandEnum.RS_LINK.getCode());
            }
            return new byte[]{(byte) CommandEnum.RS_ST_DATA.getCode(), (byte) CommandEnum.RS_LINK.getCode(),
                    0, (byte) (CALIBRATION_SECONDS - 1), 0, (byte) (CALIBRATION_SECONDS - left)};
        }

        private byte[] status(boolean ok, int code) {
            return new byte[]{(byte) (ok ? CommandEnum.RS_ST_OK : CommandEnum.RS_ST_ERROR).getCode(), (byte) code};
        }
    }

    /**
     * The RFCOMM link: the chip reads what the app writes to the socket's output stream and
     * answers into its input stream, on a thread of its own.
     */
    private final class ClassicLink extends Link implements Runnable {
        private final BluetoothSocket mSocket;
        private final ShadowBluetoothSocket mStreams;
        private volatile boolean mOpen = true;

        ClassicLink(BluetoothSocket socket) {
            mSocket = socket;
            mStreams = shadowOf(socket);
            Thread thread = new Thread(this, mName + " RFCOMM");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            PipedInputStream in = mStreams.getOutputStreamSink();
            byte[] buffer = new byte[64];
            boolean connected = false;
            try {
                // Polled, not a blocking read: the pipe takes a writer thread that ended (the app's
                // threads come and go) for a broken pipe.
                while (mOpen && (!connected || mSocket.isConnected())) {
                    connected |= mSocket.isConnected();
                    if (in.available() > 0) {
                        receive(Arrays.copyOf(buffer, in.read(buffer)));
                    } else {
                        Thread.sleep(5);
                    }
                }
            } catch (IOException | InterruptedException e) {
                mOpen = false;
            }
        }

        @Override
        void send(byte[] frame) {
            try {
                mStreams.getInputStreamFeeder().write(frame);
                mStreams.getInputStreamFeeder().flush();
            } catch (IOException e) {
                // The app has closed the socket; the frame is lost as on air.
                mOpen = false;
            }
        }

        @Override
        void close(boolean dropped) {
            mOpen = false;
            try {
                mSocket.close();
                mStreams.getInputStreamFeeder().close();
            } catch (IOException e) {
                // Already closed.
            }
            if (dropped) {
                broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
            }
        }
    }

    /**
     * The GATT link: the chip offers the serial service, takes the app's characteristic writes
     * and answers with notifications of the TX characteristic. It stands between Robolectric's
     * ShadowBluetoothGatt and the app's callback.
     */
    private final class GattLink extends Link {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mApp;
        private final BluetoothGattCharacteristic mTx =
                new BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        private volatile boolean mConnected;

        GattLink(BluetoothGatt gatt) {
            mGatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            mApp = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mTx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(RX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(mTx);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    if (state == BluetoothProfile.STATE_CONNECTED && !mInRange) {
                        // No chip answers: the phone gives up on the connection.
                        mRadio.execute(() -> mApp.onConnectionStateChange(g, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
                        return;
                    }
                    mConnected = state == BluetoothProfile.STATE_CONNECTED;
                    mApp.onConnectionStateChange(g, status, state);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    mApp.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    mApp.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    mApp.onCharacteristicWrite(g, characteristic, status);
                    byte[] frame = characteristic.getValue().clone();
                    mRadio.execute(() -> receive(frame));
                }
            });
        }

        @Override
        void send(byte[] frame) {
            if (mConnected) {
                mTx.setValue(frame);
                mApp.onCharacteristicChanged(mGatt, mTx);
            }
        }

        @Override
        void close(boolean dropped) {
            if (dropped && mConnected) {
                mConnected = false;
                mRadio.execute(() -> mApp.onConnectionStateChange(mGatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
            }
        }
    }
}

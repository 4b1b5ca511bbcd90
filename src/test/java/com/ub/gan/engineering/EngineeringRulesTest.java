/*
 * Each test builds a presenter subclass that records commands in mSent instead of sending them,
 * and gives it a view proxy that does nothing. The test then feeds it chip replies through
 * sendMessage with what 2 and a command code. It reads the parsed state back through the
 * presenter's getters. Last, it calls the save method and checks the recorded commands. The turbo
 * tests cover channel frames and the sync flag, and the universal tests cover activation bits, the
 * interface pins and the protocol list.
 */
package com.ub.gan.engineering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ub.gan.di.services.DemoService;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.models.ChannelModel;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.ui.engineering.presenters.TurboEngineeringMenuPresenter;
import com.ub.gan.ui.engineering.presenters.UniversalEngineeringMenuPresenter;
import com.ub.gan.ui.engineering.views.TurboEngineeringMenuView;
import com.ub.gan.ui.engineering.views.UniversalEngineeringMenuView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the custom menus rest on, in their presenters with the chip's link replaced by a list
 * of the commands they send: the channel frames read and written, the activation bits both ways and
 * the protocol list with and without the automatic protocol.
 */
public class EngineeringRulesTest extends EngineeringTestBase {

    /**
     * Shared by every presenter built in a test and never emptied between them, so assertWritten
     * clears it before each save to make the save's first command index 0.
     */
    private final List<BluetoothCommandModel> mSent = new ArrayList<>();

    /**
     * Every view method returns null. This serves only while the presenter calls view methods that
     * return void or an object, because a null returned for a primitive return type makes the
     * proxy throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <V> V view(Class<V> type) {
        return (V) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
    }

    /**
     * An inner (non-static) class so that sendCommand can append to the enclosing test's mSent;
     * the handler posts on the main looper, which Robolectric runs on the test thread.
     */
    private final class Turbo extends TurboEngineeringMenuPresenter {
        Turbo() {
            super(view(TurboEngineeringMenuView.class), new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void sendCommand(List<BluetoothCommandModel> commands) {
            mSent.addAll(commands);
        }
    }

    /**
     * Same recording scheme as Turbo, for the universal presenter.
     */
    private final class Universal extends UniversalEngineeringMenuPresenter {
        Universal() {
            super(view(UniversalEngineeringMenuView.class), new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void sendCommand(List<BluetoothCommandModel> commands) {
            mSent.addAll(commands);
        }
    }

    /**
     * A mode's settings as the chip answers a read: the sync flag, the mode, the sync flag, then
     * power, end and start for six channels (channel n: base + n, base + n + 4, base + n - 1).
     */
    private static byte[] reply(int sync, int mode, int base) {
        // There are 21 bytes: three header bytes, then six channels of three. For base -3, channel
        // 1 gets power -2 at index 3, end 2 at index 4 and start -3 at index 5.
        final byte[] reply = new byte[21];
        reply[0] = (byte) sync;
        reply[1] = (byte) mode;
        reply[2] = (byte) sync;
        for (int n = 1; n <= 6; n++) {
            reply[3 * n] = (byte) (base + n);
            reply[3 * n + 1] = (byte) (base + n + 4);
            reply[3 * n + 2] = (byte) (base + n - 1);
        }
        return reply;
    }

    @Test
    public void channelFramesAreReadAndWrittenAsPowerEndStart() {
        final Turbo turbo = new Turbo();
        final int code = CommandEnum.RS_ID_MODE_SETTING.getCode();
        // The reads arrive as custom mode 4 with sync 1, then sport mode 3 with base 6, then
        // dynamic mode 2 with base 3, so sport channel 1 has power 6 + 1 = 7 and dynamic has 3 + 1
        // = 4.
        turbo.sendMessage(2, code, reply(1, 4, -3));
        turbo.sendMessage(2, code, reply(0, 3, 6));
        turbo.sendMessage(2, code, reply(0, 2, 3));

        // The sport and dynamic replies both carry sync 0, yet the flag from the custom reply is
        // expected to stay set.
        assertTrue(turbo.getIsSync());
        assertEquals(6, turbo.getChannels().size());
        final ChannelModel first = turbo.getSelectedChannel();
        assertEquals(1, first.getChannel());
        // The list order is power, start, end, which for base -3 and channel 1 traces to -3 + 1,
        // -3 + 0, -3 + 1 + 4.
        assertEquals(Arrays.asList(-2, -3, 2), Arrays.asList(first.getPower(), first.getStart(), first.getEnd()));
        assertEquals(7, turbo.getSportChannel().getPower());
        assertEquals(4, turbo.getDynamicChannel().getPower());
        assertEquals(6, turbo.getChannels().get(5).getChannel());

        // The write is the custom reply without its first sync byte: mode, sync, then power, end,
        // start per channel, 20 bytes. It is followed by the mode {4} and, fourth, the settings
        // write.
        turbo.saveChanges();
        final byte[] written = reply(1, 4, -3);
        assertArrayEquals(Arrays.copyOfRange(written, 1, 21), mSent.get(0).getValue());
        assertEquals(CommandEnum.RS_ID_MODE_SETTING, mSent.get(0).getCommand());
        assertArrayEquals(new byte[]{4}, mSent.get(1).getValue());
        assertEquals(CommandEnum.RS_ID_WRITE_SETTING, mSent.get(3).getCommand());

        // With fewer than six custom channels the sport reply keeps the custom mode's sync flag.
        final Turbo fewer = new Turbo();
        // Cutting to 12 bytes leaves the three header bytes and three channels of three.
        fewer.sendMessage(2, code, Arrays.copyOf(reply(1, 4, -3), 12));
        fewer.sendMessage(2, code, reply(0, 3, 6));
        assertTrue(fewer.getIsSync());
    }

    @Test
    public void activationBitsAreReadAndWritten() {
        final Universal universal = new Universal();
        final int code = CommandEnum.RS_ID_MS_ACTIVATION.getCode();
        // Interfaces 0x0105: ordinals 0, 2 and 8 (HS CAN, MS CAN, NIS 1).
        universal.sendMessage(2, CommandEnum.RS_ID_MS_ALL_INTERFACES.getCode(), new byte[]{(byte) 0x33, 0x01, 0x05});
        // Pins come two per CAN protocol and one for NIS 1, in ordinal order: HS CAN 6 and 14, MS
        // CAN 3 and 11, NIS 1 12.
        assertEquals(Arrays.asList(6, 14, 3, 11, 12), universal.getAllPins());

        // From the top: automatic protocol, automatic activation, U, S; then the protocol's bit.
        universal.sendMessage(2, code, new byte[]{(byte) code, 0x0C, 0, 0});
        assertEquals(Arrays.asList(true, true, false, false),
                Arrays.asList(universal.getAutoProtocol(), universal.getAutoStby(), universal.getStdyU(), universal.getStdyS()));
        assertEquals(ProtocolEnum.NOT_SELECTED, universal.getSelectedProtocol());
        assertWritten(universal, 0x0C, 0, 0);

        // U on OEM 1, ordinal 10: bit 2 of the high byte.
        universal.sendMessage(2, code, new byte[]{(byte) code, 0x02, 0x04, 0});
        assertEquals(Arrays.asList(false, false, true, false),
                Arrays.asList(universal.getAutoProtocol(), universal.getAutoStby(), universal.getStdyU(), universal.getStdyS()));
        assertEquals(ProtocolEnum.OEM_1, universal.getSelectedProtocol());
        assertWritten(universal, 0x02, 0x04, 0);

        // 0x01 is S alone; in the low byte bit b maps to ordinal b, so 0x08 gives 3, SW_CAN.
        universal.sendMessage(2, code, new byte[]{(byte) code, 0x01, 0, 0x08});
        assertTrue(universal.getStdyS());
        assertEquals(ProtocolEnum.SW_CAN, universal.getSelectedProtocol());
        assertWritten(universal, 0x01, 0, 0x08);
    }

    @Test
    public void demoInterfacesAreReadAgainOnAReconnect() {
        final Universal universal = new Universal();
        // The demo flag is set on the presenter's private service so that receiveInterface takes
        // the demo path.
        ReflectionHelpers.<DemoService>getField(universal, "mDemoService").setIsDemoRun(true);
        universal.receiveInterface();
        universal.receiveInterface();
        // Thirteen is the twelve protocols plus NOT_SELECTED, so the second read is expected to
        // replace the list rather than add to it.
        assertEquals(13, universal.getProtocols().size());
    }

    private void assertWritten(Universal universal, int... activation) {
        mSent.clear();
        universal.saveData();
        assertEquals(CommandEnum.RS_ID_MS_ACTIVATION, mSent.get(0).getCommand());
        assertArrayEquals(new byte[]{(byte) activation[0], (byte) activation[1], (byte) activation[2]}, mSent.get(0).getValue());
    }

    @Test
    public void protocolListStartsWithNotSelectedOnlyWithTheAutomaticProtocol() {
        final Universal universal = new Universal();
        // With the automatic protocol off, the first real protocol, HS_CAN, becomes the selection.
        universal.changeAutoProtocol(false);
        final List<ProtocolEnum> manual = universal.getProtocols();
        assertEquals(ProtocolEnum.HS_CAN, universal.getSelectedProtocol());
        assertEquals(12, manual.size());
        assertFalse(manual.contains(ProtocolEnum.NOT_SELECTED));

        // Switching back puts NOT_SELECTED in front and reselects it, while the order of the other
        // twelve stays as in the manual list.
        universal.changeAutoProtocol(true);
        final List<ProtocolEnum> auto = universal.getProtocols();
        assertEquals(ProtocolEnum.NOT_SELECTED, universal.getSelectedProtocol());
        assertEquals(ProtocolEnum.NOT_SELECTED, auto.get(0));
        assertEquals(manual, auto.subList(1, auto.size()));
    }
}

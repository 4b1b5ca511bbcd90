/*
 * Presenter for an engineering menu that lets the user pick a communication protocol and an
 * activation mode, then reads and writes them either on a device over Bluetooth or in a demo
 * service. receiveInterface starts a load: in demo mode it fills state at once, otherwise it
 * requests two parameters whose replies arrive in sendMessage and are decoded from bitmasks. The
 * change and navigation methods edit the shared fields (protocol list, selection, four mode flags,
 * edit flag) and ask the view to redraw. saveData packs those same fields back into an activation
 * nibble plus a one-hot protocol mask.
 */
package com.ub.gan.ui.engineering.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.ui.engineering.views.UniversalEngineeringMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UniversalEngineeringMenuPresenter extends BasePresenter<UniversalEngineeringMenuView> {
    /**
     * Protocols shown in the view's adapter; replaced wholesale by the default or not-selected
     * lists, so the view must be told via updateAdapter after each swap.
     */
    private List<ProtocolEnum> mProtocols = new ArrayList<>();
    /**
     * Protocols the device reports as supported, decoded from the all-interfaces bitmask; used
     * only to work out which pins are usable.
     */
    private List<ProtocolEnum> mAvailableProtocols = new ArrayList<>();
    private boolean mAutoProtocol = true;
    private boolean mAutoActivation = true;
    private boolean mStdyS = false;
    private boolean mStdyU = false;
    private ProtocolEnum mSelectedProtocolEnum;
    /**
     * Set by every user-driven change method and never cleared in this class.
     */
    private boolean mIsEdit = false;

    public UniversalEngineeringMenuPresenter(UniversalEngineeringMenuView view, Handler activityHandler) {
        super(view, activityHandler);
        // Registers this presenter with the base class, whose hook is the overridden sendMessage
        // below.
        super.setListener(this);
    }

    public int[] getActivePins() {
        // With nothing selected yet, the HS_CAN pins are shown as a default.
        if (mSelectedProtocolEnum == null) {
            return ProtocolEnum.HS_CAN.getPins();
        } else {
            return mSelectedProtocolEnum.getPins();
        }
    }

    /**
     * Union of the pins of every supported protocol, without duplicates and in first-seen order.
     */
    public List<Integer> getAllPins() {
        List<Integer> result = new ArrayList<>();
        for (ProtocolEnum protocolEnum : mAvailableProtocols) {
            int[] arr = protocolEnum.getPins();
            for (Integer pin : arr) {
                if (!result.contains(pin)) {
                    result.add(pin);
                }
            }
        }
        return result;
    }

    /**
     * Pins used by listed protocols that no supported protocol uses, so the view can show them as
     * unavailable.
     */
    public List<Integer> getDisablePins() {
        List<Integer> result = new ArrayList<>();
        List<Integer> availablePins = getAllPins();
        for (ProtocolEnum protocolEnum : mProtocols) {
            int[] arr = protocolEnum.getPins();
            for (Integer pin : arr) {
                if (!result.contains(pin) && !availablePins.contains(pin)) {
                    result.add(pin);
                }
            }
        }
        return result;
    }

    public List<ProtocolEnum> getProtocols() {
        return mProtocols;
    }

    public void receiveInterface() {
        if (!getIsDemo()) {
            mView.onShowProgressBar(true);
            mView.updateAdapter();
            // Both replies come back through sendMessage with what == 2, one per command.
            getParamsData(CommandEnum.RS_ID_MS_ALL_INTERFACES, CommandEnum.RS_ID_MS_ACTIVATION);
        } else {
            mProtocols.clear();
            mProtocols = new ArrayList<>(Arrays.asList(ProtocolEnum.values()));
            mAvailableProtocols = Arrays.asList(ProtocolEnum.values());
            String activation = Integer.toBinaryString(mDemoService.getActivation());
            // Left-pads the binary string to four characters so character 0 is the auto-protocol
            // bit, e.g. activation 9 gives "1001": auto protocol on, auto activation off, U off, S
            // on.
            int length = 4 - activation.length();
            for (int i = 0; i < length; i++) {
                activation = "0" + activation;
            }
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        if (activation.length() > 0) {
                            mAutoProtocol = activation.charAt(0) == '1';
                        } else {
                            mAutoProtocol = false;
                        }
                        break;

                    case 1:
                        if (activation.length() > 1) {
                            mAutoActivation = activation.charAt(1) == '1';
                        } else {
                            mAutoActivation = false;
                        }
                        break;

                    case 2:
                        if (activation.length() > 2) {
                            mStdyU = activation.charAt(2) == '1';
                        } else {
                            mStdyU = false;
                        }
                        break;

                    case 3:
                        if (activation.length() > 3) {
                            mStdyS = activation.charAt(3) == '1';
                        } else {
                            mStdyS = false;
                        }
                        break;
                }
            }

            // The demo service stores the selected protocol as its enum ordinal, as written by
            // saveData.
            mSelectedProtocolEnum = ProtocolEnum.values()[mDemoService.getInterface()];

            mView.updateAdapter();
            mView.updateView();
        }
    }

    /**
     * Leaves auto mode and sets exactly one of the two standby flags, S when isStby is true and U
     * otherwise.
     */
    public void changeActivation(boolean isStby) {
        mIsEdit = true;
        mAutoActivation = false;
        mStdyS = isStby;
        mStdyU = !isStby;
        mView.updateView();
    }

    public void changeAutoProtocol(boolean isChecked) {
        mIsEdit = true;
        mAutoProtocol = isChecked;
        // Adapter is updated before the selection changes, so the view redraws the new list before
        // it looks up the selection in it.
        if (isChecked) {
            mProtocols = ProtocolEnum.getNotSelectedProtocols();
            mView.updateAdapter();
            mSelectedProtocolEnum = ProtocolEnum.NOT_SELECTED;
        } else {
            mProtocols = ProtocolEnum.getDefaultProtocols();
            mView.updateAdapter();
            mSelectedProtocolEnum = ProtocolEnum.HS_CAN;
        }
        mView.updateView();
    }

    public void changeAutoStby(boolean isChecked) {
        mIsEdit = true;
        mAutoActivation = isChecked;
        // When auto is turned off with neither mode chosen, U is picked so formActivation still
        // has a manual mode to encode.
        if (!isChecked && !mStdyU && !mStdyS) {
            mStdyU = true;
        }
        // In auto mode both manual flags are cleared, matching the fixed pattern formActivation
        // writes for auto.
        if (isChecked) {
            mStdyS = false;
            mStdyU = false;
        }
        mView.updateView();
    }

    public void nextProtocol() {
        if (mProtocols.size() == 0) return;
        mIsEdit = true;
        mAutoProtocol = false;
        int index = 0;
        // indexOf returns -1 for a selection not in the list, giving index 0; stepping past the
        // end also wraps to 0, e.g. with 5 entries and the selection at 4, i is 5 and index stays
        // 0.
        int i = mProtocols.indexOf(mSelectedProtocolEnum) + 1;
        if (i < mProtocols.size()) {
            index = i;
        }
        // From no selection or NOT_SELECTED the list is switched to the defaults and HS_CAN is
        // chosen instead of stepping.
        if (mSelectedProtocolEnum != null && !mSelectedProtocolEnum.equals(ProtocolEnum.NOT_SELECTED)) {
            mSelectedProtocolEnum = mProtocols.get(index);
        } else {
            mProtocols = ProtocolEnum.getDefaultProtocols();
            mView.updateAdapter();
            mSelectedProtocolEnum = ProtocolEnum.HS_CAN;
        }
        mView.updateView();
    }

    public void prevProtocol() {
        if (mProtocols.size() == 0) return;
        // Switches to the default list first, so stepping happens in that list.
        if (mSelectedProtocolEnum == null || mSelectedProtocolEnum.equals(ProtocolEnum.NOT_SELECTED)) {
            mProtocols = ProtocolEnum.getDefaultProtocols();
            mView.updateAdapter();
        }
        mIsEdit = true;
        mAutoProtocol = false;
        int index = mProtocols.indexOf(mSelectedProtocolEnum);
        // At position 0, or when the selection is not in the list (-1), the last entry is chosen.
        if (index - 1 < 0) {
            index = mProtocols.size() - 1;
        } else {
            index = index - 1;
        }
        mSelectedProtocolEnum = mProtocols.get(index);
        mView.updateView();
    }

    public void setProtocol(int position) {
        // Nothing changes when the same row is chosen again; position must be a valid index in
        // mProtocols or get throws.
        if (mSelectedProtocolEnum == null || mProtocols.indexOf(mSelectedProtocolEnum) != position) {
            mIsEdit = true;
            mAutoProtocol = false;
            mSelectedProtocolEnum = mProtocols.get(position);
            mView.updateView();
        }
    }

    public void saveData() {
        if (getIsDemo()) {
            // In demo mode the values are stored directly and the screen closes at once; a
            // selection must exist because its ordinal is read.
            mDemoService.setActivation(formActivation());
            mDemoService.setInterface(mSelectedProtocolEnum.ordinal());
            mView.closeScreen();
        } else {
            mView.onShowProgressBar(true);
            updateActivation();
        }
    }

    private void updateActivation() {
        // Order matters: the activation parameter is written first, then the setting is checked,
        // then it is written.
        List<BluetoothCommandModel> commandList = new ArrayList<>();
        commandList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MS_ACTIVATION, BluetoothCommandType.WRITE_PARAM, formData()));
        commandList.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING, BluetoothCommandType.DEFAULT, null));
        commandList.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING, BluetoothCommandType.DEFAULT, null));
        sendCommand(commandList);
    }

    // Layout: activation byte, then protocol bitmask high byte (ordinals 8..15), then low byte (ordinals 0..7)
    private byte[] formData() {
        // The protocol bytes stay 0 in auto-protocol mode; otherwise a selection must exist
        // because its ordinal is read.
        Integer activationBin = formActivation();
        int[] protocolBytes = new int[]{0, 0};
        if (!mAutoProtocol) {
            int selectedIndex = mSelectedProtocolEnum.ordinal();
            if (selectedIndex < 8) {
                // Inserting at the front builds the bits from lowest to highest, so only the bit
                // at the ordinal is set, e.g. ordinal 3 gives "00001000" = 8.
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (i == selectedIndex) {
                        stringBuilder.insert(0, "1");
                    } else {
                        stringBuilder.insert(0, "0");
                    }
                }
                protocolBytes[1] = Integer.parseInt(stringBuilder.toString(), 2);
            } else {
                // Same one-hot mask shifted down by 8, e.g. ordinal 10 puts bit 2 in the high
                // byte, giving 4.
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (i == selectedIndex - 8) {
                        stringBuilder.insert(0, "1");
                    } else {
                        stringBuilder.insert(0, "0");
                    }
                }
                protocolBytes[0] = Integer.parseInt(stringBuilder.toString(), 2);
            }
        }
        return new byte[]{(byte) (activationBin & 0xFF), (byte) (protocolBytes[0] & 0xFF), (byte) (protocolBytes[1] & 0xFF)};
    }

    /**
     * Builds the four-bit activation value that the decoders read back: bit 3 auto protocol, then
     * a three-bit mode, e.g. auto protocol with manual S gives "1001" = 9.
     */
    private Integer formActivation() {
        StringBuilder stringBuilder = new StringBuilder();
        // Auto mode uses "110" in demo mode and "100" on the device; when decoded, "110" also sets
        // the U flag.
        if (mAutoActivation) {
            if (getIsDemo()) {
                stringBuilder.append("110");
            } else {
                stringBuilder.append("100");
            }
        } else {
            if (mStdyS) {
                stringBuilder.append("001");
            } else {
                stringBuilder.append("010");
            }
        }
        stringBuilder.insert(0, mAutoProtocol ? "1" : "0");
        return Integer.parseInt(stringBuilder.toString(), 2);
    }

    public boolean getAutoProtocol() {
        return mAutoProtocol;
    }

    public boolean getAutoStby() {
        return mAutoActivation;
    }

    public boolean getStdyS() {
        return mStdyS;
    }

    public boolean getStdyU() {
        return mStdyU;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    public ProtocolEnum getSelectedProtocol() {
        return mSelectedProtocolEnum;
    }

    @Override
    public void sendMessage(int what, int command, Object obj) {
        switch (what) {
            // what == 2 carries a parameter reply, with obj as the raw byte array.
            case 2: {
                CommandEnum commandEnum = CommandEnum.getCommandByCode(command);
                switch (commandEnum) {
                    case RS_ID_MS_ALL_INTERFACES: {
                        mAvailableProtocols.clear();
                        // Byte 1 is the high mask byte (ordinals 8 to 15) and byte 2 the low byte
                        // (ordinals 0 to 7).
                        byte[] arr = (byte[]) obj;
                        int highByte = arr[1] & 0xFF;
                        int lowByte = arr[2] & 0xFF;
                        StringBuilder stringBuilder = new StringBuilder(Integer.toBinaryString(lowByte));
                        int length = stringBuilder.length();
                        for (int i = length; i < 8; i++) {
                            stringBuilder.insert(0, "0");
                        }
                        // The high byte is not padded, which only drops leading zeros; the string
                        // is read right to left, so a '1' at distance n from the end marks ordinal
                        // n, e.g. high 1, low 5 gives "100000101", meaning ordinals 0, 2 and 8.
                        stringBuilder.insert(0, Integer.toBinaryString(highByte));
                        String values = stringBuilder.toString();
                        int index = 0;
                        for (int i = values.length() - 1; i >= 0; i--, index++) {
                            if (values.charAt(i) == '1') {
                                mAvailableProtocols.add(ProtocolEnum.values()[index]);
                            }
                        }
                        break;
                    }

                    case RS_ID_MS_ACTIVATION: {
                        byte[] arr = (byte[]) obj;
                        // Byte 1 is the activation nibble, laid out as in formActivation; bytes 2
                        // and 3 are the protocol mask in the order formData writes it.
                        int activationByte = arr[1] & 0xFF;
                        int highByte = arr[2] & 0xFF;
                        int lowByte = arr[3] & 0xFF;
                        StringBuilder stringBuilder = new StringBuilder(Integer.toBinaryString(activationByte));
                        int length = stringBuilder.length();
                        for (int i = length; i < 4; i++) {
                            stringBuilder.insert(0, "0");
                        }
                        String values = stringBuilder.toString();
                        for (int i = 0; i < 4; i++) {
                            switch (i) {
                                case 0:
                                    if (values.length() > 0) {
                                        mAutoProtocol = values.charAt(0) == '1';
                                    } else {
                                        mAutoProtocol = false;
                                    }
                                    break;

                                case 1:
                                    if (values.length() > 1) {
                                        mAutoActivation = values.charAt(1) == '1';
                                    } else {
                                        mAutoActivation = false;
                                    }
                                    break;

                                case 2:
                                    if (values.length() > 2) {
                                        mStdyU = values.charAt(2) == '1';
                                    } else {
                                        mStdyU = false;
                                    }
                                    break;

                                case 3:
                                    if (values.length() > 3) {
                                        mStdyS = values.charAt(3) == '1';
                                    } else {
                                        mStdyS = false;
                                    }
                                    break;
                            }
                        }

                        // Only one byte of the one-hot mask is expected to be set, so the nonzero
                        // one is scanned.
                        int protocolByte = highByte == 0 ? lowByte : highByte;
                        StringBuilder protocolBits = new StringBuilder(Integer.toBinaryString(protocolByte));
                        int index = 0;

                        mProtocols.clear();
                        // An all-zero mask means auto protocol: the selection becomes NOT_SELECTED
                        // with its matching list.
                        if (protocolByte == 0) {
                            mSelectedProtocolEnum = ProtocolEnum.NOT_SELECTED;
                            mProtocols = ProtocolEnum.getNotSelectedProtocols();
                        } else {
                            mProtocols = ProtocolEnum.getDefaultProtocols();
                            // Scans from the lowest bit, stopping at the first set one, e.g. low 8
                            // gives "1000" and ordinal 3, while high 4 with low 0 gives index 2
                            // plus 8, ordinal 10.
                            for (int i = protocolBits.length() - 1; i >= 0; i--, index++) {
                                if (protocolBits.charAt(i) == '1') {
                                    // a set bit in the high byte means ordinal 8 or above
                                    if (lowByte == 0) {
                                        index = index + 8;
                                    }
                                    // A bit beyond the last enum constant falls back to HS_CAN.
                                    if (index >= ProtocolEnum.values().length) {
                                        mSelectedProtocolEnum = ProtocolEnum.HS_CAN;
                                    } else {
                                        mSelectedProtocolEnum = ProtocolEnum.values()[index];
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 4: {
                // what == 4 is forwarded unchanged to the activity handler, with the command code
                // in arg1.
                Message msg = mActivityHandler.obtainMessage(4);
                msg.arg1 = command;
                msg.obj = obj;
                mActivityHandler.sendMessage(msg);
                break;
            }

            default:
                // Other message types go to the base class handling.
                sendDefaultMessage(what, command, obj);
                break;
        }
    }
}

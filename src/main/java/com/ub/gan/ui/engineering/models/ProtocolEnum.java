/*
 * Diagnostic protocols, each with a display title and the connector pin numbers it uses, plus two
 * list builders.
 */
package com.ub.gan.ui.engineering.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ProtocolEnum {
    HS_CAN("HS CAN", 6, 14),
    TOEM("TOEM", 7, 9),
    MS_CAN("MS CAN", 3, 11),
    SW_CAN("SW CAN", 1),
    K_L_LINE("K L LINE", 7, 15),
    K_LINE("K LINE", 7),
    J1850_PWM("J1850 PWM", 2, 10),
    J1850_VPW("J1850 VPW", 2),
    NIS_1("NIS 1", 11, 12),
    NIS_2("NIS 2", 12, 13),
    OEM_1("OEM 1", 7, 11),
    OEM_2("OEM 2", 7, 14),
    NOT_SELECTED("NOT SELECTED", 0, 0);

    private String title;
    private int[] pins;

    ProtocolEnum(String title, int... pins) {
        this.title = title;
        this.pins = pins;
    }

    /**
     * Drops the last constant, which is NOT_SELECTED only while it stays declared last.
     */
    public static List<ProtocolEnum> getDefaultProtocols() {
        List<ProtocolEnum> protocolList = new ArrayList<>(Arrays.asList(ProtocolEnum.values()));
        protocolList.remove(protocolList.size() - 1);
        return protocolList;
    }

    public static List<ProtocolEnum> getNotSelectedProtocols() {
        List<ProtocolEnum> protocolList = new ArrayList<>(Arrays.asList(ProtocolEnum.values()));
        protocolList.remove(protocolList.size() - 1);
        // Putting NOT_SELECTED first shifts every real protocol up by one index, so HS_CAN moves
        // from 0 to 1.
        protocolList.add(0, ProtocolEnum.NOT_SELECTED);
        return protocolList;
    }

    public int[] getPins() {
        return pins;
    }

    public String getTitle() {
        return title;
    }
}

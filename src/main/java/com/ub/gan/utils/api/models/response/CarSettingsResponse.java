/*
 * Describes a car's settings: identifiers, default warm-up and mode, two AUTO/MANUAL choices with
 * indexes, brand, model and vehicle, and a map of per-mode content. Each mode's content is a sync
 * flag plus channels keyed by number, each channel holding three strings. Within this class only
 * addMode fills that map entry by entry, building a uniform mode in which all six channels carry
 * the same three values.
 */
package com.ub.gan.utils.api.models.response;

import java.util.HashMap;

public class CarSettingsResponse {

    public enum SettingsEnum {
        AUTO,
        MANUAL
    }

    /**
     * Each constant carries an explicit number that differs from its ordinal after SPORT: GAN has
     * ordinal 4 but getValue returns 5, so code needing the number must call getValue rather than
     * ordinal().
     */
    public enum ModeEnum {
        OFF(0),
        ECO(1),
        DYNAMIC(2),
        SPORT(3),
        GAN(5);

        private int value;

        ModeEnum(int value){

            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }


    private String id;
    private String softwareId;
    private String softwareFileTitle;
    private Integer defaultWarmUp;
    /**
     * getDefaultMode returns DYNAMIC until setDefaultMode is called, even when no other field is
     * set.
     */
    private ModeEnum defaultMode = ModeEnum.DYNAMIC;
    private Integer interfaceIndex;
    private Integer activationIndex;

    /**
     * Null until addMode or setModes is called, so getModes can return null.
     */
    private HashMap<ModeEnum, ModeContent> modes;

    private SettingsEnum interfaceType;
    private SettingsEnum activationType;
    private BrandResponse brand;
    private BrandResponse model;
    private CarResponse vehicle;

    /**
     * Builds one ModeContent with sync on and channels 1 to 6, each a new ChannelContent holding
     * moments[0], moments[1] and moments[2], then stores it under mode. moments needs at least
     * three elements or an ArrayIndexOutOfBoundsException is thrown; extra elements are ignored. A
     * second call with the same mode replaces the earlier entry.
     */
    public void addMode(ModeEnum mode, String[] moments){

        HashMap<Integer, ChannelContent> channel = new HashMap<>();

        // i runs from 1 to 6, so channel keys start at 1, not 0.
        for (int i = 1; i < 7; i++) {

            ChannelContent content = new ChannelContent();
            content.setValue1(moments[0]);
            content.setValue2(moments[1]);
            content.setValue3(moments[2]);
            channel.put(i, content);
        }

        ModeContent modeContent = new ModeContent();
        modeContent.setSync(true);
        modeContent.setChannel(channel);

        if(modes == null){

            modes = new HashMap<>();
        }

        modes.put(mode, modeContent);
    }


    /**
     * Non-static inner class, so every instance is bound to an enclosing CarSettingsResponse;
     * addMode creates its instances through this.
     */
    public class ModeContent{

        private boolean sync;
        private HashMap<Integer, ChannelContent> channel;


        public boolean isSync() {
            return sync;
        }

        public void setSync(boolean sync) {
            this.sync = sync;
        }

        public HashMap<Integer, ChannelContent> getChannel() {
            return channel;
        }

        public void setChannel(HashMap<Integer, ChannelContent> channel) {
            this.channel = channel;
        }
    }

    /**
     * Also an inner class bound to the enclosing object; all three values are kept as strings.
     */
    public class ChannelContent{

        private String value1;
        private String value2;
        private String value3;

        public String getValue1() {
            return value1;
        }

        public void setValue1(String value1) {
            this.value1 = value1;
        }

        public String getValue2() {
            return value2;
        }

        public void setValue2(String value2) {
            this.value2 = value2;
        }

        public String getValue3() {
            return value3;
        }

        public void setValue3(String value3) {
            this.value3 = value3;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSoftwareId() {
        return softwareId;
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    public String getSoftwareFileTitle() {
        return softwareFileTitle;
    }

    public void setSoftwareFileTitle(String softwareFileTitle) {
        this.softwareFileTitle = softwareFileTitle;
    }

    public Integer getDefaultWarmUp() {
        return defaultWarmUp;
    }

    public void setDefaultWarmUp(Integer defaultWarmUp) {
        this.defaultWarmUp = defaultWarmUp;
    }

    public ModeEnum getDefaultMode() {
        return defaultMode;
    }

    public void setDefaultMode(ModeEnum defaultMode) {
        this.defaultMode = defaultMode;
    }

    public Integer getInterfaceIndex() {
        return interfaceIndex;
    }

    public void setInterfaceIndex(Integer interfaceIndex) {
        this.interfaceIndex = interfaceIndex;
    }

    public Integer getActivationIndex() {
        return activationIndex;
    }

    public void setActivationIndex(Integer activationIndex) {
        this.activationIndex = activationIndex;
    }

    public HashMap<ModeEnum, ModeContent> getModes() {
        return modes;
    }

    public void setModes(HashMap<ModeEnum, ModeContent> modes) {
        this.modes = modes;
    }

    public SettingsEnum getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(SettingsEnum interfaceType) {
        this.interfaceType = interfaceType;
    }

    public SettingsEnum getActivationType() {
        return activationType;
    }

    public void setActivationType(SettingsEnum activationType) {
        this.activationType = activationType;
    }

    public BrandResponse getBrand() {
        return brand;
    }

    public void setBrand(BrandResponse brand) {
        this.brand = brand;
    }

    public BrandResponse getModel() {
        return model;
    }

    public void setModel(BrandResponse model) {
        this.model = model;
    }

    public CarResponse getVehicle() {
        return vehicle;
    }

    public void setVehicle(CarResponse vehicle) {
        this.vehicle = vehicle;
    }
}

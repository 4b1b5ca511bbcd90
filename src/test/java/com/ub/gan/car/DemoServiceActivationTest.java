/*
 * Builds DemoService objects without Android and checks the packed values and the labels getStby
 * and getProtocol give for them, both through updateActivation from a CarSettingsResponse and
 * through the setters directly. The expected numbers pin the packing, so a change to it fails
 * here.
 */
package com.ub.gan.car;

import static org.junit.Assert.assertEquals;

import com.ub.gan.di.services.DemoService;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;
import com.ub.gan.utils.api.models.response.CarSettingsResponse.SettingsEnum;

import org.junit.Test;

/**
 * DemoService's activation value: how updateActivation packs the car's settings and how getStby
 * and getProtocol read them back.
 */
public class DemoServiceActivationTest {

    /**
     * Only the activation and interface fields are set; either index may be null, which the tests
     * use for a missing index.
     */
    private static DemoService demo(SettingsEnum activation, Integer index, SettingsEnum protocol, Integer interfaceIndex) {
        final CarSettingsResponse settings = new CarSettingsResponse();
        settings.setActivationType(activation);
        settings.setActivationIndex(index);
        settings.setInterfaceType(protocol);
        settings.setInterfaceIndex(interfaceIndex);
        final DemoService demo = new DemoService();
        demo.updateActivation(settings);
        return demo;
    }

    @Test
    public void autoActivationIgnoresTheIndex() {
        // Interface index 2 reads as MS CAN, while no interface index reads as HS CAN.
        final DemoService demo = demo(SettingsEnum.AUTO, 1, SettingsEnum.AUTO, 2);
        assertEquals(12, demo.getActivation());
        assertEquals("AUTO, NOT SELECTED", demo.getStby());
        assertEquals("AUTO, MS CAN", demo.getProtocol());
    }

    @Test
    public void manualActivationSetsTheIndexBit() {
        assertEquals("MANUAL, S", demo(SettingsEnum.MANUAL, 0, SettingsEnum.MANUAL, 0).getStby());
        final DemoService u = demo(SettingsEnum.MANUAL, 1, SettingsEnum.MANUAL, null);
        assertEquals(10, u.getActivation());
        assertEquals("MANUAL, U", u.getStby());
        // The protocol bit is set for either interface type; no index is the first protocol.
        assertEquals("AUTO, HS CAN", u.getProtocol());
        // MANUAL activation with no index reads NOT SELECTED.
        assertEquals("MANUAL, NOT SELECTED", demo(SettingsEnum.MANUAL, null, SettingsEnum.AUTO, 0).getStby());
    }

    @Test
    public void aSecondCarWithoutAnInterfaceReplacesTheFirstCarsChannels() {
        final CarSettingsResponse settings = new CarSettingsResponse();
        settings.addMode(CarSettingsResponse.ModeEnum.GAN, new String[]{"1", "2", "3"});
        settings.addMode(CarSettingsResponse.ModeEnum.SPORT, new String[]{"4", "5", "6"});
        final DemoService demo = new DemoService();
        demo.setCarSettings(settings, "Audi", "A4", "2.0 TFSI", "190", "320", "", "c1");
        // The same settings are applied twice; the three values per mode yield six channels, so a
        // second call that appended would leave 12 instead of 6.
        demo.setCarSettings(settings, "Audi", "A4", "2.0 TFSI", "190", "320", "", "c1");
        assertEquals(6, demo.getChannels().size());
        assertEquals(6, demo.getSportChannels().size());
        // With no interface type or index in the settings, the interface value is 0.
        assertEquals(0, demo.getInterface());
    }

    @Test
    public void bothIndexBitsReadAsSAndInterface12AsNotSelected() {
        final DemoService demo = new DemoService();
        demo.setActivation(3);
        demo.setInterface(12);
        assertEquals("MANUAL, S", demo.getStby());
        assertEquals("MANUAL, NOT SELECTED", demo.getProtocol());
    }
}

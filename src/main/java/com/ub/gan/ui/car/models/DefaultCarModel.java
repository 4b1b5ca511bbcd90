/*
 * Holds fixed placeholder car settings: names, power, torque, drive mode, protocol flags and a
 * three-value table for each of the eco, dynamic and sport modes. Nothing writes these fields
 * after construction, so every instance carries the same values. The presenter in this document
 * copies the names, power and torque into its fallback entries.
 */
package com.ub.gan.ui.car.models;

import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.ui.work.models.CarModeEnum;

public class DefaultCarModel
{
    private String        brand           = "GAN";
    private String        model           = "Demo";
    private String        modification    = "Car";
    private int           power           = 555;
    private int           torque          = 777;
    private CarModeEnum   mode            = CarModeEnum.DYNAMIC;
    private boolean       isAutoProtocol  = true;
    private ProtocolEnum  protocol        = ProtocolEnum.HS_CAN;
    private boolean       isAutoStby      = true;
    private boolean       isUStby         = true;

    /**
     * The getters hand out these arrays themselves, not copies, so a caller that edits a returned
     * array changes this instance's values.
     */
    private String[]      eco             = { "-1", "-1", "-2"};
    private String[]      dynamic         = { "5", "6", "7"};
    private String[]      sport           = { "8", "9", "10"};

    public String getBrand()
    {
        return brand;
    }

    public String getModel()
    {
        return model;
    }

    public String getModification()
    {
        return modification;
    }

    public int getPower()
    {
        return power;
    }

    public int getTorque()
    {
        return torque;
    }

    public boolean isAutoProtocol()
    {
        return isAutoProtocol;
    }

    public boolean isAutoStby()
    {
        return isAutoStby;
    }

    public String[] getEco()
    {
        return eco;
    }

    public String[] getDynamic()
    {
        return dynamic;
    }

    public String[] getSport()
    {
        return sport;
    }
}

/*
 * Maps each car mode's integer code to a divider drawable and a title string, and builds the
 * ordered mode lists shown for two kinds of car. getModeByCode turns a code back into a constant
 * and falls back to STOCK for any code it does not match. getTurboModes reads the saved chip-mod
 * setting through PreferenceUtils, so its result depends on stored preferences.
 */
package com.ub.gan.ui.work.models;

import com.ub.gan.R;
import com.ub.gan.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public enum CarModeEnum {
    /**
     * ERROR shares STOCK's drawable and title, and getModeByCode never returns it: code -1 falls
     * through to STOCK.
     */
    ERROR(-1, R.drawable.ic_work_divider_grey, R.string.car_mode_stock),
    STOCK(0, R.drawable.ic_work_divider_grey, R.string.car_mode_stock),
    ECO(1, R.drawable.ic_work_divider_green, R.string.car_mode_eco),
    DYNAMIC(2, R.drawable.ic_work_divider_yellow, R.string.car_mode_dynamic),
    SPORT(3, R.drawable.ic_work_divider_red, R.string.car_mode_sport),
    CUSTOM_BY_USER(4, R.drawable.ic_work_divider_blue, R.string.car_mode_custom_by_user),
    CUSTOM_BY_GAN(5, R.drawable.ic_work_divider_blue, R.string.car_mode_custom_by_gan),
    /**
     * The SMART_ constants reuse the drawables and titles of ECO, DYNAMIC and SPORT, so they look
     * the same on screen and differ only by code.
     */
    SMART_ECO(6, R.drawable.ic_work_divider_green, R.string.car_mode_eco),
    SMART_DYNAMIC(7, R.drawable.ic_work_divider_yellow, R.string.car_mode_dynamic),
    SMART_SPORT(8, R.drawable.ic_work_divider_red, R.string.car_mode_sport);

    private int code;
    private int drawable;
    private int titleResId;

    CarModeEnum(int code, int drawable, int titleResId) {
        this.code = code;
        this.drawable = drawable;
        this.titleResId = titleResId;
    }

    public static List<CarModeEnum> getMustangModes() {
        List<CarModeEnum> modes = new ArrayList<>();
        modes.add(DYNAMIC);
        modes.add(ECO);
        modes.add(STOCK);

        return modes;
    }

    /**
     * SPORT is left out only when the stored chip-mod value is exactly "GTL". A missing value
     * reads as the empty default, which gives SPORT, DYNAMIC, ECO, STOCK.
     */
    public static List<CarModeEnum> getTurboModes() {
        boolean isGTL = PreferenceUtils.getPref().getString(PreferenceUtils
                .getString(R.string.key_settings_chip_mod), "")
                .equals("GTL");
        List<CarModeEnum> modes = new ArrayList<>();
        if (!isGTL)
            modes.add(SPORT);
        modes.add(DYNAMIC);
        modes.add(ECO);
        modes.add(STOCK);

        return modes;
    }

    /**
     * Codes 1 to 8 map to their constants. Any other code, such as 0, -1 or 9, yields STOCK.
     */
    public static CarModeEnum getModeByCode(int code) {
        switch (code) {
            case 1: {
                return ECO;
            }
            case 2: {
                return DYNAMIC;
            }
            case 3: {
                return SPORT;
            }
            case 4: {
                return CUSTOM_BY_USER;
            }
            case 5: {
                return CUSTOM_BY_GAN;
            }
            case 6: {
                return SMART_ECO;
            }
            case 7: {
                return SMART_DYNAMIC;
            }
            case 8: {
                return SMART_SPORT;
            }
        }

        return STOCK;
    }

    public int getCode() {
        return code;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getTitleResId() {
        return titleResId;
    }
}

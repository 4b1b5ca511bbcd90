/*
 * View contract with four no-argument callbacks: load brands, load models, load cars and save
 * results.
 */
package com.ub.gan.ui.car.views;

import com.ub.gan.ui.base.views.BaseView;

public interface SelectFieldView extends BaseView {

    void onLoadBrands();

    void onLoadModels();

    void onLoadCars();

    void onSaveResults();
}

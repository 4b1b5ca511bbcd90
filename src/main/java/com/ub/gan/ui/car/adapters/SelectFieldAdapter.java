/*
 * Shows brands, models or car modifications in one RecyclerView list, picked by a mode, and reads
 * the rows from the presenter's lists each time it counts or binds instead of keeping its own
 * copy. Taps go back to the presenter according to the same mode. Picking a brand stores it and
 * asks for that brand's models, picking a model stores it and asks for its cars, and picking a car
 * stores it. setType only switches the mode, so the caller decides when the rows are rebound.
 */
package com.ub.gan.ui.car.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.car.presenters.SelectFieldPresenter;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;

public class SelectFieldAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Selects which presenter list is counted and bound, and what a tap on a row does.
     */
    public enum AdapterTypeEnum
    {
        BRANDS,
        MODELS,
        CARS
    }

    private SelectFieldPresenter mPresenter;
    private LayoutInflater       mInflater;
    /**
     * Starts in BRANDS, so until setType is called the adapter reads the brand list.
     */
    private AdapterTypeEnum      mType = AdapterTypeEnum.BRANDS;

    public SelectFieldAdapter(Context activity, SelectFieldPresenter presenter)
    {
        super();
        mPresenter = presenter;
        mInflater  = LayoutInflater.from(activity);
    }

    // Inflate the layout when viewholder created
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // One row layout serves every mode, so viewType is not used.
        View view = mInflater.inflate(R.layout.recycler_view_item_property, parent, false);
        return new ViewHolder(view);
    }

    // Bind Data to the viewholder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder creates only this adapter's ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;
        switch (mType)
        {
            case BRANDS:
            {
                BrandResponse item = mPresenter.getBrands().get(position);
                viewHolder.mTVTitle.setText(item.getTitle());
                break;
            }
            case MODELS:
            {
                // Models are held in the same BrandResponse type as brands, so only the title is
                // shown.
                BrandResponse item = mPresenter.getModels().get(position);
                viewHolder.mTVTitle.setText(item.getTitle());
                break;
            }
            case CARS:
            {
                CarResponse item = mPresenter.getCars().get(position);
                // Builds the row text from title, power and torque, for example title "Car", power
                // 555 and moment 777 give "Car 555Hp 777Nm".
                String title = new StringBuilder(item.getTitle()).append(" ")
                                                                 .append(item.getPower())
                                                                 .append("Hp ")
                                                                 .append(item.getMoment())
                                                                 .append("Nm")
                                                                 .toString();
                viewHolder.mTVTitle.setText(title);
                break;
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // The count uses the same mode as binding, so every bound position falls inside the list
        // that is read.
        switch (mType)
        {
            case BRANDS:
            {
                return mPresenter.getBrands().size();
            }
            case MODELS:
            {
                return mPresenter.getModels().size();
            }
            case CARS:
            {
                return mPresenter.getCars().size();
            }
        }

        // Needed because the compiler does not treat the enum switch above as covering every case.
        return 0;
    }

    /**
     * Changes which list is read on the next count and bind.
     */
    public void setType(AdapterTypeEnum type)
    {
        mType = type;
    }

    /**
     * Inner, not static, so it reads the adapter's current mType and mPresenter when tapped.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected TextView mTVTitle;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mTVTitle = itemView.findViewById(R.id.tv_property);
            // Only the title view takes taps, not the whole row.
            mTVTitle.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAdapterPosition();
            switch (mType)
            {
                case BRANDS:
                {
                    mPresenter.setSelectedBrand(position);
                    // Requests the first page of 100 models at offset 0, and offset 0 makes the
                    // presenter clear the models of any earlier brand.
                    mPresenter.loadModels(100, 0);
                    break;
                }
                case MODELS:
                {
                    mPresenter.setSelectedModels(position);
                    // Stores the model before loadCars, because loadCars reads the selected
                    // model's id.
                    mPresenter.loadCars(100, 0);
                    break;
                }
                case CARS:
                {
                    mPresenter.setSelectedCar(position);
                    break;
                }
            }
        }
    }
}

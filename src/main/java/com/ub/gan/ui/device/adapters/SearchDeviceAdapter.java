/*
 * Binds the presenter's scanned Bluetooth devices to list rows and hands row taps back to the
 * presenter. A row is highlighted, with its live connection state appended, when it matches the
 * device name and address saved in preferences. A tap selects the device, then either connects or
 * moves on.
 */
package com.ub.gan.ui.device.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.device.presenters.SearchDevicePresenter;
import com.ub.gan.utils.PreferenceUtils;

public class SearchDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SearchDevicePresenter mPresenter;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read once at construction; a row is highlighted only when both name and address match.
     */
    private String mConnectedDeviceName;
    private String mConnectedDeviceAddress;

    public SearchDeviceAdapter(Context context, SearchDevicePresenter presenter) {
        mContext = context;
        mPresenter = presenter;
        mInflater = LayoutInflater.from(mContext);
        mConnectedDeviceName = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), "");
        mConnectedDeviceAddress = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recycler_view_item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // Rows index straight into the presenter's live list, the same list getItemCount sizes.
        BluetoothDevice result = mPresenter.getResults().get(position);
        // The device name is both the key and the default, so without a stored alias the text
        // equals the device name and gets the fixed prefix: device "X1" shows the prefix plus
        // "X1", while alias "Garage" stays "Garage".
        String name = PreferenceUtils.getDevicePreferences().getString(result.getName(), result.getName());
        if (name.isEmpty() || name.equals(result.getName())) {
            name = "GAN " + result.getName();
        }
        // Both branches set the colour because row views are recycled, and a reused row could
        // otherwise keep an earlier highlight.
        if (mConnectedDeviceName.equals(result.getName()) && mConnectedDeviceAddress.equals(result.getAddress())) {
            vh.mTVDevice.setTextColor(ContextCompat.getColor(mContext, R.color.yellow_text_color));
            if (mPresenter.isConnected()) {
                name += " - connected";
            } else {
                name += " - not connected";
            }
        } else {
            vh.mTVDevice.setTextColor(Color.WHITE);
        }
        vh.mTVDevice.setText(name);
    }

    @Override
    public int getItemCount() {
        return mPresenter.getResults().size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected TextView mTVDevice;

        public ViewHolder(View v) {
            super(v);
            mTVDevice = v.findViewById(R.id.tv_device);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // setDevice must run first, because isNeedConnected and connect read the device it
            // stores.
            mPresenter.setDevice(getAdapterPosition());
            if (mPresenter.isNeedConnected(getAdapterPosition())) {
                mPresenter.connect();
            } else {
                mPresenter.nextScreen();
            }
        }
    }
}

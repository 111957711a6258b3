/*
 * Keeps an in-memory list of Bluetooth devices and shows each one as a row with its name, plus an
 * icon when the name contains "V.ALRT". addDevice, removeDevice and clearDevices call
 * notifyDataSetChanged only when the list actually changed, which makes the list view call getView
 * again. getView reuses inflated rows through a ViewHolder and skips rebinding when a row already
 * shows the same device object.
 */
package de.evlator.model;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evlator.bahn_base.R;
import de.evlator.ui.TextView;
import de.evlator.utils.Helper;

import java.util.ArrayList;

public class BLEDeviceAdapter extends BaseAdapter {

    @NonNull
    private ArrayList<BluetoothDevice> aLeDevices = new ArrayList<BluetoothDevice>();

    static class ViewHolder {
        TextView name;
        ImageView image;

        BluetoothDevice device;
    }

    public void addDevice(BluetoothDevice device) {
        if (!aLeDevices.contains(device)) {
            aLeDevices.add(device);
            this.notifyDataSetChanged();
        }
    }

    public void removeDevice(BluetoothDevice device) {
        if (aLeDevices.contains(device)) {
            aLeDevices.remove(device);
            this.notifyDataSetChanged();
        }
    }

    public void clearDevices() {
        if (aLeDevices.size() > 0) {
            aLeDevices.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return aLeDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        // Positions past the end yield null instead of throwing.
        return aLeDevices.size() > position ? aLeDevices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        BluetoothDevice device = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_device_list_item, parent, false);
            holder = new ViewHolder();
            // in the holder, remember this view, so we can use it again to avoid inflating next time
            convertView.setTag(holder);
            holder.name =  convertView.findViewById(R.id.name);
            holder.image =  convertView.findViewById(R.id.image);

        } else {
            // view we were given already is the correct type, remember the holder and see if we need to update the content
            holder = (ViewHolder) convertView.getTag();
        }

        // The divider is looked up on every call rather than cached. It is visible only for
        // position 0, so just the first row has a line above it.
        View top = convertView.findViewById(R.id.top_divider);

        if (position == 0) {
            top.setVisibility(View.VISIBLE);
        }
        else {
            top.setVisibility(View.GONE);
        }

        // update the content of the view
        if (holder.device != device) {
            holder.device = device;
            // A device without a usable name is shown as "Unknown Device", and that label never
            // gets the icon.
            String name = Helper.ensureValidString(device.getName()) ? device.getName() : "Unknown Device";
            holder.name.setText(name);
            if (name.contains("V.ALRT")) {
                holder.image.setImageResource(R.drawable.ic_valrt);
                holder.image.setVisibility(View.VISIBLE);
            }
            else {
                holder.image.setVisibility(View.GONE);
            }
        }

        return convertView;


    }
}

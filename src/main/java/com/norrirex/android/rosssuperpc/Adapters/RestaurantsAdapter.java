/*
 * Shows one editable field per entry of the static SignUpActivity.restaurantNames list and writes
 * edits back into it. It flags an empty field while SignUpActivity.isError is set, and removes
 * entries on request. The static list is the only data source, so count and contents follow
 * whatever SignUpActivity holds. The enclosing ListView is resized after each removal.
 */
package com.norrirex.android.rosssuperpc.Adapters;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrirex.android.rosssuperpc.Activities.SignUpActivity;
import com.norrirex.android.rosssuperpc.R;
import com.norrirex.android.rosssuperpc.utils.ListViewUtility;

public class RestaurantsAdapter extends BaseAdapter {

    Context context;
    LayoutInflater mInflater;


    public RestaurantsAdapter( Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Reads the static list directly, so changes to its size need notifyDataSetChanged before
        // the view can match.
        return SignUpActivity.restaurantNames.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Inflated fresh on each call, so every watcher below is attached to a new field.
        View vi = mInflater.inflate(R.layout.add_restaurant_item, null);
        TextInputLayout restaurant = (TextInputLayout) vi.findViewById(R.id.signup_add_restaurant_wrapper);
        ImageView remove = (ImageView) vi.findViewById(R.id.signup_remove_restaurant);

        // The field shows its entry, and each change is kept there, so a rebind loses no name.
        restaurant.getEditText().setText(SignUpActivity.restaurantNames.get(position));
        // Added after setText, so filling the field on bind does not write back. position is the
        // value captured at this bind.
        restaurant.getEditText().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                SignUpActivity.restaurantNames.set(position, s.toString());
            }
        });

        // While SignUpActivity.isError is set, the first empty row bound takes the error, and
        // clearing the flag keeps it off the other rows.
        if (restaurant.getEditText().getText().toString().equals("") && SignUpActivity.isError) {
            restaurant.setErrorEnabled(true);
            restaurant.setError("Please enter restaurant Name");
            SignUpActivity.isError = false;
        } else {
            // Turning errors off then on clears any earlier message while keeping the error area
            // enabled.
            restaurant.setErrorEnabled(false);
            restaurant.setErrorEnabled(true);
        }

        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes by index, then refreshes and recomputes the list height. parent is cast
                // to ListView, so this adapter must be used by one.
                SignUpActivity.restaurantNames.remove(position);
                notifyDataSetChanged();
                ListViewUtility.setListViewHeightBasedOnChildren((ListView)parent);
            }
        });

        return vi;
    }

    class ViewHolder {

    }
}

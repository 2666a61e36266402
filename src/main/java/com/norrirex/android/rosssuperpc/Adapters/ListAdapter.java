/*
 * Binds Item names into RecyclerView rows in one of three modes set by two flags. Order mode
 * inflates order_item rows with a CounterView; each counter change is written into
 * OrderListActivity.orderValues by adapter position before the ClickListener is told. The other
 * modes inflate list_item rows, where menu mode hides the status indicator and plain mode colours
 * it by connection status. Row taps reach the same ClickListener through each holder.
 */
package com.norrirex.android.rosssuperpc.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrirex.android.rosssuperpc.Activities.OrderListActivity;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.norrirex.android.rosssuperpc.utils.CounterListener;
import com.norrirex.android.rosssuperpc.utils.CounterView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

    private List<Item> list;
    /**
     * Strong reference held here while holders keep only weak ones, so the listener stays
     * reachable as long as the adapter lives.
     */
    private ClickListener listener = null;
    private boolean isMenu = false;
    private boolean isOrder = false;

    /**
     * An inner, not static, class, so its constructor can read the adapter's isOrder flag to
     * decide which child views exist.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        @Override
        public void onClick(View view) {
           listenerRef.get().onPositionClicked(getAdapterPosition(),view);
        }

        public TextView title;
        public CounterView counter;
        public ImageView indicator;
        private WeakReference<ClickListener> listenerRef;

        public MyViewHolder(final View view,final ClickListener listener) {
            super(view);
            listenerRef = new WeakReference<ClickListener>(listener);
            view.setOnClickListener(this);
            title = (TextView) view.findViewById(R.id.item_name);
            // indicator is looked up only outside order mode and counter only inside it; the other
            // one stays null.
            if(!isOrder) {
                indicator = (ImageView) view.findViewById(R.id.indicator_icon);
            }
            if(isOrder) {
                counter = (CounterView) view.findViewById(R.id.itemCounter);
                counter.setCounterListener(new CounterListener() {
                    @Override
                    public void onIncClick(String currentValue) {
                        // The counter's text is parsed to an int and stored at this row's
                        // position, so orderValues must be at least as long as the list. The
                        // listener is then called as for a tap.
                        OrderListActivity.orderValues[getAdapterPosition()] = Integer.parseInt(currentValue);
                        listenerRef.get().onPositionClicked(getAdapterPosition(),view);
                    }

                    @Override
                    public void onDecClick(String currentValue) {
                        OrderListActivity.orderValues[getAdapterPosition()] = Integer.parseInt(currentValue);
                        listenerRef.get().onPositionClicked(getAdapterPosition(),view);
                    }
                });
            }
        }
    }


    public ListAdapter(List<Item> list,boolean isMenu,boolean isOrder, ClickListener listener) {
        this.list = list;
        this.listener = listener;
        this.isMenu = isMenu;
        this.isOrder = isOrder;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // isOrder selects order_item or list_item as the row layout.
        if(!isOrder)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
        else if(isOrder)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_item, parent, false);
        else
            itemView = null;

        return new MyViewHolder(itemView,this.listener);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Item item = list.get(position);

        holder.title.setText(item.getName());
        try {
            // In plain mode the indicator is green when the item's status equals
            // AppConfig.connected_status, and red for any other value, including null. Menu and
            // order modes take the else branch. Any exception is dropped after the title has
            // already been set.
            if(!isMenu && !isOrder){
                holder.indicator.setVisibility(View.VISIBLE);
                if(AppConfig.connected_status.equals(item.getStatus()))
                    holder.indicator.setImageResource(R.drawable.green_indicator);
                else
                    holder.indicator.setImageResource(R.drawable.red_indicator);
            }
            else
                holder.indicator.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}

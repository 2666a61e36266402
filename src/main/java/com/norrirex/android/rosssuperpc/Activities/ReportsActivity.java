/*
 * Lists three report types and opens the matching report screen when a row is tapped, passing on
 * the company index it was started with. That index is kept in the public static pos, which
 * SalesActivity reads straight from this class.
 */
package com.norrirex.android.rosssuperpc.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.norrirex.android.rosssuperpc.Adapters.ClickListener;
import com.norrirex.android.rosssuperpc.Adapters.ListAdapter;
import com.norrirex.android.rosssuperpc.Adapters.ListTouchListener;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.norrirex.android.rosssuperpc.R;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReportsActivity extends AppCompatActivity {

    private RecyclerView list;
    private List<Item> menuList;

    private ListAdapter adapter;
    private String[] stringList = {
            "Sales Report",
            "Void Report",
            "Discount Report"
    };

    /**
     * Being static, pos outlives this activity and is shared with SalesActivity, which uses it to
     * pick the company in Helpers.companiesList.
     */
    public static int pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        list = (RecyclerView) findViewById(R.id.reports_list);

        // Falls back to the current static value, so a missing extra keeps the company chosen last
        // time, or 0 on first use.
        pos = getIntent().getIntExtra(AppConfig.selectedItemPosition, pos);

        menuList = new ArrayList<>();

        for (int i = 0; i < stringList.length; i++) {
            Item item = new Item();
            item.setName(stringList[i]);
            menuList.add(item);
        }

        // This click listener does nothing. Row taps are handled by the ListTouchListener added
        // below.
        adapter = new ListAdapter(menuList, true,false, new ClickListener() {
            @Override
            public void onPositionClicked(int position, View view) {

            }

            @Override
            public void onLongClicked(int position) {

            }
        });
        RecyclerView.LayoutManager mlayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mlayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        float dividerMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .color(ContextCompat.getColor(this, R.color.outline))
                        .size(1)
                        .margin((int) dividerMargin, 0)
                        .build());
        list.setAdapter(adapter);

        // Row positions follow stringList order: 0 opens sales, 1 void and 2 discount. Any other
        // position starts nothing.
        list.addOnItemTouchListener(new ListTouchListener(getApplicationContext(), list, new ListTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if(position == 0){
                    // Sends the index as an extra too, though SalesActivity itself reads
                    // ReportsActivity.pos.
                    startActivity(new Intent(ReportsActivity.this,SalesActivity.class).putExtra(AppConfig.selectedItemPosition,pos));
                }else if(position == 1){
                    startActivity(new Intent(ReportsActivity.this,VoidReports.class).putExtra(AppConfig.selectedItemPosition,pos));
                }else if(position == 2){
                    startActivity(new Intent(ReportsActivity.this,DiscountReport.class).putExtra(AppConfig.selectedItemPosition,pos));
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }
}

/*
 * Stand-in for the awesome image picker library, which no registry here serves: lists the image
 * files on the device's storage, lets the user tick up to the "limit" extra, and returns them as
 * the parcelable list extra "images".
 */
package in.myinnos.awesomeimagepicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import in.myinnos.awesomeimagepicker.models.Image;

import java.io.File;
import java.util.ArrayList;

public class AlbumSelectActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int limit = getIntent().getIntExtra("limit", 10);
        // Images are found by walking the external storage folders for .jpg, .jpeg and .png names,
        // with no album step, while the library reads albums from the media store.
        findImages(Environment.getExternalStorageDirectory());

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.getCheckedItemCount() > limit)
                    list.setItemChecked(position, false);
            }
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> images = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i))
                        images.add(new Image(paths.get(i)));
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        setContentView(layout);
    }

    private void findImages(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory())
                findImages(file);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                paths.add(file.getPath());
        }
    }
}

/*
 * Loads every image path from MediaStore into photos, which backs a ListView in single- or
 * multiple-choice mode depending on the intent. A click listener holds the number of checked rows
 * to the limit, and the confirm button turns the checked positions back into paths for the result
 * intent and closes the screen. Both listeners read photoList and photos, so they must be set up
 * after the list and adapter.
 */
package com.jay.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrara.chame.R;

import java.util.ArrayList;

/**
 * Lists the pictures that MediaStore holds, newest first. One, or up to max_select_size when
 * is_multi_select is set, can be chosen; confirming returns their file paths as
 * default_select_array.
 */
public class PhotoPickerActivity extends AppCompatActivity {

    private final ArrayList<String> photos = new ArrayList<>();
    private ListView photoList;
    private int maxSelectSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        boolean isMultiSelect = getIntent().getBooleanExtra("is_multi_select", false);
        // Without the extra the limit is 1, so one row at a time stays checked.
        maxSelectSize = getIntent().getIntExtra("max_select_size", 1);

        // Only the DATA column is asked for, ordered by DATE_ADDED descending; a null cursor
        // leaves the list empty rather than failing.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is DATA, since the projection holds only that column.
                photos.add(cursor.getString(0));
            }
            cursor.close();
        }

        photoList = findViewById(R.id.photo_list);
        photoList.setChoiceMode(isMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        photoList.setAdapter(new ArrayAdapter<>(this, isMultiSelect
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, photos));
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A choice past the limit is taken back.
                if (photoList.getCheckedItemCount() > maxSelectSize) {
                    photoList.setItemChecked(position, false);
                }
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = photoList.getCheckedItemPositions();
                // Paths come out in list order, newest first, not in the order they were tapped;
                // positions with no entry in checked read as false.
                for (int i = 0; i < photos.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(photos.get(i));
                    }
                }
                // The result is RESULT_OK even when nothing is checked, with an empty list.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("default_select_array", selected));
                finish();
            }
        });
    }
}

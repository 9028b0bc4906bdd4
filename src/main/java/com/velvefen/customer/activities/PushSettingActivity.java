/*
 * Builds one checkbox for each name in the launching intent's "topics" array and ticks those found
 * in the saved "topics" preference. Any change rebuilds the whole checked set. That set is stored
 * as a bracketed list string, both in preferences and in MyApplication.topics, and is then sent to
 * PushTopicManager as the new JPush tag set.
 */
package com.velvefen.customer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.jpush.PushTopicManager;
import com.velvefen.customer.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

// 推送设置：勾选要接收的主题
public class PushSettingActivity extends AppCompatActivity {

    private final List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        LinearLayout topicList = findViewById(R.id.topic_list);
        String saved = PrefsUtils.getString("topics");
        // The saved form comes from Arrays.toString, e.g. "[store-1, store-2]": the regex strips
        // the outer brackets and the split on ", " yields store-1 and store-2. An empty preference
        // gives a list holding only "".
        List<String> savedTopics = Arrays.asList(saved.replaceAll("^\\[|\\]$", "").split(", "));
        String[] topics = getIntent().getStringArrayExtra("topics");
        // Without the extra the list stays empty and nothing is ever saved.
        if (topics == null) return;
        for (String topic : topics) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(topic);
            checkBox.setChecked(savedTopics.contains(topic));
            // Attached after setChecked, so restoring the saved ticks does not fire a save.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveTopics());
            checkBoxes.add(checkBox);
            topicList.addView(checkBox);
        }
    }

    private void saveTopics() {
        List<String> checked = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) checked.add(checkBox.getText().toString());
        }
        String topics = Arrays.toString(checked.toArray());
        PrefsUtils.putString("topics", topics);
        MyApplication.topics = topics;
        PushTopicManager.PushTopicRequest request = new PushTopicManager.PushTopicRequest();
        // Action 2 leads to JPushInterface.setTags, and 100 is passed through as its sequence
        // number.
        request.action = 2;
        request.topics = new HashSet<>(checked);
        request.isAliasAction = false;
        PushTopicManager.getInstance().handleAction(MyApplication.getInstance(), 100, request);
    }
}

package com.lanrarel.whouse;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanrarel.whouse.ui.UiLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        UiLoginActivity a = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        assertEquals("当前版本：1.1.2", ((TextView) a.findViewById(R.id.vision)).getText().toString());
    }
}

package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void firstLaunchShowsTheAgreement() {
        launch();
        assertTrue(dialog().isShowing());
        assertEquals("用户协议与隐私政策", ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString());
    }
}

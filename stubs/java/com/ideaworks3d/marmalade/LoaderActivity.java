// Stand-in for the native engine's activity (Marmalade's loader): it holds no engine, only the
// frame layout the app adds its views to; with no engine, focus loss needs no handling.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity {
    protected FrameLayout m_FrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_FrameLayout = new FrameLayout(this);
        setContentView(m_FrameLayout);
    }

    public void setIgnoreFocusLoss(boolean ignore) {
    }
}

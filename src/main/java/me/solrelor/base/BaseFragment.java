/*
 * Gives fragments a key hook that their activity can call before acting on a key itself.
 */
package me.solrelor.base;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base of the app's tab and page fragments; the counterpart of BaseActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * A key the hosting activity passes on. Returns true when the fragment used it; here nothing
     * is used, so the activity handles the key itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}

package app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity with commonly used resources
 */
public abstract class BaseActivity2 extends AppCompatActivity {

    // Whether or not we are currently in the foreground
    private boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        active = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Returns whether or not this activity is in the foreground.
     * @return Boolean, whether or not this activity is in the foreground
     */
    public boolean isActive() {
        return active;
    }

}

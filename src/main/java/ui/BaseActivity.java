package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the settings screen: an AppCompat activity, whose support action bar it uses.
 */
public class BaseActivity extends AppCompatActivity {
}
